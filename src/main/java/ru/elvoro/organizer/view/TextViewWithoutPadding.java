/*
 * A text view that sizes and draws itself to the tight ink bounds of its text, ignoring padding
 * and the font's ascent and descent. onMeasure and onDraw both refresh textBounds from the current
 * text and size through updateBoundsAndGetText.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

public class TextViewWithoutPadding extends AppCompatTextView {

    public final Rect textBounds = new Rect();

    public TextViewWithoutPadding(Context context) {
        super(context);
    }

    public TextViewWithoutPadding(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithoutPadding(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final String updateBoundsAndGetText() {
        String str = getText().toString();
        final int len = str.length();
        getPaint().setTextSize(getTextSize());
        getPaint().getTextBounds(str, 0, len, textBounds);
        // Empty text gets zero width, so its measured width is 1.
        if (len == 0) {
            textBounds.right = textBounds.left;
        }
        return str;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        String str = updateBoundsAndGetText();
        final int x = textBounds.left;
        final int y = textBounds.bottom;
        // Example: bounds with left 2, top -30 and bottom 8 shift to top 0 and bottom 38. The text
        // is then drawn at x -2 with baseline 30, so the ink spans 0 to 38.
        textBounds.offset(-x, -textBounds.top);

        getPaint().setAntiAlias(true);
        getPaint().setColor(getCurrentTextColor());
        canvas.drawText(

                str,
                -x,
                textBounds.bottom - y,
                getPaint());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateBoundsAndGetText();
        // The height is the ink height from top to bottom, and the width gets one extra pixel.
        setMeasuredDimension(textBounds.width() + 1, -textBounds.top + textBounds.bottom);
    }
}
