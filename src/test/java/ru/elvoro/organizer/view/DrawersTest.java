package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import agenda.TaskItem;
import agenda.TaskListEntry;
import app.account.TaskRepository;

import app.agenda.CalendarDrawerItem;
import app.agenda.DrawerProfileLine;
import app.agenda.ReadContactsLine;
import host.Host;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.provider.TaskProvider;
import ru.elvoro.organizer.trial.R;

/** The main screen's drawers: the left drawer's commands, the right drawer's choices and the profiles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class DrawersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private long work;
    private long home;
    private MainActivity main;
    private ListView left;
    private ListView right;

    @Before
    public void setUp() {
        work = Host.addCalendar(app, "Work", 0xFF3F7FBF);
        home = Host.addCalendar(app, "Home", 0xFFBF3F3F);
        EventHelper.reloadCalendars();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        left = main.findViewById(R.id.left_drawer_list);
        right = main.findViewById(R.id.right_drawer_list);
    }

    @Test
    public void calendarSwitchedOffInTheRightDrawerIsLeftOutWhenItCloses() {
        DrawerLayout drawers = main.findViewById(R.id.drawer_layout);
        View rightDrawer = main.findViewById(R.id.right_drawer_container);

        left.performItemClick(null, 2 + main.viewEntries.size() + 4, 0); // the commands' fifth line: the right drawer
        settle();
        assertTrue(drawers.isDrawerOpen(rightDrawer));
        checkBox(right, CalendarDrawerItem.class, work).performClick();
        assertEquals(2, PreferenceHelper.getSelectedCalendars().size());
        drawers.closeDrawers();
        settle();

        assertFalse(drawers.isDrawerOpen(rightDrawer));
        assertEquals(1, PreferenceHelper.getSelectedCalendars().size());
        assertEquals(home, PreferenceHelper.getSelectedCalendars().get(0).calendarId);
    }

    @Test
    public void leftDrawerCommandsDeleteCompletedTasksSyncAndOpenHelpAndRating() {
        long listId = TaskRepository.insertList(app, new TaskListEntry(new TaskList().setTitle("Home")
                .setId(TaskListEntry.LOCAL_TASKLIST_ID), 0, 0xff3366cc, 0, false, false));
        TaskRepository.insertTask(app, new Task().setTitle("Done").setCompleted(DateTimeUtils.getTodayDateTime()), listId, false);
        TaskRepository.insertTask(app, new Task().setTitle("Open"), listId, false);
        PreferenceHelper.saveTaskListIds(TaskRepository.getInstance().getListIds()); // shown, as an account's set-up does
        int commands = 2 + main.viewEntries.size();

        left.performItemClick(null, commands + 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(Host.ACCOUNT, TaskProvider.getAuthority(app), true);
        int syncs = status.syncRequests;
        left.performItemClick(null, commands + 2, 0);
        left.performItemClick(null, commands + 5, 0);
        Intent help = shadowOf(app).getNextStartedActivity();
        left.performItemClick(null, commands + 6, 0);
        Intent rate = shadowOf(app).getNextStartedActivity();

        List<TaskItem> remaining = TaskRepository.loadTasksByListId(app, listId);
        assertEquals(1, remaining.size());
        assertEquals("Open", remaining.get(0).getTitle());
        assertEquals(syncs + 1, status.syncRequests);
        assertEquals(app.getString(R.string.faq_url), help.getDataString());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
    }

    @Test
    public void profileMadeFromTheDrawerIsSwitchedToAndRemovedWithoutBecomingCurrent() {
        right.getAdapter().getView(0, null, right).findViewById(R.id.drawer_group_line_add).performClick(); // profiles: add
        ProfileEditActivity editor = Robolectric.buildActivity(ProfileEditActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.profile_edit_title)).setText("Home only");
        ListView rows = editor.findViewById(R.id.profile_edit_list);
        checkBox(rows, ReadContactsLine.class, 0).performClick();
        checkBox(rows, CalendarDrawerItem.class, work).performClick();
        shadowOf(editor).clickMenuItem(R.id.commandline_save);

        PreferenceHelper.saveCalendars(EventHelper.getCalendars()); // another choice made meanwhile
        PreferenceHelper.setReadContactsEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home only", ((DrawerProfileLine) right.getAdapter().getItem(1)).updater.profileName);
        right.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, PreferenceHelper.getSelectedCalendars().size());
        assertEquals(home, PreferenceHelper.getSelectedCalendars().get(0).calendarId);
        assertFalse(PreferenceHelper.isReadContactsEnabled());
        assertFalse(checkBox(right, CalendarDrawerItem.class, work).isChecked());
        assertTrue(checkBox(right, CalendarDrawerItem.class, home).isChecked());

        PreferenceHelper.saveCalendars(EventHelper.getCalendars());
        right.getAdapter().getView(1, null, right).findViewById(R.id.drawer_profile_edit).performClick();
        editor = Robolectric.buildActivity(ProfileEditActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Home only", ((EditText) editor.findViewById(R.id.profile_edit_title)).getText().toString());
        editor.findViewById(R.id.profile_edit_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceHelper.getProfiles().isEmpty());
        assertFalse(right.getAdapter().getItem(1) instanceof DrawerProfileLine);
        assertEquals(2, PreferenceHelper.getSelectedCalendars().size());
    }

    /** The check box of a drawer row: the birthdays row, or the row of a calendar by its id. */
    private static CheckBox checkBox(ListView list, Class<?> rowType, long calendarId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object line = list.getAdapter().getItem(i);
            if (rowType.isInstance(line) && (!(line instanceof CalendarDrawerItem) || ((CalendarDrawerItem) line).calendar.calendarId == calendarId)) {
                return list.getAdapter().getView(i, null, list).findViewById(R.id.drawer_checkbox_item);
            }
        }
        throw new AssertionError("no such row");
    }

    /** Lets a drawer's slide run to its end, drawing frames as the display would. */
    private void settle() {
        View screen = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            screen.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
