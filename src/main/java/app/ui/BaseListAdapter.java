package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.agenda.LineBase;

import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.view.MainActivity;

/**
 * A drawer's list: the lines (LineBase) that reload() builds anew from the stored choices (birthdays,
 * task lists, calendars) through populate() and populateMenu(); each line makes its own view.
 */
public abstract class BaseListAdapter extends BaseAdapter {
    public final MainActivity activity;
    protected final List<LineBase> items = new ArrayList<>();
    protected boolean readContacts;
    protected List<Long> taskListIds = new ArrayList<>();
    protected List<Long> calendarIds = new ArrayList<>();

    public BaseListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /** Reads the stored choices and builds the lines again. */
    public void reload() {
        readContacts = PreferenceHelper.isReadContactsEnabled();
        taskListIds = new ArrayList<>(Arrays.asList(PreferenceHelper.getTaskListIds()));
        calendarIds = new ArrayList<>();
        for (ru.elvoro.organizer.model.Calendar calendar : PreferenceHelper.getSelectedCalendars()) {
            calendarIds.add(calendar.calendarId);
        }
        items.clear();
        populate();
        notifyDataSetChanged();
    }

    public void populate() {
        populateMenu();
    }

    public void populateMenu() {
    }

    public static View getItemView(List<LineBase> items, int position, ViewGroup parent) {
        return items.get(position).createView(parent);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(items, position, parent);
    }
}
