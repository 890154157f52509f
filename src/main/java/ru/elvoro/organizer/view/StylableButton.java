/*
 * A button that takes its text size from FontSizes.textSize, except in the layout editor.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.core.FontSizes;

public class StylableButton extends AppCompatButton {

    public StylableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        setTextSize(FontSizes.textSize);
    }
}
