package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Looper;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import agenda.TaskItem;
import agenda.TaskListEntry;
import agenda.TasksClient;
import app.account.TaskRepository;
import host.Host;
import host.SyncRunner;
import host.TasksServer;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.provider.TaskProvider;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.PermissionActivity;

/**
 * Task sync with the tasks server stand-in, run as Android runs it: SyncRunner binds the sync adapter
 * service that the manifest declares and starts each requested sync through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncRunner.class)
public class TaskSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String accountName = Host.ACCOUNT.name;
    private TasksServer server;
    /** The service as the user's other devices see it. */
    private Tasks remote;

    @Before
    public void setUp() throws Exception {
        Host.install(context);
        server = TasksServer.start();
        PreferenceHelper.getPreferences().edit()
                .putString(context.getString(R.string.pref_tasks_root_url_key), server.getRootUrl()).commit();
        PreferenceHelper.setAccount(accountName);
        remote = new TasksClient(GoogleAccountCredential.usingOAuth2(context, Collections.singleton(TasksScopes.TASKS))
                .setSelectedAccountName(accountName)).service;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fullSyncBringsTheDeviceAndTheServiceTogether() throws Exception {
        PreferenceHelper.addAllowedAccount(accountName);
        TaskList work = remote.tasklists().insert(new TaskList().setTitle("Work")).execute();
        Task call = addOnServer(work, "Call Bob");
        Task note = addOnServer(work, "Old note");
        addOnServer(work, "Send report");
        addOnServer(work, "Book lunch");
        // the list a device has before its first sync, and a list the user added
        long unsynced = addLocalList("local", false);
        long home = addLocalList("Home", true);
        TaskRepository.insertTask(context, new Task().setTitle("Buy milk"), unsynced, false);
        TaskRepository.insertTask(context, new Task().setTitle("Paint the wall"), home, false);

        syncNow();
        assertEquals(Set.of("Work", "Home"), localLists());
        assertEquals(Set.of("Call Bob", "Old note", "Send report", "Book lunch", "Buy milk"), onServer(work.getId()));
        List<TaskList> lists = remote.tasklists().list().execute().getItems();
        assertEquals("Home", lists.get(1).getTitle());
        assertEquals(Set.of("Paint the wall"), onServer(lists.get(1).getId()));

        remote.tasks().update(work.getId(), call.getId(), call.setTitle("Call Bob at five")).execute();
        remote.tasks().delete(work.getId(), note.getId()).execute();
        TaskItem report = local("Send report");
        report.setTitle("Send the report");
        TaskRepository.saveTask(context, report, false);
        TaskRepository.markDeleted(context, local("Book lunch"), false);

        syncNow();
        assertEquals(Set.of("Call Bob at five", "Send the report", "Buy milk", "Paint the wall"), localTasks());
        assertEquals(Set.of("Call Bob at five", "Send the report", "Buy milk"), onServer(work.getId()));
    }

    @Test
    public void editsThroughTheProviderReachTheServiceByThemselves() throws Exception {
        PreferenceHelper.addAllowedAccount(accountName);
        TaskList garden = remote.tasklists().insert(new TaskList().setTitle("Garden")).execute();
        addOnServer(garden, "Water plants");
        syncNow();
        SyncManager.enableAutoSync(context, accountName);

        TaskItem water = local("Water plants");
        TaskRepository.updateTaskState(context, water, true);
        long seeds = TaskRepository.insertTask(context, new Task().setTitle("Buy seeds"), water.getTaskList().getLocalId(), false);
        SyncRunner.await();

        Task done = remote.tasks().list(garden.getId()).execute().getItems().stream()
                .filter(task -> task.getTitle().equals("Water plants")).findFirst().get();
        assertEquals("completed", done.getStatus());
        assertEquals(Set.of("Water plants", "Buy seeds"), onServer(garden.getId()));
        assertNotNull(TaskRepository.loadTaskById(context, seeds).getTask().getSelfLink());
    }

    @Test
    public void aRefusalByTheServicePostsTheErrorNotification() throws Exception {
        PreferenceHelper.addAllowedAccount(accountName);
        server.refuse(true);

        assertEquals(1, syncNow().stats.numAuthExceptions);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(11);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PermissionActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(accountName, opens.getStringExtra(PermissionActivity.EXTRA_ACCOUNT_NAME));
    }

    @Test
    public void accountAccessProbesTheServiceThenAllowsTheAccountAndSyncs() throws Exception {
        TaskList garden = remote.tasklists().insert(new TaskList().setTitle("Garden")).execute();
        addOnServer(garden, "Water plants");

        PermissionActivity screen = openAccountAccess();
        assertTrue(screen.isFinishing());
        assertTrue(PreferenceHelper.isAccountAllowed(accountName));
        assertTrue(ContentResolver.getSyncAutomatically(Host.ACCOUNT, TaskProvider.getAuthority(context)));
        SyncRunner.await();
        assertEquals(Set.of("Water plants"), localTasks());
    }

    @Test
    public void accountAccessRefusedTurnsAutomaticSyncOff() throws Exception {
        SyncManager.enableAutoSync(context, accountName);
        server.refuse(true);

        PermissionActivity screen = openAccountAccess();
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertFalse(PreferenceHelper.isAccountAllowed(accountName));
        assertFalse(ContentResolver.getSyncAutomatically(Host.ACCOUNT, TaskProvider.getAuthority(context)));
    }

    private SyncResult syncNow() throws Exception {
        SyncManager.requestSyncNow(context);
        List<SyncResult> results = SyncRunner.await();
        return results.get(results.size() - 1);
    }

    /** Opens the account access screen and waits until its probe of the service has been answered. */
    private PermissionActivity openAccountAccess() throws InterruptedException {
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_ACCOUNT_NAME, accountName);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        for (int i = 0; i < 200 && !screen.isFinishing() && shadowOf(screen).peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return screen;
    }

    private Task addOnServer(TaskList list, String title) throws Exception {
        return remote.tasks().insert(list.getId(), new Task().setTitle(title)).execute();
    }

    private Set<String> onServer(String listId) throws Exception {
        Set<String> titles = new TreeSet<>();
        for (Task task : remote.tasks().list(listId).execute().getItems())
            titles.add(task.getTitle());
        return titles;
    }

    private long addLocalList(String title, boolean addedByUser) {
        TaskList list = new TaskList().setId(TaskListEntry.LOCAL_TASKLIST_ID).setTitle(title);
        return TaskRepository.insertList(context, new TaskListEntry(list, 0, 0, 0, addedByUser, false));
    }

    private Set<String> localLists() {
        Set<String> titles = new TreeSet<>();
        for (TaskListEntry list : TaskRepository.loadActiveLists(context))
            titles.add(list.getTaskList().getTitle());
        return titles;
    }

    private Set<String> localTasks() {
        Set<String> titles = new TreeSet<>();
        for (TaskItem task : TaskRepository.queryTasks(context, TaskRepository.getNotDeletedFilter(), null, null))
            titles.add(task.getTitle());
        return titles;
    }

    private TaskItem local(String title) {
        return TaskRepository.queryTask(context, TaskRepository.loadActiveLists(context), "title=?", new String[]{title});
    }
}
