/*
 * Seek bar drawable that paints a wrapped background and then a "label: value" caption, where the
 * value is the bar's progress plus a fixed offset. The caption sits at the right end while
 * leftAligned is set and at the left end otherwise. The flag starts from whether progress is below
 * half the maximum and is then updated from level changes. Bounds and level are forwarded to the
 * background.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

import java.util.Locale;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public class ProgressLabelDrawable extends Drawable {

    public boolean leftAligned;
    public final SeekBar seekBar;
    public final Drawable background;
    public final String label;
    public final Paint textPaint;
    public final boolean rtl;
    public final int offset;

    public ProgressLabelDrawable(Drawable background, String label, int color, SeekBar seekBar, int offset) {
        this.seekBar = seekBar;
        this.background = background;
        this.label = label;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setTextSize(FontSizes.spToPx(FontSizes.textSize));
        // Integer halving, e.g. max 9 gives 4, so progress 0 to 3 starts left aligned.
        leftAligned = (seekBar.getProgress() < seekBar.getMax() / 2);
        this.offset = offset;
        rtl = OrganizerApplication.getContext().getResources().getBoolean(R.bool.isRtl);
    }

    @Override
    public final void draw(Canvas canvas) {
        background.draw(canvas);

        final String text = String.format(Locale.getDefault(), "%s: %d", label, seekBar.getProgress() + offset);

        Rect textBounds = new Rect();
        // The height of a single letter serves as the line height for the right-to-left pivot.
        textPaint.getTextBounds("a", 0, 1, textBounds);
        final int textHeight = textBounds.height();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        final int textWidth = textBounds.width();

        final float textX;
        final float textY;

        final Rect bounds = getBounds();
        if (leftAligned) {
            // e.g. a width of 300 and a caption width of 80 place the text at x = 214, 6 px from
            // the right edge.
            textX = bounds.width() - textWidth - 6;
        } else {
            textX = 6.0F;
        }

        textY = bounds.height() / 2 - 3;
        if (rtl) {
            // Mirrors the canvas horizontally about the caption's centre before drawing when the
            // layout is right to left.
            canvas.scale(-1, 1, textX + textWidth / 2, textY - textHeight / 2);
        }

        canvas.drawText(text, textX, textY, textPaint);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // IGNORED
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // IGNORED
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        background.setBounds(bounds);
    }

    @Override
    public final boolean onLevelChange(int level) {
        // Between 4000 and 6000 the previous alignment is kept, so the caption does not flip back
        // and forth near the middle.
        if (level < 4000) {
            leftAligned = true;
        } else if (level > 6000) {
            leftAligned = false;
        }
        return background.setLevel(level);
    }

    @Override
    public final boolean onStateChange(int[] state) {
        invalidateSelf();
        return false;
    }
}
