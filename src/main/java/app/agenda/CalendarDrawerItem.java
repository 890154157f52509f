/*
 * Drawer row with a checkbox that adds or removes one calendar's id in a selection list shared
 * with the caller, and shows a colour line in the calendar's colour. The checked state is read
 * from that list rather than stored. Each toggle notifies the optional listener after the list has
 * changed.
 */
package app.agenda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.core.ThemeColors;
import app.time.TextFormatter;

import ru.elvoro.organizer.model.Calendar;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.StylableCheckBox;

public class CalendarDrawerItem extends CheckBoxLine {

    public final List<Long> selectedIds;
    public final Calendar calendar;
    public final OnChangeListener listener;
    public final CharSequence title;

    /**
     * The title is formatted once here with the theme colours current at construction, and reused
     * by every createView.
     */
    public CalendarDrawerItem(Context context, Calendar calendar, List<Long> selectedIds, OnChangeListener listener) {
        super(context);
        this.calendar = calendar;
        this.selectedIds = selectedIds;
        this.listener = listener;
        ThemeColors colors = ThemeColors.forCurrentTheme();
        title = TextFormatter.formatCalendarTitle(calendar.title, calendar.accountName, colors.dimForegroundDisabledHoloColor);
    }

    @Override
    public View createView(ViewGroup parent) {
        ThemeColors colors = ThemeColors.forCurrentTheme();
        final View view1 = inflater.inflate(R.layout.drawer_checkbox, parent, false);
        View colorLine = view1.findViewById(R.id.drawer_color_line);
        colorLine.setBackgroundColor(calendar.color);
        bind((StylableCheckBox) view1.findViewById(R.id.drawer_checkbox_item), colors.dimForegroundHoloColor, title );
        return view1;
    }

    @Override
    public boolean isChecked() {
        return selectedIds.contains(calendar.calendarId);
    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        // Holding the id as a Long makes remove resolve to remove(Object) rather than remove(int
        // index). add does not check for an existing entry.
        Long id = calendar.calendarId;
        if (isChecked) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
        if (listener != null) {
            listener.onChanged();
        }

    }

    public interface OnChangeListener {
        void onChanged();
    }
}
