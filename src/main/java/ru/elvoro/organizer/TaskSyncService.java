package ru.elvoro.organizer;

import ru.elvoro.organizer.trial.R;
import android.accounts.AuthenticatorException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import ru.elvoro.organizer.model.TaskSyncRequest;
import ru.elvoro.organizer.model.TaskList;
import ru.elvoro.organizer.model.TaskSyncer;
import ru.elvoro.organizer.model.storage.DataStore;
import ru.elvoro.organizer.view.PermissionActivity;

public class TaskSyncService extends Service {
    /**
     * Task sync scheduler.
     */
    private Handler handler = null;
    /**
     * Задача синхронизации.
     */
    private Runnable syncRunnable =
        new Runnable() {
            @Override
            public void run()
            {
                Logger.debug("task sync run");
                showSyncNotification();
                synchronized (stateLock)
                {
                    if (syncRunning)
                    {
                        ErrorReporter.report("async task running");
                        return;
                    }
                    else
                    {
                        syncRunning = true;
                    }
                }
                performSync();
            }
        };
    /**
     * Объект синхронизации.
     */
    private final Object syncLock = new Object();
    /**
     * Объект блокировки состояния синхронизации.
     */
    private final Object stateLock = new Object();
    /**
     * Флаг текущей синхронизации.
     */
    private volatile boolean syncRunning;
    /**
     * Блокировка смартфона на время синхронизации.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Хранилище задач.
     */
    private DataStore taskStore;
    /**
     * Синхронизатор.
     */
    private TaskSyncer taskSyncer;

    /**
     * Метод, вызываемый при создании сервиса. Он вызывается не на каждую команду, а только на создание сервиса.
     */
    @Override
    public final void onCreate() {
        Logger.info("TaskSyncService onCreate");
        handler = new Handler();
        taskStore = DataStore.getInstance();
        taskSyncer = new TaskSyncer(taskStore);
    }

    /**
     * Метод, вызываемый при начала процесса уничтожения сервиса.
     */
    @Override
    public final void onDestroy() {
        Logger.debug("TaskSyncService onDestroy ");
    }

    /**
     * Метод, вызываемый при привязке сервиса.
     *
     * @param intent Template for new service.
     * @return Binder interface.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Метод вызывается при опытке запустить сервис.
     * sync_stop Останавливает синхронизацию, освобождает блокировку смартфона.
     *
     * @param intent  Template for new service.
     * @param flags   Flags.
     * @param startId startId.
     * @return START_STICKY если сервис был запущен для разового использования и, стартовал синхронизация.
     */
    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        int retval;
        if (intent != null && intent.hasExtra("sync_time"))
        {
            if (AppSettings.isAutoSyncEnabled() || intent.getBooleanExtra("sync_manual", false))
            {
                Logger.debug("--- Sync:" + intent.getIntExtra("sync_time", -1));
                scheduleSync(intent.getIntExtra("sync_time", 0));
                retval = START_STICKY;
            }
            else
            {
                retval = START_NOT_STICKY;
            }
        }
        else if (intent != null && intent.hasExtra("sync_stop"))
        {
            cancelSync();
            retval = START_NOT_STICKY;
        }
        else
        {
            retval = START_NOT_STICKY;
        }
        return retval;
    }

    /**
     * Добавить задачу синхронизации.
     *
     * @param millisecondsMax Время в секундах, через которое будет произведена синхронизация.
     */
    private void scheduleSync(final int millisecondsMax) {
        Logger.info("New sync task awaiting lock");
        synchronized (syncLock)
        {
            if (!syncRunning)
            {
                Logger.info("New sync task added, after:" + millisecondsMax + " seconds");
                //Снимем предыдущую блокировку... (на всякий случай)
                releaseWakeLock();
                //Начат процесс ожидание. Заблокируем смартфон для синхронизации.
                wakeLock = ((PowerManager) getApplicationContext().getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "Task sync service");
                if (Build.VERSION.SDK_INT >= 15)
                {
                    wakeLock.acquire(millisecondsMax * 1000L + 1000L * 60L * 2L); // 2 минуты на страховку
                }
                //Остановим предыдущую задачу... (на всякий случай)
                handler.removeCallbacks(syncRunnable);
                //Добавим новую задачу.
                handler.postDelayed(syncRunnable, millisecondsMax * 1000L);
            }
            else
            {
                Logger.info("Another sync is running");
            }
        }
    }

    /**
     * Останавливем задачу синхронизации и освобождаем заблокированный смартфон.
     */
    private void cancelSync() {
        Logger.info("Ask stop sync");
        synchronized (syncLock)
        {
            if (!syncRunning)
            {
                Logger.info("stop sync");
                //Остановлено - по этому необходимо снять блокировку.
                releaseWakeLock();
                //Удаление запущенной задачи.
                handler.removeCallbacks(syncRunnable);
            }
        }
    }


    /**
     * Запуск синхронизации.
     */
    private void performSync() {
        Logger.debug("TaskSyncService Start sync");
        cancelSyncNotification();
        final String account = AppSettings.getAccountName();
        if (account != null)
        {
            /**
             * Включить авторизацию через google аккаунт.
             */
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this,
                    Collections.singleton("https://www.googleapis.com/auth/tasks"));
            /**
             * Авторизация аккаунта
             */
            credential.setSelectedAccountName(account);
            final TaskSyncRequest request = new TaskSyncRequest(credential);
            /**
             * Запуск синхронизации из синхронизатора с моделью данных. Асинхронно.
             */
            taskSyncer.sync(
                    new SyncCallback() {
                        @Override
                        public void onSyncFinished(final boolean tasklistsHasChanged) {
                            try
                            {
                                if (tasklistsHasChanged)
                                {
                                    Logger.debug("--- tasklistsHasChanged");
                                    final List<TaskList> taskLists = taskStore.getTaskLists();
                                    final Long[] ids = new Long[taskLists.size()];
                                    for (int i = 0; i < taskLists.size(); i++)
                                    {
                                        ids[i] = taskLists.get(i).getId();
                                    }
                                    DataChangedDetector.notifyChanged(DataChangedDetector.ChangeType.FULL);
                                    AppSettings.setTaskListIds(Arrays.asList(ids));
                                }
                                else
                                {
                                    DataChangedDetector.notifyChanged(DataChangedDetector.ChangeType.FULL);
                                    taskStore.notifyDataChanged();
                                }
                                Logger.debug("End sync");
                                syncRunning = false;
                                hideSyncNotification();
                                releaseWakeLock();
                                stopSelf();
                            }
                            catch (Throwable Ex)
                            {
                                releaseWakeLock();
                                Ex.printStackTrace();
                                onSyncFailed(Ex);
                            }
                        }
                    }, new SyncErrorCallback() {
                        @Override
                        public void onSyncError(final Throwable Ex) {
                            DataChangedDetector.notifyChanged(DataChangedDetector.ChangeType.FULL);
                            taskStore.notifyDataChanged();
                            Logger.debug("Sync exception:" + Ex.toString());
                            Ex.printStackTrace();
                            if (Ex instanceof com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException)
                            {
                                showSyncErrorNotification();
                            }
                            else if (Ex instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException)
                            {
                                showSyncErrorNotification();
                            }
                            else if (!(Ex instanceof IOException))
                            {
                                ErrorReporter.report(Ex, "sync exception", 10000);
                            }
                            onSyncFailed(Ex);
                            releaseWakeLock();
                        }
                    },
                    request
            );
        }
    }

    private void cancelSyncNotification()
    {
        final NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        n.cancel(11);
    }

    private void showSyncErrorNotification()
    {
        String error = getString(R.string.app_name), errorText = getString(R.string.tasks_sync_error);
        final Intent showIntent = new Intent(this, PermissionActivity.class);
        showIntent.putExtra("account_name", AppSettings.getAccountName());
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification notification =
                new NotificationCompat.Builder(this).setContentTitle(error).setContentText(errorText)
                        .setSmallIcon(R.drawable.ic_stat_alerts_and_states_error).setContentIntent(pendingIntent)
                        .setAutoCancel(true).build();
        final NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        n.notify(11, notification);
    }

    /**
     * Действия, выполняемые при ошибки синхронизации.
     *
     * @param Ex Тип возможной ошибки
     */
    private void onSyncFailed(final Throwable Ex) {
        syncRunning = false;
        if (!((Ex instanceof SSLException) || (Ex instanceof SocketTimeoutException) ||
                (Ex instanceof ConnectException) || (Ex instanceof IOException) ||
                (Ex instanceof UnknownHostException) || (Ex instanceof AuthenticatorException) ||
                (Ex instanceof SecurityException) || (Ex instanceof BadParcelableException)))
        {
            ErrorReporter.report(Ex);
        }
        hideSyncNotification();
        stopSelf();
    }

    /**
     * Показывает уведомление о старте синхронизации.
     */
    private void showSyncNotification() {
        try
        {
            //если выключены уведомлений - не надо уведомлений
            if (AppSettings.isSyncNotificationEnabled())
            {
                final NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                final Notification notify =
                        new Notification(android.R.drawable.stat_notify_sync, null, 0L);
                final String title = getString(R.string.sync_process_title);
                final String text = getString(R.string.sync_process_notes);
                final PendingIntent pending = createSyncIntent();
                notify.when = System.currentTimeMillis();
                notify.flags |= Notification.FLAG_ONGOING_EVENT;
                notify.flags |= Notification.FLAG_AUTO_CANCEL;
                notify.setLatestEventInfo(OrganizerApplication.getContext(), title, text, pending);
                n.notify(10, notify);
            }
        }
        catch (Throwable Ex)
        {
            ErrorReporter.report(Ex);
        }
    }

    protected PendingIntent createSyncIntent()
    {
        return PendingIntent.getBroadcast(this, 0, new Intent(), 0);
    }

    /**
     * Убирает уведомление о синхронизации.
     */
    private void hideSyncNotification() {
        try
        {
            if (AppSettings.isSyncNotificationEnabled())
            {
                final NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                n.cancel(10);
            }
        }
        catch (Throwable Ex)
        {
            ErrorReporter.report(Ex);
        }
    }

    /**
     * Разблокировка спящего режима смартфона.
     */
    private void releaseWakeLock() {
        Logger.debug("TaskSyncService.releaseWakelock");
        if (wakeLock != null && wakeLock.isHeld())
        {
            Logger.debug("TaskSyncService.releaseWakelock release");
            try
            {
                if (Build.VERSION.SDK_INT >= 15)
                {
                    wakeLock.release();
                }
            }
            catch (Throwable Ex)
            {
                ErrorReporter.report(Ex, "TaskSyncService wakelock release");
            }
        }
    }
}
