/*
 * Draws a month grid whose day cells list their items as text, using a theme, paint and alpha
 * scale that can be passed in. onDraw first runs drawCells. It fills the backgrounds, picks the
 * label colours, measures the day-number row into cellHeight and draws each day's label with its
 * hidden-item count. Next come the grid, weekday header and day numbers, then the item rows drawn
 * by CalendarGridView, and the selection last. drawCells must run first because
 * getNumberOfVisibleItemsInDayCell and drawGrid2 both read cellHeight.
 */
package ru.elvoro.organizer.view.calendar;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Date;

import ru.elvoro.organizer.homescreenwidget.WidgetProviderGrid;
import ru.elvoro.organizer.model.CellTable;
import ru.elvoro.organizer.model.DayCell;
import ru.elvoro.organizer.model.DayPainter;
import ru.elvoro.organizer.model.HeaderPainter;
import ru.elvoro.organizer.model.Margins;
import ru.elvoro.organizer.model.WeekdayPainter;
import ru.elvoro.organizer.view.CalendarGridView;
import ru.elvoro.organizer.view.MonthView;
import ru.elvoro.organizer.util.AppSettings;
import ru.elvoro.organizer.util.Dimensions;

public class TextMonthView extends MonthView {
    private final Paint eventPaint = new Paint();
    private final boolean isRtl;
    private final Margins headerPainter;
    private final Margins weekdayPainter;
    private final DayPainter dayPainter;
    /**
     * Height of the day-number row, recomputed by every drawCells call from the measured height of
     * "0" plus vertical padding.
     */
    private int cellHeight;

    @SuppressWarnings("UnusedDeclaration")
    public TextMonthView(final Context context) {
        this(context, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public TextMonthView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("WeakerAccess")
    public TextMonthView(final Context context, final AttributeSet attrs,
                         final int defStyle) {
        this(context, attrs, defStyle, AppSettings.getCurrent(), null, 0xFF);
    }

    @SuppressWarnings("WeakerAccess")
    public TextMonthView(final Context context, final AttributeSet attrs,
                         final int defStyle, AppSettings theme, Paint paint, int scale) {
        super(context, attrs, defStyle, theme, paint, scale);
        setWillNotDraw(false);
        // Right-to-left layouts get a larger small-text ratio, 0.8 instead of 0.5 of the base
        // size, and draw the hidden count before the label.
        isRtl = context.getResources().getBoolean(R.bool.isRtl);
        titlePaint.setTextSize(basePaint.getTextSize() * 8f / 10f);
        float k = context.getResources().getBoolean(R.bool.isRtl) ? 0.8f : 0.5f;
        smallPaint.setTextSize(basePaint.getTextSize() * k);
        // One unit size, derived from the base text size, is shared by the header, weekday and day
        // painters.
        float unitSize = Dimensions.getUnitSize(basePaint.getTextSize());
        headerPainter = new HeaderPainter(this.theme, unitSize, isRtl);
        weekdayPainter = new WeekdayPainter(this.theme, unitSize, isRtl);
        dayPainter = new DayPainter(this.theme, unitSize, isRtl);
    }

    private void drawCells(Canvas canvas) {
        int count;
        Rect bounds = new Rect();
        titlePaint.getTextBounds("0", 0, 1, bounds);
        // Example: if "0" measures 14 pixels high and verticalPadding is 3, cellHeight is 14 + 1 +
        // 6 = 21.
        cellHeight = bounds.bottom - bounds.top + 1 + Margins.verticalPadding * 2;
        int visibleItemsInDayCell = getNumberOfVisibleItemsInDayCell();
        // Rebuilt on each draw, selectedCell ends as the last cell whose time equals todayMillis,
        // or null when no cell matches.
        selectedCell = null;
        CellTable table = this.getModel().getTable();
        for (int i = 0; i < table.count; i++) {
            final DayCell cell = table.cells[i];
            if (cell.date.getTime() == todayMillis) {
                selectedCell = cell;
            }
            // Today's background applies only when highlightToday is set. The chosen colour then
            // gets the view's alpha scale before it is stored in the cell and painted.
            if (highlightToday && cell.date.equals(today)) {
                cell.backgroundColor = theme.todayBackgroundColor;
            } else {
                if (cell.inMonth)
                    cell.backgroundColor = theme.inMonthBackgroundColor;
                else
                    cell.backgroundColor = theme.outMonthBackgroundColor;
            }
            cell.backgroundColor = WidgetProviderGrid.withAlpha(cell.backgroundColor, scale);
            eventPaint.setColor(cell.backgroundColor);
            canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, eventPaint);
            // count first holds the text colour, chosen with the same precedence as the background
            // plus the selected-cell case. Both label paints take that colour before count is
            // reused.
            if (highlightToday && cell.date.equals(today)) {
                count = theme.todayTextColor;
            } else {
                if (cell == selectedCell) {
                    if (cell.hasEvents) {
                        count = theme.selectedTextColor;
                    } else {
                        count = theme.selectedOtherTextColor;
                    }
                } else {
                    if (cell.inMonth) {
                        if (cell.hasEvents) {
                            count = theme.inMonthWithEventsTextColor;
                        } else {
                            count = theme.inMonthTextColor;
                        }
                    } else {
                        count = theme.outMonthTextColor;
                    }
                }
            }

            titlePaint.setColor(count);
            smallPaint.setColor(count);
            // Items beyond what fits: a cell with 5 items and 3 visible rows passes 2. The value
            // is negative when there are fewer items than rows.
            count = cell.itemCount - visibleItemsInDayCell;
            if (isRtl) {
                drawCountThenLabel(count, canvas, cell, cellHeight);
            } else {
                drawLabelThenCount(count, canvas, cell, cellHeight);
            }
        }
    }

    private void drawGrid2(Canvas canvas) {
        CalendarGridView.drawEvents(canvas, this.model, getNumberOfVisibleItemsInDayCell(), cellHeight, headerPainter, weekdayPainter, dayPainter);
    }

    private int getNumberOfVisibleItemsInDayCell() {
        final DayCell dayCell = this.getModel().getTable().cells[0];
        // The first cell's height stands for every cell. Example: a cell from top 0 to bottom 99,
        // with cellHeight 21, topMargin 5 and rowHeight 16, gives (100 - 21 + 5) / 16 = 5 rows.
        return (dayCell.bottom - dayCell.top + 1 - cellHeight + Margins.topMargin) / dayPainter.rowHeight;
    }

    @Override
    protected void showAddBalloon(MotionEvent event) {
        super.showAddBalloon(event);
    }

    @Override
    protected boolean handleDoubleTap(MotionEvent event) {
        return false;
    }

    @Override
    protected boolean handleSingleTapConfirmed(MotionEvent event) {
        final DayCell cell = this.cellAt((int) event.getX(), (int) event.getY());
        if (cell == null)
            return true;
        // A tap opens the day by its time in milliseconds and also selects it; taps outside the
        // cells are consumed without action.
        final Date date = cell.date;
        openDay(date.getTime());
        selectCell(cell);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCells(canvas);
        drawGrid(canvas);
        drawWeekdayHeader(canvas);
        drawDayNumbers(canvas);
        drawGrid2(canvas);
        drawSelection(canvas);
    }
}
