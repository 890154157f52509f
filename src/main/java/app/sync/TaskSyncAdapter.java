/*
 * Runs task synchronization with Google Tasks inside the Android sync framework. onPerformSync
 * checks the account against the one saved in preferences, then either runs a full sync through
 * TaskSync with success and failure callbacks, or pushes one local task or task list change named
 * in the extras. The fullSyncDone flag, mirrored in PreferenceHelper, links the two paths: single
 * pushes are skipped until a full sync has succeeded, and a failed push clears the flag and
 * requests a full sync. Outcomes are counted in SyncResult.stats.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStats;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import app.account.TaskRepository2;
import app.time.AppLog;

import agenda.TaskItem;
import agenda.TaskListEntry;
import agenda.TaskSync;
import agenda.TasksClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import ru.elvoro.organizer.DataChangedDetector;
import ru.elvoro.organizer.NotificationHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.PermissionActivity;

public class TaskSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Extras keys and values read by onPerformSync: a missing ENTITY_TYPE_KEY means a full sync,
     * otherwise entity, operation and local row id select a single push.
     */
    public static final String ENTITY_TYPE_KEY = "entity_type";
    public static final String ENTITY_TASK = "task";
    public static final String ENTITY_TASKLIST = "tasklist";

    public static final String OPERATION_TYPE_KEY = "operation_type";

    public static final String OPERATION_INSERT = "insert";
    public static final String OPERATION_UPDATE = "update";
    public static final String OPERATION_DELETE = "delete";

    public static final String ID_KEY = "id";
    public final TaskSync taskSyncer;

    /**
     * выполнена ли успешно полная синхронизация
     */
    public boolean fullSyncDone = false;
    public final TaskRepository2 taskStore;

    public TaskSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // Restores whether an earlier full sync succeeded, so a new adapter instance can push
        // single changes right away.
        fullSyncDone = PreferenceHelper.canImmediatelySync(context);
        taskStore = new TaskRepository2(context);
        taskSyncer = new TaskSync(taskStore);
    }

    /**
     * True when any insert, update or delete was counted; e.g. 0 inserts, 2 updates and 0 deletes
     * sum to 2, so it returns true.
     */
    public static boolean hasChanges(SyncStats stats) {
        return (stats.numInserts + stats.numUpdates + stats.numDeletes) > 0;
    }

    public final void syncAll(Account account, SyncResult syncResult) {
        // Removes any earlier error notification first; a new auth failure during this run posts
        // it again.
        cancelErrorNotification();// почистим предыдущее уведомление

        final String accountName = account.name;

        TasksClient tasksClient = createTasksClient(accountName);
        // TaskSync gets a fresh client, the stats object it adds its counts to, and two callbacks:
        // success goes to applyFullSync with whether the task lists changed, failure to
        // onSyncFailure.
        taskSyncer.sync(listsChanged -> applyFullSync(syncResult, listsChanged),
                err -> onSyncFailure(syncResult, accountName, err), tasksClient,
                syncResult.stats);


    }

    public final TasksClient createTasksClient(String accountName) {
        final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                getContext(), Collections.singleton("https://www.googleapis.com/auth/tasks"));

        credential.setSelectedAccountName(accountName);

        return new TasksClient(credential);
    }

    public final void reportIfUnexpected(Throwable err) {
        // The listed network, authentication, security and parcel errors count as expected and are
        // only logged by the callers; any other error is also sent to AppLog.report.
        if (err instanceof SSLException || err instanceof SocketTimeoutException
                || err instanceof ConnectException || err instanceof IOException
                || err instanceof UnknownHostException || err instanceof AuthenticatorException
                || err instanceof SecurityException || err instanceof BadParcelableException) {
            return;
        }
        AppLog.report(err);
    }

    public final void applyFullSync(SyncResult syncResult, boolean listsChanged) {
        try {
            // When the lists changed, listeners are told of a full change and the local ids of all
            // current lists are then saved to preferences in repository order.
            if (listsChanged) {
                List<TaskListEntry> taskLists = taskStore.getTaskLists();
                Long[] ids = new Long[taskLists.size()];
                for (int i = 0; i < taskLists.size(); i++) {
                    ids[i] = taskLists.get(i).getLocalId();
                }
                DataChangedDetector.notifyChanged(DataChangedDetector.ChangeType.FULL);
                PreferenceHelper.saveTaskListIds(Arrays.asList(ids));
            } else {
                if (hasChanges(syncResult.stats)) {
                    DataChangedDetector.notifyChanged(DataChangedDetector.ChangeType.FULL);
                }
            }
            // Marks the first successful full sync in memory and in preferences, which enables
            // syncEntity; if anything above throws, the flag keeps its old value.
            if (!fullSyncDone) {
                fullSyncDone = true;
                PreferenceHelper.setCanImmediatelySync(true);
            }
        } catch (Throwable err) {
            AppLog.error(this, err);
            err.printStackTrace();
            // Counting an IO exception makes the sync framework treat the run as a soft error
            // rather than a hard one.
            syncResult.stats.numIoExceptions++;
            reportIfUnexpected(err);
        }
    }

    public final void onSyncFailure(SyncResult syncResult, String accountName, Throwable err) {
        // Changes counted before the failure are still announced to listeners.
        if (hasChanges(syncResult.stats)) {
            DataChangedDetector.notifyChanged(DataChangedDetector.ChangeType.FULL);
        }
        AppLog.error(this, err);
        err.printStackTrace();
        // Play Services and recoverable auth errors need the user, so they count as auth
        // exceptions and show the notification that opens PermissionActivity; every other error
        // counts as an IO exception.
        if (err instanceof GooglePlayServicesAvailabilityIOException
            || err instanceof UserRecoverableAuthIOException) {
            syncResult.stats.numAuthExceptions++;
            showSyncErrorNotification(accountName);
        } else {
            syncResult.stats.numIoExceptions++;
        }
        reportIfUnexpected(err);
    }

    public final void cancelErrorNotification() {
        final NotificationManager notificationManager = (NotificationManager) getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 11 is the id showSyncErrorNotification posts under, so only that notification is
        // removed.
        notificationManager.cancel(11);
    }

    public final void showSyncErrorNotification(String accountName) {
        final Context context = getContext();
        String appName = context.getString(R.string.app_name);
        final String contentText = context.getString(R.string.tasks_sync_error);

        // PermissionActivity gets the account name under "account_name"; FLAG_UPDATE_CURRENT with
        // request code 0 refreshes that extra on an existing PendingIntent.
        final Intent iv = new Intent(context, PermissionActivity.class);
        iv.putExtra("account_name", accountName);
        final PendingIntent p = PendingIntent.getActivity(context, 0, iv,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification when tapped; posting again under id 11 replaces a
        // shown one instead of stacking.
        final Notification notification = NotificationHelper.Companion.createBuilder(context,
                "other_notifications").setContentTitle(appName).setContentText(contentText).
                setSmallIcon(R.drawable.ic_stat_alerts_and_states_error).setContentIntent(p).
                setAutoCancel(true).build();
        final NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(11, notification);
    }

    public final void syncEntity(String entityType, String operationType, long id,
            SyncResult syncResult) {
        if (!fullSyncDone) {
            return; // процедура полной синхронизации не выполнена,нет смысла затрачивать усилия
        }
        try {
            switch (entityType) {
                case ENTITY_TASKLIST:
                    syncTaskList(operationType, id, syncResult.stats);
                    break;
                case ENTITY_TASK:
                    syncTask(operationType, id, syncResult.stats);
                    break;
                default:
                    throw new IllegalStateException("Unknown entity type: " + entityType);
            }
        } catch (Throwable err) {
            // Any failure, including an unknown entity type or a missing row, clears the full-sync
            // flag in memory and preferences and sets fullSyncRequested, so pushes stop until a
            // full sync succeeds again.
            AppLog.error(this, err);
            err.printStackTrace();
            PreferenceHelper.setCanImmediatelySync(false);
            fullSyncDone = false;
            syncResult.fullSyncRequested = true;
        }
    }

    /**
     * Throws when the row is gone; syncEntity turns that into a full-sync request.
     */
    public final void syncTask(String operationType, long taskId, SyncStats stats) throws IOException {
        TaskItem task = taskStore.getTaskById(taskId);
        if (task != null) {
            if (task.getTaskList().isLocalList()) {
                return;// не синхронизируем
            }

            switch (operationType) {
                // Only a task with no self link, one not yet on the server, is inserted remotely;
                // a task that already has a link is left alone.
                case OPERATION_INSERT:
                    if (task.hasSelfLink()) {
                        // это какое-то старое событие, которое уже синхронизировали
                        task.getTitle();
                    } else {
                        // это новое событие
                        task.getTitle();
                        taskSyncer.insertTask(task, stats);
                    }
                    break;
                // Nothing is sent here; a task flagged deleted is removed remotely only through
                // OPERATION_UPDATE.
                case OPERATION_DELETE:
                    // пока нечего тут сделать
                    break;
                case OPERATION_UPDATE:
                    // Updates apply only to tasks already on the server: the deleted flag sends a
                    // remote delete, otherwise the task is sent as an update; tasks without a self
                    // link are skipped.
                    if (task.hasSelfLink()) {
                        // это какое-то старое событие, которое уже синхронизировали
                        if (task.isDeleted()) {
                            // задача помечена удалённой
                            task.getTitle();
                            taskSyncer.deleteTask(task, stats);
                        } else {
                            // обновляем
                            task.getTitle();
                            taskSyncer.updateTask(task, stats);
                        }
                    } else {
                        // новое созданное, не синхронизируем
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown operation: " + operationType);
            }
        } else {// события не долно было быть
            throw new IllegalStateException("task not found");
        }
    }

    public final void syncTaskList(String operationType, long taskListId, SyncStats stats)
            throws IOException {
        // A missing list throws, which syncEntity turns into a full-sync request.
        TaskListEntry taskList = taskStore.getTaskListById(taskListId);
        if (taskList != null) {
            switch (operationType) {
                case OPERATION_DELETE:
                    break;
                case OPERATION_INSERT:
                    // A new list is created remotely only when it is dirty and has no remote link
                    // yet; listeners get a FULL change before the request.
                    if (taskList.isDirty()) {
                        if (!taskList.hasRemoteLink()) {
                            taskList.getTaskList().getTitle();
                            DataChangedDetector.notifyChanged(DataChangedDetector.ChangeType.FULL);
                            taskSyncer.createRemoteList(taskList, stats);
                            break;
                        }
                        taskList.getTaskList().getTitle();
                    }
                    break;
                case OPERATION_UPDATE:
                    // Lists without a remote link are skipped; for linked ones the dirty flag
                    // wins, so a list both dirty and deleted is renamed, and only a clean deleted
                    // list reaches deleteLocalList.
                    if (taskList.hasRemoteLink()) {
                        if (taskList.isDirty()) {
                            taskList.getTaskList().getTitle();
                            DataChangedDetector.notifyChanged(DataChangedDetector.ChangeType.NONE);
                            taskSyncer.renameRemoteList(taskList, stats);
                        } else {
                            if (taskList.isDeleted()) {
                                taskList.getTaskList().getTitle();
                                DataChangedDetector.notifyChanged(DataChangedDetector.ChangeType.NONE);
                                taskSyncer.deleteLocalList(taskList, stats);
                            }
                        }
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown operation: " + operationType);
            }
        } else {// события не долно было быть
            throw new IllegalStateException("task list not found");
        }
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        extras.toString();
        final String accountName = account.name;
        // Syncs only the account saved in preferences; a saved account that is not allowed gets
        // the error notification instead.
        if (accountName == null) {
            return;
        }
        if (!TextUtils.equals(accountName, PreferenceHelper.getAccount())) {
            return;
        }
        if (!PreferenceHelper.isAccountAllowed(accountName)) {
            showSyncErrorNotification(accountName);
            return;
        }

        // No entity type, as from SyncManager.requestSync, means a full sync.
        final String entityType = extras.getString(ENTITY_TYPE_KEY, null);
        if (entityType == null) {
            syncAll(account, syncResult);
        } else {
            final String operationType = extras.getString(OPERATION_TYPE_KEY);
            final long id = extras.getLong(ID_KEY);
            // syncAll hands its client straight to TaskSync, but single pushes go through
            // taskSyncer.remote, so it is set before syncEntity.
            taskSyncer.remote = createTasksClient(accountName);
            syncEntity(entityType, operationType, id, syncResult);
        }
    }
}
