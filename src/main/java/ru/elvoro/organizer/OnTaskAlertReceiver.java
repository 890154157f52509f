/*
 * Schedules one exact alarm for the next task alert time. When that alarm fires, it records the
 * due task ids as fired and posts a single notification for every fired task that is still active.
 * scheduleNextAlert asks TaskRepository for the next time and the ids due then, joins the ids into
 * the TASKS_EXTRA string and hands the broadcast PendingIntent to AlarmScheduler. onReceive adds
 * those ids to the fired list kept by PreferenceHelper, redraws the notification through
 * showTaskAlerts, and always ends by cancelling and rescheduling, so each alarm sets up the next.
 * The DELETE_ALL_ACTION broadcast, given to the notification as its delete intent, clears the
 * fired list instead.
 */
package ru.elvoro.organizer;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import app.account.TaskRepository;
import app.events.AlarmScheduler;
import app.time.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import agenda.ChecklistText;
import agenda.TaskItem;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.TaskAlertActivity;

public class OnTaskAlertReceiver extends BroadcastReceiver
{
    /**
     * The ids are written as one comma-joined decimal string, e.g. ids 12 and 40 become "12,40".
     * The Tasker broadcast reuses this key for a single id.
     */
    public static final String TASKS_EXTRA = "ru.elvoro.organizer.OnTaskAlertReceiver.TASKS";
    public static final String SEPARATOR = ",";
    public static final String DELETE_ALL_ACTION = "ru.elvoro.organizer.OnTaskAlertReceiver.DELETE_ALL_ACTION";
    public static final String TASKER_ACTION = "ru.elvoro.organizer.OnTaskAlertReceiver.TASKER";

    /**
     * Cancelling works because PendingIntent matching ignores extras. The extra-less intent from
     * getPendingIntent has the same component and request code 0 as the one from
     * createTasksPendingIntent, so it matches the scheduled alarm.
     */
    public static void cancelAlert(Context context)
    {
        final AlarmManager alarmManager = AlarmScheduler.getAlarmManager(context);
        alarmManager.cancel(getPendingIntent(context));
    }

    /**
     * Get the alarm pending intent.
     *
     * @param context context
     * @return pending intent
     */
    public static PendingIntent getPendingIntent(Context context)
    {
        Intent intent = new Intent(context, OnTaskAlertReceiver.class);
        return PendingIntent.getBroadcast(context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * FLAG_CANCEL_CURRENT drops any existing matching PendingIntent, so the new id list replaces
     * the old one. Without it, Android would hand back the earlier intent with its stale extras.
     */
    public static PendingIntent createTasksPendingIntent(Context context, List<Long> taskIds)
    {
        final Intent intent = new Intent(context, OnTaskAlertReceiver.class);
        intent.putExtra(TASKS_EXTRA, Joiner.on(",").join(taskIds));
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The order matters. Both intents match, so cancelling after scheduling would remove the alarm
     * just set.
     */
    public static void cancelAndScheduleNext(Context context)
    {
        cancelAlert(context);
        scheduleNextAlert(context);
    }

    public static void showTaskAlerts(Context context, boolean replace)
    {
        ArrayList<TaskItem> tasks = new ArrayList<>();
        // The list is rebuilt from the persisted fired ids on every call. Ids whose task can't be
        // found or is completed are removed from storage, so they are never shown again.
        for (String ts : PreferenceHelper.getFiredTaskAlertList())
        {
            long taskId = Long.parseLong(ts);
            TaskItem taskItem = TaskRepository.findActiveTaskById(context, taskId);
            if (taskItem == null || taskItem.isCompleted())
                PreferenceHelper.removeFiredTaskAlert(taskId);
            else
                tasks.add(taskItem);
        }
        // When no task is left, the earlier notification is removed instead of being left stale.
        if (tasks.size() == 0)
        {
            // 14 is the id of the task alert notification
            NotificationHelper2.cancelNotification(context, 14);
            return;
        }

        // The sort decides which task is shown alone and the order of titles in the inbox view.
        Collections.sort(tasks, TaskRepository.dueComparator());
        final Intent activityIntent = new Intent(context, TaskAlertActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent deleteIntent = new Intent(DELETE_ALL_ACTION, null, context, OnTaskAlertReceiver.class);
        if (tasks.size() == 1)
        {
            TaskItem task = tasks.get(0);
            String secondaryText;
            // With no due date, the notes become the second line unless they hold a checklist,
            // which shows as blank. Otherwise the due date is formatted as a short date.
            if (task.getDue() == null)
            {
                if (ChecklistText.isChecklist(task.getExtraNotes()))
                    secondaryText = "";
                else
                    secondaryText = task.getExtraNotes();
            } else
            {
                secondaryText = DateTimeUtils.formatShortDate(new Date(task.getDue().getValue()));
            }
            NotificationHelper2.showNotification(context, activityIntent, deleteIntent, task.getTitle(), secondaryText,
                    14, replace);
        } else
        {
            // With several tasks, an inbox-style notification lists one title per task under the
            // R.string.tasks heading.
            var titles = new ArrayList<String>();
            for (TaskItem task : tasks)
                titles.add(task.getTitle());
            NotificationHelper2.showInboxNotification(context, activityIntent, deleteIntent, R.string.tasks, titles,
                    14, replace);
        }
    }

    /**
     * Broadcast an intent which tasker can grab.
     *
     * @param context     Current context.
     * @param task_due_id The id of the task to put into the broadcast.
     */
    public static void sendTaskerBroadcast(Context context, long task_due_id)
    {
        // This is an implicit broadcast carrying one id in the same TASKS_EXTRA format as a
        // one-item list.
        Intent intent = new Intent(TASKER_ACTION);
        intent.putExtra(TASKS_EXTRA, String.valueOf(task_due_id));
        context.sendBroadcast(intent);
    }

    public static void scheduleNextAlert(Context context)
    {
        var taskIds = new ArrayList<Long>();
        // findNextAlarmTime fills taskIds as an out-parameter and returns the alarm time.
        var now = TaskRepository.findNextAlarmTime(context, taskIds);
        taskIds.size();
        (now == null ? "null" : now).toString();
        // Null means nothing is pending. No alarm is set, so any alarm cancelled by
        // cancelAndScheduleNext stays off.
        if (now == null)
        {
            return;
        }

        PendingIntent pendingIntent = createTasksPendingIntent(context, taskIds);

        AlarmScheduler.scheduleExact(context, now, pendingIntent);
    }

    public static void showTaskAlertsSilently(Context context)
    {
        showTaskAlerts(context, true);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // The delete action forgets all fired alerts and removes notification 14 directly through
        // NotificationManager.
        if (action != null && action.equals(DELETE_ALL_ACTION))
        {
            PreferenceHelper.clearFiredTaskAlerts();
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(14);
        } else
        {
            String taskIdList = intent.getStringExtra(TASKS_EXTRA);
            // An intent without TASKS_EXTRA adds and shows nothing; it only reaches the reschedule
            // below.
            if (taskIdList != null)
            {
                for (String ts : Splitter.on(",").splitToList(taskIdList))
                {
                    // A piece that isn't a number is logged and skipped, so one bad id doesn't
                    // drop the rest of the list.
                    long taskId = 0;
                    try
                    {
                        taskId = Long.parseLong(ts);
                    } catch (NumberFormatException e)
                    {
                        AppLog.logException(e);
                        continue;
                    }
                    PreferenceHelper.addFiredTaskAlert(taskId);
                }
                // This path posts afresh, so it alerts; showTaskAlertsSilently updates in place.
                showTaskAlerts(context, false);
            }
        }
        // This runs for every broadcast, including the delete action, so the next alarm is always
        // re-armed.
        cancelAndScheduleNext(context);
    }
}
