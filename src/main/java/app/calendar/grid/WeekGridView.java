/*
 * Draws a compact grid of day cells and reports taps. Each cell gets a background fill, a dot near
 * its bottom edge when it has events, and its centred date label, and grid lines are drawn on top
 * last. A tapped cell is only passed to onDaySelected; unlike the month view, this view does not
 * open the day. Theme colours are read at construction.
 */
package app.calendar.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import agenda.CalendarDay;

import app.core.FontSizes;
import app.core.ThemeColors;
import app.ui.CalendarGridView;

public class WeekGridView extends CalendarGridView {

    /**
     * Computed once when the class loads, from the density known at that moment.
     */
    public static final float EVENT_DOT_RADIUS = FontSizes.dpToPx(5.0F);
    public final Paint fillPaint3 = new Paint();

    public WeekGridView(Context context) {
        this(context, null);
    }

    public WeekGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 255);
    }

    public WeekGridView(Context context, AttributeSet attrs, int defStyle, int alpha) {
        super(context, attrs, defStyle, ThemeColors.forCurrentTheme(), null, alpha);
        setWillNotDraw(false);
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        super.onTouchMove(event);
    }

    @Override
    public boolean onTouchUp(MotionEvent event) {
        final CalendarDay cell = cellAt((int) event.getX(), (int) event.getY());
        if (cell == null) {
            return true;
        }

        onDaySelected(cell);
        return true;

    }

    @Override
    public void onDraw(Canvas canvas) {
        drawDayHeaders(canvas);
        drawWeekNumbers(canvas);
        drawWeekCells(canvas);
        drawGridLines(canvas);

    }

    /**
     * Colour order: the selected date, with no hasSelectedDay check, then the startTimeMillis cell
     * in the today colours with todayColor fill, then in-month days, then all others.
     */
    public final void drawWeekCells(Canvas canvas) {
        // A copy, so per-cell text colours never change basePaint itself.
        final Paint paint = new Paint(basePaint);
        int color;
        for (CalendarDay cell : model.getView().cells) {
            if (cell.date.equals(selectedDate)) {
                paint.setColor(theme.selectedDayTextColor);
                color = theme.selectedDayColor;
            } else if (cell.date.getTime() == startTimeMillis) {
                if (cell.isOffDay) {
                    paint.setColor(theme.todayHolidayTextColor);
                } else {
                    paint.setColor(theme.todayTextColor);
                }
                color = theme.todayColor;
            } else if (cell.inCurrentMonth) {
                if (cell.isOffDay) {
                    paint.setColor(theme.holidayTextColor);
                } else {
                    paint.setColor(theme.thisMonthTextColor);
                }
                color = theme.thisMonthDayColor;
            } else {
                paint.setColor(theme.otherMonthTextColor);
                color = theme.otherMonthDayColor;
            }
            fillPaint3.setColor(color);
            // Stores the unblended fill on the cell for later readers.
            cell.fillColor = color;
            canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, fillPaint3);
            final int cellHeight = cell.bottom - cell.top;
            final int cellWidth = cell.right - cell.left;
            if (cell.eventCount > 0) {
                theme.fillPaint.setColor(paint.getColor());
                // The dot is centred horizontally and its bottom sits FontSizes.DP2 above the cell
                // bottom, in the label colour; for example, a cell at top 0 and 60 px tall with
                // radius 10 puts the centre at 50 - DP2.
                canvas.drawCircle(cell.left + cellWidth / 2, cell.top + cellHeight - EVENT_DOT_RADIUS - FontSizes.DP2, EVENT_DOT_RADIUS, theme.fillPaint);
            }

            // Labels longer than one character are centred as two FontSizes.textWidth widths. For
            // example, in a 40 px cell with width 8, a two-character label starts at left + 12 and
            // a single one at left + 16.
            if (cell.label.length() > 1) {
                canvas.drawText(cell.label, cell.left + (cellWidth - FontSizes.textWidth * 2) / 2, cell.top + FontSizes.textHeight + FontSizes.DP2, paint);
            } else {
                canvas.drawText(cell.label, cell.left + (cellWidth - FontSizes.textWidth) / 2, cell.top + FontSizes.textHeight + FontSizes.DP2, paint);
            }


        }
    }


}
