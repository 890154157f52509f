/*
 * Draws a month of day cells and turns a tap on a cell into opening that day. onDraw fills the
 * cells and their labels first, then draws grid lines, headers, week numbers, the per-day event
 * rows and the selection. drawMonthCells sets rowHeight, which the visible-row count and
 * drawDayCells read afterwards, so it has to run before them. Colours come from the theme given at
 * construction, the view's alpha is applied to cell fills, and labels are mirrored when the RTL
 * resource flag is set.
 */
package app.calendar.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import agenda.AgendaPainter;
import agenda.CalendarDay;
import agenda.CalendarGrid;
import agenda.EventCellRenderer;
import agenda.TaskLinePainter;
import agenda.TitleRenderer;

import app.core.FontSizes;
import app.core.ThemeColors;
import app.ui.CalendarGridBaseView;
import app.ui.CalendarGridView;

import ru.elvoro.organizer.trial.R;
import widget.GridWidgetProvider;

public class MonthGridView extends CalendarGridView {

    /**
     * Reused for every cell background so a draw pass creates no new Paint per cell.
     */
    public final Paint fillPaint4 = new Paint();
    public final EventCellRenderer cellPainter;
    public final AgendaPainter leadingCellPainter;
    public final AgendaPainter trailingCellPainter;
    public final boolean rtl;
    /**
     * Height of a cell's date-label row, set on each drawMonthCells call and 0 before the first
     * draw.
     */
    public int rowHeight;

    public MonthGridView(Context context) {
        this(context, null, 0);
    }

    public MonthGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthGridView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, ThemeColors.forCurrentTheme(), null, 255);
    }

    public MonthGridView(Context context, AttributeSet attrs, int defStyle, ThemeColors colors, Paint textPaint, int alpha) {
        super(context, attrs, defStyle, colors, textPaint, alpha);
        setWillNotDraw(false);
        rtl = context.getResources().getBoolean(R.bool.isRtl);
        // Secondary text is 80% of the base size; primary text is 80% in RTL layouts and half the
        // base size otherwise.
        secondaryTextPaint.setTextSize(basePaint.getTextSize() * 8 / 10);
        primaryTextPaint.setTextSize(basePaint.getTextSize() * (context.getResources().getBoolean(R.bool.isRtl) ? .8f : .5f));

        // The painters receive the base text size in sp, so their event rows scale with the user's
        // font setting.
        float textScale = FontSizes.pxToSp(basePaint.getTextSize());

        leadingCellPainter = new TitleRenderer(theme, textScale, rtl);
        trailingCellPainter = new TaskLinePainter(theme, textScale, rtl);
        cellPainter = new EventCellRenderer(theme, textScale, rtl);
    }


    private int getNumberOfVisibleItemsInDayCell() {
        final CalendarDay first = getModel().getView().cells[0];
        // Space left under the label row, divided by one event row and truncated; for example, a
        // 120 px cell with rowHeight 20 and 16 px event rows, ignoring the spacing term, fits (120
        // - 20) / 16 = 6 rows. Only the first cell is measured, so all cells are taken to share
        // its height.
        return (first.bottom - first.top + 1 - rowHeight + AgendaPainter.SPACING_SMALL) / cellPainter.rowHeight;
    }


    private void drawDayCells(Canvas canvas) {
        CalendarGridBaseView.drawEvents(canvas, model, getNumberOfVisibleItemsInDayCell(), rowHeight, leadingCellPainter, trailingCellPainter, cellPainter);

    }

    /**
     * Nothing happens on touch-down; the tap is handled on touch-up.
     */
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
        // cellAt gives null when the point lies outside every cell, and the event is then consumed
        // with no action.
        final CalendarDay cell = cellAt((int) event.getX(), (int) event.getY());
        if (cell == null) {
            return true;
        }
        // Opens the tapped day by its start time, then reports the cell as selected.
        openDay(cell.date.getTime());
        onDaySelected(cell);
        return true;

    }

    @Override
    public void onDraw(Canvas canvas) {
        drawMonthCells(canvas);
        drawGridLines(canvas);
        drawDayHeaders(canvas);
        drawWeekNumbers(canvas);
        drawDayCells(canvas);
        drawSelection(canvas);
    }

    public final void drawMonthCells(Canvas canvas) {

        final Rect r = new Rect();
        // The height of the digit "0" stands in for the label text height; for example, bounds
        // from -14 to 0 give 15 px, and with a margin of 4 rowHeight becomes 23.
        secondaryTextPaint.getTextBounds("0", 0, 1, r);
        final int textHeight = r.bottom - r.top + 1;
        rowHeight = textHeight + 2 * AgendaPainter.BASE_MARGIN;
        final int maxEventsPerDay = getNumberOfVisibleItemsInDayCell();

        // Cleared on each pass and set again only for the cell whose time equals startTimeMillis,
        // so the value never lingers from a previous model.
        selectedCell = null;
        int textColor;
        final CalendarGrid grid = getModel().getView();
        for (int i = 0; i < grid.cellCount; i++) {
            final CalendarDay cell = grid.cells[i];
            if (cell.date.getTime() == startTimeMillis) {
                selectedCell = cell;
            }
            // The fill goes to the explicitly selected date first, then to in-month days, and to
            // every other cell last.
            if (hasSelectedDay && cell.date.equals(selectedDate)) {
                cell.fillColor = theme.selectedDayColor;
            } else if (cell.inCurrentMonth) {
                cell.fillColor = theme.thisMonthDayColor;
            } else {
                cell.fillColor = theme.otherMonthDayColor;
            }
            // Applies the view's alpha and stores the result on the cell, so later drawing reads
            // the blended colour.
            cell.fillColor = GridWidgetProvider.makeColor(cell.fillColor, alpha);
            fillPaint4.setColor(cell.fillColor);
            canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, fillPaint4);
            // Text colour order: the selected date, then the startTimeMillis cell in the today
            // colours, then in-month days (holiday or normal); days outside the month use one
            // colour even when they are off days.
            if (hasSelectedDay && cell.date.equals(selectedDate)) {
                textColor = theme.selectedDayTextColor;
            } else if (cell == selectedCell) {
                if (cell.isOffDay) {
                    textColor = theme.todayHolidayTextColor;
                } else {
                    textColor = theme.todayTextColor;
                }
            } else {
                if (cell.inCurrentMonth) {
                    if (cell.isOffDay) {
                        textColor = theme.holidayTextColor;
                    } else {
                        textColor = theme.thisMonthTextColor;
                    }
                } else {
                    textColor = theme.otherMonthTextColor;
                }
            }
            secondaryTextPaint.setColor(textColor);
            primaryTextPaint.setColor(textColor);

            // Negative when fewer events than rows exist; for example, 8 events with 6 visible
            // rows leaves 2 for the label.
            final int additionalItems = cell.eventCount - maxEventsPerDay;


            // In RTL layouts the label goes on the cell's right side.
            if (rtl) {
                drawRightLabel(additionalItems, canvas, cell, rowHeight);
            } else {
                drawLeftLabel(additionalItems, canvas, cell, rowHeight);
            }
        }
    }


}
