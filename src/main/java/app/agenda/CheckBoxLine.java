/*
 * Drawer line backed by a checkbox whose state lives in the subclass, through isChecked and
 * onCheckedChanged. bind attaches the widget and forwards its toggles. setChecked goes through the
 * widget when one is bound, so that widget's listener fires; otherwise it calls onCheckedChanged
 * directly.
 */
package app.agenda;

import android.content.Context;
import android.widget.CompoundButton;

import androidx.annotation.ColorInt;

import ru.elvoro.organizer.view.StylableCheckBox;

public abstract class CheckBoxLine extends LineBase {
    public StylableCheckBox checkBox;

    public CheckBoxLine(Context context) {
        super(context);
    }

    public void bind(final StylableCheckBox checkBox, @ColorInt int color, CharSequence text) {
        this.checkBox = checkBox;
        // The initial state is set before this line's listener is attached, so this call does not
        // reach the listener added below.
        checkBox.setChecked(isChecked());
        checkBox.setTextColor(color);
        checkBox.setText(text);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckBoxLine.this.onCheckedChanged(isChecked);
            }
        });
    }

    public abstract boolean isChecked();

    public void setChecked(boolean isChecked) {
        if (checkBox != null) {
            checkBox.setChecked(isChecked);
        } else {
            onCheckedChanged(isChecked);
        }
    }

    public abstract void onCheckedChanged(boolean checked);
}
