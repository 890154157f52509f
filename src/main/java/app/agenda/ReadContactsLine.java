/*
 * Drawer checkbox for reading contact birthdays. It keeps its own checked flag, draws with the
 * theme's dim foreground colour and reports each toggle to an optional ToggleListener.
 */
package app.agenda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.core.ThemeColors;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.StylableCheckBox;

public class ReadContactsLine extends CheckBoxLine {
    public interface ToggleListener {
        void onToggle(boolean checked);
    }

    public boolean checked;
    public final ToggleListener listener;

    public ReadContactsLine(Context context, boolean checked, ToggleListener listener) {
        super(context);
        this.checked = checked;
        this.listener = listener;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.drawer_checkbox, parent, false);
        // Colour 0 is fully transparent, so the colour line shows nothing for this row.
        view.findViewById(R.id.drawer_color_line).setBackgroundColor(0);
        bind((StylableCheckBox) view.findViewById(R.id.drawer_checkbox_item),
                ThemeColors.forCurrentTheme().dimForegroundHoloColor,
                context.getString(R.string.pref_readcontactsbirthdays_title));
        return view;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void onCheckedChanged(boolean checked) {
        // The flag is updated before notifying, so a listener that reads isChecked sees the new
        // value.
        this.checked = checked;
        if (listener != null) {
            listener.onToggle(checked);
        }
    }
}
