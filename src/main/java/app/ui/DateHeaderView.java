/*
 * Vertical header with a smaller weekday line over a larger date line, both right-aligned,
 * single-line and sized from the TextView default text size. setLabels changes only the text that
 * differs, recolors both lines when either changed, and posts a layout pass.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.core.ThemeColors;

/**
 * Заголовок с днём недели и датой.
 */
public class DateHeaderView extends LinearLayout {
    @NonNull
    private final TextView weekdayView;
    @NonNull
    private final TextView dateView;
    /**
     * Both colors are read once from the theme in effect at construction, so a later theme change
     * is not picked up.
     */
    private final int textColorDefault;
    private final int textColorHighlight;

    public DateHeaderView(final Context context) {
        this(context, null);
    }

    public DateHeaderView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateHeaderView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        weekdayView = new TextView(context);
        dateView = new TextView(context);

        final float defaultTextSize = weekdayView.getTextSize();
        weekdayView.setGravity(Gravity.END);
        weekdayView.setSingleLine();
        weekdayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.8f * defaultTextSize);

        dateView.setGravity(Gravity.END);
        dateView.setSingleLine();
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.3f * defaultTextSize);
        // A negative top padding of a third of the default size pulls the date up under the
        // weekday; for example, a 42 px default gives −14 px.
        dateView.setPadding(0, -Math.round(defaultTextSize / 3f), 0, 0);

        textColorDefault = ThemeColors.forCurrentTheme().brightForegroundColor;
        textColorHighlight = ThemeColors.forCurrentTheme().agendaDayLineHolidayColor;
        addView(weekdayView);
        addView(dateView);
    }

    public void setLabels(@NonNull final String weekday, @NonNull final String date, final boolean highlight) {
        boolean changed = false;
        // contentEquals compares with the current CharSequence without converting it to a String
        // first.
        if (!weekday.contentEquals(weekdayView.getText())) {
            weekdayView.setText(weekday);
            changed = true;
        }
        if (!date.contentEquals(dateView.getText())) {
            dateView.setText(date);
            // If neither text differs the method returns here, leaving the colors as they are even
            // when highlight has changed.
            changed = true;
        } else if (!changed) {
            return;
        }
        final int color = highlight ? textColorHighlight : textColorDefault;
        weekdayView.setTextColor(color);
        dateView.setTextColor(color);

        // The layout requests are posted to run later on the UI thread's message queue, not during
        // this call.
        post(new Runnable() {
            @Override
            public void run() {
                weekdayView.requestLayout();
                dateView.requestLayout();
                requestLayout();
            }
        });
    }
}
