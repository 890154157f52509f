package agenda;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;

import app.core.FontSizes;
import app.core.ThemeColors;

public abstract class AgendaPainter
{
    public final static int SPACING_SMALL = (int) FontSizes.dpToPx(1.8f);
    public final static int SPACING_LARGE = (int) FontSizes.dpToPx(1.6f);
    public final static int BASE_MARGIN = (int) FontSizes.DP2;

    public final TextPaint titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG
            | TextPaint.DITHER_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
    public final TextPaint subtitlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG
            | TextPaint.DITHER_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);

    public final ThemeColors config;

    public final boolean rightAligned;

    /** The height of a single row of text. */
    public final int textHeight;

    /** The size of a single row, including padding. */
    public final int rowHeight;

    public AgendaPainter(ThemeColors config, float textSizeSp, boolean rightAligned)
    {
        this.config = config;
        this.rightAligned = rightAligned;

        titlePaint.setTextSize(FontSizes.spToPx(textSizeSp) * 4 / 5);
        subtitlePaint.setTextSize(FontSizes.spToPx(textSizeSp) * 65 / 100);

        final Rect bounds1 = new Rect();

        titlePaint.getTextBounds("A", 0, 1, bounds1);
        textHeight = bounds1.height();
        rowHeight = textHeight + SPACING_SMALL + BASE_MARGIN * 2;
    }

    /**
     * Draws a tile on a canvas
     * 
     * @param item the layout info of the tile
     * @param canvas the canvas containing the tile
     * @param clippedBottom the bottom edge of the visible area, reported in absolute coordinates
     */
    public abstract void draw(AgendaLayoutItem item, Canvas canvas, int clippedBottom);
}
