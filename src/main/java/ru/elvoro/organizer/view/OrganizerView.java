/*
 * Base layout for the organizer's calendar views. It holds the DayModel, a selected date kept in
 * its own Date object, and the needsLayout flag that subclass onLayout methods check. setModel
 * queues a posted re-layout and redraw. A tap on a cell becomes a local broadcast carrying the
 * cell's date in milliseconds, but only when a selected day has been set. isLandscape turns an
 * Orientation setting into a landscape-or-portrait answer.
 */
package ru.elvoro.organizer.view;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Date;

import ru.elvoro.organizer.model.DayCell;
import ru.elvoro.organizer.model.Orientation;
import ru.elvoro.organizer.model.DayModel;

public abstract class OrganizerView extends LinearLayout {

  protected DayModel model;
  protected final Date selectedDate = new Date();
  protected boolean hasSelectedDay = false;

  /**
   * Set by setModel and cleared by subclass onLayout, so that a new model forces cell bounds to be
   * recomputed even when the view size is unchanged.
   */
  protected boolean needsLayout = false;

  /**
   * Posted rather than run directly, so the layout and redraw happen later from the view's message
   * queue.
   */
  private final Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      OrganizerView.this.requestLayout();
      OrganizerView.this.invalidate();
    }
  };

  protected OrganizerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setModel(DayModel model) {
    if (model == null) {
      throw new NullPointerException();
    }
    // The flag is set before the refresh is posted, so the onLayout that requestLayout triggers
    // sees it.
    this.needsLayout = true;
    this.model = model;
    post(refreshTask);
  }

  public void setSelectedDay(Date day) {
    // Copies the time into the view's own Date. Later changes to the caller's Date do not move the
    // selection.
    this.selectedDate.setTime(day.getTime());
    this.hasSelectedDay = true;
  }

  public void setCurrentDate(Date currentDate) {
    // Overwrites the same Date as setSelectedDay but leaves hasSelectedDay unchanged.
    this.selectedDate.setTime(currentDate.getTime());
    invalidate();
  }

  /**
   * Called when the user clicks on a day cell.
   *
   * @param cell The day cell that was clicked on.
   */
  protected void onDayClicked(DayCell cell) {

    // With no selected day yet, clicks send nothing.
    if(!hasSelectedDay) {
      return;
    }

    final Intent intent = new Intent("ru.elvoro.organizer.view.GridFragment.SELECT_DAY");
    intent.putExtra("ru.elvoro.organizer.view.GridFragment.SELECT_DAY_DATE", cell.date.getTime());

    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

  /**
   * Screen follows the current configuration, and ReverseScreen inverts it; for example,
   * ReverseScreen on a device held in portrait gives true. Any other value is landscape only when
   * it is Orientation.Landscape.
   */
  public static boolean isLandscape(Context context, Orientation orientation) {
    boolean landscape = false;
    if(orientation == Orientation.Screen || orientation == Orientation.ReverseScreen) {
      landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      if(orientation == Orientation.ReverseScreen)
        landscape = !landscape;
    } else {
      landscape = orientation == Orientation.Landscape;
    }
    return landscape;
  }
}
