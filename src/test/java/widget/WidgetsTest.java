package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import agenda.CalendarEventSource2;
import agenda.SortOrder;
import agenda.TaskItem;
import agenda.TaskListEntry;
import app.account.TaskRepository;
import app.agenda.AgendaList;
import host.Host;
import ru.elvoro.organizer.DataChangedDetector;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.OnAlarmReceiver;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.WidgetProviderV11;
import ru.elvoro.organizer.homescreenwidget.WidgetProviderCalendar_4x4;
import ru.elvoro.organizer.homescreenwidget.WidgetProviderWeek_4x3;
import ru.elvoro.organizer.homescreenwidget.WidgetServiceV11;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.BirthdayInfoActivity;
import ru.elvoro.organizer.view.EventEditActivity;
import ru.elvoro.organizer.view.EventInfoActivity;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.TaskEditActivity;
import ru.elvoro.organizer.view.TaskInfoActivity;
import ru.elvoro.organizer.view.WidgetAgendaPrefsActivity;

/** The home-screen widgets as a launcher adds, shows and taps them, and the receivers that refresh them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
    private long calendarId;
    private long listId;

    @Before
    public void setUp() {
        // the shared agenda list and the task store's filter live as long as the process
        AgendaList.instance = null;
        TaskRepository.instance = null;
        OrganizerApplication.refreshPermissions();
        calendarId = Host.addCalendar(app, "Personal", 0xFF3F7FBF);
        EventHelper.reloadCalendars();
        listId = TaskRepository.insertList(app, new TaskListEntry(new TaskList().setTitle("Home").setId(TaskListEntry.LOCAL_TASKLIST_ID), 0, 0xff3366cc, 0, false, false));
        PreferenceHelper.saveTaskListIds(Collections.singletonList(listId));
    }

    private static long today(int hour) {
        return DateTimeUtils.getTodayCalendar().getTimeInMillis() + hour * 3600_000L;
    }

    private void seedToday() {
        Host.addEvent(app, calendarId, "Dentist visit", today(10), today(11), null);
        TaskItem task = new TaskItem(new Task().setTitle("Buy milk").setDue(DateTimeUtils.toDateTimeFromMillis(today(0))), 0, null);
        TaskRepository.insertTaskWithList(app, task, listId, false);
        Calendar day = DateTimeUtils.getTodayCalendar();
        Host.addContact(app, "Anna Smith", String.format(Locale.US, "1990-%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
    }

    /** The rows as the launcher's list holds them: from the widget's collection service, under the list's click template. */
    private List<View> rows(int widgetId) {
        ListView list = launcher.getViewFor(widgetId).findViewById(R.id.weather_list);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetServiceV11.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < Math.min(factory.getCount(), 8); i++) {
            RemoteViews row = factory.getViewAt(i);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(app, list));
        }
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int position) { return rows.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return rows.get(position); }
        });
        list.setVisibility(View.VISIBLE);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static View row(List<View> rows, int id, String text) {
        for (View row : rows)
            if (text(row, id) != null && text(row, id).contains(text))
                return row;
        throw new AssertionError(text + " not among the rows");
    }

    /** A tap on a row: the list sends the widget its click template filled in by the row; what the widget starts comes back. */
    private Intent tap(List<View> rows, View row) {
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, rows.indexOf(row), rows.indexOf(row));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theListWidgetShowsTodaysDayLineEventTaskAndBirthday() {
        seedToday();
        int widgetId = launcher.createWidget(WidgetProviderV11.class, R.layout.widget_v11);

        List<View> rows = rows(widgetId);

        assertEquals(DateTimeUtils.formatFullDate(app, DateTimeUtils.getTodayCalendar().getTime()).toString(), text(rows.get(0), R.id.widget_day_label));
        // the day's birthday, then its event, then its task
        assertEquals(1, rows.indexOf(row(rows, R.id.widget_birthday_title, "Anna Smith")));
        assertEquals(2, rows.indexOf(row(rows, R.id.widget_title_label, "Dentist visit")));
        assertEquals(3, rows.indexOf(row(rows, R.id.widget_task_title, "Buy milk")));
        assertNotNull(text(rows.get(4), R.id.widget_day_label));
    }

    @Test
    public void aTapOnARowOpensTheDayEventTaskOrBirthdayAndTheBoxCompletesTheTask() {
        seedToday();
        int widgetId = launcher.createWidget(WidgetProviderV11.class, R.layout.widget_v11);
        List<View> rows = rows(widgetId);

        Intent day = tap(rows, rows.get(0));
        assertEquals(MainActivity.class.getName(), day.getComponent().getClassName());
        assertEquals("widget_click", day.getAction());
        assertEquals(DateTimeUtils.getTodayCalendar().getTimeInMillis(), day.getLongExtra("day_field", 0));

        Intent event = tap(rows, row(rows, R.id.widget_title_label, "Dentist visit"));
        assertEquals(EventInfoActivity.class.getName(), event.getComponent().getClassName());
        EventInfoActivity card = Robolectric.buildActivity(EventInfoActivity.class, event).setup().get();
        assertEquals("Dentist visit", ((TextView) card.findViewById(R.id.event_view_title)).getText().toString());
        assertEquals(event.getLongExtra(EventInfoActivity.EXTRA_EVENT_ID, -1), Long.parseLong(event.getData().getLastPathSegment()));

        Intent birthday = tap(rows, row(rows, R.id.widget_birthday_title, "Anna Smith"));
        assertEquals(BirthdayInfoActivity.class.getName(), birthday.getComponent().getClassName());
        assertEquals("Anna Smith", birthday.getStringExtra(BirthdayInfoActivity.EXTRA_DISPLAY_NAME));

        View taskRow = row(rows, R.id.widget_task_title, "Buy milk");
        Intent task = tap(rows, taskRow);
        assertEquals(TaskInfoActivity.class.getName(), task.getComponent().getClassName());
        taskRow.findViewById(R.id.widget_task_checkbox_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TaskRepository.loadTaskById(app, task.getLongExtra(TaskInfoActivity.ACTION_TASK_ID, -1)).isCompleted());
    }

    @Test
    public void theCommandLineAddsATaskOrEventOpensTheSettingsAndRefreshes() {
        int widgetId = launcher.createWidget(WidgetProviderV11.class, R.layout.widget_v11);
        View widget = launcher.getViewFor(widgetId);

        widget.findViewById(R.id.widget_commandline_button_add_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(DateTimeUtils.getTodayCalendar().getTimeInMillis(), add.getLongExtra(TaskEditActivity.EXTRA_DUE_DATE, 0));

        widget.findViewById(R.id.widget_commandline_button_add_event).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EventEditActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        widget.findViewById(R.id.widget_commandline_button_settings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetAgendaPrefsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(widgetId, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        PreferenceHelper.setFirstLaunchDone();
        widget.findViewById(R.id.widget_commandline_button_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.widget_sync_begin), ShadowToast.getTextOfLatestToast());
    }

    /** A grid widget as the launcher places it: added (onUpdate), then given its size (options changed). */
    private int placeGrid(Class<? extends BaseWidgetProvider> provider) {
        int widgetId = launcher.createWidget(provider, R.layout.widget_grid);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widgetId, size);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
        shadowOf(Looper.getMainLooper()).idle();
        return widgetId;
    }

    private String title(int widgetId) {
        return ((TextView) launcher.getViewFor(widgetId).findViewById(R.id.widget_grid_name)).getText().toString();
    }

    private void press(int widgetId, int button) {
        launcher.getViewFor(widgetId).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMonthWidgetDrawsTheMonthUnderItsTitleAndBackShowsTheMonthBefore() {
        Host.addEvent(app, calendarId, "Dentist visit", today(10), today(11), null);
        int widgetId = placeGrid(WidgetProviderCalendar_4x4.class);

        Bitmap grid = ((BitmapDrawable) ((ImageView) launcher.getViewFor(widgetId).findViewById(R.id.widget_grid)).getDrawable()).getBitmap();
        assertEquals(300, grid.getWidth());
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < grid.getWidth(); x += 3)
            for (int y = 0; y < grid.getHeight(); y += 3)
                colours.add(grid.getPixel(x, y));
        assertTrue(colours.toString(), colours.size() > 3);
        save(grid, "widget-month.png");
        Calendar month = DateTimeUtils.getTodayCalendar();
        SimpleDateFormat format = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        assertEquals(format.format(month.getTime()), title(widgetId));

        press(widgetId, R.id.widget_commandline_button_back);
        month.add(Calendar.MONTH, -1);
        assertEquals(format.format(month.getTime()), title(widgetId));
    }

    /** Keeps the drawn grid for a look: target/<name>. */
    private static void save(Bitmap bitmap, String name) {
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theWeekWidgetTitlesTheWeekItShowsAfterForward() {
        int widgetId = placeGrid(WidgetProviderWeek_4x3.class);
        Calendar week = DateTimeUtils.getTodayCalendar();
        while (week.get(Calendar.DAY_OF_WEEK) != DateTimeUtils.getFirstDayOfWeek())
            week.add(Calendar.DATE, -1);
        DateFormat format = DateFormat.getDateInstance();
        assertTrue(title(widgetId), title(widgetId).startsWith(format.format(week.getTime()) + " ["));
        save(((BitmapDrawable) ((ImageView) launcher.getViewFor(widgetId).findViewById(R.id.widget_grid)).getDrawable()).getBitmap(), "widget-week.png");

        press(widgetId, R.id.widget_commandline_button_forward);
        week.add(Calendar.DATE, 7);
        assertEquals(format.format(week.getTime()) + " [" + week.get(Calendar.WEEK_OF_YEAR) + "]", title(widgetId));
    }

    /** The broadcasts that asked the given widget to redraw. */
    private int redrawsOf(int widgetId) {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (BaseWidgetProvider.ACTION_WIDGET_CHANGED.equals(sent.getAction()) && sent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == widgetId)
                count++;
        return count;
    }

    @Test
    public void aTaskAddedFromTheMainScreenRedrawsTheWidgets() {
        int monthWidget = launcher.createWidget(WidgetProviderCalendar_4x4.class, R.layout.widget_grid);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        int before = redrawsOf(monthWidget);

        shadowOf(main).clickMenuItem(R.id.agendaActivity_add_task);
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TaskEditActivity.class.getName(), add.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(redrawsOf(monthWidget) > before);
        screen.pause().stop().destroy(); // its pages stop listening for data changes
    }

    @Test
    public void aTimeZoneChangeReloadsTheAgendaAndRedrawsTheWidgets() throws InterruptedException {
        AgendaList.init(new CalendarEventSource2(), TaskRepository.getInstance(), new SortOrder(0), true,
                new AgendaList.FixedStepProvider(60), false, true, 15, 30);
        int listWidget = launcher.createWidget(WidgetProviderV11.class, R.layout.widget_v11);
        int monthWidget = launcher.createWidget(WidgetProviderCalendar_4x4.class, R.layout.widget_grid);
        List<Intent> reloads = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.add(intent);
            }
        }, new IntentFilter(DataChangedDetector.ACTION_DATA_CHANGED));
        settle(() -> !reloads.isEmpty());
        reloads.clear();

        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        settle(() -> !reloads.isEmpty());

        assertFalse(reloads.isEmpty());
        assertTrue(redrawsOf(listWidget) > 0);
        assertTrue(redrawsOf(monthWidget) > 0);
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The periodic refresh's alarm (one at most: arming it again replaces it). */
    private ShadowAlarmManager.ScheduledAlarm refreshAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (OnAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        throw new AssertionError("no widget refresh armed");
    }

    @Test
    public void theStartArmsTheWidgetRefreshWhichRedrawsTheWidgetsAndArmsItselfAgain() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        int monthWidget = launcher.createWidget(WidgetProviderCalendar_4x4.class, R.layout.widget_grid);

        long fired = System.currentTimeMillis();
        alarms.fireAlarm(refreshAlarm(alarms));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, redrawsOf(monthWidget));
        assertEquals(fired + BaseWidgetProvider.DEFAULT_REFRESH_MINUTES * 60_000L, refreshAlarm(alarms).getTriggerAtMs(), 1000);
    }
}
