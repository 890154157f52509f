/*
 * Drawable that paints one filled, anti-aliased circle with a 12 dp radius, centred in its bounds,
 * in a translucent form of a given colour. Its intrinsic width and height are the circle's
 * diameter.
 */
package app.calendar.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class DotDrawable extends Drawable {

    public final Context context;
    public final float radius;

    public Paint paint;

    public DotDrawable(Context context, int color) {
        this.context = context;
        radius = dpToPx(12);
        setColor(color);
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Replaces the paint on each call and asks for a redraw, so a colour change shows on the next
     * frame.
     */
    public void setColor(int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // keeps the RGB part and applies a fixed translucent alpha
        paint.setColor((color & 0x00FFFFFF) | 0xA0000000);
        invalidateSelf();
    }

    public final float dpToPx(int dp) {
        // Uses the context's display density; at density 2, 12 dp becomes 24 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public final void draw(Canvas canvas) {
        final int y = getBounds().centerY();
        final float x = getBounds().centerX();
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        // Truncates the diameter; a radius of 31.5 px gives 63.
        return (int) (radius * 2);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (radius * 2);
    }

    /**
     * Redraws on every state change but reports no change in appearance.
     */
    @Override
    public final boolean onStateChange(int[] state) {
        invalidateSelf();
        return false;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    /**
     * Matches the fixed partial alpha applied in setColor.
     */
    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
