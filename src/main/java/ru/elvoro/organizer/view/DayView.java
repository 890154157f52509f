/*
 * Displays one day as an items list fed through a DrawerAdapter and an hours view, and setModel
 * refreshes both from the event grid it is given. When the new grid's start date differs from the
 * previous one, setModel schedules a vertical scroll of the hours. It also registers a resize
 * listener that scrolls again after each resize. The scroll target is the current time of day if
 * the grid starts today, otherwise the middle of the hours column.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.Date;

import agenda.AgendaModel;
import agenda.EventGrid;

import app.agenda.DrawerAdapter;
import app.ui.AbstractCalendarView;
import app.core.ThemeColors;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;

public class DayView extends AbstractCalendarView {

    public final DrawerAdapter itemsAdapter;
    public final DayHoursView hoursView;

    public DayView(Context context) {
        this(context, null, 0);
    }

    public DayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.day_view, this, true);

        itemsAdapter = new DrawerAdapter(context);
        DayItemsView itemsView = (DayItemsView) findViewById(R.id.daily_items);
        itemsView.setBackgroundColor(ThemeColors.forCurrentTheme().otherMonthDayColor);
        itemsView.setAdapter(itemsAdapter);

        hoursView = (DayHoursView) findViewById(R.id.day_hours_view);
    }

    public final void scrollHoursOnLoad(EventGrid model, LockedOnMultiTouchScrollView hoursScroll) {
        scrollHoursToCurrent(model, hoursScroll);
    }

    public final void scrollHoursOnResize(EventGrid model, LockedOnMultiTouchScrollView hoursScroll) {
        scrollHoursToCurrent(model, hoursScroll);
    }

    public final void onHoursResized(final LockedOnMultiTouchScrollView hoursScroll, final EventGrid model) {
        hoursScroll.post(() -> DayView.this.scrollHoursOnResize(model, hoursScroll));
    }

    /**
     * Example: a 2400 px hours column, an 800 px viewport and a time of 06:00 give percents 0.25,
     * distance 600 and scroll 200, which puts now in the middle. On another day the scroll is
     * (2400 - 800) / 2 = 800.
     */
    public final void scrollHoursToCurrent(EventGrid model, LockedOnMultiTouchScrollView hoursScroll) {
        int scroll;
        // Today is detected by comparing the grid start with getTodayUtcCalendar, while the
        // elapsed time is measured from getTodayCalendar.
        if (model.getStartDate().getTime() == DateTimeUtils.getTodayUtcCalendar().getTimeInMillis()) {
            Calendar calendar = DateTimeUtils.getTodayCalendar();
            float delta = new Date().getTime() * 1f - calendar.getTimeInMillis();
            float percents = delta / 86400000f;
            int distance = Math.round(percents * hoursView.getHeight());
            scroll = distance - hoursScroll.getHeight() / 2;
        } else {
            scroll = (hoursView.getHeight() - hoursScroll.getHeight()) / 2;
        }
        hoursScroll.scrollTo(0, scroll);
    }

    @Override
    public void setModel(EventGrid model) {
        // The old start is read before super.setModel so it can be compared with the new one. With
        // no previous grid it counts as 0, so a first grid counts as loaded unless it starts at
        // epoch 0.
        EventGrid oldModel = this.model;
        long beginOld = oldModel == null ? 0 : oldModel.getStartDate().getTime();

        super.setModel(model);
        long beginNew = model.getStartDate().getTime();
        boolean loaded = (beginNew != beginOld);

        DrawerAdapter.DrawerData data = new DrawerAdapter.DrawerData();
        // The grid must be an AgendaModel; its events become the lines of the items list.
        data.lines.addAll(((AgendaModel) model).getEvents());
        itemsAdapter.setData(data);

        hoursView.setModel(model);

        if (loaded) {
            LockedOnMultiTouchScrollView hoursScroll = (LockedOnMultiTouchScrollView) findViewById(R.id.day_hours_scroll);
            // Posted so the scroll runs after the current layout work, once the heights it reads
            // are set.
            hoursScroll.post(() -> DayView.this.scrollHoursOnLoad(model, hoursScroll));
            hoursScroll.setResizeListener(() -> DayView.this.onHoursResized(hoursScroll, model));
        }
    }

    @Override
    public boolean onTouchDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onTouchMove(MotionEvent e) {

    }

    @Override
    public boolean onTouchUp(MotionEvent e) {
        return false;
    }

}
