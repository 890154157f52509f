/*
 * Lays out a 7 by 6 grid of CalendarDay cells, with a week-number column on the left and a
 * day-name header row on top, and draws that column and header. onLayout sizes the column and
 * header from the text bounds of "00" in the header paint. It then gives the pixels left over from
 * integer division to them, so every cell has the same size. The draw methods read the cell
 * bounds, so a layout pass must come first. The base class model must be a CalendarEventItem.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.Locale;

import agenda.CalendarDay;
import agenda.CalendarEventItem;
import agenda.CalendarGrid;
import agenda.WeekHeaderData;
import app.core.ThemeColors;
import widget.GridWidgetProvider;

public abstract class CalendarGridView extends CalendarGridBaseView {
    public final Rect textBounds2 = new Rect();
    public final Paint fillPaint = new Paint();
    /**
     * Week numbers are drawn at 70% of the base text size, in the other-month text color.
     */
    public final Paint dayNumberPaint;
    /**
     * Day names are drawn at 80% of the base text size, in the title text color.
     */
    public final Paint headerPaint;
    public int columnWidth;
    public int headerHeight;

    public CalendarGridView(final Context context, final AttributeSet attrs, final int defStyle, final ThemeColors theme, final Paint basePaint, final int alpha) {
        super(context, attrs, defStyle, theme, basePaint, alpha);
        dayNumberPaint = new Paint(this.basePaint);
        dayNumberPaint.setTextSize(this.basePaint.getTextSize() * 7.0f / 10.0f);
        dayNumberPaint.setColor(this.theme.otherMonthTextColor);

        headerPaint = new Paint(this.basePaint);
        headerPaint.setTextSize(this.basePaint.getTextSize() * 8.0f / 10.0f);
        headerPaint.setColor(this.theme.titleTextColor);
    }

    public CalendarEventItem getModel() {
        // Casting fails with ClassCastException if the base model is some other type.
        return (CalendarEventItem) model;
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cell bounds are recomputed only when the bounds changed or layoutPending was set.
        if (!changed && !layoutPending) {
            return;
        }
        layoutPending = false;
        headerPaint.getTextBounds("00", 0, 2, textBounds2);
        // First guesses: the column is 7/6 of a two-digit width and the header is 7/4 of its
        // height; both are widened below.
        columnWidth = textBounds2.width() * 7 / 6;
        headerHeight = textBounds2.height() * 7 / 4;
        final int width = right - left;
        final int nc = 7;
        final int nr = 6;
        final int cw = (width - columnWidth) / nc;
        final int mcw = cw * nc;
        // Example: width 720 and a guessed column of 30 give cw = 690 / 7 = 98 and mcw = 686, so
        // the column becomes 34 and takes up the remainder.
        columnWidth = width - mcw;
        final int height = bottom - top;
        final int ch = (height - headerHeight) / nr;
        final int mch = ch * nr;
        // Example: height 600 and a guessed header of 20 give ch = 580 / 6 = 96 and mch = 576, so
        // the header becomes 24.
        headerHeight = height - mch;
        final CalendarGrid daysGrid = getModel().getView();
        for (int r = 0; r < nr; r++) {
            for (int c = 0; c < nc; c++) {
                // Because headerHeight is now height - mch, the last-row offset equals (r + 1) *
                // ch, so the sixth row ends exactly at the view's bottom; the same holds for the
                // last column and the width.
                final int gty = r == nr - 1 ? height - headerHeight  - mch + (r + 1) * ch : (r + 1) * ch;
                final int gtx = c == nc - 1 ? width - columnWidth - mcw + (c + 1) * cw : (c + 1) * cw;
                // Cells are stored row by row at nc * r + c, so the grid needs at least 42 of
                // them.
                final CalendarDay day = daysGrid.cells[nc * r + c];
                day.left = columnWidth + cw * c;
                day.top = headerHeight + ch * r;
                day.right = columnWidth + gtx;
                day.bottom = headerHeight + gty;
            }
        }
    }

    public void drawWeekNumbers(final Canvas canvas) {
        //fill column
        final int colorFill = GridWidgetProvider.makeColor(theme.otherMonthDayColor, alpha);
        fillPaint.setColor(colorFill);
        // The column is shaded from below the header to the view's bottom.
        canvas.drawRect(0, headerHeight, columnWidth, getHeight(), fillPaint);

        final WeekHeaderData grid = getModel().getWeekView();
        for (int cIdx = 0; cIdx < 6; cIdx++) {
            // Each week row uses its first cell (index 0, 7, ..., 35) for its top and bottom.
            final int index = cIdx * 7;
            final CalendarDay c = grid.cells[index];
            //draw day num
            String displayDate = String.format(Locale.getDefault(), "%d", grid.weekNumbers[cIdx]);
            Rect dateBounds = new Rect();
            dayNumberPaint.getTextBounds(displayDate, 0, displayDate.length(), dateBounds);
            // The centering is done in integer division before conversion to float, so x is a
            // whole pixel.
            float x = (columnWidth - dateBounds.width()) / 2;
            // Baseline example: a cell from 100 to 196 with text 20 high gives y = 196 - 38 = 158,
            // which centers the text vertically.
            float y = c.bottom - (c.bottom - c.top - dateBounds.height()) / 2;
            canvas.drawText(displayDate, x, y, dayNumberPaint);
        }
    }

    public void drawDayHeaders(final Canvas canvas) {
        //draw header
        final int colorFill = GridWidgetProvider.makeColor(theme.titleColor, alpha);
        fillPaint.setColor(colorFill);
        canvas.drawRect(0, 0, getRight(), headerHeight, fillPaint);
        final Rect tBounds = new Rect();
        // The height of "T" serves as one reference for every name, so all baselines line up
        // whatever the letters.
        headerPaint.getTextBounds("T", 0, 1, tBounds);
        WeekHeaderData grid = getModel().getWeekView();
        for (int i = 0; i < 7; i++) {
            final String name = grid.getDayName(i);
            Rect textBounds = new Rect();
            headerPaint.getTextBounds(name, 0, name.length(), textBounds);
            final CalendarDay c = grid.cells[i];
            // Centers the name between the left and right of header cell i.
            final float x = (c.left + c.right - textBounds.width()) / 2;
            final float y = (tBounds.height() + headerHeight) / 2;
            canvas.drawText(name, x, y, headerPaint);
        }
    }
}
