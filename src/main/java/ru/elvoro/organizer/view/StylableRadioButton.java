/*
 * A radio button that takes its text size from FontSizes.textSize in every constructor.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.core.FontSizes;

/**
 * RadioButton with styles support.
 */
public class StylableRadioButton extends AppCompatRadioButton {
    public StylableRadioButton(final Context context) {
        super(context);
        applyStyle();
    }

    public StylableRadioButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public StylableRadioButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    /**
     * This method has no isInEditMode check, so the size is applied in the layout editor as well.
     */
    private void applyStyle() {
        setTextSize(FontSizes.textSize);
    }
}
