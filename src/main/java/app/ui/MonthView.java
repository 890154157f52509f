/*
 * Paints a month grid of day cells, their labels and events, and turns a tap into opening that
 * day. onLayout splits the view into equal cells stored on the model's CalendarDay objects. onDraw
 * then fills each cell and picks label colors, draws grid lines, events and the selection, in that
 * order. drawCells must run before drawFrame because it computes headerHeight, which the
 * visible-item count depends on.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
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
import ru.elvoro.organizer.trial.R;
import widget.GridWidgetProvider;

public class MonthView extends CalendarGridBaseView {

    /**
     * Height of the day-number strip at the top of each cell; recomputed on every drawCells.
     */
    private int headerHeight;

    private final Paint cellPaint = new Paint();

    private final AgendaPainter dayTextRenderer;

    private final AgendaPainter eventRenderer;

    private final EventCellRenderer titleRenderer;

    private final boolean isRtl;

    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, ThemeColors.forCurrentTheme(), null, 0xFF);
    }

    /**
     * The three shorter constructors end here with the current theme colors, no primary paint and
     * full alpha 0xFF.
     */
    public MonthView(Context context, AttributeSet attrs, int defStyle, ThemeColors theme, Paint primaryPaint, int alpha) {
        super(context, attrs, defStyle, theme, primaryPaint, alpha);
        // Clears the skip-drawing flag so onDraw is invoked for this view.
        setWillNotDraw(false);

        Resources res = context.getResources();
        isRtl = res.getBoolean(R.bool.isRtl);
        // Renderers are sized in sp, converted from the base paint's pixel text size.
        final float size = FontSizes.pxToSp(basePaint.getTextSize());
        dayTextRenderer = new TitleRenderer(this.theme, size, isRtl);
        eventRenderer = new TaskLinePainter(this.theme, size, isRtl);
        titleRenderer = new EventCellRenderer(this.theme, size, isRtl);
    }

    /**
     * @return Number of items to display in day cells of month view
     */
    private int getNumberOfVisibleItemsInDayCell() {
        // Every cell is taken to be as tall as the first. Example: a cell with top 0 and bottom 99
        // is 100 px; with a 30 px header, spacing 4 and row height 18, (100 - 30 + 4) / 18 = 4
        // rows fit. Integer division drops a partial row.
        CalendarDay sample = model.getView().cells[0];
        return (sample.bottom - sample.top + 1 - headerHeight + AgendaPainter.SPACING_SMALL) / titleRenderer.rowHeight;
    }

    private void drawCells(Canvas canvas) {
        Rect r = new Rect();
        // The bounds of one digit measure the day-number text height.
        secondaryTextPaint.getTextBounds("0", 0, 1, r);
        final int textHeight = r.bottom - r.top + 1;

        headerHeight = AgendaPainter.BASE_MARGIN * 3 + textHeight;
        final int visibleItemsLimit = getNumberOfVisibleItemsInDayCell();
        // Reset on each pass, then set to the cell whose date equals startTimeMillis; that cell
        // gets the today label colors.
        selectedCell = null;

        CalendarGrid grid = model.getView();
        for (int i = 0; i < grid.cellCount; i++) {
            CalendarDay d = grid.cells[i];
            if (d.date.getTime() == startTimeMillis) {
                selectedCell = d;
            }

            // Fill in day cell background color
            boolean isFirstRow = i < 7;

            // The selected date's fill keeps its full color, and every other cell is blended with
            // alpha. The first seven cells use the this-month color, the rest the other-month
            // color.
            if (hasSelectedDay && d.date.equals(selectedDate)) {
                d.fillColor = theme.selectedDayColor;
                cellPaint.setColor(d.fillColor);
            } else {
                if (isFirstRow) {
                    d.fillColor = theme.thisMonthDayColor;
                } else {
                    d.fillColor = theme.otherMonthDayColor;
                }

                d.fillColor = GridWidgetProvider.makeColor(d.fillColor, alpha);

                cellPaint.setColor(d.fillColor);
            }
            canvas.drawRect(d.left, d.top, d.right, d.bottom, cellPaint);

            // Choose day label color
            int dayLabelColor;
            // Label color priority: selected date, then the startTimeMillis cell, then the first
            // seven cells (holiday or normal), then the rest.
            if (hasSelectedDay && d.date.equals(selectedDate)) {
                dayLabelColor = theme.selectedDayTextColor;
            } else if (d == selectedCell) {
                dayLabelColor = d.isOffDay ? theme.todayHolidayTextColor : theme.todayTextColor;
            } else if (isFirstRow) {
                dayLabelColor = d.isOffDay ? theme.holidayTextColor : theme.thisMonthTextColor;
            } else {
                dayLabelColor = theme.otherMonthTextColor;
            }
            secondaryTextPaint.setColor(dayLabelColor);
            primaryTextPaint.setColor(dayLabelColor);

            // Negative when the cell has fewer events than fit; the label drawers receive it as
            // is.
            int hiddenItems =  d.eventCount - visibleItemsLimit;

            // draw day labels
            if (isRtl) {
                drawRightLabel(hiddenItems, canvas, d, headerHeight);
            } else {
                drawLeftLabel(hiddenItems, canvas, d, headerHeight);
            }
        }
    }

    private void drawFrame(Canvas canvas) {
        drawEvents(canvas, model, getNumberOfVisibleItemsInDayCell(), headerHeight, dayTextRenderer, eventRenderer, titleRenderer);
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onTouchMove(MotionEvent ev) {
        super.onTouchMove(ev);
    }

    @Override
    public boolean onTouchUp(MotionEvent ev) {
        // Taps outside any cell are still consumed. A hit opens that day and then reports the cell
        // as selected.
        CalendarDay cell = cellAt((int) ev.getX(), (int) ev.getY());
        if (cell == null) {
            return true;
        }

        openDay(cell.date.getTime());

        onDaySelected(cell);

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawCells(canvas);
        drawGridLines(canvas);
        drawFrame(canvas);
        drawSelection(canvas);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Cell bounds are recomputed only on a real size change or when layoutPending was raised.
        if (!changed && !layoutPending) {
            return;
        }
        layoutPending = false;
        final CalendarGrid grid = model.getView();
        final int columns = grid.columns;
        final int rows = grid.rows;
        final int width = r - l;
        final int cellWidth = width / columns;
        final int height = b - t;
        final int cellHeight = height / rows;

        for (int week = 0; week < rows; week++) {
            for (int day = 0; day < columns; day++) {
                final int left = cellWidth * day;
                int top = cellHeight * week;
                // The last column and row absorb the integer-division remainder. Example: width
                // 100 and 7 columns give cellWidth 14; columns 0 to 5 end at multiples of 14, and
                // the last ends at 100 - 98 + 98 = 100, so it is 16 px wide.
                int right = day == (columns - 1) ? (width - cellWidth * columns + ((day + 1) * cellWidth))
                        : ((day + 1) * cellWidth);
                int bottom = week == (rows - 1) ? (height - cellHeight * rows + ((week + 1) * cellHeight))
                        : ((week + 1) * cellHeight);

                // Cells are stored row by row, so the index is week * columns + day.
                CalendarDay cell = grid.cells[week * columns + day];
                cell.left = left;
                cell.top = top;
                cell.right = right;
                cell.bottom = bottom;
            }
        }
    }
}
