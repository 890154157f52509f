/*
 * Guides the user through the runtime permissions the app relies on: calendar read and write,
 * contacts, accounts, notifications on API 33 and up, and exact alarm scheduling. onCreate shows
 * the privacy notice first, or requests at once unless Android wants a rationale for
 * WRITE_CALENDAR, in which case the Next button starts the request. requestMissingPermissions
 * sends the user to the exact alarm settings before it asks for anything else. The overridden
 * finish ends the process either way: it restarts MainActivity when every permission is present
 * and simply kills the process when one is still missing.
 */
package ru.elvoro.organizer.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.events.AlarmScheduler;

import java.util.ArrayList;

import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

public class PermissionApiActivity extends AppCompatActivity {
    public static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * Kept as a field and attached to the Next button, which calls requestMissingPermissions
     * again.
     */
    public final View.OnClickListener nextClickListener = this::onNextClicked;

    /**
     * Appends only permissions that are still denied, so the system prompt lists just the missing
     * ones.
     */
    public final void addPermissionIfMissing(ArrayList<String> permissions, String permission) {
        if (OrganizerApplication.isPermissionDenied(permission)) {
            permissions.add(permission);
        }
    }

    public final void onNextClicked(View v) {
        requestMissingPermissions();
    }

    /**
     * Every way out of this screen ends the process. The permission state is refreshed first so
     * that grants made moments ago count.
     */
    @Override
    public void finish() {
        super.finish();
        OrganizerApplication.refreshPermissions();
        if (OrganizerApplication.isAnyPermissionMissing()) {
            Process.killProcess(Process.myPid());
        } else {
            restartMainActivity();
        }
    }

    @TargetApi(Build.VERSION_CODES.S)
    public final void showExactAlarmDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.schedule_alarm_permission_message)
                .setTitle(R.string.schedule_alarm_permission_title)
                .setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                    }
                })
                .setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialogBuilder.create().show();
    }

    /**
     * Launches MainActivity and then ends the current process.
     */
    public final void restartMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        Process.killProcess(Process.myPid());
    }

    public final void requestMissingPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        addPermissionIfMissing(permissions, Manifest.permission.WRITE_CALENDAR);
        addPermissionIfMissing(permissions, Manifest.permission.READ_CALENDAR);
        addPermissionIfMissing(permissions, Manifest.permission.READ_CONTACTS);
        addPermissionIfMissing(permissions, Manifest.permission.GET_ACCOUNTS);
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            addPermissionIfMissing(permissions, Manifest.permission.POST_NOTIFICATIONS);
        }
        // This check comes before the empty-list check, so the screen neither finishes nor asks
        // for runtime permissions until exact alarms are allowed.
        if (!AlarmScheduler.canScheduleExact(this)) {
            showExactAlarmDialog();
            return;
        }
        // With nothing missing, finish leads to the MainActivity restart.
        if (permissions.isEmpty()) {
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_api);
        Button button = (Button) findViewById(R.id.permission_api_next);
        button.setOnClickListener(nextClickListener);
        // On first run the privacy notice comes first, and the request waits for the Next button.
        if (!PreferenceHelper.isPrivacyNoticeShown()) {
            MainActivity.showPrivacyNotice(this);
        } else {
            // When a rationale is due because the user denied before, the request is not made
            // automatically; the layout is shown and Next triggers it.
            boolean requiredRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR);
            if (!requiredRationale) {
                requestMissingPermissions();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The screen closes only when nothing is missing; otherwise it stays open for another try
        // with Next.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            OrganizerApplication.refreshPermissions();
            if (!OrganizerApplication.isAnyPermissionMissing()) {
                finish();
            }
        }
    }
}
