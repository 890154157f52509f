/*
 * Draws the fixed parts of a six-week month grid and sizes its 42 day cells: a left column holding
 * one number per row and a top header row holding the seven weekday names. onLayout must run
 * first, because it sets headerHeight, firstColumnWidth and the bounds of every DayCell. The two
 * draw methods then read those bounds from the MonthModel's grid. The layout is recomputed only
 * when the size changes or the base class has set needsLayout. Subclasses supply the rest of the
 * drawing.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import ru.elvoro.organizer.homescreenwidget.WidgetProviderGrid;
import ru.elvoro.organizer.model.DayCell;
import ru.elvoro.organizer.model.CellTable;
import ru.elvoro.organizer.model.MonthGrid;
import ru.elvoro.organizer.model.MonthModel;
import ru.elvoro.organizer.util.AppSettings;

public abstract class MonthView extends CalendarGridView {

  /**
   * Scratch rectangle reused by onLayout to measure "00" so that each layout pass does not
   * allocate one.
   */
  private Rect textBounds = new Rect();
  protected final Paint dayPaint;
  protected final Paint headerPaint;
  private final Paint backgroundPaint = new Paint();
  protected int firstColumnWidth;
  protected int headerHeight;

  protected MonthView(Context context, AttributeSet attrs, int defStyle, AppSettings theme, Paint basePaint, int textHeightMultiplier) {
    super(context, attrs, defStyle, theme, basePaint, textHeightMultiplier);

    // Both paints copy the base paint and scale its size: day numbers use 70% of the base text
    // size and header names use 80%.
    dayPaint = new Paint(this.basePaint);
    dayPaint.setTextSize(this.basePaint.getTextSize() * 7 / 10);
    dayPaint.setColor(this.theme.cellText);

    headerPaint = new Paint(this.basePaint);
    headerPaint.setTextSize(this.basePaint.getTextSize() * 8 / 10);
    headerPaint.setColor(this.theme.headerText);
  }

  /**
   * Fills the left column below the header with the cell background, faded by scale. Each of the
   * six rows then gets the value of grid.weekNumbers for that row, centred across
   * firstColumnWidth. The row's top and bottom come from the first cell of the row, cells[row*7].
   */
  protected void drawDayNumbers(Canvas canvas) {
    int headerBgColor = WidgetProviderGrid.withAlpha(theme.cellBackground, scale);
    backgroundPaint.setColor(headerBgColor);
    canvas.drawRect(0, headerHeight, firstColumnWidth, getHeight(), backgroundPaint);

    final MonthGrid grid = getModel().getMonthGrid();
    for (int row = 0; row < 6; row++) {
      final DayCell dayCell = grid.cells[row*7];
      final int dayNumber = grid.weekNumbers[row];
      final String s = String.format("%d", dayNumber);
      final Rect textBounds = new Rect();
      dayPaint.getTextBounds(s, 0, s.length(), textBounds);
      final float x = (float) ((firstColumnWidth - textBounds.width()) / 2);
      // The baseline sits half of the row's spare height above the cell bottom. With a row from 40
      // to 100 and text 20 high, y = 100 - (60 - 20) / 2 = 80. The division is integer division
      // and happens before the cast.
      final float y = (float) (dayCell.bottom - (dayCell.bottom - dayCell.top - textBounds.height()) / 2);
      canvas.drawText(s, x, y, dayPaint);
    }
  }

  /**
   * Paints the header strip across the full width, then centres each weekday name over its column,
   * using the first-row cells for the column edges.
   */
  protected void drawWeekdayHeader(Canvas canvas) {
    int headerBgColor = WidgetProviderGrid.withAlpha(theme.headerBackground, scale);
    backgroundPaint.setColor(headerBgColor);
    canvas.drawRect(0, 0, getRight(), headerHeight, backgroundPaint);
    final Rect textBounds2 = new Rect();
    // Every name is placed vertically by the height of "T" rather than by its own bounds. This
    // keeps all seven baselines on one line, even for names with descenders.
    headerPaint.getTextBounds("T", 0, 1, textBounds2);
    final MonthGrid grid = getModel().getMonthGrid();
    for (int i = 0; i < 7; i++) {
      final String s = grid.getWeekdayName(i);
      final Rect textBounds = new Rect();
      headerPaint.getTextBounds(s, 0, s.length(), textBounds);
      final DayCell dayCell = grid.cells[i];
      final float x = (float) ((dayCell.left + dayCell.right - textBounds.width()) / 2);
      final float y = (float) ((headerHeight + textBounds2.height()) / 2);
      canvas.drawText(s, x, y, headerPaint);
    }
  }

  /**
   * Throws ClassCastException if the model set through setModel is not a MonthModel.
   */
  public MonthModel getModel() {
    return (MonthModel)super.model;
  }


  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if(!changed && !super.needsLayout) {
      return;
    }

    super.needsLayout = false;

    // The starting column width and header height come from the header paint's "00" bounds: the
    // column gets 7/6 of the text width, and the header gets 7/4 of the text height.
    headerPaint.getTextBounds("00", 0, 2, textBounds);

    firstColumnWidth = 7 * textBounds.width() / 6;

    headerHeight = 7 * textBounds.height() / 4;

    // Cells get whole-pixel sizes, and the pixels left over are added back to the first column.
    // For example, with width 500 and a starting column of 23, cellWidth = 477 / 7 = 68, evalWidth
    // = 476, and the column grows to 24. The header height is settled the same way over six rows.
    final int width = right - left;
    final int cellWidth = (width - firstColumnWidth)/ 7;
    final int evalWidth = 7 * cellWidth;
    firstColumnWidth = width - evalWidth;

    final int height = bottom - top;
    final int cellHeight = (height - headerHeight)/ 6;
    final int evalHeight = 6 * cellHeight;
    headerHeight = height - evalHeight;

    final CellTable table = getModel().getMonthGrid();
    for(int y = 0; y < 6; y++) {
      for(int x = 0; x < 7; x++) {
        // Because the remainders were already folded into firstColumnWidth and headerHeight, the
        // extra terms for the last row and column come to zero. The last cell therefore ends
        // exactly at width and height.
        final int cellBottom = (y == 5) ? (y + 1) * cellHeight + (height - headerHeight - evalHeight) : (y + 1) * cellHeight;
        final int cellRight = (x == 6) ? (x + 1) * cellWidth + (width - firstColumnWidth - evalWidth) : (x + 1) * cellWidth;
        final DayCell cell = table.cells[y * 7 + x];
        cell.left = firstColumnWidth + x * cellWidth;
        cell.top = headerHeight + y * cellHeight;
        cell.right = firstColumnWidth + cellRight;
        cell.bottom = headerHeight + cellBottom;
      }
    }
  }
}
