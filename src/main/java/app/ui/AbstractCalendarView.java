/*
 * Base class for calendar grid views. Each view holds an EventGrid model and a selected date, and
 * subclasses handle touches through onTouchDown, onTouchMove and onTouchUp. Setting a model queues
 * a relayout and a redraw on the view's message queue. Setting a date redraws at once. A day
 * selection is broadcast locally only after setSelectedDay has marked that a day was chosen.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

import agenda.CalendarDay;
import agenda.EventGrid;
import agenda.Orientation;

public abstract class AbstractCalendarView extends LinearLayout
{
    public EventGrid model;
    /**
     * Changed in place by setDate and setSelectedDay and never reassigned, so any code holding
     * this reference sees each change.
     */
    public final Date selectedDate = new Date();
    public boolean hasSelectedDay = false;

    public AbstractCalendarView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Screen follows the current configuration, and ReverseScreen inverts it, so a portrait device
     * with ReverseScreen gives true. Any other value counts as landscape only when it is
     * Landscape.
     */
    public static boolean isLandscape(Context context, Orientation orientationModel)
    {
        if (orientationModel == Orientation.Screen || orientationModel == Orientation.ReverseScreen)
        {
            boolean result = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (orientationModel == Orientation.ReverseScreen)
            {
                result = !result;
            }
            return result;
        }
        else
        {
            return orientationModel == Orientation.Landscape;
        }
    }

    /**
     * @param model grid model
     */
    public void setModel(EventGrid model)
    {
        // Null is rejected before any state changes, so model keeps its last value.
        if (model == null)
        {
            throw new NullPointerException();
        }
        layoutPending = true;
        this.model = model;
        // Deferred through post, so the layout request and the redraw run on the UI thread after
        // the current pass.
        post(layoutRunnable);
    }

    public boolean layoutPending = false;

    public final Runnable layoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            requestLayout();
            invalidate();
        }
    };

    /**
     * Copies the time instead of keeping the caller's Date. It does not set hasSelectedDay, so
     * onDaySelected stays silent until setSelectedDay runs.
     */
    public void setDate(Date date)
    {
        selectedDate.setTime(date.getTime());
        invalidate();
    }

    public abstract boolean onTouchDown(MotionEvent event);

    public abstract void onTouchMove(MotionEvent event);

    public void onDaySelected(CalendarDay day)
    {
        if (!hasSelectedDay)
        {
            // only notify once a day has been selected
            return;
        }
        Intent intent = new Intent("ru.elvoro.organizer.view.GridFragment.SELECT_DAY");
        // The extra carries the day as epoch milliseconds.
        intent.putExtra("ru.elvoro.organizer.view.GridFragment.SELECT_DAY_DATE", day.date.getTime());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public abstract boolean onTouchUp(MotionEvent event);

    public void setSelectedDay(Date date)
    {
        // Only stores the date and sets the flag, without a redraw; from then on onDaySelected
        // broadcasts.
        selectedDate.setTime(date.getTime());
        hasSelectedDay = true;
    }
}
