/*
 * Checks that the app can reach Google Tasks for one account, and records that account as allowed
 * once it can. onCreate reads the account name, shows it, and posts startTaskLoad through the
 * handler. CredentialTask makes a probe call off the main thread, and onPostExecute sends the
 * outcome to one of three paths: an error dialog, success, or an authorization intent. The result
 * of that intent in onActivityResult either grants access or turns auto sync off. A Play services
 * error shows a dialog and retries 3000 ms after it is dismissed, and onDestroy drops pending
 * retries and cancels the task.
 */
package ru.elvoro.organizer.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.lang.ref.WeakReference;
import java.util.Collections;

import agenda.TasksClient;

import app.sync.SyncManager;

import ru.elvoro.organizer.BaseDialogActivity;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

public class PermissionActivity extends BaseDialogActivity {
    public static final String EXTRA_ACCOUNT_NAME = "account_name";
    public static final int REQUEST_AUTHORIZATION = 1;
    public static final int REQUEST_PLAY_SERVICES_ERROR = 2;

    /**
     * Read from the intent extra in onCreate, and then used by startTaskLoad, onActivityResult and
     * grantAccessAndFinish.
     */
    public String accountName;
    /**
     * Holds only the latest task, since each startTaskLoad replaces it; onDestroy cancels whatever
     * it points to.
     */
    public CredentialTask task;

    public PermissionActivity() {
        super(0);
    }

    /**
     * Holds the activity through a WeakReference so the background work does not keep a destroyed
     * screen alive. The result is encoded as follows: taskException set means an error, a non-null
     * intent means the user must act, and neither means success.
     */
    public static class CredentialTask extends AsyncTask<String, Void, Intent> {
        public final WeakReference<PermissionActivity> activityRef;
        public Exception taskException;
        /**
         * Set when the activity was already gone before the work started, so onPostExecute does
         * nothing.
         */
        public boolean aborted = false;

        public CredentialTask(PermissionActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Intent doInBackground(String... params) {
            PermissionActivity activity = activityRef.get();
            if (activity == null) {
                aborted = true;
                return null;
            }
            String account = params[0];
            // The credential asks only for the Google Tasks scope, and setSelectedAccountName
            // binds it to the account passed to execute.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity,
                    Collections.singleton("https://www.googleapis.com/auth/tasks"));
            credential.setSelectedAccountName(account);

            TasksClient client = new TasksClient(credential);
            try {
                // Acts as a probe: the lists are discarded, and getting here without an exception
                // means access works.
                client.getTaskLists();
                return null;
            } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
                taskException = availabilityException;
                return null;
            } catch (UserRecoverableAuthIOException userRecoverableException) {
                // The exception carries the intent that lets the user resolve the problem, such as
                // a consent screen; onTaskRecoverable launches it.
                return userRecoverableException.getIntent();
            } catch (Exception ex) {
                // Any other failure is stored and falls through to return null, so the error is
                // reported by its exception rather than by the intent.
                ex.printStackTrace();
                taskException = ex;
            }
            return null;
        }

        @Override
        public void onPostExecute(Intent intent) {
            super.onPostExecute(intent);
            PermissionActivity activity = activityRef.get();
            // The activity can be collected between the background step and this callback.
            if (activity == null || aborted) {
                return;
            }

            // The exception is checked first because error cases also return a null intent, which
            // would otherwise look like success.
            if (taskException != null) {
                onTaskError(activity, taskException);
            } else if (intent == null) {
                onTaskSuccess(activity);
            } else {
                onTaskRecoverable(activity, intent);
            }
        }
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Returns true when the permission screen was launched, and false when the account is already
     * allowed so the caller can go on at once.
     */
    public static boolean start(Context context, String accountName) {
        if(!PreferenceHelper.isAccountAllowed(accountName)){
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.putExtra(EXTRA_ACCOUNT_NAME, accountName);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.permission;
    }

    @Override
    public int getTitleResId() {
        return R.string.app_name;
    }

    /**
     * Does nothing while finishing, so no dialog is attached to a closing window. For a Play
     * services availability error, the system's resolution dialog is shown and its dismissal
     * schedules a retry. For any other error, the message is shown and dismissal closes the
     * screen.
     */
    public final void showError(Throwable ex) {
        if (isFinishing()) {
            return;
        }
        if (ex instanceof GooglePlayServicesAvailabilityIOException) {
            GooglePlayServicesAvailabilityIOException availabilityException = (GooglePlayServicesAvailabilityIOException) ex;
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this,
                    availabilityException.getConnectionStatusCode(), REQUEST_PLAY_SERVICES_ERROR);
            dialog.setOnDismissListener(this::retryLater);
            dialog.show();
        } else {
            String message = ex.getMessage();
            if (message == null) {
                message = "";
            }
            // Example: a null message becomes "" here and is then replaced by the localized
            // connection_error text, as is "NetworkError".
            if (message.equals("NetworkError") || message.equals("")) {
                message = getString(R.string.connection_error);
            }
            // Resolve the theme's alert dialog icon.
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.alertDialogIcon, tv, true);
            Dialog dialog = new AlertDialog.Builder(this).setIcon(tv.resourceId)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_button_close, null).create();
            dialog.setOnDismissListener(this::closeOnDismiss);
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_AUTHORIZATION is handled here; the Play services path retries from its
        // dialog's dismiss listener instead.
        switch (requestCode) {
            case REQUEST_AUTHORIZATION:
                // On RESULT_OK, access is stored and sync is started; the if/else below then
                // closes the screen for every result code.
                if (resultCode == RESULT_OK) {
                    grantAccessAndFinish();
                }
                // A cancelled consent turns off auto sync for this account and tells the user so.
                if (resultCode == RESULT_CANCELED) {
                    SyncManager.disableAutoSync(this, accountName);
                    Toast.makeText(this, R.string.tasks_auto_sync_is_turned_off, Toast.LENGTH_LONG).show();
                    closeScreen();
                } else {
                    closeScreen();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        if (accountName == null) {
            finish();
        }
        TextView textView = (TextView) findViewById(R.id.account_login);
        textView.setText(String.format(getString(R.string.getting_access_to_google_tasks), accountName));
        Button button = (Button) findViewById(R.id.cancel);
        button.setOnClickListener(this::onCancelClicked);
        // Posting with a delay of 0 starts the task after onCreate returns, not inline.
        loadDelayed(0);
    }

    @Override
    public void onDestroy() {
        // Removing callbacks drops a pending startTaskLoad, such as the 3000 ms retry, so no task
        // starts after destroy; a cancelled AsyncTask does not get onPostExecute.
        handler.removeCallbacksAndMessages(null);
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Starts a fresh CredentialTask 3000 ms after the Play services dialog closes, whatever the
     * user chose in it.
     */
    public final void retryLater(DialogInterface dialog) {
        loadDelayed(3000);
    }

    public final void closeOnDismiss(DialogInterface dialog) {
        finish();
    }

    public final void onCancelClicked(View v) {
        closeScreen();
    }

    /**
     * A new task is created on every call because an AsyncTask instance can execute only once.
     */
    public final void startTaskLoad() {
        task = new CredentialTask(this);
        task.execute(accountName);
    }

    /**
     * Built while the activity is constructed on the main thread, so the posted startTaskLoad runs
     * on the UI thread, where AsyncTask.execute is called.
     */
    public final Handler handler = new Handler();

    /**
     * These static helpers are called from onPostExecute with the activity it has already checked
     * is still alive.
     */
    public static void onTaskError(PermissionActivity activity, Throwable ex) {
        activity.showError(ex);
    }

    public static void onTaskSuccess(PermissionActivity activity) {
        activity.grantAccessAndFinish();
    }

    public static void onTaskRecoverable(PermissionActivity activity, Intent intent) {
        activity.startRecoveryIntent(intent);
    }

    public final void startRecoveryIntent(Intent intent) {
        startActivityForResult(intent, REQUEST_AUTHORIZATION);
    }

    public final void loadDelayed(long millis) {
        handler.postDelayed(this::startTaskLoad, millis);
    }

    /**
     * Marks the account allowed so later start() calls return false, requests an immediate sync,
     * enables auto sync for the account and closes.
     */
    public final void grantAccessAndFinish() {
        PreferenceHelper.addAllowedAccount(accountName);
        SyncManager.requestSync(this, true, true);
        SyncManager.enableAutoSync(this, accountName);
        finish();
    }
}
