package app.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import agenda.CalendarEventSource2;
import agenda.SortOrder;
import agenda.TaskItem;
import agenda.TaskListEntry;
import app.account.TaskRepository;
import app.time.Callback;
import app.ui.AgendaFragment;
import host.Host;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.EventInfoActivity;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.SearchActivity;
import ru.elvoro.organizer.view.TaskEditActivity;
import ru.elvoro.organizer.view.TaskInfoActivity;

/** The agenda page and search as the main screen shows them, and the rules of the lines they list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class AgendaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private long calendarId;
    private long listId;

    @Before
    public void setUp() {
        // the shared list and the task store's filter live as long as the process: a new start makes them anew
        AgendaList.instance = null;
        TaskRepository.instance = null;
        OrganizerApplication.refreshPermissions();
        calendarId = Host.addCalendar(app, "Personal", 0xFF3F7FBF);
        EventHelper.reloadCalendars();
        TaskList list = new TaskList().setTitle("Home").setId(TaskListEntry.LOCAL_TASKLIST_ID);
        listId = TaskRepository.insertList(app, new TaskListEntry(list, 0, 0xff3366cc, 0, false, false));
        PreferenceHelper.saveTaskListIds(Collections.singletonList(listId));
    }

    private static Calendar day(int offset) {
        Calendar day = DateTimeUtils.getTodayCalendar();
        day.add(Calendar.DATE, offset);
        return day;
    }

    private static long at(int offset, int hour) {
        return day(offset).getTimeInMillis() + hour * 3600_000L;
    }

    /** A task due on the day (none: undated), done on completedOffset's day when that is given. */
    private void addTask(String title, Integer dayOffset, String rrule, Integer completedOffset) {
        Task task = new Task().setTitle(title);
        if (dayOffset != null)
            task.setDue(DateTimeUtils.toDateTimeFromMillis(day(dayOffset).getTimeInMillis()));
        if (completedOffset != null)
            task.setCompleted(new DateTime(day(completedOffset).getTimeInMillis())).setStatus("completed");
        TaskItem item = new TaskItem(task, 0, null);
        if (rrule != null)
            item.setRecurrence(rrule);
        TaskRepository.insertTaskWithList(app, item, listId, false);
    }

    private void addBirthday(String name, int dayOffset) {
        Calendar day = day(dayOffset);
        Host.addContact(app, name, String.format(Locale.US, "1990-%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Each row's texts as the list draws it, under the day line above it ("undated" for the group). */
    private static Map<String, List<String>> rowsByDay(AgendaAdapter adapter, ListView list) {
        Map<String, List<String>> rows = new HashMap<>();
        String key = "";
        for (int i = 0; i < adapter.getCount(); i++) {
            LineItem line = adapter.getLine(i);
            if (line instanceof AgendaDayLine || line instanceof UndatedTaskGroup) {
                key = line instanceof UndatedTaskGroup ? "undated" : String.valueOf(((AgendaDayLine) line).getDate().getTime());
                rows.put(key, new ArrayList<>());
            } else {
                collectTexts(adapter.getView(i, null, list), rows.get(key));
            }
        }
        return rows;
    }

    private static String key(int offset) {
        return String.valueOf(day(offset).getTimeInMillis());
    }

    @Test
    public void agendaPageListsEachItemUnderItsDayAndTheUndatedTasksInTheirGroup() throws Exception {
        Host.addEvent(app, calendarId, "Dentist visit", at(0, 10), at(0, 11), null);
        Host.addEvent(app, calendarId, "Project review", at(3, 14), at(3, 15), null);
        addTask("Buy milk", 1, null, null);
        addTask("Read a book", null, null, null);
        addBirthday("Anna Smith", 2);
        PreferenceHelper.setLastView(PreferenceHelper.ViewType.AGENDA);

        MainActivity main = launch();
        AgendaFragment page = (AgendaFragment) main.page;
        settle(() -> page.adapter.getCount() > 0 && main.toolbar.getSubtitle() != null);

        Map<String, List<String>> rows = rowsByDay(page.adapter, page.listView);
        assertTrue(rows.toString(), rows.get(key(0)).contains("Dentist visit"));
        assertTrue(rows.toString(), rows.get(key(1)).contains("Buy milk"));
        assertTrue(rows.toString(), rows.get(key(2)).contains("Anna Smith"));
        assertTrue(rows.toString(), rows.get(key(3)).contains("Project review"));
        assertTrue(rows.toString(), rows.get("undated").contains("Read a book"));
        // the first row on screen is the undated group, which belongs to today
        assertEquals(new SimpleDateFormat("EEEE").format(day(0).getTime()).toUpperCase() + ", "
                + new SimpleDateFormat("d MMMM").format(day(0).getTime()), main.toolbar.getSubtitle().toString());
    }

    @Test
    public void tappingARowOpensItsCardAndADayLineAddsATaskOnThatDay() throws Exception {
        Host.addEvent(app, calendarId, "Dentist visit", at(1, 10), at(1, 11), null);
        addTask("Buy milk", 1, null, null);
        PreferenceHelper.setLastView(PreferenceHelper.ViewType.AGENDA);
        AgendaFragment page = (AgendaFragment) launch().page;
        settle(() -> page.adapter.getCount() > 0);

        int tapped = 0;
        for (int i = 0; i < page.adapter.getCount(); i++) {
            LineItem line = page.adapter.getLine(i);
            if (line instanceof AgendaDayLine && ((AgendaDayLine) line).getDate().getTime() == day(1).getTimeInMillis()) {
                page.adapter.getView(i, null, page.listView).findViewById(R.id.agenda_dayline_add_task).performClick();
                Intent add = shadowOf(app).getNextStartedActivity();
                assertEquals(TaskEditActivity.class.getName(), add.getComponent().getClassName());
                assertEquals(day(1).getTimeInMillis(), add.getLongExtra(TaskEditActivity.EXTRA_DUE_DATE, 0));
            } else if (line instanceof AgendaEventLine) {
                page.adapter.getView(i, null, page.listView).findViewById(R.id.event_view).performClick();
                EventInfoActivity card = Robolectric.buildActivity(EventInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
                assertEquals("Dentist visit", ((TextView) card.findViewById(R.id.event_view_title)).getText().toString());
            } else if (line instanceof TaskLineItem) {
                page.adapter.getView(i, null, page.listView).findViewById(R.id.agenda_task_view).performClick();
                assertEquals(TaskInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            } else {
                continue;
            }
            tapped++;
        }
        assertEquals(3, tapped);
    }

    @Test
    public void searchFromTheLeftDrawerListsTheEventWhoseTitleHoldsTheWord() throws Exception {
        Host.addEvent(app, calendarId, "Dentist visit", at(0, 10), at(0, 11), null);
        Host.addEvent(app, calendarId, "Project review", at(3, 14), at(3, 15), null);
        MainActivity main = launch();
        ListView left = main.findViewById(R.id.left_drawer_list);
        left.performItemClick(null, main.viewEntries.size() + 2, 0); // the application group's first line
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle(() -> search.searchFragment.adapter.getCount() > 0);

        EditText field = search.findViewById(R.id.search_title);
        field.setText("REVIEW");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<String> titles = new ArrayList<>();
        settle(() -> {
            titles.clear();
            for (int i = 0; i < search.searchFragment.adapter.getCount(); i++)
                if (search.searchFragment.adapter.getLine(i) instanceof AgendaEventLine)
                    titles.add(((AgendaEventLine) search.searchFragment.adapter.getLine(i)).getEvent().getTitle());
            return !titles.contains("Dentist visit");
        });
        assertEquals(Collections.singletonList("Project review"), titles);
    }

    private static List<String> describe(List<LineItem> lines) {
        List<String> names = new ArrayList<>();
        for (LineItem line : lines) {
            names.add(line instanceof AgendaDayLine ? "day" : line instanceof UndatedTaskGroup ? "undated"
                    : line instanceof AgendaEventLine ? ((AgendaEventLine) line).getEvent().getTitle()
                    : line instanceof AgendaBirthdayLine ? ((AgendaBirthdayLine) line).getBirthday().displayName
                    : ((TaskLineItem) line).getTask().getTitle() + (((TaskLineItem) line).getTask().isReadOnlyOccurrence() ? "*" : ""));
        }
        return names;
    }

    private List<LineItem> build(int from, int to, boolean readContacts, boolean showCompleted, String query, Callback<Integer> pos) {
        return AgendaBuilder.build(day(from), day(to), new CalendarEventSource2(), new TaskRepository(new Long[]{listId}), new SortOrder(0),
                readContacts, showCompleted, new AgendaBuilder.DayFiller(0) {
                }, query, pos);
    }

    @Test
    public void aDayListsBirthdaysThenEventsThenTasksAndTodayTakesTheOverdueAndUndatedTasks() {
        Host.addEvent(app, calendarId, "Lunch", at(0, 12), at(0, 13), null);
        Host.addEvent(app, calendarId, "Breakfast", at(0, 8), at(0, 9), null);
        Host.addEvent(app, calendarId, "Trip", at(-1, 20), at(1, 6), null);
        addTask("Pay rent", 0, null, null);
        addTask("Call plumber", -1, null, null);
        addTask("Old chore", -1, null, -1);
        addTask("Someday", null, null, null);
        addBirthday("Bob", 0);
        Callback<Integer> pos = new Callback<>(null);

        List<LineItem> lines = build(-1, 1, true, true, null, pos);

        // a past task not done yet shows with today's, one done before today stays on its day
        assertEquals(List.of("day", "Trip", "Old chore", "undated", "Someday", "day", "Bob", "Trip", "Breakfast", "Lunch", "Call plumber",
                "Pay rent", "day", "Trip"), describe(lines));
        assertEquals(5, (int) pos.get());
    }

    @Test
    public void aRepeatingTaskComesBackOnEachLaterDayAndAQueryKeepsWhatHoldsIt() {
        addTask("Water plants", -1, "FREQ=DAILY", null);
        addTask("Repot a plant", 0, null, 0);
        Host.addEvent(app, calendarId, "Dinner with the plant club", at(1, 19), at(1, 21), null);
        Host.addEvent(app, calendarId, "Dinner", at(1, 18), at(1, 19), null);
        addBirthday("Pat Plant", 2);

        // without completed tasks and birthdays; the overdue task and its later occurrences (*)
        assertEquals(List.of("day", "Water plants", "Water plants*", "day", "Dinner with the plant club", "Water plants*", "day", "Water plants*"),
                describe(build(0, 2, false, false, "PLANT", new Callback<>(null))));
    }
}
