/*
 * Stacks adapter rows vertically and lets the user reorder them by dragging a handle inside each
 * row. rebuildViews keeps the items list in step with the adapter and reuses existing row views.
 * onMeasure gives each item its top and height, and layoutItems places the rows at those tops. The
 * items list is shared with an ItemStackLayout drag helper, which reports a completed move through
 * moveListener. Removal requests from the adapter go through removeListener, which also moves
 * focus.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.time.ItemStackLayout;
import app.time.ItemStackLayout.Item;
import app.time.ItemStackLayout.PositionListener;

import java.util.ArrayList;

public class VerticalDragView extends ViewGroup {
    public final ArrayList<Item> items = new ArrayList<>();
    /**
     * Scratch buffer for getLocationOnScreen, reused on every touch event.
     */
    public final int[] location = new int[2];
    /**
     * Id of the child in each row that receives the drag touch listener.
     */
    public int dragHandleId;
    public DropListener dropListener;
    /**
     * Id of the child in the last row that focusLastItem focuses.
     */
    public int editHandleId;

    public final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildViews();
        }
    };

    public final PositionListener moveListener = new PositionListener() {
        @Override
        public void onPositionChanged(int from, int to) {
            // The drop listener hears of the move before the list is reordered. Example: [A, B, C]
            // with from 0 and to 2 becomes [B, C, A].
            if (dropListener != null) {
                dropListener.onItemMoved(from, to);
            }
            Item item = items.get(from);
            items.remove(from);
            items.add(to, item);
            layoutItems();
        }
    };

    /**
     * Built on this view's own items list, so the drag helper and this view act on the same list.
     */
    public final ItemStackLayout dragHelper = new ItemStackLayout(items, moveListener);

    public final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            // Touch y is turned into a screen coordinate by adding the handle's screen top, which
            // makes it comparable with this view's screen top taken on ACTION_DOWN.
            v.getLocationOnScreen(location);
            float rawY = event.getY();
            int y = Math.round(rawY);
            y += location[1];

            // Stops ancestors such as a scroll container from taking over the gesture while the
            // handle is touched.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    getLocationOnScreen(location);
                    dragHelper.selectAt(y, location[1], getHeight());
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    dragHelper.relayout(y);
                    layoutItems();
                    break;
                case MotionEvent.ACTION_UP: {
                    dragHelper.notifyListener();
                    layoutItems();
                    break;
                }
            }
            // Every event on a handle is consumed.
            return true;
        }
    };

    public final RemoveListener removeListener = new RemoveListener() {
        @Override
        public void remove(int position) {
            Item item = items.get(position);
            removeView(item.view);
            items.remove(position);
            // Focus goes to the row now at the removed index, or to the new last row when the last
            // one was removed. Example: removing index 2 of three rows focuses row 1. With no rows
            // left, nothing is focused.
            Item selectedItem;
            if (items.size() == 0) {
                selectedItem = null;
            } else if (items.size() == position) {
                selectedItem = items.get(position - 1);
            } else {
                selectedItem = items.get(position);
            }
            if (selectedItem != null) {
                selectedItem.view.requestFocus();
            }

            layoutItems();
        }
    };

    public DragListAdapter adapter;

    public final void rebuildViews() {
        if (adapter == null) {
            items.clear();
            removeAllViews();
            return;
        }
        // Existing row views are passed to getView for reuse; only newly created rows are added as
        // children and given the drag listener.
        for (int i = 0; i <= adapter.getCount() - 1; i++) {
            boolean exists = items.size() > i;
            View oldView = exists ? items.get(i).view : null;

            View view = adapter.getView(i, oldView, null);
            if (!exists) {
                items.add(new Item(0, 0, view));
                addView(view);
                View dragHandle = view.findViewById(dragHandleId);
                if (dragHandle != null) {
                    dragHandle.setOnTouchListener(touchListener);
                }
            }
        }

        // When the adapter has shrunk, surplus rows are removed from the end.
        while (items.size() > adapter.getCount()) {
            int last = items.size() - 1;
            removeView(items.get(last).view);
            items.remove(last);
        }
    }

    public void focusLastItem() {
        // Assumes at least one row, with a child having editHandleId in the last row.
        items.get(items.size() - 1).view.findViewById(editHandleId).requestFocus();
    }

    public interface DropListener {
        void onItemMoved(int from, int to);
    }

    public interface RemoveListener {
        void remove(int position);
    }

    public VerticalDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void layoutItems() {
        for (int i = 0; i <= items.size() - 1; i++) {
            Item item = items.get(i);
            View view = item.view;
            int t = item.top;
            view.layout(0, t, view.getMeasuredWidth(), t + view.getMeasuredHeight());
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i <= items.size() - 1; i++) {
            Item item = items.get(i);
            View view = item.view;

            measureChild(view, widthMeasureSpec, heightMeasureSpec);
            // Items stack from 0 in order, and layoutItems uses these tops.
            item.top = height;
            item.height = view.getMeasuredHeight();
            height += item.height;
        }
        // The width is taken from the spec's size whatever its mode.
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(
                contentWidth,
                height + getPaddingTop() + getPaddingBottom());
    }

    public void setAdapter(DragListAdapter adapter) {
        // The old adapter is detached from both the observer and the remove listener before the
        // new one is bound, and the rows are then rebuilt.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
            DragListAdapter.bindRemoveListener(this.adapter, null);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
            DragListAdapter.bindRemoveListener(this.adapter, removeListener);
        }
        rebuildViews();
    }

    public void setEditHandleId(int editHandleId) {
        this.editHandleId = editHandleId;
    }

    public void setDragHandleId(int dragHandleId) {
        this.dragHandleId = dragHandleId;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public static abstract class DragListAdapter extends BaseAdapter {
        public RemoveListener removeListener;

        // The argument is ignored; each row's layout comes from getView
        public DragListAdapter(int layoutId) {
        }

        public static void bindRemoveListener(DragListAdapter dragListAdapter, RemoveListener removeListener) {
            dragListAdapter.setRemoveListener(removeListener);
        }

        /**
         * Does nothing until a VerticalDragView has bound its listener through setAdapter.
         */
        public void requestRemove(int position) {
            if (removeListener != null) {
                removeListener.remove(position);
            }
        }

        public final void setRemoveListener(RemoveListener removeListener) {
            this.removeListener = removeListener;
        }
    }
}
