/*
 * An image button that picks its image by theme through StylableImageView.applyImageStyle, using
 * the imageLight and imageDark layout attributes.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class StylableImageButton extends AppCompatImageButton {
    public StylableImageButton(final Context context) {
        super(context);
        // With null attributes applyImageStyle returns at once, so a button built in code keeps
        // whatever image it is given.
        applyStyle(null);
    }

    public StylableImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyStyle(attrs);
    }

    public StylableImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyStyle(attrs);
    }

    public final void applyStyle(AttributeSet attributeSet) {
        if (isInEditMode()) {
            return;
        }
        StylableImageView.applyImageStyle(this, attributeSet);
    }
}
