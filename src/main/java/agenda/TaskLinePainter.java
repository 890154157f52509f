/*
 * Draws a task row in an agenda: a checked or unchecked icon at the row's left or right edge, the
 * task label, and an optional bracketed note beside the label, all centred vertically and clipped
 * to the item's bounds. The Rect fields are reused across draw calls. The strike-through on the
 * shared title paint is set for each item and reset afterwards.
 */
package agenda;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import app.core.ThemeColors;
import ru.elvoro.organizer.OrganizerApplication;

public class TaskLinePainter extends AgendaPainter {

    public final Rect bitmapBounds = new Rect();
    public final Rect iconBounds = new Rect();
    public final Rect textBounds = new Rect();
    public final Rect bracketBounds = new Rect();

    public final int iconSize;

    public TaskLinePainter(ThemeColors config, float textSizeSp, boolean rightAligned)
    {
        super(config, textSizeSp, rightAligned);

        // The icon is a square, SPACING_SMALL shorter than a row.
        iconSize = rowHeight - SPACING_SMALL;
    }

    @Override
    public void draw(AgendaLayoutItem item, Canvas canvas, int clippedBottom)
    {
        TaskLayoutItem item1 = (TaskLayoutItem) item;

        // The height without the bottom spacing, in which the icon and text are centred; for
        // example, itemHeight 36 and iconSize 30 place the icon 3 px below the top.
        final int itemHeight = item1.bottom - SPACING_SMALL - item1.top + 1;

        int iconRes = item1.completed ? config.checkOnIcon : config.checkOffIcon;
        Bitmap bitmap = BitmapFactory.decodeResource(
                OrganizerApplication.getContext().getResources(), iconRes);
        bitmapBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

        int iconBoundsTop = item1.top + (itemHeight - iconSize) / 2;
        int iconBoundsLeft = rightAligned ? item1.right - iconSize : item1.left;
        iconBounds.set(iconBoundsLeft, iconBoundsTop, iconBoundsLeft + iconSize, iconBoundsTop + iconSize);

        titlePaint.setStrikeThruText(item1.completed);
        titlePaint.setColor(item1.color);
        subtitlePaint.setColor(item1.color);

        canvas.save();
        // Clipping stops drawing inside the right spacing and below clippedBottom; the later
        // restore undoes it.
        canvas.clipRect(item1.left, item1.top, item1.right - SPACING_SMALL, Math.min(item1.bottom, clippedBottom));

        canvas.drawBitmap(bitmap, bitmapBounds, iconBounds, null);

        titlePaint.getTextBounds(item1.label, 0, item1.label.length(), textBounds);
        int titleWidth = textBounds.right - textBounds.left + 1;
        int titleLeft;
        if(rightAligned)
            titleLeft = item1.right - iconSize - BASE_MARGIN - titleWidth;
        else
            titleLeft = item1.left + iconSize + BASE_MARGIN;

        // The baseline is placed so that the height of the measured "A" is centred in the item.
        canvas.drawText(item1.label, titleLeft, item1.top + (itemHeight - textHeight) / 2 + textHeight, titlePaint);

        if(item1.bracketText.length() > 0)
        {
            String bText = '[' + item1.bracketText + ']';
            subtitlePaint.getTextBounds(bText, 0, bText.length(), bracketBounds);
            int bWidth = bracketBounds.right - bracketBounds.left + 1;
            int bLeft;

            // When right-aligned, the bracket text sits left of the title; otherwise it sits to
            // the right, separated by BASE_MARGIN.
            if(rightAligned)
                bLeft = item1.right - iconSize - BASE_MARGIN - titleWidth - BASE_MARGIN - bWidth;
            else
                bLeft = item1.left + iconSize + BASE_MARGIN + titleWidth + BASE_MARGIN;

            canvas.drawText(bText, bLeft, item1.top + (itemHeight - textHeight) / 2 + textHeight, subtitlePaint);
        }

        canvas.restore();

        // Resets the strike-through so the shared paint does not carry it into later drawing.
        if(item1.completed)
            titlePaint.setStrikeThruText(false);
    }
}
