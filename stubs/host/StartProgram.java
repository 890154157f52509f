/*
 * The start runner: runs the program in its host as Android would and shows what it shows.
 * Robolectric plays the device. Before the Application's onCreate the host is installed and a
 * little sample data seeded (one calendar with a few events this week, one contact: birthday, email);
 * the tasks server stand-in runs meanwhile, and the setting pref_tasks_root_url_key points the
 * app's tasks client at it; syncs that the app requests run (SyncRunner). Then the launcher
 * activity that the manifest names (MAIN/LAUNCHER) is started, and any activity it starts in
 * turn; the screen is saved to target/start-screen.png and the texts on it are printed.
 * Run: mvn -B test -Dtest=StartProgram (surefire's default includes leave it out of the tests).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartProgram.WithSample.class, SyncRunner.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    private static final long HOUR = 3600_000L;

    /** The host and the sample data, in place before the Application starts. */
    @Implements(Instrumentation.class)
    public static class WithSample extends Host.AtStart {
        @Override
        protected void beforeApplicationOnCreate(Application app) {
            super.beforeApplicationOnCreate(app);
            seed(app);
        }
    }

    private static void seed(Context context) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long nine = day.getTimeInMillis();
        long calendar = Host.addCalendar(context, "Personal", 0xFF3F7FBF);
        long meeting = Host.addEvent(context, calendar, "Team meeting", nine + HOUR, nine + 2 * HOUR, null);
        Host.addReminder(context, meeting, 15);
        Host.addEvent(context, calendar, "Dentist", nine + 24 * HOUR + 6 * HOUR, nine + 24 * HOUR + 7 * HOUR, null);
        Host.addEvent(context, calendar, "Morning run", nine - 2 * HOUR, nine - HOUR - HOUR / 4, "FREQ=DAILY;COUNT=7");
        day.add(Calendar.DAY_OF_MONTH, 2);
        Host.addContact(context, "Anna Smith",
                String.format(Locale.US, "1990-%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)),
                "anna@example.com");
    }

    @Test
    public void start() throws Exception {
        TasksServer tasks = TasksServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("pref_tasks_root_url_key", tasks.getRootUrl()).commit();
            say("Application " + app.getClass().getName() + " started; tasks server at " + tasks.getRootUrl());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            Activity shown = null;
            for (int started = 0; launch != null && started < 5; started++) {
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
                if (found.isEmpty()) {
                    say(started == 0 ? "The manifest names no launcher activity (MAIN/LAUNCHER): nothing to start."
                            : "No activity in the manifest answers " + launch);
                    break;
                }
                String name = found.get(0).activityInfo.name;
                say("Starting " + name);
                shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                        launch.setClassName(app, name)).setup().get();
                settle();
                launch = shadowOf(app).getNextStartedActivity();
            }
            if (ShadowToast.getLatestToast() != null)
                say("Toast: " + ShadowToast.getTextOfLatestToast());
            if (shown != null)
                show(shown);
        } finally {
            tasks.stop();
        }
    }

    /** Lets the main looper (its clock moving on, for delayed work) and background work run a little, as a device would before a look. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    private static void show(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("Screen of " + activity.getClass().getName() + " saved to " + png.getAbsolutePath() + "; it shows:");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            say("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
