package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.trial.R;

/** The calendars editor: a renamed calendar keeps its new name and the pages are told. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class CalendarsEditActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void renamedCalendarKeepsTheNewName() {
        long id = Host.addCalendar(context, "Personal", 0xFF3F7FBF);
        EventHelper.reloadCalendars();
        final boolean[] told = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                told[0] = true;
            }
        }, new IntentFilter("ru.elvoro.organizer.events.calendarschanged"));

        CalendarsEditActivity activity = Robolectric.buildActivity(CalendarsEditActivity.class).setup().get();
        EditText title = activity.findViewById(R.id.calendar_title);
        assertEquals("Personal", title.getText().toString());
        title.setText("Family");
        shadowOf(activity).clickMenuItem(R.id.commandline_save);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(told[0]);
        EventHelper.reloadCalendars();
        assertEquals("Family", EventHelper.getCalendar(id).title);
    }
}
