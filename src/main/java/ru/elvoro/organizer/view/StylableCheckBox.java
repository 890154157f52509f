/*
 * A check box sized by FontSizes.textSize that remembers its checked-change listener. Callers can
 * detach the listener with removeListenerSilently, change the state without callbacks, and then
 * put it back with restoreListener.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.core.FontSizes;

public class StylableCheckBox extends AppCompatCheckBox {
    public CompoundButton.OnCheckedChangeListener listener;

    public StylableCheckBox(Context context) {
        super(context);
        applyStyle();
    }

    public StylableCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public StylableCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    public final void applyStyle() {
        if (isInEditMode()) {
            return;
        }
        setTextSize(FontSizes.textSize);
    }

    /**
     * Calls super directly so the remembered listener stays stored for restoreListener.
     */
    public void removeListenerSilently() {
        super.setOnCheckedChangeListener(null);
    }

    public void restoreListener() {
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Every listener set from outside is remembered, and setting null forgets it.
     */
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        this.listener = listener;
    }
}
