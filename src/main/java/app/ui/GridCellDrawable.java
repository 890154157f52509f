/*
 * A rectangle drawable that fills with its own fill color and draws a line along its top edge,
 * with 2 pixels of padding on each side.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class GridCellDrawable extends ShapeDrawable {
    public final Paint linePaint;
    public final Paint fillPaint;

    public GridCellDrawable(final int fillColor, final int lineColor) {
        super(new RectShape());
        // Copies the ShapeDrawable's paint so the fill keeps its default flags before the color is
        // set.
        fillPaint = new Paint(getPaint());
        fillPaint.setColor(fillColor);
        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(1.0f);
        setPadding(2, 2, 2, 2);
    }


    @Override
    public final void onDraw(final Shape shape, final Canvas canvas, final Paint paint) {
        // Fills with fillPaint instead of the paint passed in, so the drawable's own paint color
        // does not change the fill.
        shape.draw(canvas, fillPaint);
        canvas.drawLine(0, 0, this.getBounds().right, 0, linePaint);
    }
}
