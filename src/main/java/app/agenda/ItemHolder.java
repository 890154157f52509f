/*
 * Base holder for an agenda row: it keeps the row's LineItem and view, wires a swipe helper and a
 * click listener in init, and offers helpers that open the event or task editor. The constructor
 * calls init, which subclasses extend, so init runs before any subclass constructor body. Subclass
 * fields set in init must not have field initializers, since those run afterwards and would
 * overwrite them. Swipes reach onSelectionChanged with the helper's direction, and clicks reach
 * onItemClick.
 */
package app.agenda;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Date;

import app.ui.SwipeListener;
import app.ui.SwipeTouchListener;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.view.EventEditActivity;
import ru.elvoro.organizer.view.TaskEditActivity;

public abstract class ItemHolder {

    public LineItem item;
    public Context context;
    public View itemView;
    public View.OnClickListener clickListener;
    public SwipeTouchListener helper;

    public ItemHolder(LineItem item, View view) {
        this.itemView = view;
        this.item = item;
        helper = new SwipeTouchListener(view.getContext());
        init(view);
    }

    /**
     * A time on the current day becomes null before the editor opens, so only other days are
     * passed on. context must already be set by init.
     */
    public final void startEventEdit(Date time) {
        if (time != null) {
            if (DateTimeUtils.isSameDay(time, new Date())) {
                time = null;
            }
        }
        Intent intent = EventEditActivity.newIntent(context, null, time, null);
        context.startActivity(intent);
    }

    public final void addEvent() {
        LineItem item = getItem();
        // Only date lines carry a date; any other item, or none, opens the editor without one.
        if (item != null && (item instanceof AgendaDateLine)) {
            AgendaDateLine ad = (AgendaDateLine) item;
            startEventEdit(ad.getDate());
            return;
        }
        startEventEdit(null);
    }


    public final void startTaskEdit(Date time) {
        // Passes epoch milliseconds, or null when no time is given.
        Long tm = time == null ? null : time.getTime();
        Intent intent = TaskEditActivity.newIntent(context, tm, null);
        context.startActivity(intent);
    }

    public final void addTask() {
        LineItem item = getItem();
        if (item != null && (item instanceof AgendaDateLine)) {
            AgendaDateLine ad = (AgendaDateLine) item;
            startTaskEdit(ad.getDate());
            return;
        }
        startTaskEdit(null);
    }


    public final LineItem getItem() {
        return item;
    }

    public abstract void bind(Context context);

    public void updateItem(Context context, LineItem i) {

    }

    public Context getContext() {
        return context;
    }

    public void init(View view) {
        this.context = view.getContext();
        helper.setSwipeListener(new SwipeListener() {
            @Override
            public void onSwipe(View v) {
                onSelectionChanged(getItem(), helper.getDirection());
            }
        });
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick();
            }
        };
        initViews(view);
    }

    /** Looks up the row's own views; runs at the end of init, once the listeners exist. */
    public void initViews(View view) {
    }

    public void onItemClick() {

    }


    public SwipeTouchListener getHelper() {
        return helper;
    }

    public final void setItem(LineItem item) {
        this.item = item;
    }

    public void onSelectionChanged(LineItem item, SwipeTouchListener.SwipeDirection direction) {
    }

    public void onItemRemoved(LineItem item) {

    }
}
