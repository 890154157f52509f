/*
 * Draws a compact month grid in which each day shows its number, plus a dot when it has items;
 * tapping a day only selects it. onDraw first paints the weekday header and day numbers through
 * MonthView. drawEvents then fills every cell's background and draws its label and dot. drawGrid
 * runs last, so the grid lines sit above those fills.
 */
package ru.elvoro.organizer.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.elvoro.organizer.model.DayCell;
import ru.elvoro.organizer.view.MonthView;
import ru.elvoro.organizer.util.AppSettings;
import ru.elvoro.organizer.util.Dimensions;

public class SimpleMonthView extends MonthView {
    private final Paint backgroundPaint = new Paint();

    @SuppressWarnings("UnusedDeclaration")
    public SimpleMonthView(final Context context) {
        this(context, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public SimpleMonthView(final Context context, final AttributeSet attrs) {
        // Defaults to no style and a scale of 0xFF. The full constructor passes the current app
        // settings and a null paint to MonthView.
        this(context, attrs, 0, 0xFF);
    }

    @SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
    public SimpleMonthView(final Context context, final AttributeSet attrs,
                           final int defStyle, int scale) {
        super(context, attrs, defStyle, AppSettings.getCurrent(), null, scale);
        // Clears the will-not-draw flag so that onDraw is called.
        setWillNotDraw(false);
    }

    /**
     * Radius of the dot marking a day with items.
     */
    private static final float DOT_RADIUS = Dimensions.toPixels(5.0f);

    /**
     * Colour precedence per cell: a cell equal to today gets today's colours. Failing that, a cell
     * whose time equals todayMillis gets the selected colours, otherwise the in-month or
     * out-of-month colours apply. The chosen background is also stored back into the cell.
     */
    private void drawEvents(Canvas canvas) {
        final Paint p = new Paint(basePaint);
        for (final DayCell cell : this.model.getCurrentTable().cells) {
            if (cell.date.equals(today)) {
                p.setColor(theme.todayTextColor);
                cell.backgroundColor = theme.todayBackgroundColor;
            } else if (cell.date.getTime() == todayMillis) {
                cell.backgroundColor = theme.selectedBackgroundColor;
                if (cell.hasEvents) {
                    p.setColor(theme.selectedTextColor);
                } else {
                    p.setColor(theme.selectedOtherTextColor);
                }
            } else {
                if (cell.inMonth)
                    cell.backgroundColor = theme.inMonthBackgroundColor;
                else
                    cell.backgroundColor = theme.outMonthBackgroundColor;

                if (cell.inMonth) {
                    if (cell.hasEvents) {
                        p.setColor(theme.inMonthWithEventsTextColor);
                    } else {
                        p.setColor(theme.inMonthTextColor);
                    }
                } else {
                    p.setColor(theme.outMonthTextColor);
                }
            }
            backgroundPaint.setColor(cell.backgroundColor);
            canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, backgroundPaint);

            int height = cell.bottom - cell.top;
            int width = cell.right - cell.left;
            // The dot takes the label colour and is centred horizontally; its centre lies
            // DOT_RADIUS plus Dimensions.offset above the cell bottom.
            if (cell.itemCount > 0) {
                theme.dotPaint.setColor(p.getColor());
                canvas.drawCircle(cell.left + width / 2, cell.top + height - DOT_RADIUS - Dimensions.offset, DOT_RADIUS, theme.dotPaint);
            }
            // Two-character labels are centred on two digit widths. In a 60-pixel cell with
            // digitWidth 10, "12" starts 20 pixels in and "5" starts 25 pixels in.
            if (cell.label.length() > 1) {
                canvas.drawText(cell.label, cell.left + (width - Dimensions.digitWidth * 2) / 2, cell.top + Dimensions.baseline + Dimensions.offset, p);
            } else {
                canvas.drawText(cell.label, cell.left + (width - Dimensions.digitWidth) / 2, cell.top + Dimensions.baseline + Dimensions.offset, p);
            }
        }
    }

    @Override
    protected void showAddBalloon(MotionEvent event) {
        super.showAddBalloon(event);
    }

    @Override
    protected boolean handleDoubleTap(MotionEvent event) {
        // Double taps are not handled here.
        return false;
    }

    @Override
    protected boolean handleSingleTapConfirmed(MotionEvent event) {
        // Taps outside every cell are still consumed.
        final DayCell cell = this.cellAt((int) event.getX(), (int) event.getY());
        if (cell == null)
            return true;
        selectCell(cell);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawWeekdayHeader(canvas);
        drawDayNumbers(canvas);
        drawEvents(canvas);
        drawGrid(canvas);
    }
}
