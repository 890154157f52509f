/*
 * Draws a table of day cells with each cell's items listed inside it. onLayout divides the view's
 * size evenly among table.rowCount × table.columnCount cells. onDraw paints in a fixed order:
 * backgrounds and labels, grid, items, overlay. drawDayCells must run first, because it sets
 * textHeight, which the item count and item drawing both read. A single tap on a cell selects its
 * date and may broadcast it through onDayClicked. Long presses are not consumed.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.elvoro.organizer.homescreenwidget.WidgetProviderGrid;
import ru.elvoro.organizer.model.DayCell;
import ru.elvoro.organizer.model.CellTable;
import ru.elvoro.organizer.model.HeaderPainter;
import ru.elvoro.organizer.model.DayPainter;
import ru.elvoro.organizer.model.Margins;
import ru.elvoro.organizer.model.WeekdayPainter;
import ru.elvoro.organizer.util.Dimensions;
import ru.elvoro.organizer.util.AppSettings;

public class WeekView extends CalendarGridView {

  private final Margins primaryRenderer;
  private final Margins secondaryRenderer;
  private final DayPainter tertiaryRenderer;
  private final boolean isRtl;
  
  private final Paint backgroundPaint = new Paint();
  
  private int textHeight;

  public WeekView(Context context) {
    this(context, null);
  }

  public WeekView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WeekView(Context context, AttributeSet attrs, int defStyle) {
    // The short constructors use the shared AppSettings, a null base paint and a multiplier of
    // 0xff.
    this(context, attrs, defStyle, AppSettings.get(), null, 0xff);
  }

  public WeekView(Context context, AttributeSet attrs, int defStyle, final AppSettings theme, final Paint basePaint, int textHeightMultiplier) {
    super(context, attrs, defStyle, theme, basePaint, textHeightMultiplier);
    // Without this, the framework may skip onDraw for this view.
    this.setWillNotDraw(false);

    final Resources resources = context.getResources();
    isRtl = resources.getBoolean(R.bool.isRtl);
    final float textSize = Dimensions.toDp(this.basePaint.getTextSize());
    // The header, weekday and day painters share the theme, the base text size converted to dp,
    // and the RTL flag. The day painter's itemHeight also sets how many items fit in a cell.
    primaryRenderer = new HeaderPainter(this.theme, textSize, isRtl);
    secondaryRenderer = new WeekdayPainter(this.theme, textSize, isRtl);
    tertiaryRenderer = new DayPainter(this.theme, textSize, isRtl);
  }

  /**
   * The label band height is the height of "0" plus one pixel plus three paddings. It is stored in
   * textHeight for the rest of the draw pass.
   */
  private void drawDayCells(Canvas canvas) {
    final Rect textBounds = new Rect();
    titlePaint.getTextBounds("0", 0, 1, textBounds);
    textHeight = textBounds.bottom - textBounds.top + 1;
    textHeight += Margins.PADDING * 3;

    final int numberOfVisibleItems = getNumberOfVisibleItemsInDayCell();
    // Reset on every draw and then pointed at the cell whose date equals todayMillis. The colour
    // choice below treats that cell as today.
    selectedCell = null;
    final CellTable table = model.getTable();
    for (int i = 0; i < table.cellCount; i++) {
      final DayCell cell = table.cells[i];
      if (cell.date.getTime() == todayMillis) {
        selectedCell = cell;
      }
      boolean firstWeek = i < 7;
      // Colour priority is: selected day, then today, then the first row (dimmed when the cell is
      // inactive), then the plain cell text colour. The selected background is the only one not
      // faded by scale.
      boolean selected = hasSelectedDay && cell.date.equals(selectedDate);
      if(selected) {
        cell.backgroundColor = theme.selectedBackground;
        backgroundPaint.setColor(cell.backgroundColor);
      } else {
        cell.backgroundColor = firstWeek ? theme.firstRowBackground : theme.cellBackground;
        cell.backgroundColor = WidgetProviderGrid.withAlpha(cell.backgroundColor, scale);
        backgroundPaint.setColor(cell.backgroundColor);
      }
      canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, backgroundPaint);
      int color;

      if(selected) {
        color = theme.selectedText;
      } else if (cell == selectedCell) {
        color = cell.active ? theme.todayText : theme.todayTextDimmed;
      } else if(firstWeek) {
        color = cell.active ? theme.firstRowText : theme.firstRowTextDimmed;
      } else {
        color = theme.cellText;
      }
      titlePaint.setColor(color);
      smallPaint.setColor(color);

      // Number of items that do not fit. It is negative when the cell has room to spare.
      int countToSkip = cell.itemCount - numberOfVisibleItems;

      // RTL layouts draw the hidden-item count before the label; other layouts draw the label
      // first.
      if (isRtl) {
        drawCountThenLabel(countToSkip, canvas, cell, textHeight);
      } else {
        drawLabelThenCount(countToSkip, canvas, cell, textHeight);
      }
    }
  }
  
  private void drawEvents(Canvas canvas) {
    CalendarGridView.drawItems(canvas, model, getNumberOfVisibleItemsInDayCell(), textHeight, primaryRenderer, secondaryRenderer, tertiaryRenderer);
  }

  /**
   * Uses the first cell's height for every cell. For example, with a cell 100 px high, textHeight
   * 20, a GAP of 2 and an itemHeight of 16, (100 - 20 + 2) / 16 = 5 items.
   */
  private int getNumberOfVisibleItemsInDayCell() {
    CellTable table = model.getTable();
    DayCell firstCell = table.cells[0];
    return (firstCell.bottom - firstCell.top + 1 - textHeight + Margins.GAP)/tertiaryRenderer.itemHeight;
  }

  @Override protected void onTouchDown(MotionEvent event) {
    super.onTouchDown(event);
  }

  /**
   * Taps outside every cell are still reported as handled. The date is selected before
   * onDayClicked, so the broadcast goes out with the selection already updated.
   */
  @Override protected boolean onSingleTap(MotionEvent event) {
    int x = (int)event.getX();
    int y = (int)event.getY();

    DayCell cell = getCellAt(x, y);
    if(cell == null) {
      return true;
    }
    selectDate(cell.date.getTime());

    onDayClicked(cell);

    return true;
  }

  @Override protected boolean onLongPress(MotionEvent event) {
    return false;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    drawDayCells(canvas);
    drawGrid(canvas);
    drawEvents(canvas);
    drawOverlay(canvas);
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if(!changed && !super.needsLayout) {
      return;
    }

    super.needsLayout = false;

    // Integer cell sizes leave a remainder, which goes to the last column and the last row. For
    // example, width 500 over 7 columns gives 71 px cells, and the last cell ends at 7 × 71 + 3 =
    // 500.
    final CellTable table = model.getTable();
    final int numberOfDaysInWeek = table.columnCount;
    final int numberOfWeeks = table.rowCount;
    final int width = (right - left);
    final int cellWidth = width / numberOfDaysInWeek;
    final int height = bottom - top;
    final int cellHeight = height / numberOfWeeks;

    for(int y = 0; y < numberOfWeeks; y++) {
      for(int x = 0; x < numberOfDaysInWeek; x++) {
        final int cellBottom = (y == numberOfWeeks - 1) ? (y + 1) * cellHeight + (height - cellHeight * numberOfWeeks) : (y + 1) * cellHeight;
        final int cellRight = (x == numberOfDaysInWeek - 1) ? (x + 1) * cellWidth + (width - cellWidth * numberOfDaysInWeek) : (x + 1) * cellWidth;
        final DayCell cell = table.cells[y * numberOfDaysInWeek + x];
        cell.left = x * cellWidth;
        cell.top = y * cellHeight;
        cell.right = cellRight;
        cell.bottom = cellBottom;
      }
    }
  }
}
