/*
 * An AppCompatSpinner with the three standard constructors and no added behaviour. Other views,
 * such as the reminder rows, cast to this type when they look spinners up.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner with style support.
 */
public class StylableSpinner extends AppCompatSpinner {
    public StylableSpinner(final Context context) {
        super(context);
    }

    public StylableSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public StylableSpinner(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}
