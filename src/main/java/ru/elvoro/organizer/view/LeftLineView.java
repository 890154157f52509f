/*
 * Places the first child as a fixed-width column down the left side, or the right side when isRtl
 * is set, spanning the full height. The remaining children are stacked top to bottom in the rest
 * of the width. onMeasure computes each child's rectangle into childBounds at the child's index,
 * and onLayout only applies those stored rectangles, so a measure pass must come before layout.
 * With fewer than two children the default ViewGroup measurement is used.
 */
package ru.elvoro.organizer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public class LeftLineView extends ViewGroup {
    /**
     * Entry i holds the rectangle for child i; init creates entry 0 and onMeasure appends more as
     * children are added.
     */
    public ArrayList<ChildBounds> childBounds;
    public boolean isRtl;

    public LeftLineView(final Context context) {
        super(context);
        init();
    }

    public LeftLineView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeftLineView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public final void init() {
        childBounds = new ArrayList<LeftLineView.ChildBounds>(3);
        childBounds.add(new ChildBounds());
        // The layout direction is read once, at construction.
        isRtl = OrganizerApplication.getContext().getResources().getBoolean(R.bool.isRtl);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                ChildBounds bounds = childBounds.get(i);
                child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        if (count < 2) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // getSize of 0 is 0, so stacking starts at the top edge.
        final int initialOffset = MeasureSpec.getSize(0);
        final int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        View view = getChildAt(0);
        final int offset;
        // The first child's layout-params width is used directly as its pixel width, and it takes
        // no space when not visible.
        if (view.getVisibility() == View.VISIBLE)
            offset = view.getLayoutParams().width;
        else
            offset = 0;
        final int verticalOffset = getChildCount();
        final int contentWidth2 = contentWidth - offset;
        // Stacked children are measured at exactly the remaining width, with a zero height spec,
        // so each child picks its own height.
        final int widthSpec = MeasureSpec.makeMeasureSpec(contentWidth2, MeasureSpec.EXACTLY);
        int top = initialOffset;
        // Example: width 400, column 48, children of height 100 and 60. Left to right this gives
        // rectangles (48,0,400,100) and (48,100,400,160), and the column gets (0,0,48,160).
        for (int i = 1; i < verticalOffset; i++) {
            view = getChildAt(i);
            if (view.getVisibility() != View.GONE) {
                measureChild(view, widthSpec, 0);
            }
            ChildBounds bounds;
            if (i < childBounds.size()) {
                bounds = childBounds.get(i);
            } else {
                bounds = new ChildBounds();
                childBounds.add(bounds);
            }
            // Gone children get an empty rectangle and do not advance top; invisible children
            // still take their height.
            if (view.getVisibility() == View.GONE) {
                bounds.left = 0;
                bounds.top = 0;
                bounds.right = 0;
                bounds.bottom = 0;
            } else {
                if (isRtl) {
                    bounds.left = 0;
                    bounds.right = contentWidth2;
                } else {
                    bounds.left = offset;
                    bounds.right = contentWidth;
                }
                bounds.top = top;
                bounds.bottom = top + view.getMeasuredHeight();
                top += view.getMeasuredHeight();
            }
        }
        // The height is at least the suggested minimum, and the column stretches to it.
        final int totalHeight = Math.max(top, getSuggestedMinimumHeight());
        ChildBounds bounds = childBounds.get(0);
        if (isRtl) {
            bounds.left = contentWidth2;
            bounds.right = contentWidth;
        } else {
            bounds.left = 0;
            bounds.right = offset;
        }
        bounds.top = initialOffset;
        bounds.bottom = totalHeight;
        // The measured width is the full spec size, whatever the spec mode.
        setMeasuredDimension(contentWidth, totalHeight);
    }

    /**
     * A child's rectangle in this view's coordinates, filled by onMeasure and applied by onLayout.
     */
    public static class ChildBounds {
        public int left;
        public int right;
        public int top;
        public int bottom;
    }
}
