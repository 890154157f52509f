package ru.elvoro.organizer.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import host.Host;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

/**
 * The permission screen: the privacy notice, then the request of what is missing. Ending the process
 * (Process.killProcess) is only recorded under Robolectric, so the test observes it and goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class PermissionApiActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};

    @Test
    public void deniedPermissionKeepsAskingAndGrantedOneRestartsTheMainScreen() {
        shadowOf(app).denyPermissions(CONTACTS);
        OrganizerApplication.refreshPermissions();
        PermissionApiActivity activity = Robolectric.buildActivity(PermissionApiActivity.class).setup().get();

        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.privacy_notice_title), shadowOf(notice).getTitle().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceHelper.isPrivacyNoticeShown());

        activity.findViewById(R.id.permission_api_next).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CONTACTS, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, CONTACTS, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        shadowOf(app).grantPermissions(CONTACTS);
        activity.findViewById(R.id.permission_api_next).performClick();
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, CONTACTS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exactAlarmsAllowedInTheSystemSettingsRestartTheMainScreen() {
        PreferenceHelper.setPrivacyNoticeShown(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        OrganizerApplication.refreshPermissions();
        PermissionApiActivity activity = Robolectric.buildActivity(PermissionApiActivity.class).setup().get();

        AlertDialog exactAlarms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.schedule_alarm_permission_title), shadowOf(exactAlarms).getTitle().toString());
        exactAlarms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity.findViewById(R.id.permission_api_next).performClick();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
