package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import agenda.CalendarEventSource2;
import agenda.SortOrder;
import app.account.TaskRepository;
import app.agenda.AgendaList;
import app.core.ThemeColors;
import app.dialog.ConfirmDeleteAllDialog;
import app.sync.SyncManager;
import app.time.AppLog;
import app.ui.AgendaFragment;
import app.ui.CalendarGridBaseView;
import app.ui.DayFragment;
import app.ui.TextMonthFragment;
import app.ui.WeekFragment;

import ru.elvoro.organizer.DataChangedDetector;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.Dialogs;
import ru.elvoro.organizer.IntentHelper;
import ru.elvoro.organizer.OnBootReceiver;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.PreferenceHelper.ViewType;
import ru.elvoro.organizer.ThemeHelper;

/**
 * The main screen and launcher: a toolbar, the page of the chosen view type (PreferenceHelper.ViewType,
 * remembered with setLastView) between the left drawer (views and commands) and the right drawer
 * (calendars, task lists, profiles), the account choice, and the trial, licence, rating and changelog
 * prompts.
 */
public class MainActivity extends AppCompatActivity implements CalendarHost, CalendarViewFragment.Host {
	/** The page class of each view type, in ViewType order. */
	static final Class<?>[] PAGE_CLASSES = { AgendaFragment.class, CompoundFragment.class, CalendarAgendaFragment.class,
			TextMonthFragment.class, WeekFragment.class, DayFragment.class };
	static final int[] VIEW_TITLES = { R.string.agenda_view, R.string.calendar_view, R.string.calendar_plus_agenda_view,
			R.string.text_month_view, R.string.week_view, R.string.day_view };

	/** A view type as the left drawer lists it. */
	public static class ViewEntry {
		@StringRes
		public final int title;
		public final View.OnClickListener clickListener;
		public final ViewType callback;

		public ViewEntry(@StringRes int title, View.OnClickListener clickListener, ViewType callback) {
			this.title = title;
			this.clickListener = clickListener;
			this.callback = callback;
		}
	}

	public final List<ViewEntry> viewEntries = new ArrayList<>();
	public final View.OnClickListener searchListener = v -> startActivity(new Intent(this, SearchActivity.class));
	public final View.OnClickListener preferencesListener = v -> startActivity(new Intent(this, OrganizerPreferenceActivity.class));
	public final View.OnClickListener syncListener = v -> SyncManager.requestSync(this, true, true);
	public final View.OnClickListener deleteCompletedListener = v -> ConfirmDeleteAllDialog.showDialog(this);
	public final View.OnClickListener rightDrawerListener = v -> openRightDrawer();
	public final View.OnClickListener helpListener = v -> IntentHelper.openFaq(this);
	public final View.OnClickListener rateUsListener = v -> IntentHelper.openUrl(this, "market://details?id=" + getPackageName());
	/** Which page fragment owns the context menu that is open. */
	public String contextMenuOwner;
	public ViewType viewType;
	public Fragment page;
	// placeholder salt, replace with your own 20 random bytes
	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };
	public String accountName;
	private com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager accountPicker;
	private com.google.android.vending.licensing.LicenseChecker licenseChecker;
	MenuItem toCalendarItem;
	private MenuItem toListItem;
	private Intent launchIntent;
    boolean restartPending = false;
	private Handler handler;
	private Calendar currentDate;
	public Toolbar toolbar;
	public ru.elvoro.organizer.DrawerHelper drawerHelper;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
        setTheme(ThemeHelper.getCurrentTheme());
        // the pages' shared agenda list, there before a page (also one restored below) asks for it
        AgendaList.init(new CalendarEventSource2(), TaskRepository.getInstance(), new SortOrder(0), PreferenceHelper.isReadContactsEnabled(),
                new AgendaList.FixedStepProvider(60), PreferenceHelper.isShowCompletedTasks(), PreferenceHelper.isShowEmptyDays(), 15, 30);
        super.onCreate(savedInstanceState);
        AppLog.info("--- MainActivity.onCreate");
        this.handler = new Handler();

        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        for (final ViewType type : ViewType.allViews()) {
            viewEntries.add(new ViewEntry(VIEW_TITLES[type.ordinal()], v -> showPage(type), type));
        }
        drawerHelper = new ru.elvoro.organizer.DrawerHelper(this);
        drawerHelper.init();

        this.launchIntent = getIntent();

		accountPicker = new com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager(this);
		if (PreferenceHelper.getAccount() == null) {
			selectAccount();
		}
		else {
			final boolean rotate = savedInstanceState != null ? savedInstanceState.getBoolean("IS_ROTATE", false) : false;
			initialize(rotate, false);
		}
        if (savedInstanceState == null) {
            PreferenceHelper.setLaunchCount(PreferenceHelper.getLaunchCount() + 1);
            handler.postDelayed(this::showHints, 1000); // once the toolbar and its buttons are laid out
        }
        showDialogIfNeededForWhatsNew();
        showDialogIfNeededForBuy();
        checkTrialExpiry();
        showTranslateDialogIfNeeded();
        enableBootReceiver();
        scheduleStartupTask();
        checkLicense();
    }

	private void showTranslateDialogIfNeeded() {
		final long currentTime=new Date().getTime();
		final long endTime = 1000L *60 *60 *24 * 9; // девять дней до отображения окна
		long dialogCreateTime=PreferenceHelper.getTranslateDialogTime(-1L);
		if(dialogCreateTime==-1){
			if(getResources().getBoolean(R.bool.availability_of_translation))
				return;
			dialogCreateTime =PreferenceHelper.getInstallDate().getTimeInMillis()+endTime;
			PreferenceHelper.setTranslateDialogTime(dialogCreateTime);
		}
		if(dialogCreateTime < currentTime) showDialog(7);
	}

	final void setExpiryFarFuture() {
        PreferenceHelper.setTranslateDialogTime(DateTimeUtils.createDateAtMidnight(3000, 1, 1).getTime());
    }

    private void checkLicense() {
        if (!OrganizerApplication.isDebugBuild() && !OrganizerApplication.isLicenseCheckDisabled()) {
            final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            final com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback = new LicenseCallback();

            licenseChecker = new com.google.android.vending.licensing.LicenseChecker(this, new com.google.android.vending.licensing.ServerManagedPolicy(this,
                    new com.google.android.vending.licensing.AESObfuscator(salt, getPackageName(), deviceId)),
                    "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            licenseChecker.checkAccess(licenseCallback);
        }
    }

    private void checkTrialExpiry() {
        if(!OrganizerApplication.isFullVersion() ) {
	        final Date expiry = PreferenceHelper.getTrialExpiry();
	        if (expiry == null) {
	            PreferenceHelper.setTrialExpiry(new Date(new Date().getTime() + 1000L * 60 * 60 * 24 * 21));
	        } else if (expiry.getTime() < new Date().getTime()) {
	            showDialog(6);
	        }
        }
    }

    /** In the trial, the rating and buy prompt comes a few seconds after the start. */
    private void scheduleStartupTask() {
        if (OrganizerApplication.isFullVersion() == false) {
            final int delay = 3000;
            handler.postDelayed(this::showDialogIfNeededForBuy, delay);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        boolean result = true;
        try {
            result = super.dispatchTouchEvent(ev);
        } catch (final IllegalStateException ise) {
            AppLog.error("MainActivity.dispatchTouchEvent", ise);
        }catch (final IllegalArgumentException ise) {
            AppLog.error("MainActivity.dispatchTouchEvent", ise);
        }catch (final ArrayIndexOutOfBoundsException ioobe) {
            AppLog.error("MainActivity.dispatchTouchEvent", ioobe);
        }
        return result;
    }

	private void selectAccount() {
		if (accountPicker.getAccounts().length == 1) {
			switchAccount(accountPicker.getAccounts()[0].name);
		}
		else {
			showDialog(3);
		}

	}

	private void switchAccount(final String name) {
		PreferenceHelper.setAccount(name);
		disableBootReceiver();
		enableBootReceiver();
		initialize(false, true);
	}

	private void enableBootReceiver() {
		OnBootReceiver.enable(OrganizerApplication.getContext());
	}

	private void applyBackgroundColor() {
        final View background = findViewById(R.id.page_container);
        if (background != null) {
            background.setBackgroundColor(ThemeColors.forCurrentTheme().backgroundHoloColor);
        }
    }

    /**
     * Обновление виджета.
     */
	final void updateWidgets() {
		DataChangedDetector.notifyChanged(this);
	}

    private void initialize(final boolean rotateScreen, final boolean refresh) {
		AppLog.log("MainActivity.initialize");
		if (!rotateScreen) {
			showPage(PreferenceHelper.getLastView());
		} else {
			page = getSupportFragmentManager().findFragmentById(R.id.page_container);
			setViewType(PreferenceHelper.getLastView());
		}
        applyBackgroundColor();

		currentDate = DateTimeUtils.getTodayCalendar();
	}

    /** Shows the page of a view type and remembers the choice for the next start. */
    public final void showPage(final ViewType type) {
        PreferenceHelper.setLastView(type);
        setViewType(type);
        page = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), PAGE_CLASSES[type.ordinal()].getName());
        getSupportFragmentManager().beginTransaction().replace(R.id.page_container, page).commit();
    }

    private void setViewType(final ViewType type) {
        viewType = type;
        setTitle(VIEW_TITLES[type.ordinal()]);
        invalidateOptionsMenu();
    }

    final void updateMenuItems() {
		if(toCalendarItem!=null){
			if (viewType == ViewType.AGENDA) {
				toCalendarItem.setEnabled(true).setVisible(true);
				toListItem.setEnabled(false).setVisible(false);
			}
			else {
				toCalendarItem.setEnabled(false).setVisible(false);
				toListItem.setEnabled(true).setVisible(true);
			}
		}
	}

    public final void openRightDrawer() {
        drawerHelper.openRightDrawer();
    }

    /** The toolbar's today button: the page goes back to today. */
    private void showToday() {
        TutorialHints.markTodayHintShown();
        if (page instanceof CalendarViewFragment) {
            ((CalendarViewFragment) page).showDay(DateTimeUtils.getTodayCalendar());
        }
    }

    /** The tutorial hints that are due, from the third launch on: left drawer, today button, right drawer. */
    private void showHints() {
        if (!isFinishing()) {
            TutorialHints.showHintSequence(this, findViewById(R.id.agendaActivity_today), findViewById(R.id.page_container));
        }
    }

    /**
     * Shows one tutorial hint over its target and records when (a step's flag is also the index of its last show
     * time); once the hint is closed, the step's listener shows the next one.
     */
    public void showHint(final TutorialHints.HintStep step, final View anchor) {
        PreferenceHelper.setLastShowHintTime(step.hintIndex, new Date().getTime());
        new ShowcaseView.Builder(this)
                .setTarget(step.target)
                .setContentText(step.textResId)
                .setShowcaseEventListener(new SimpleShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewDidHide(final ShowcaseView view) {
                        if (step.listener != null) {
                            step.listener.onClick(anchor);
                        }
                    }
                })
                .hideOnTouchOutside()
                .build();
    }

    /** Tells the user what the app reads and keeps, with a link to the privacy policy; shown once. */
    public static void showPrivacyNotice(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_notice_title)
                .setMessage(R.string.privacy_notice_text)
                .setNeutralButton(R.string.privacy_notice_policy, (dialog, which) -> IntentHelper.openPrivacyPolicy(activity))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> PreferenceHelper.setPrivacyNoticeShown(true))
                .show();
    }

	@Override
	protected void onNewIntent(final Intent intent) {
        AppLog.log("--- new intent:" + intent.toString());
        setIntent(intent);
        super.onNewIntent(intent);
        if (page instanceof CalendarViewFragment) {
            ((CalendarViewFragment) page).handleIntent(intent);
        }
    }

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerHelper.syncDrawerState();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerHelper.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		drawerHelper.register();
		LocalBroadcastManager.getInstance(this).registerReceiver(openDayReceiver, new IntentFilter(CalendarGridBaseView.ACTION_OPEN_DAY));
	}

	/** A calendar page opened a day (a tap on a text month or week day): the day page comes up on that day. */
	private final BroadcastReceiver openDayReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final Date day = DateTimeUtils.addTimeZoneOffset(new Date(intent.getLongExtra(CalendarGridBaseView.ACTION_OPEN_DAY_EXTRA, 0)));
			setIntent(new Intent(CalendarViewFragment.OPEN_ON_DAY_EXTRA).putExtra(CalendarViewFragment.DAY_FIELD_EXTRA, day.getTime()));
			showPage(ViewType.DAY);
		}
	};

	@Override
	protected final void onResume() {
        AppLog.log("--- MainActivity.onResume");

        if (restartPending) {
            restartPending = false;
            finish();
            startActivity(launchIntent);
        }

        if (currentDate != null && !currentDate.equals(DateTimeUtils.getTodayCalendar())) {
            AppLog.log("--- date changed");
            finish();
            startActivity(launchIntent);
        }

		super.onResume();
	}

	@Override
	protected void onStop() {
		drawerHelper.unregister();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(openDayReceiver);
		try {
			super.onStop();
		} catch (final Exception e) {
			AppLog.error("MainActivity.onStop", e);
		}
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	protected void onPause() {
        AppLog.log("--- MainActivity.onPause");
        setIntent(null);
		super.onPause();
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
        AppLog.log("MainActivity.onSaveInstanceState");

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		outState.putBoolean("IS_ROTATE", true);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected final Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.agenda_choose_account_title)
			                                      .setItems(getAccountNames(), (d, which) -> switchAccount(getAccountNames()[which]))
			                                      .setOnCancelListener(d -> initialize(false, false))
			                                      .create();
			break;
		case 4:
			dialog = Dialogs.createPromptDialog(this);
			break;
		case 6:
			dialog = Dialogs.createBuyDialog(this);
			break;
		case 7:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
			                                      .setTitle(R.string.pref_translate_group)
			                                      .setMessage(R.string.dialog_ask_translate)
			                                      .setPositiveButton(R.string.pref_crowdin_translate_title,
					                                      (d, which) -> { setExpiryFarFuture(); IntentHelper.openUrl(this, getString(R.string.translate_url)); })
			                                      .setNegativeButton(R.string.dialog_button_close, (d, which) -> setExpiryFarFuture())
			                                      .create();
			break;
		case 8:
			final TextView text = new TextView(this);
			text.setPadding(5, 0, 5, 0);
			final SpannableString uservoice_url = new SpannableString(String.format("%s\n\n%s", getString(R.string.pref_uservoice_title),
			        getString(R.string.changelog_content)));
			final int length = getString(R.string.pref_uservoice_title).length();
			uservoice_url.setSpan(new URLSpan(getString(R.string.uservoice_url)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setText(uservoice_url);
			text.setMovementMethod(LinkMovementMethod.getInstance());

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.changelog_title)
					.setPositiveButton(R.string.ok, (d, which) -> PreferenceHelper.setShowChangelog(false))
					.setOnCancelListener(d -> PreferenceHelper.setShowChangelog(false))
					.setView(text)
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	final String[] getAccountNames() {
		final Account[] accounts = accountPicker.getAccounts();
		final String[] accountNames = new String[accounts.length];
		for (int i = 0; i <= accounts.length - 1; i++) {
			accountNames[i] = accounts[i].name;
		}
		return accountNames;
	}

	private void disableBootReceiver() {
		OnBootReceiver.disable(OrganizerApplication.getContext());
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.agenda_menu, menu);
		toCalendarItem = menu.findItem(R.id.agendaActivity_to_calendar);
		toListItem = menu.findItem(R.id.agendaActivity_to_list);

		if(OrganizerApplication.isFullVersion()){
			menu.findItem(R.id.agendaActivity_buy).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void tintMenuIcons(final Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.getIcon() != null) {
				//noinspection deprecation
				item.getIcon().setColorFilter(ThemeColors.forCurrentTheme().brightForegroundColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		AppLog.log("--- on prepare");
		updateMenuItems();
		tintMenuIcons(menu);
		return super.onPrepareOptionsMenu(menu);
	}

    private void showDialogIfNeededForBuy() {
		if (PreferenceHelper.isPromptEnabled()) {
			final Calendar currentDate = Calendar.getInstance();
			if (currentDate.getTimeInMillis() - PreferenceHelper.getRatingQuestionDate().getTimeInMillis() >= 1000L * 60 * 60 * 24 * 13) {
				showDialog(4);
			}
		}
	}

	private void showDialogIfNeededForWhatsNew() {
        if (PreferenceHelper.isChangelogPending()) {
			showDialog(8);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		boolean result = false;
		if (id == R.id.agendaActivity_sync) {
			syncListener.onClick(null);
			result = true;
		}
		else if (id == R.id.agendaActivity_prefs) {
			preferencesListener.onClick(null);
			result = true;
		}
		else if (id == R.id.agendaActivity_deleteallcompleted) {
			deleteCompletedListener.onClick(null);
			result = true;
		}
		else if (id == R.id.agendaActivity_add_task) {
			startActivityForResult(new Intent(this, TaskEditActivity.class), 6);
			result = true;
		}
		else if (id == R.id.agendaActivity_add_event) {
			startActivityForResult(new Intent(this, EventEditActivity.class), 3);
			result = true;
		}
		else if (id == R.id.agendaActivity_to_calendar) {
			showPage(ViewType.CALENDAR);
		}
		else if (id == R.id.agendaActivity_to_list) {
			showPage(ViewType.AGENDA);
		}
		else if (id == R.id.agendaActivity_today) {
			showToday();
			result = true;
		}
		else if (id == R.id.agendaActivity_buy) {
			showDialog(6);
		}
		else if (drawerHelper.drawerToggle.onOptionsItemSelected(item)) {
			result = true;
		}
		return result;
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			updateWidgets();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null); // the hints and the trial's prompt not yet shown
		SyncManager.requestSyncDefault(this);
        releaseViews(getWindow().getDecorView().findViewById(android.R.id.content));
		if (licenseChecker != null) {
			licenseChecker.onDestroy();
		}
		// Спровоцируем очистку памяти
		System.gc();
	}

	private void releaseViews(final View v) {
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                releaseViews(((ViewGroup) v).getChildAt(i));
            }
			((ViewGroup) v).removeAllViews();
		}
	}

	@Override
    public void onMonthChanged(final Calendar date) {
	}

	/** A page came up: it gets the start intent's day; the page this screen hosts (not one nested in it) sends the day or month it shows to the toolbar's subtitle. */
	@Override
	public void attach(final CalendarViewFragment fragment) {
		if (fragment.getParentFragment() == null) {
			fragment.setListener((top, bottom, inTweenAnimation) -> toolbar.setSubtitle(top.trim().isEmpty() ? null : top + ", " + bottom));
		}
		fragment.handleIntent(getIntent());
	}

	/** The licence server's answer: without a licence the buy dialog comes up, saying so. */
	private final class LicenseCallback implements com.google.android.vending.licensing.LicenseCheckerCallback {
		@Override
		public void allow(final int reason) {
		}

		@Override
		public void dontAllow(final int reason) {
			runOnUiThread(() -> {
				if (!isFinishing()) {
					final AlertDialog dialog = (AlertDialog) Dialogs.createBuyDialog(MainActivity.this);
					dialog.setTitle(R.string.licence_refused_title);
					dialog.setMessage(getString(R.string.licence_refused_message));
					dialog.show();
				}
			});
		}

		@Override
		public void applicationError(final int errorCode) {
			AppLog.error("licence check error " + errorCode);
		}
	}
}
