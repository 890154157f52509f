package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import agenda.AgendaLayoutItem;
import agenda.AgendaModel;
import agenda.CalendarDay;
import agenda.EventCell;
import agenda.EventGrid;
import app.account.TaskRepository;
import app.agenda.AgendaList;
import app.calendar.grid.BasePagerAdapter;
import host.Host;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.MonthNames;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.PreferenceHelper.ViewType;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.CalendarAgendaFragment;
import ru.elvoro.organizer.view.CalendarViewFragment;
import ru.elvoro.organizer.view.CompoundFragment;
import ru.elvoro.organizer.view.DayHoursView;
import ru.elvoro.organizer.view.EventEditActivity;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.TaskEditActivity;

/**
 * The calendar pages as the main screen shows them, with an event today at 10:00 and one at 14:00 on another day of
 * this month, in a zone west of UTC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class CalendarPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The other event's day of the month: the 10th or, up to the 14th, the 20th. */
    private final int otherDay = DateTimeUtils.getTodayCalendar().get(Calendar.DAY_OF_MONTH) > 14 ? 10 : 20;

    private final TimeZone machineZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // west of UTC, where a day kept as midnight UTC (as the grids keep it) is the evening before in local time
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        AgendaList.instance = null;
        TaskRepository.instance = null;
        long calendarId = Host.addCalendar(app, "Personal", 0xFF3F7FBF);
        EventHelper.reloadCalendars();
        long today = DateTimeUtils.getTodayCalendar().getTimeInMillis();
        Host.addEvent(app, calendarId, "Team meeting", today + 10 * 3600_000L, today + 11 * 3600_000L, null);
        Calendar other = DateTimeUtils.getTodayCalendar();
        other.set(Calendar.DAY_OF_MONTH, otherDay);
        Host.addEvent(app, calendarId, "Dentist", other.getTimeInMillis() + 14 * 3600_000L, other.getTimeInMillis() + 15 * 3600_000L, null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(machineZone);
    }

    private MainActivity launch(ViewType view) throws InterruptedException {
        PreferenceHelper.setLastView(view);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(() -> false);
        return main;
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The page the pager shows. */
    private static AbstractCalendarView shown(BaseCalendarFragment<?> page) {
        return page.adapter.views.get(page.pager.getCurrentItem());
    }

    private static CalendarDay cellOn(EventGrid grid, int dayOfMonth) {
        for (CalendarDay cell : grid.getView().cells)
            if (cell.inCurrentMonth && cell.label.equals(String.valueOf(dayOfMonth)))
                return cell;
        throw new AssertionError("no cell for " + dayOfMonth);
    }

    /** The titles of the entries drawn in the cell. */
    private static List<String> entriesIn(EventGrid grid, CalendarDay cell) {
        List<String> titles = new ArrayList<>();
        int index = java.util.Arrays.asList(grid.getView().cells).indexOf(cell);
        for (AgendaLayoutItem item : grid.getEntries())
            if (AgendaLayoutItem.roundDown(item.initialStart) <= index && index < item.initialEnd)
                titles.add(item.label);
        return titles;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown())
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String subtitle(MainActivity main) {
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void monthPageMarksTheDaysWithEventsAndTheTappedDayListsItsItems() throws Exception {
        MainActivity main = launch(ViewType.CALENDAR);
        SimpleMonthFragment month = ((CompoundFragment) main.page).calendarFragment;
        AbstractCalendarView grid = shown(month);
        CalendarDay dentist = cellOn(grid.model, otherDay);
        assertEquals(1, dentist.eventCount);
        assertTrue(subtitle(main).startsWith(MonthNames.formatMonth(new java.util.Date())));

        tap(grid, (dentist.left + dentist.right) / 2, (dentist.top + dentist.bottom) / 2);
        View dayList = main.findViewById(R.id.compound_fragment_2);
        settle(() -> texts(dayList).contains("Dentist"));

        assertEquals(dentist.date, month.getSelectedDate());
        assertTrue(texts(dayList).toString(), texts(dayList).contains("Dentist"));
    }

    @Test
    public void longPressOnADayOffersANewTaskOrEventOnThatDay() throws Exception {
        MainActivity main = launch(ViewType.CALENDAR);
        AbstractCalendarView grid = shown(((CompoundFragment) main.page).calendarFragment);
        CalendarDay day = cellOn(grid.model, otherDay);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (day.left + day.right) / 2, (day.top + day.bottom) / 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        View balloon = shadowOf(app).getLatestPopupWindow().getContentView();

        balloon.findViewById(R.id.add_task).performClick();
        Intent task = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(DateTimeUtils.addTimeZoneOffset(day.date).getTime(), task.getLongExtra(TaskEditActivity.EXTRA_DUE_DATE, -1));

        balloon.findViewById(R.id.add_event).performClick();
        Intent event = shadowOf(app).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), event.getComponent().getClassName());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(event.getLongExtra(EventEditActivity.NEW_EVENT_BEGIN_DATE, -1));
        assertEquals(otherDay, begin.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void calendarWithAgendaPageShowsTheMonthTheAgendaAndTheDaysList() throws Exception {
        MainActivity main = launch(ViewType.CALENDAR_PLUS_AGENDA);
        CalendarAgendaFragment page = (CalendarAgendaFragment) main.page;
        settle(() -> texts(main.findViewById(R.id.agenda_day_fragment)).contains("Team meeting"));

        assertEquals(1, cellOn(shown(page.calendarFragment).model, otherDay).eventCount);
        assertTrue(texts(main.findViewById(R.id.agenda_fragment)).contains("Team meeting"));
        assertTrue(texts(main.findViewById(R.id.agenda_day_fragment)).contains("Team meeting"));
    }

    @Test
    public void calendarWithAgendaPageTitlesTheGridsMonthAsItTurns() throws Exception {
        MainActivity main = launch(ViewType.CALENDAR_PLUS_AGENDA);
        SimpleMonthFragment month = ((CalendarAgendaFragment) main.page).calendarFragment;
        for (int turn = 0; turn < 3; turn++) {
            String shown = MonthNames.formatMonth(DateTimeUtils.addTimeZoneOffset(month.getCurrentDate()));
            assertTrue(subtitle(main) + " for " + shown, subtitle(main).startsWith(shown));
            month.pager.setCurrentItem(month.pager.getCurrentItem() + 1, false);
            settle(() -> false);
        }
    }

    @Test
    public void textMonthPageWritesTheEventTitlesInTheirDaysAndATapOpensTheDay() throws Exception {
        MainActivity main = launch(ViewType.TEXT_MONTH);
        TextMonthFragment page = (TextMonthFragment) main.page;
        AbstractCalendarView grid = shown(page);
        CalendarDay dentist = cellOn(grid.model, otherDay);

        assertEquals(List.of("Dentist"), entriesIn(grid.model, dentist));
        assertTrue(subtitle(main), subtitle(main).startsWith(MonthNames.formatMonth(new java.util.Date())));

        tap(grid, (dentist.left + dentist.right) / 2, (dentist.top + dentist.bottom) / 2);
        settle(() -> main.page instanceof DayFragment && ((BaseCalendarFragment<?>) main.page).adapter != null);

        assertEquals(ViewType.DAY, main.viewType);
        assertEquals(dentist.date, ((DayFragment) main.page).getSelectedDate());
        List<String> titles = new ArrayList<>();
        for (AgendaLayoutItem item : ((AgendaModel) shown((DayFragment) main.page).model).getEventQueue())
            titles.add(item.label);
        assertEquals(List.of("Dentist"), titles);
    }

    @Test
    public void weekPageShowsTheEventInItsDaySwipingUpTurnsToTheNextWeekAndTodayTurnsBack() throws Exception {
        MainActivity main = launch(ViewType.WEEK);
        WeekFragment page = (WeekFragment) main.page;
        EventGrid week = shown(page).model;
        CalendarDay today = null;
        for (CalendarDay cell : week.getView().cells)
            if (cell.date.getTime() == DateTimeUtils.getTodayUtcCalendar().getTimeInMillis())
                today = cell;
        assertNotNull(today);
        assertTrue(entriesIn(week, today).contains("Team meeting"));
        for (AgendaLayoutItem item : week.getEntries())
            if (item.label.equals("Team meeting"))
                assertTrue(((EventCell) item).formatTime(android.text.format.DateFormat.getTimeFormat(app)).contains("10:00"));
        assertEquals(app.getString(R.string.week_view) + " " + DateTimeUtils.getWeekOfYear(System.currentTimeMillis()), subtitle(main).split(",")[0]);

        View pager = page.pager.getView();
        int x = pager.getWidth() / 2, bottom = pager.getHeight() * 3 / 4;
        long start = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, bottom, 0));
        for (int step = 1; step <= 10; step++)
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, x, bottom - step * pager.getHeight() / 20, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x, bottom - pager.getHeight() / 2, 0));
        settle(() -> false);

        assertEquals(BasePagerAdapter.START_POSITION + 1, page.pager.getCurrentItem());

        shadowOf(main).clickMenuItem(R.id.agendaActivity_today);
        settle(() -> page.pager.getCurrentItem() == BasePagerAdapter.START_POSITION);
        assertEquals(BasePagerAdapter.START_POSITION, page.pager.getCurrentItem());
    }

    @Test
    public void weekAcrossNewYearIsTitledWithTheYearItsNumberBelongsTo() throws Exception {
        DateTimeUtils.clearCaches(); // the locale's week (en-US): Sunday first, week 1 holds 1 January
        PreferenceHelper.setLastView(ViewType.WEEK);
        Intent intent = new Intent(CalendarViewFragment.OPEN_ON_DAY_EXTRA).setClass(app, MainActivity.class)
                .putExtra(CalendarViewFragment.DAY_FIELD_EXTRA, new GregorianCalendar(2026, Calendar.DECEMBER, 30).getTimeInMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(() -> false);

        assertEquals(app.getString(R.string.week_view) + " 1, 2027", subtitle(main));
    }

    @Test
    public void dayPageShowsTheEventAtItsHour() throws Exception {
        MainActivity main = launch(ViewType.DAY);
        DayFragment page = (DayFragment) main.page;
        AbstractCalendarView day = shown(page);
        DayHoursView hours = day.findViewById(R.id.day_hours_view);
        assertNotNull(hours);

        List<String> titles = new ArrayList<>();
        for (AgendaLayoutItem item : ((AgendaModel) day.model).getEventQueue()) {
            titles.add(item.label);
            assertEquals(10.0, item.initialStart, 0.001);
            assertEquals(11.0, item.initialEnd, 0.001);
        }
        assertEquals(List.of("Team meeting"), titles);
        assertTrue(subtitle(main), subtitle(main).startsWith(app.getString(R.string.date_today)));
    }
}
