/*
 * Draws an event cell on a canvas: an optional filled background, then the event's title and its
 * formatted time on one text line in the cell's color. draw clips to the cell, trimmed on the
 * right by SPACING_SMALL and at the bottom by the grid, and hands the text to drawLabels.
 * drawLabels places the time beside the title on the side given by rightAligned.
 */
package agenda;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateFormat;

import app.core.ThemeColors;

import ru.elvoro.organizer.OrganizerApplication;

public class EventCellRenderer extends AgendaPainter
{
	/**
	 * Static and recolored on each draw call, so every renderer shares these paints and the last
	 * color set wins.
	 */
	public static Paint fillPaint = new Paint();
	public static Paint strokePaint = new Paint();
	
	public final Rect textBounds = new Rect(); 
	public final Rect timeBounds = new Rect();
	public final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(OrganizerApplication.getContext());
	
	static {
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
	}
	
	public EventCellRenderer(ThemeColors config, float textHeight, boolean rightAligned) {
		super(config, textHeight, rightAligned);
	}

	@Override
	public void draw(AgendaLayoutItem currentItem, Canvas canvas, int gridBottom) {
		final int top = currentItem.top;
		final int bottom = currentItem.bottom - SPACING_SMALL;
		final int height = bottom - top + 1;
		int clipBottom = Math.min(currentItem.bottom, gridBottom);
		
		// Both ends are rounded down; taking MS_PER_DAY_FRACTION off the end first means a timed
		// event whose start and end fall in the same rounded slot gets no background, while
		// all-day events always get one.
		long startInstant = AgendaLayoutItem.roundDown(currentItem.initialStart);
		long endInstant = AgendaLayoutItem.roundDown(currentItem.initialEnd - AgendaLayoutItem.MS_PER_DAY_FRACTION);		// step back slightly so an end exactly on a boundary doesn't round up
		boolean allDayEvent = ((EventCell)currentItem).allDay;
		if (allDayEvent || endInstant > startInstant) {		// Don't draw filled background for 0-length events
			canvas.save();
			canvas.clipRect(currentItem.left + 1, top, currentItem.right - SPACING_SMALL, clipBottom);
			fillPaint.setColor(config.eventBackgroundColor);
			// The rectangle reaches the full item bottom, but the clip set just above cuts it at
			// clipBottom.
			canvas.drawRect(currentItem.left + 1, top, currentItem.right - SPACING_SMALL, currentItem.bottom, fillPaint);
			canvas.restore();
		}
		int color = currentItem.color;
		titlePaint.setColor(color);
		subtitlePaint.setColor(color);
		canvas.save();
		canvas.clipRect(currentItem.left, top, currentItem.right - SPACING_SMALL, clipBottom);
		drawLabels(canvas, (EventCell) currentItem, height);
		canvas.restore();
	}
	
	/**
	 * The title is measured so the time can be placed beside it. The baseline is top + (height -
	 * textHeight) / 2 + textHeight; for example, top 10, height 41 and textHeight 20 give 10 + 10
	 * + 20 = 40.
	 */
	public final void drawLabels(Canvas canvas, EventCell currentItem, int height) {
		int titleLength = currentItem.label.length();
		titlePaint.getTextBounds(currentItem.label, 0, titleLength, textBounds);
		int titleWidth = textBounds.right - textBounds.left + 1;
		int x = rightAligned ?
				currentItem.right - BASE_MARGIN - titleWidth :
				currentItem.left + BASE_MARGIN;
		int y = currentItem.top + (height - textHeight) / 2 + textHeight;
		canvas.drawText(currentItem.label, 0, titleLength, x, y, titlePaint);
		String time = currentItem.formatTime(timeFormat);
		if (!time.contentEquals("")) {
			int timeLength = time.length();
			subtitlePaint.getTextBounds(time, 0, timeLength, timeBounds);
			int timeWidth = timeBounds.right - timeBounds.left + 1;
			// When right aligned, the time sits left of the title with BASE_MARGIN between them.
			// Otherwise it follows the title to the right: left 0, margin 4 and title width 50
			// give x = 58.
			if (rightAligned) {
				x = currentItem.right - BASE_MARGIN - titleWidth - BASE_MARGIN - timeWidth;
			} else {
				x = currentItem.left + BASE_MARGIN + titleWidth + BASE_MARGIN;
			}
			y = currentItem.top + (height - textHeight) / 2 + textHeight;
			canvas.drawText(time, 0, timeLength, x, y, subtitlePaint);
		}	
	}
}
