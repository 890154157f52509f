/*
 * Lays out exactly three children in one row: two spinners, then an action button. The button
 * keeps its natural width, and the two spinners split the remaining width equally. The height is
 * taken from the first spinner.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ReminderGroup extends ViewGroup {
    public static final int CHILD_INDEX_FIRST = 0;
    public static final int CHILD_INDEX_SECOND = 1;
    public static final int CHILD_INDEX_THIRD = 2;
    public StylableSpinner firstSpinner;
    public StylableSpinner secondSpinner;
    public StylableImageButton actionButton;

    public ReminderGroup(final Context context) {
        this(context, null);
    }

    public ReminderGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ReminderGroup(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Assumes the inflated children come in this order and have these types; any other layout
        // fails on the casts.
        firstSpinner = (StylableSpinner) getChildAt(CHILD_INDEX_FIRST);
        secondSpinner = (StylableSpinner) getChildAt(CHILD_INDEX_SECOND);
        actionButton = (StylableImageButton) getChildAt(CHILD_INDEX_THIRD);
    }

    @Override
    public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Children are placed left to right from the top-left corner, each at its measured size,
        // ignoring padding.
        firstSpinner.layout(0, 0, firstSpinner.getMeasuredWidth(), firstSpinner.getMeasuredHeight());
        final int firstRight = firstSpinner.getRight();
        secondSpinner.layout(firstRight, 0, firstRight + secondSpinner.getMeasuredWidth(), secondSpinner.getMeasuredHeight());
        final int secondRight = secondSpinner.getRight();
        actionButton.layout(secondRight, 0, secondRight + actionButton.getMeasuredWidth(), actionButton.getMeasuredHeight());
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int wholeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // A spec of 0 is UNSPECIFIED, so the button measures at its natural size.
        measureChild(actionButton, 0, 0);

        // A width of 500 with a 100-wide button gives each spinner 200; integer division drops any
        // odd pixel.
        final int halfAvailableSpace = (wholeWidth - actionButton.getMeasuredWidth()) / 2;
        measureChild(firstSpinner, View.MeasureSpec.makeMeasureSpec(halfAvailableSpace, View.MeasureSpec.EXACTLY), 0);
        measureChild(secondSpinner, View.MeasureSpec.makeMeasureSpec(halfAvailableSpace, View.MeasureSpec.EXACTLY), 0);

        setMeasuredDimension(wholeWidth, firstSpinner.getMeasuredHeight());
    }
}
