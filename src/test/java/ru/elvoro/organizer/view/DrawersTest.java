package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import agenda.TaskItem;
import agenda.TaskListEntry;
import app.account.TaskRepository;

import app.agenda.AgendaList;
import app.agenda.CalendarDrawerItem;
import app.agenda.DrawerProfileLine;
import app.agenda.ReadContactsLine;
import app.ui.AgendaFragment;
import host.Host;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.provider.TaskProvider;
import ru.elvoro.organizer.trial.R;

/** The main screen's drawers (the left drawer's commands, the right drawer's choices, the profiles) and its hints. */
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
        AgendaList.instance = null; // the shared list and the task store's filter live as long as the process
        TaskRepository.instance = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        left = main.findViewById(R.id.left_drawer_list);
        right = main.findViewById(R.id.right_drawer_list);
    }

    @Test
    public void calendarSwitchedOffInTheRightDrawerLeavesTheAgendaWhenItCloses() throws Exception {
        long today = DateTimeUtils.getTodayCalendar().getTimeInMillis();
        Host.addEvent(app, work, "Standup", today + 10 * 3600_000L, today + 11 * 3600_000L, null);
        Host.addEvent(app, home, "Lunch with Ann", today + 13 * 3600_000L, today + 14 * 3600_000L, null);
        DrawerLayout drawers = main.findViewById(R.id.drawer_layout);
        View rightDrawer = main.findViewById(R.id.right_drawer_container);
        left.performItemClick(null, 1, 1); // the views' first line: the agenda
        shadowOf(Looper.getMainLooper()).idle();
        AgendaFragment page = (AgendaFragment) main.page;
        waitFor(() -> agendaTexts(page).contains("Standup"));
        assertTrue(agendaTexts(page).containsAll(Arrays.asList("Standup", "Lunch with Ann")));

        left.performItemClick(null, 2 + main.viewEntries.size() + 4, 0); // the commands' fifth line: the right drawer
        settle();
        assertTrue(drawers.isDrawerOpen(rightDrawer));
        checkBox(right, CalendarDrawerItem.class, work).performClick();
        assertEquals(2, PreferenceHelper.getSelectedCalendars().size());
        drawers.closeDrawers();
        settle();
        waitFor(() -> !agendaTexts(page).contains("Standup"));

        assertFalse(drawers.isDrawerOpen(rightDrawer));
        assertEquals(1, PreferenceHelper.getSelectedCalendars().size());
        assertEquals(home, PreferenceHelper.getSelectedCalendars().get(0).calendarId);
        assertFalse(agendaTexts(page).contains("Standup"));
        assertTrue(agendaTexts(page).contains("Lunch with Ann"));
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

    @Test
    public void calendarRenamedAndRecolouredInItsEditorShowsSoInTheRightDrawerAtOnce() {
        CalendarsEditActivity editor = Robolectric.buildActivity(CalendarsEditActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.calendar_title)).setText("Family"); // the first calendar (by name): Home
        editor.findViewById(R.id.calendar_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.color_dialog_grid)).getChildAt(0).performClick();
        shadowOf(editor).clickMenuItem(R.id.commandline_save);
        MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();

        CheckBox row = checkBox(back.findViewById(R.id.right_drawer_list), CalendarDrawerItem.class, home);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("Family"));
        View colour = ((View) row.getParent()).findViewById(R.id.drawer_color_line);
        assertEquals(CalendarsEditActivity.CalendarItem.COLORS[0], ((ColorDrawable) colour.getBackground()).getColor());
    }

    @Test
    public void hintsComeFromTheThirdLaunchLeftDrawerThenTodayThenRightDrawerAndNotAgainAtOnce() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shownHint(main));
        PreferenceHelper.setLaunchCount(2);
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int flag : new int[] {TutorialHints.LEFT_DRAWER_FLAG, TutorialHints.TODAY_FLAG, TutorialHints.RIGHT_WINDOW_FLAG}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(flag + " shown", PreferenceHelper.getLastShowHintTime(flag) > 0);
            shownHint(third).hide();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shownHint(third));
        assertTrue(PreferenceHelper.isHintShown(TutorialHints.LONG_TAP_TIME_ID));

        MainActivity fourth = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shownHint(fourth));
    }

    private static ShowcaseView shownHint(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) content.getChildAt(i)).isShowing()) {
                return (ShowcaseView) content.getChildAt(i);
            }
        }
        return null;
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

    /** The texts of the agenda page's rows as the list draws them. */
    private static List<String> agendaTexts(AgendaFragment page) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < page.adapter.getCount(); i++) {
            collectTexts(page.adapter.getView(i, null, page.listView), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Lets the agenda's loads (on background threads) end and their results reach the page. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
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
