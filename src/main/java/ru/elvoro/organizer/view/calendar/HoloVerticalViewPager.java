package ru.elvoro.organizer.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import grid.VerticalViewPager;

public class HoloVerticalViewPager extends VerticalViewPager {

    public boolean swipeEnabled = true;

    public HoloVerticalViewPager(Context context) {
        this(context, null);
    }

    public HoloVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!swipeEnabled) return false;
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!swipeEnabled) return false;
        return super.onTouchEvent(e);
    }

    /**
     * Enables or disables swiping. While false, the pager ignores all touch events.
     * Disabling it cancels any swipe that is in progress.
     *
     * @param enabled true to enable touch events, false to ignore them
     */
    public void setSwipeEnabled(boolean enabled) {
        if (swipeEnabled == enabled) return;
        swipeEnabled = enabled;
        if (!enabled) {
            // Cancel the gesture currently being handled
            final MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            super.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
    }
}
