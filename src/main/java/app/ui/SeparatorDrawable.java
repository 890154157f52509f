/*
 * Rectangle drawable filled with a background color and crossed by a 2 px line just above its
 * bottom edge.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class SeparatorDrawable extends ShapeDrawable {

    /**
     * A copy of the drawable's own paint, so setting the fill color leaves that paint as it was.
     */
    private final Paint fillPaint = new Paint(getPaint());
    private final Paint strokePaint;

    public SeparatorDrawable(int background, int line) {
        super(new RectShape());

        fillPaint.setColor(background);

        strokePaint = new Paint();
        strokePaint.setColor(line);
        strokePaint.setStrokeWidth(2);
    }

    @Override
    public final void onDraw(Shape shape, Canvas canvas, Paint paint) {
        shape.draw(canvas, fillPaint);

        // The line runs from x 0 to the right bound, 2 px above the bottom.
        int y = getBounds().bottom - 2;
        int x = getBounds().right;
        canvas.drawLine(0, y, x, y, strokePaint);
    }
}
