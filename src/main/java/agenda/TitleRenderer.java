/*
 * Draws a cell's label as one line of text in the cell's color, clipped to the cell minus
 * SPACING_SMALL on the right and to the grid bottom. The label is placed at the left or right
 * margin and centered vertically by the same baseline formula as event labels.
 */
package agenda;

import android.graphics.Canvas;
import android.graphics.Rect;

import app.core.ThemeColors;

public class TitleRenderer extends AgendaPainter
{
	public final Rect textBounds = new Rect();
	
	public TitleRenderer(ThemeColors config, float textHeight, boolean rightAligned) {
		super(config, textHeight, rightAligned);
	}

	@Override
	public void draw(AgendaLayoutItem currentItem, Canvas canvas, int gridBottom) {
		final int top = currentItem.top;
		final int bottom = currentItem.bottom - SPACING_SMALL;
		final int height = bottom - top + 1;
		titlePaint.setColor(currentItem.color);
		titlePaint.getTextBounds(currentItem.label, 0, currentItem.label.length(), textBounds);
		int textWidth = textBounds.right - textBounds.left + 1;
		canvas.save();
		int clipRight = currentItem.right - SPACING_SMALL;
		// Taking the smaller of the cell bottom and gridBottom cuts a cell that runs past the grid
		// at the grid's edge.
		int clipBottom = Math.min(currentItem.bottom, gridBottom);
		canvas.clipRect(currentItem.left, top, clipRight, clipBottom);
		int x = rightAligned ?
				currentItem.right - BASE_MARGIN - textWidth :
				currentItem.left + BASE_MARGIN;
		int y = top + (height - textHeight) / 2 + textHeight;
		canvas.drawText(currentItem.label, x, y, titlePaint);
		canvas.restore();
	}
}
