/*
 * A ScrollView that stops intercepting touches while more than one pointer is down, so
 * multi-finger gestures reach its children; it also reports each size change to an optional
 * listener.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockedOnMultiTouchScrollView extends ScrollView {

    public boolean multiTouch;
    public OnResizeListener resizeListener;

    public LockedOnMultiTouchScrollView(Context context) {
        super(context);
    }

    public LockedOnMultiTouchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockedOnMultiTouchScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        final int pointerCount = ev.getPointerCount();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Recomputed only on down events. A second finger gives a pointer count of 2 and locks
            // scrolling, and it stays locked until the next ACTION_DOWN, which has one pointer, so
            // lifting a finger does not unlock mid-gesture.
            multiTouch = pointerCount > 1;
        }
        if (multiTouch) return false;

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        OnResizeListener listener = resizeListener;
        // Called after the base class, on every size change including the first layout, when the
        // old sizes are 0.
        if (listener != null) listener.onResized();
    }


    public void setResizeListener(OnResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    public static interface OnResizeListener {
        public void onResized();
    }
}
