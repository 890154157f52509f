/*
 * The application class holds process-wide state: the context in appContext, cached signature and
 * permission results, and the DataChangedDetector. attachBaseContext sets appContext early, and
 * onCreate replaces it with the application context. onCreate then seeds install and rating dates,
 * applies default and migrated preferences, and picks the saved theme. It registers the detector
 * for local broadcasts and preference changes before calling super.onCreate and starting Firebase.
 * The static helpers compare the signing certificate with two embedded hex strings, read version
 * data, and fold several permission checks into one cached flag.
 */
package ru.elvoro.organizer;

import android.Manifest;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

import app.events.AlarmScheduler;
import app.time.AppLog;

import ru.elvoro.organizer.inappbilling.BillingHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.MainActivity;

public class OrganizerApplication extends MultiDexApplication
{
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;

    /**
     * These are compared with the toCharsString form of the first signing certificate, which is a
     * hex string of its encoding.
     */
    public static final String CERT_SIGNATURE_A = "308203563082023ea00302010202044fa3b7c1300d06092a864886f70d0101050500306d310b3009060355040613027275310f300d060355040813066d6f73636f77310f300d060355040713066d6f73636f77310f300d060355040a1306696e66746568310d300b060355040b13047273747a311c301a060355040313136f7267616e697a657220706574726f76696368301e170d3132303530343131303433335a170d3339303932303131303433335a306d310b3009060355040613027275310f300d060355040813066d6f73636f77310f300d060355040713066d6f73636f77310f300d060355040a1306696e66746568310d300b060355040b13047273747a311c301a060355040313136f7267616e697a657220706574726f7669636830820122300d06092a864886f70d01010105000382010f003082010a0282010100d7484a596109182ab1f39cd09d205422be6935cd41024fa6ab460a88a88d7cc47d788653ca73cbc9d38f008a863182dcbc35cc2a41022e45348bf0bfc99c4622afc8b16ecf088264f613f321b1976fd5c07fcca3d1bb1ec87519171508923d8e36451bfe573eb7bbdf69e858612179eaa383f38cf5f6f0353a1137800c21410c08246ff7204811e28f45102837a015bc4d92b4c6547daaa1ca5a8e65da81a84e42e9393414dbf9e23a6f8d6ea73fed93e70074c9616e3b12e3e56b6236c0f5ed0d8e1d113515fa64d5868827bf437ffa82f9d433e03a0fcf32342ebb9fcac61a4027717e07a412b4b34c6aad2e9442bf66304f55832693c2b02985ef2823cb0d0203010001300d06092a864886f70d01010505000382010100936ccd5d3fbde63ca588be02582af99e36464113f47454cf06e0a6bb2302b4a743f1d7753104a7f8b47c01a1eff9a60c481afb69004b237b9994c83d143d3ce4b24da643694f6438deb284847360afb9ea8dc6c9b10a4b60685267bbc84907832538f9be6b2c23bd807b3a50237a38acebea8a3d50316e191a795884b6383e05bac29432feab4fca5695cf8a915e793b9665e97ad0f283d00bfa059f28daae7803af170e92419f605fe7e67e0a6dbbb2b60a8fac72214a541ab31b012ab3ab0549334e6dd61d51ccbcb9833eb3c088032453b00c8940a9f3f86b8202c62e310cfe08bc94b9a13448b7719e6fa6c0729e3b671f6625b158344ce9cacb3aa2e685";
    public static final String CERT_SIGNATURE_B = "308203733082025ba003020102020468757065300d06092a864886f70d01010b0500306a310b3009060355040613027275310f300d060355040813064d6f73636f77310f300d060355040713064d6f73636f7731143012060355040a130b496e6674656368204c7464310d300b060355040b13047273747a311430120603550403130b416e746f6e204b6f736f76301e170d3133303230343036323031335a170d3433303132383036323031335a306a310b3009060355040613027275310f300d060355040813064d6f73636f77310f300d060355040713064d6f73636f7731143012060355040a130b496e6674656368204c7464310d300b060355040b13047273747a311430120603550403130b416e746f6e204b6f736f7630820122300d06092a864886f70d01010105000382010f003082010a0282010100bbf870ae4f46286684432e2c331f0d6584f8429f8efe75d7f2227c4ce8ad04df6ae192ee058a30f2aee4af7f63e3fb9dec2f90904ffd7d84c7678ac7c123523947df961aa2b9eb1c617d302abb336722884ed191c1212594881c6fa545bea1dcb833f619642f2d5a3938e317c9f923ae101c6530a3e590bc2854a148e9c8217d74eb56cefb62243f0650f987c5da990e5a94801ed4ee2560334bbdbaf53374d3071e2ee11c59a34dfcdeb60e17c2082e467b0f0dcacf28487c33cc64b719fd3c5356bc76a1d601538f4d16e4a65b3c774d801d74dae86153bbcc31d4b29d4338944ba7cfe9dd236472dae0291b59ea60b91307be98b9bf58236b8fac24c430ef0203010001a321301f301d0603551d0e041604145aa6ea803c677f66c069c9894069d3b5188ead23300d06092a864886f70d01010b0500038201010073ad8563fd6744bebc63cf8ee0e890065d7e24f3aa16d751135adb35542b533049a4dc36852f349002bfe3c23a785dc5d035df9c9959895c6f0abe86138933d280e8d220c2700e2636c1e115f35ea9d85d24f4153a5fcdb96c13deebcd9931813cd7af798e100ea0330b8066e0479fd6e19068495eb591baee132072340328b4815bac6bd3b0da822cf9fd1e3c60f5b3c9c9792616c6e20c5f898a78f59418f948d970383bb93744e3560003ce72d8d769d1b7907b866f884ab05cf8ddae3597b720ef141b03a6269a3bec361f7300fd0541f5d3095fd52d8162704172df1e1b1f453fe5949dfa5fd940ec6076b3a9851a5e2019df2587cd190e90136772906a";

    /**
     * Static helpers here dereference this without a check, except isOfficialSignature, so they
     * need attachBaseContext to have run first.
     */
    public static Context appContext;

    /**
     * isOfficialSignature fills this lazily and nothing here resets it, so its first answer holds
     * for the life of the process.
     */
    public static Boolean signatureValid;
    public static Integer cachedVersion;

    static
    {
        // This sets a theme as soon as the class loads; onCreate later replaces it with the theme
        // saved in preferences.
        ThemeHelper.setCurrentTheme(R.style.Theme_Organizer_Mixed);
    }

    public static String getVersionName()
    {
        try
        {
            PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // It returns a blank string when the info is null or the lookup fails, so callers can
            // concatenate without checks.
            return pinfo == null ? "" : "v" + pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    public static int getPatchLevel()
    {
        return CODE_7;
    }

    public static Context getContext()
    {
        return appContext;
    }

    /**
     * True when no calendar provider can be reached, as in plain unit tests; the calendar readers
     * then return empty results instead of querying.
     */
    public static boolean isInUnitTesting()
    {
        ContentProviderClient client = appContext.getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY);
        if (client == null)
            return true;
        client.close();
        return false;
    }

    public static int pickByTheme(int light, int standard, int mixed, int dark)
    {
        // Light is checked through getCurrentTheme, and the rest through the currentTheme field.
        // Any theme other than the three named falls through to dark.
        if (ThemeHelper.getCurrentTheme() == R.style.Theme_Organizer_Light)
            return light;
        int currentTheme = ThemeHelper.currentTheme;
        if (currentTheme == R.style.Theme_Organizer)
            return standard;
        else if (currentTheme == R.style.Theme_Organizer_Mixed)
            return mixed;
        else
            return dark;
    }

    public static String getSignature() throws PackageManager.NameNotFoundException
    {
        // Only the first certificate is used. The GET_SIGNATURES flag is required, or the
        // signatures array isn't filled.
        return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),
                        PackageManager.GET_SIGNATURES)
                .signatures[0].toCharsString();
    }

    /**
     * It returns -1 when the package lookup fails, and onCreate passes that value to
     * PreferenceHelper.updateAppVersion.
     */
    public static int getVersionCode()
    {
        PackageInfo pinfo;
        try
        {
            pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e)
        {
            AppLog.logError("Name not found", e);
            return -1;
        }
        return pinfo.versionCode;
    }

    // true when the app is not signed with certificate A
    public static boolean isOfficialSignature()
    {
        if (signatureValid == null)
        {
            // A null appContext gives false without any lookup. Because the result is cached,
            // false then sticks even after the context is set.
            if (appContext == null)
                signatureValid = false;
            else
                try
                {
                    signatureValid = !getSignature().equals(OrganizerApplication.CERT_SIGNATURE_A);
                } catch (PackageManager.NameNotFoundException e)
                {
                    signatureValid = false;
                }
        }
        return signatureValid;
    }

    // true when the permission is denied
    public static boolean isPermissionDenied(@SuppressWarnings("SameParameterValue") String permission)
    {
        var result = ContextCompat.checkSelfPermission(appContext, permission);
        return result == PackageManager.PERMISSION_DENIED;
    }

    // true when the app is signed with certificate A or B
    public static boolean isTampered()
    {
        try
        {
            var signature = getSignature();
            // A failed lookup counts as false.
            return signature.equals(CERT_SIGNATURE_A) ||
                    signature.equals(CERT_SIGNATURE_B);
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * True once the full version is bought: all features, at once or by a subscription, as the
     * store reports them through billing (BillingHelper). Without a store nothing is bought.
     */
    public static boolean isFullVersion()
    {
        return BillingHelper.INSTANCE.getInventory(true).hasAllFeatures();
    }

    /** True for a build marked debuggable in its manifest. */
    public static boolean isDebugBuild()
    {
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** No build and no setting turns the licence check off. */
    public static boolean isLicenseCheckDisabled()
    {
        return false;
    }

    /** Starts the main screen anew in a fresh task, as after a purchase. */
    public static void restart(Context context)
    {
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public static boolean isRtl(Context context)
    {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // It reads the layout direction of the given context's configuration, so the result
        // follows that context's locale.
        return configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * It is synchronized with refreshPermissions, so the flag is computed on first use. Later
     * calls return the cached value until refreshPermissions runs again.
     */
    public synchronized static boolean isAnyPermissionMissing()
    {
        if (permissionsMissing == null)
            refreshPermissions();
        return permissionsMissing;
    }

    public synchronized static void refreshPermissions()
    {
        // The flag turns true once any listed permission is denied. The short-circuit OR stops at
        // the first true. On Android 12 and later, being unable to schedule exact alarms also
        // counts. On Android 13 and later, the notification permission is added.
        permissionsMissing = isPermissionDenied(Manifest.permission.WRITE_CALENDAR) ||
                isPermissionDenied(Manifest.permission.READ_CONTACTS) ||
                isPermissionDenied(Manifest.permission.READ_CALENDAR) ||
                isPermissionDenied(Manifest.permission.GET_ACCOUNTS);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            permissionsMissing = permissionsMissing || !AlarmScheduler.canScheduleExact(appContext);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            permissionsMissing = permissionsMissing || isPermissionDenied(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Null means the flag hasn't been computed yet. Volatile lets readers outside the synchronized
     * methods see the latest value.
     */
    public static volatile Boolean permissionsMissing;

    /**
     * One detector serves as the broadcast receiver for three local actions and as the
     * shared-preference listener.
     */
    public final DataChangedDetector dataChangedDetector = new DataChangedDetector();

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Setting appContext here lets code run before onCreate already see a context.
        OrganizerApplication.appContext = base;
    }

    @Override
    public void onCreate()
    {
        // appContext is set before any PreferenceHelper call below.
        appContext = getApplicationContext();

        // The install date is written only on a first launch with none saved. The rating question
        // date then defaults to it when it is unset.
        if (PreferenceHelper.isFirstLaunch() && PreferenceHelper.getInstallDate() == null)
            PreferenceHelper.setInstallDate(DateTimeUtils.getTodayUtcCalendar());

        if (PreferenceHelper.getRatingQuestionDate() == null && PreferenceHelper.getInstallDate() != null)
            PreferenceHelper.setRatingQuestionDate(PreferenceHelper.getInstallDate());

        // With readAgain false, the XML defaults are applied only once, not on every start, so
        // saved choices aren't overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Migration runs before the version-change step and the theme read, so both see migrated
        // settings.
        PreferenceHelper.migrateSettings(this);
        PreferenceHelper.updateAppVersion(getVersionCode());

        String colorTheme = PreferenceHelper.getColorTheme();
        ThemeHelper.setCurrentTheme(PreferenceHelper.getThemeResource(appContext, colorTheme));

        registerReceivers();
        OnBootReceiver.reschedule(this);

        // super.onCreate runs only after receivers are registered, and Firebase is initialized
        // last.
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    public final void registerReceivers()
    {
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Every action is routed to the same detector through LocalBroadcastManager, so only
        // in-process broadcasts reach it.
        lbm.registerReceiver(dataChangedDetector,
                new IntentFilter("ru.elvoro.organizer.events.androidocalendarchanged"));
        lbm.registerReceiver(dataChangedDetector,
                new IntentFilter("ru.elvoro.organizer.contacts.changed"));
        lbm.registerReceiver(dataChangedDetector,
                new IntentFilter("ru.elvoro.organizer.contacts.readingcompleted"));
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(dataChangedDetector);
        // When no permission is missing, a refresh is requested before watching starts.
        if (!isAnyPermissionMissing())
            dataChangedDetector.requestRefresh();
        dataChangedDetector.startWatching();
    }
}
