/*
 * Collects drawer selections: task list ids, calendar ids, the show-all flag and the profile.
 * apply writes them to preferences, then sends a local UPDATE_DRAWER broadcast so that receivers
 * can refresh.
 */
package app.agenda;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.model.Calendar;

public class DrawerUpdater {
    public final List<Long> ids = new ArrayList<>();
    public final List<Long> calendarIds = new ArrayList<>();
    public boolean showAll;
    public int profileId;
    public String profileName;

    public void apply() {
        PreferenceHelper.saveTaskListIds(ids);
        ArrayList<Calendar> calendars = new ArrayList<Calendar>();
        // Keeps only calendars that EventHelper currently knows. An id with no matching calendar
        // is dropped, and a duplicate id in calendarIds adds nothing extra.
        for (Calendar c : EventHelper.getCalendars()) {
            if (calendarIds.contains(c.calendarId)) {
                calendars.add(c);
            }
        }
        PreferenceHelper.saveCalendars(calendars);
        // showAll is stored as the read-contacts setting.
        PreferenceHelper.setReadContactsEnabled(showAll);
        LocalBroadcastManager.getInstance(OrganizerApplication.getContext()).sendBroadcast(
                new Intent("ru.elvoro.organizer.DrawerHelper.UPDATE_DRAWER"));
    }
}
