/*
 * Builds the home-screen widget's list rows as RemoteViews, one row per ListItem.
 * createRemoteViews looks up a RowRenderer in the static renderers map by the item's exact class
 * name. render then runs createViews, updateRow and bindClick in that order. createViews inflates
 * the layout and sets the item's text. updateRow applies theme colours, text sizes and icon
 * visibility. bindClick attaches fill-in intents that carry extras and action flags for the row's
 * click. Event and task clicks share fillEventClick and fillTaskClick, so rows and other callers
 * build the same intent.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.base.Strings;

import app.time.Callback;

import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import agenda.ChecklistText;
import agenda.CalendarEvent;
import agenda.EventSummary;
import agenda.TaskItem;

import app.agenda.DrawerUpdater;
import app.core.ThemeColors;
import app.core.ViewSettings;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.BeginTimeView;
import ru.elvoro.organizer.view.BirthdayInfoActivity;
import ru.elvoro.organizer.view.EventInfoActivity;
import ru.elvoro.organizer.view.TaskInfoActivity;
import ru.elvoro.organizer.view.TaskView;

/**
 * Creates {@link RemoteViews} for list items.
 */
public class WidgetRows {

    /**
     * Delegates to fillEventClick, so the event row's bindClick and outside callers build the same
     * fill-in intent on widget_parent.
     */
    public static void bindEventClick(final RemoteViews views, final CalendarEvent event, final Integer profileId) {
        fillEventClick(views, event, profileId);
    }

    /**
     * Delegates to fillTaskClick; TaskRenderer.bindClick calls this first and then adds a second
     * fill-in intent on the checkbox container.
     */
    public static void bindTaskClick(final RemoteViews views, final TaskItem task, final Integer profileId) {
        fillTaskClick(views, task, profileId);
    }

    /**
     * Returns null when no renderer is registered for the item's class, so callers must handle a
     * missing row.
     */
    public static RemoteViews createRemoteViews(final ContextThemeWrapper context, final ViewSettings settings,
            final ListItem listItem) {
        // The key is getClass().getName(), which matches only exact classes: a subclass of a
        // registered ListItem type finds no renderer and yields null.
        final RowRenderer renderer = renderers.get(listItem.getClass().getName());
        if (null == renderer) {
            return null;
        }
        return renderer.render(context, settings, listItem);
    }

    /**
     * Renders ListItem.ReminderItem rows; the cast in each method fails with ClassCastException if
     * the map ever pairs this renderer with another item type.
     */
    public static class BirthdayRenderer extends RowRenderer {
        @Override
        public void updateRow(final RemoteViews views, final ContextThemeWrapper context,
                final ViewSettings settings, final ListItem listItem) {
            views.setTextColor(R.id.widget_birthday_title, settings.themeColors.brightForegroundHoloColor);
            views.setInt(R.id.widget_birthday_color_line, "setBackgroundColor",
                    settings.themeColors.agendaBirthdayLineColor);
            views.setFloat(R.id.widget_birthday_title, "setTextSize", settings.lineTextSize);
            views.setImageViewResource(R.id.widget_birthday_pie_image, settings.getBirthdayIcon());
        }

        /**
         * With lineCount 2 the two-line layout is used; any other value, including 1 or 3, picks
         * the slim layout.
         */
        @Override
        public RemoteViews createViews(final ContextThemeWrapper context, final ViewSettings settings,
                final ListItem listItem) {
            final ListItem.ReminderItem reminderItem = (ListItem.ReminderItem) listItem;
            final RemoteViews views = new RemoteViews(context.getPackageName(), settings.lineCount == 2 ? R.layout.widget_birthdayline : R.layout.widget_birthdayline_slim);
            // The label comes from the reminder formatted against this row's date, so the same
            // reminder gives different text on different days.
            views.setTextViewText(R.id.widget_birthday_title, reminderItem.getReminder().formatLabel(reminderItem.getDate()));
            return views;
        }

        /**
         * Builds the bundle through BirthdayInfoActivity.buildExtras with the row date in epoch
         * milliseconds and false. It then adds the birthday-view flag so the click handler can
         * tell this row type apart.
         */
        @Override
        public void bindClick(final Context context, final RemoteViews views, final ViewSettings settings,
                final ListItem listItem) {
            final ListItem.ReminderItem reminderItem = (ListItem.ReminderItem) listItem;
            final EventSummary reminder = reminderItem.getReminder();
            final Intent intent = new Intent();
            final Bundle bundle = BirthdayInfoActivity.buildExtras(reminder, reminderItem.getDate().getTime(), false);
            bundle.putBoolean("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_BIRTHDAY_VIEW",
                    true);
            intent.putExtras(bundle);
            // Because this is a fill-in intent, Android merges these extras into the list's
            // pending-intent template when widget_parent is tapped.
            views.setOnClickFillInIntent(R.id.widget_parent, intent);
        }
    }

    /**
     * Renders ListItem.TaskItem rows. Text and the strike-through are set in createViews, and
     * updateRow then decides the icons and which optional views are shown.
     */
    public static class TaskRenderer extends RowRenderer {
        @Override
        public void updateRow(final RemoteViews views, final ContextThemeWrapper context,
                final ViewSettings settings, final ListItem listItem) {
            final TaskItem task = ((ListItem.TaskItem) listItem).getTask();

            views.setTextColor(R.id.widget_task_title, settings.themeColors.brightForegroundHoloColor);
            views.setFloat(R.id.widget_task_title, "setTextSize", settings.lineTextSize);

            // The read-only occurrence check comes first, so such a task shows the inactive check
            // icon even when it is completed.
            if (task.isReadOnlyOccurrence()) {
                views.setImageViewResource(R.id.widget_task_completed_image, settings.getCheckInactiveIcon());
            } else if (task.isCompleted()) {
                views.setImageViewResource(R.id.widget_task_completed_image, settings.getCheckOnIcon());
            } else {
                views.setImageViewResource(R.id.widget_task_completed_image, settings.getCheckOffIcon());
            }

            // Marks the task overdue only when it has a due value and is not completed. The due
            // value is shifted back by the default zone's raw offset, which ignores daylight
            // saving, before comparing with today's calendar millis. For example, at UTC+3 the
            // offset is 10,800,000 ms, so a due value of 100,000,000 is compared as 89,200,000.
            if ((task.getDue() != null) && !task.isCompleted() && ((task
                    .getDue().getValue() - TimeZone.getDefault().getRawOffset()) < DateTimeUtils
                    .getTodayCalendar().getTimeInMillis())) {
                views.setViewVisibility(R.id.widget_task_outdated_image, View.VISIBLE);
                views.setImageViewResource(R.id.widget_task_outdated_image, settings.getOverdueIcon());
            } else {
                // Both branches set visibility explicitly, so the row never depends on the
                // layout's initial visibility for this icon.
                views.setViewVisibility(R.id.widget_task_outdated_image, getGoneVisibility());
            }

            // The alarm text itself is set in createViews; here only its visibility, icon and
            // theme-resolved secondary colour are applied.
            if (task.hasReminders()) {
                views.setViewVisibility(R.id.widget_task_alarm_image, View.VISIBLE);
                views.setViewVisibility(R.id.widget_task_alarm_description, View.VISIBLE);
                views.setImageViewResource(R.id.widget_task_alarm_image, settings.getAlarmIcon());
                setSecondaryTextColor(context, views, R.id.widget_task_alarm_description,
                        android.R.attr.textColorSecondary);
            } else {
                views.setViewVisibility(R.id.widget_task_alarm_image, getGoneVisibility());
                views.setViewVisibility(R.id.widget_task_alarm_description, getGoneVisibility());
            }

            // Checked again here because createViews sets the description text only for non-empty
            // notes. Null and "" both hide the view.
            final String extra = task.getExtraNotes();
            if ((extra != null) && !extra.isEmpty()) {
                views.setViewVisibility(R.id.widget_task_description, View.VISIBLE);
                setSecondaryTextColor(context, views, R.id.widget_task_description, android.R.attr.textColorSecondary);
            } else {
                views.setViewVisibility(R.id.widget_task_description, getGoneVisibility());
            }

            // The sign of the priority picks the icon: negative shows only the low icon, positive
            // shows only the high icon, and zero hides both.
            if (task.getPriority() < 0) {
                views.setViewVisibility(R.id.widget_task_priority_high_image, getGoneVisibility());
                views.setViewVisibility(R.id.widget_task_priority_low_image, View.VISIBLE);
                views.setImageViewResource(R.id.widget_task_priority_low_image, settings.getPriorityLowIcon());
            } else if (task.getPriority() > 0) {
                views.setViewVisibility(R.id.widget_task_priority_high_image, View.VISIBLE);
                views.setImageViewResource(R.id.widget_task_priority_high_image, settings.getPriorityHighIcon());
                views.setViewVisibility(R.id.widget_task_priority_low_image, getGoneVisibility());
            } else {
                views.setViewVisibility(R.id.widget_task_priority_high_image, getGoneVisibility());
                views.setViewVisibility(R.id.widget_task_priority_low_image, getGoneVisibility());
            }

            if (task.hasRecurrence()) {
                views.setViewVisibility(R.id.widget_task_recurrence_image, View.VISIBLE);
                views.setImageViewResource(R.id.widget_task_recurrence_image, settings.getRepeatIcon());
            } else {
                views.setViewVisibility(R.id.widget_task_recurrence_image, getGoneVisibility());
            }
        }

        @Override
        public RemoteViews createViews(final ContextThemeWrapper context, final ViewSettings settings,
                final ListItem listItem) {
            final TaskItem task = ((ListItem.TaskItem) listItem).getTask();
            // Same two-line versus slim layout choice as the other item rows: only lineCount == 2
            // gets the full layout.
            final RemoteViews views = new RemoteViews(context.getPackageName(), settings.lineCount == 2 ? R.layout.widget_taskline : R.layout.widget_taskline_slim);
            views.setTextViewText(R.id.widget_task_title, task.getTitle());
            // Anti-aliasing is set in both branches because setPaintFlags replaces the whole flag
            // set, and leaving it out would drop smoothing.
            if (task.isCompleted()) {
                views.setInt(R.id.widget_task_title, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                views.setInt(R.id.widget_task_title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            }
            // The colour strip takes the colour of the task's list, not a per-task colour.
            views.setInt(R.id.widget_calendar_color_line, "setBackgroundColor", task.getTaskList().getColor());
            views.setTextViewText(R.id.widget_task_alarm_description, TaskView.formatAlarmTime(context, task));

            // Any non-zero skipped count shows the skipped-occurrence text; zero hides it.
            if (task.getSkippedCount() != 0) {
                views.setViewVisibility(R.id.widget_task_outdated_description, View.VISIBLE);
                setSecondaryTextColor(context, views, R.id.widget_task_outdated_description,
                        android.R.attr.textColorSecondary);
                views.setTextViewText(R.id.widget_task_outdated_description, TaskView.formatSkipped(context, task));
            } else {
                views.setViewVisibility(R.id.widget_task_outdated_description, getGoneVisibility());
            }

            // Only sets the summarized text here; the visibility of the same view is decided later
            // in updateRow with the same null or empty test.
            final String extra = task.getExtraNotes();
            if ((extra != null) && !extra.isEmpty()) {
                views.setTextViewText(R.id.widget_task_description, ChecklistText.summarize(context, extra));
            }
            return views;
        }

        /**
         * Sets two independent click targets. The whole row opens the task through bindTaskClick.
         * The checkbox container carries the mark-completed flag plus the task id, so tapping it
         * uses that intent instead of the row's.
         */
        @Override
        public void bindClick(final Context context, final RemoteViews views, final ViewSettings settings,
                final ListItem listItem) {
            final TaskItem task = ((ListItem.TaskItem) listItem).getTask();
            bindTaskClick(views, task, getProfileId(context, settings));
            final Intent intent = new Intent();
            intent.putExtra("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_TASK_MARK_COMPLETED",
                    true);
            intent.putExtra("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_TASK_ID", task.getId());
            views.setOnClickFillInIntent(R.id.widget_task_checkbox_container, intent);
        }
    }

    /**
     * Renders ListItem.EventItem rows. createViews sets the title, time, description and colour
     * strip, and updateRow handles colours, icons and the begin-time bitmap.
     */
    public static class EventRenderer extends RowRenderer {
        @Override
        public void updateRow(final RemoteViews views, final ContextThemeWrapper context,
                final ViewSettings settings, final ListItem listItem) {
            views.setTextColor(R.id.widget_title_label, settings.themeColors.brightForegroundHoloColor);
            setSecondaryTextColor(context, views, R.id.widget_event_time, android.R.attr.textColorSecondary);
            setSecondaryTextColor(context, views, R.id.widget_event_description, android.R.attr.textColorSecondary);
            views.setFloat(R.id.widget_title_label, "setTextSize", settings.lineTextSize);
            final ListItem.EventItem eventItem = (ListItem.EventItem) listItem;
            final CalendarEvent event = eventItem.getEvent();
            if (event.hasRecurrence()) {
                views.setViewVisibility(R.id.widget_event_recurrence_image, View.VISIBLE);
                views.setImageViewResource(R.id.widget_event_recurrence_image, settings.getRepeatIcon());
            } else {
                views.setViewVisibility(R.id.widget_event_recurrence_image, getGoneVisibility());
            }
            // Reminder presence is looked up by event id through EventHelper rather than read from
            // the event object.
            if (EventHelper.hasReminders(event.id)) {
                views.setViewVisibility(R.id.widget_event_alarm_image, View.VISIBLE);
                views.setImageViewResource(R.id.widget_event_alarm_image, settings.getAlarmIcon());
            } else {
                views.setViewVisibility(R.id.widget_event_alarm_image, getGoneVisibility());
            }
            Bitmap timeflag = null;
            // Any Throwable from bitmap creation is swallowed so one failing event cannot break
            // the widget row; timeflag stays null.
            try {
                timeflag = BeginTimeView.createBitmap(context, event, eventItem.getDate().getTime());
            } catch (Throwable e) {
                // without a bitmap the begin time view is hidden below
            }
            // A null bitmap, whether returned or caused by the caught failure, hides the
            // begin-time view instead of showing an empty image.
            if (timeflag == null) {
                views.setViewVisibility(R.id.widget_event_begin_time, getGoneVisibility());
            } else {
                views.setViewVisibility(R.id.widget_event_begin_time, View.VISIBLE);
                views.setImageViewBitmap(R.id.widget_event_begin_time, timeflag);
            }
        }

        @Override
        public RemoteViews createViews(final ContextThemeWrapper context, final ViewSettings settings,
                final ListItem listItem) {
            final ListItem.EventItem eventItem = (ListItem.EventItem) listItem;
            final CalendarEvent event = eventItem.getEvent();
            final RemoteViews views = new RemoteViews(context.getPackageName(), settings.lineCount == 2 ? R.layout.widget_eventline : R.layout.widget_eventline_slim);
            views.setTextViewText(R.id.widget_title_label, event.title);
            // Formats the time range for this occurrence's date. A null result hides the time view
            // rather than showing blank text.
            final String formattedTime = event.formatTimeRange(context, eventItem.getDate().getTime(),
                    new Callback<>(null));
            if (null == formattedTime) {
                views.setViewVisibility(R.id.widget_event_time, getGoneVisibility());
            } else {
                views.setViewVisibility(R.id.widget_event_time, View.VISIBLE);
                views.setTextViewText(R.id.widget_event_time, formattedTime);
            }
            // The variable is named location but holds event.description; null or empty hides the
            // description view, otherwise a summarized form is shown.
            final String location = event.description;
            if (Strings.isNullOrEmpty(location)) {
                views.setViewVisibility(R.id.widget_event_description, getGoneVisibility());
            } else {
                views.setViewVisibility(R.id.widget_event_description, View.VISIBLE);
                views.setTextViewText(R.id.widget_event_description,
                        ChecklistText.summarize(context, location));
            }
            // The colour strip uses the event's own colour value.
            views.setInt(R.id.widget_calendar_color_line, "setBackgroundColor", event.color);
            return views;
        }

        @Override
        public void bindClick(final Context context, final RemoteViews views, final ViewSettings settings,
                final ListItem listItem) {
            final CalendarEvent event = ((ListItem.EventItem) listItem).getEvent();
            bindEventClick(views, event, getProfileId(context, settings));
        }
    }

    /**
     * Renders ListItem.DateItem header rows; the label colour depends on whether the date is today
     * and whether it falls on a weekend.
     */
    public static class DayRenderer extends RowRenderer {
        @Override
        public void updateRow(final RemoteViews views, final ContextThemeWrapper context,
                final ViewSettings settings, final ListItem listItem) {
            final ListItem.DateItem dateItem = (ListItem.DateItem) listItem;
            final boolean isWeekend = DateTimeUtils.isWeekend(DateTimeUtils.toGregorianCalendar(dateItem.getDate()));
            final int color;
            // Chooses one of four colours: a weekend today gives the holiday-today colour, a
            // weekday today the work-today colour, and other days the plain holiday or work
            // colour.
            if (DateTimeUtils.isSameDay(dateItem.getDate(), new Date())) {
                if (isWeekend) {
                    color = settings.themeColors.agendaDayLineHolidayTodayColor;
                } else {
                    color = settings.themeColors.agendaDayLineWorkTodayColor;
                }
            } else {
                if (isWeekend) {
                    color = settings.themeColors.agendaDayLineHolidayColor;
                } else {
                    color = settings.themeColors.agendaDayLineWorkColor;
                }
            }
            views.setTextColor(R.id.widget_day_label, color);
            views.setFloat(R.id.widget_day_label, "setTextSize", settings.dayTextSize);
        }

        @Override
        public RemoteViews createViews(final ContextThemeWrapper context, final ViewSettings settings,
                final ListItem listItem) {
            final ListItem.DateItem dateItem = (ListItem.DateItem) listItem;
            // Day headers always use the single dayline layout; lineCount has no effect here.
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dayline);
            views.setTextViewText(R.id.widget_day_label, DateTimeUtils.formatFullDate(context, dateItem.getDate()));
            return views;
        }

        /**
         * The open-day flag travels with day_field, the header date in epoch milliseconds, so the
         * click can open that specific day.
         */
        @Override
        public void bindClick(final Context context, final RemoteViews views, final ViewSettings settings,
                final ListItem listItem) {
            final ListItem.DateItem dateItem = (ListItem.DateItem) listItem;
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putBoolean("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_OPEN_DAY", true);
            bundle.putLong("day_field", dateItem.getDate().getTime());
            intent.putExtras(bundle);
            views.setOnClickFillInIntent(R.id.widget_parent, intent);
        }
    }

    /**
     * Registered for ListItem.EmptyItem. It inflates a fixed group header with no item text and
     * uses the tasks-without-date colour for its label.
     */
    public static class TaskGroupRenderer extends RowRenderer {
        @Override
        public void updateRow(final RemoteViews views, final ContextThemeWrapper context,
                final ViewSettings settings, final ListItem listItem) {
            views.setTextColor(R.id.widget_day_label, settings.themeColors.agendaTasksWithoutDateLineColor);
            views.setFloat(R.id.widget_day_label, "setTextSize", settings.dayTextSize);
        }

        @Override
        public RemoteViews createViews(final ContextThemeWrapper context, final ViewSettings settings,
                final ListItem listItem) {
            return new RemoteViews(context.getPackageName(), R.layout.widget_taskgroupline);
        }

        /**
         * Sends the same open-day flag as DayRenderer but with no day_field, so the handler gets
         * no date from this row.
         */
        @Override
        public void bindClick(final Context context, final RemoteViews views, final ViewSettings settings,
                final ListItem listItem) {
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putBoolean("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_OPEN_DAY", true);
            intent.putExtras(bundle);
            views.setOnClickFillInIntent(R.id.widget_parent, intent);
        }
    }

    /**
     * Takes the extras from EventInfoActivity.buildExtras, adds the event-view flag, and sets them
     * as the fill-in intent on widget_parent. A later fill-in on the same view replaces this one.
     */
    public static void fillEventClick(final RemoteViews views, final CalendarEvent event, final Integer profileId) {
        final Intent intent = new Intent();
        final Bundle args = EventInfoActivity.buildExtras(event, profileId);
        args.putBoolean("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_EVENT_VIEW", true);
        intent.putExtras(args);
        views.setOnClickFillInIntent(R.id.widget_parent, intent);
    }

    /**
     * Same pattern as fillEventClick, but it uses TaskInfoActivity extras and the task-view flag.
     */
    public static void fillTaskClick(final RemoteViews views, final TaskItem task, final Integer profileId) {
        final Intent intent = new Intent();
        final Bundle extras = TaskInfoActivity.buildExtras(task, profileId);
        extras.putBoolean("ru.elvoro.organizer.homescreenwidget.WidgetProviderAbstractV11.ACTION_TASK_VIEW", true);
        intent.putExtras(extras);
        views.setOnClickFillInIntent(R.id.widget_parent, intent);
    }

    /**
     * Returns View.GONE, so hidden optional icons and text take no space in the row.
     */
    public static int getGoneVisibility() {
        return View.GONE;
    }

    /**
     * Base for all row renderers. Subclasses supply the three stages, and render fixes their
     * order.
     */
    public static abstract class RowRenderer {
        public abstract void updateRow(RemoteViews views, ContextThemeWrapper context, ViewSettings settings,
                ListItem listItem);

        public abstract RemoteViews createViews(ContextThemeWrapper context, ViewSettings settings,
                ListItem listItem);

        public abstract void bindClick(Context context, RemoteViews views, ViewSettings settings,
                ListItem listItem);

        /**
         * The order matters. createViews must come first because it builds the RemoteViews that
         * updateRow and bindClick modify. updateRow also relies on text that createViews set, for
         * example the task description.
         */
        public final RemoteViews render(ContextThemeWrapper context, final ViewSettings settings,
                final ListItem listItem) {
            final RemoteViews views = createViews(context, settings, listItem);
            updateRow(views, context, settings, listItem);
            bindClick(context, views, settings, listItem);
            return views;
        }

        /**
         * Resolves the attribute against the themed context, so secondary text follows the widget
         * theme rather than a fixed colour.
         */
        public void setSecondaryTextColor(final ContextThemeWrapper contextThemeWrapper, final RemoteViews views,
                final int viewId, final int attr) {
            views.setTextColor(viewId, ThemeColors.resolveThemeColor(contextThemeWrapper, attr));
        }

        /**
         * Looks up the profile by settings.profileId and returns its profileId, or null when no
         * profile is found. That null then goes into the info-activity extras.
         */
        public Integer getProfileId(final Context context, final ViewSettings settings) {
            final DrawerUpdater profile = PreferenceHelper.getProfile(settings.profileId);
            return (null == profile) ? null : profile.profileId;
        }
    }

    /**
     * Filled once in the static initializer and keyed by fully qualified class name;
     * createRemoteViews reads it for every row.
     */
    public static final HashMap<String, RowRenderer> renderers = new HashMap<>();

    static {
        // Registers five renderers, one for each ListItem subtype; any other ListItem class makes
        // createRemoteViews return null.
        renderers.put(ListItem.TaskItem.class.getName(), new TaskRenderer());
        renderers.put(ListItem.EventItem.class.getName(), new EventRenderer());
        renderers.put(ListItem.ReminderItem.class.getName(), new BirthdayRenderer());
        renderers.put(ListItem.DateItem.class.getName(), new DayRenderer());
        renderers.put(ListItem.EmptyItem.class.getName(), new TaskGroupRenderer());
    }
}
