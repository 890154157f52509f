package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import ru.elvoro.organizer.CalendarSource;
import ru.elvoro.organizer.DataListener;
import ru.elvoro.organizer.Dialogs;
import ru.elvoro.organizer.ErrorReporter;
import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.OnBootReceiver;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.Settings2;
import ru.elvoro.organizer.SyncManager;
import ru.elvoro.organizer.TimeProvider;
import ru.elvoro.organizer.WidgetProvider8;
import ru.elvoro.organizer.model.Entry;
import ru.elvoro.organizer.model.agenda.AgendaEventLine;
import ru.elvoro.organizer.model.agenda.AgendaItem;
import ru.elvoro.organizer.model.agenda.AgendaLoader;
import ru.elvoro.organizer.model.agenda.AgendaSource;
import ru.elvoro.organizer.model.agenda.AgendaTaskLine;
import ru.elvoro.organizer.model.agenda.DatedAgendaItem;
import ru.elvoro.organizer.model.agenda.GroupedAgendaSource;
import ru.elvoro.organizer.model.agenda.SimpleAgendaSource;
import ru.elvoro.organizer.model.store.DataStore;
import ru.elvoro.organizer.theme.AppTheme;

public class AgendaActivity extends SherlockFragmentActivity implements CalendarListener {
	// placeholder salt, replace with your own 20 random bytes
	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };
	public String accountName;
	private com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager accountPicker;
	private SyncManager syncManager;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private com.google.android.vending.licensing.LicenseChecker licenseChecker;
	MenuItem toCalendarItem;
	private MenuItem toListItem;
	private DataListener dataListener;
	private Intent launchIntent;
	private boolean twoPane;
    boolean restartPending = false;
	private MainFragmentPagerAdapter pagerAdapter;
    private final RefreshFlag refreshFlag = new RefreshFlag();
	private Handler handler;
	private Calendar currentDate;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("Organizer", "--- AgendaActivity.onCreate");
        this.handler = new Handler();
        this.syncManager = new SyncManager(this);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(AppTheme.getInstance().getActionBarColor()));
		actionBar.setDisplayShowTitleEnabled(false);

        this.launchIntent = getIntent();

		accountPicker = new com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager(this);
		if (Settings2.isAccountMissing()) {
			selectAccount();
		}
		else {
			final boolean rotate = savedInstanceState != null ? savedInstanceState.getBoolean("IS_ROTATE", false) : false;
			initialize(rotate, false);
		}
        this.refreshFlag.reset();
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
		long dialogCreateTime=Settings2.getTranslateDialogTime(-1L);
		if(dialogCreateTime==-1){
			if(getResources().getBoolean(R.bool.availability_of_translation))
				return;
			dialogCreateTime =Settings2.getInstallDate().getTimeInMillis()+endTime;
			Settings2.setTranslateDialogTime(dialogCreateTime);
		}
		if(dialogCreateTime < currentTime) showDialog(7);
	}

	final void setExpiryFarFuture() {
        Settings2.setTranslateDialogTime(TimeProvider.makeDate(3000, 1, 1).getTime());
    }

    private void checkLicense() {
        if (!OrganizerApplication.isDebugBuild() && !OrganizerApplication.isLicenseCheckDisabled()) {
            final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            final LicenseCallback licenseCallback = new LicenseCallback(this);

            licenseChecker = new com.google.android.vending.licensing.LicenseChecker(this, new com.google.android.vending.licensing.ServerManagedPolicy(this,
                    new com.google.android.vending.licensing.AESObfuscator(salt, getPackageName(), deviceId)),
                    "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            licenseChecker.checkAccess(licenseCallback);
        }
    }

    private void checkTrialExpiry() {
        if(!OrganizerApplication.isFullVersion() ) {
	        final Date expiry = Settings2.getTrialExpiry();
	        if (expiry == null) {
	            Settings2.setTrialExpiry(new Date(new Date().getTime() + 1000L * 60 * 60 * 24 * 21));
	        } else if (expiry.getTime() < new Date().getTime()) {
	            showDialog(6);
	        }
        }
    }

    private void scheduleStartupTask() {
        if (OrganizerApplication.isFullVersion() == false) {
            final int delay = 3000;
            new DelayedStartHandler(this).sendEmptyMessageDelayed(0, delay);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        boolean result = true;
        final CalendarFragment calendarFragment = getCalendarFragment();
        if (calendarFragment != null) {
            calendarFragment.onTouched();
        }
        try {
            result = super.dispatchTouchEvent(ev);
        } catch (final IllegalStateException ise) {
            ErrorReporter.report(ise, "AgendaActivity.dispatchTouchEvent", 100);
        }catch (final IllegalArgumentException ise) {
            ErrorReporter.report(ise, "AgendaActivity.dispatchTouchEvent", 100);
        }catch (final ArrayIndexOutOfBoundsException ioobe) {
            ErrorReporter.report(ioobe, "AgendaActivity.dispatchTouchEvent", 100);
        }
        return result;
    }


	private void initAgendaLoader() {
        Logger.log("AgendaActivity.initAdapter");
        Logger.log("AgendaActivity.initAdapter: update agenda loader");
        final AgendaLoader agendaLoader = AgendaLoader.getInstance();
        agendaLoader.init(Settings2.getSelectedCalendars(), createAgendaSource(AgendaLoader.getInstance()));
        agendaLoader.load();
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
		Settings2.setAccountName(name);
		disableBootReceiver();
		enableBootReceiver();
		initialize(false, true);
	}

	private void enableBootReceiver() {
		OnBootReceiver.enable(OrganizerApplication.getContext());
	}

	private void applyBackgroundColor() {
        final View background = findViewById(R.id.agenda_background_canvas);
        if (background != null) {
            background.setBackgroundColor(AppTheme.getInstance().backgroundColor);
        }
    }

    /**
     * Обновление виджета.
     */
	final void updateWidgets() {
		WidgetProvider8.updateAll();
	}

	AgendaFragment getAgendaFragment() {
		return twoPane ? (AgendaFragment) getSupportFragmentManager().findFragmentById(R.id.agenda_fragment) : (AgendaFragment) getSupportFragmentManager().findFragmentByTag(
				makePagerTag(R.id.pager, 0));
	}

	CalendarFragment getCalendarFragment() {
		CalendarFragment calendarFragment = null;
		if (twoPane) {
			calendarFragment = (CalendarFragment) getSupportFragmentManager().findFragmentById(R.id.calendar_fragment);
		}
		else {
			final CompoundFragment compoundFragment = (CompoundFragment) getSupportFragmentManager().findFragmentByTag(makePagerTag(R.id.pager, 1));
			if (compoundFragment != null) {
				calendarFragment = compoundFragment.getCalendarFragment();
			}
		}
		return calendarFragment;
	}

	static String makePagerTag(final int viewPagerId, final int page) {
		return "android:switcher:" + viewPagerId + ":" + page;
	}

	@SuppressLint("NewApi")
    private void initialize(final boolean rotateScreen, final boolean refresh) {
		Logger.log("AgendaActivity.initialize");

		final FragmentManager fragmentManager = getSupportFragmentManager();
		pagerAdapter = new MainFragmentPagerAdapter(fragmentManager, this);
		if (!rotateScreen) {
			initAgendaLoader();
		}
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener);
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
                Settings2.putBoolean("init_agenda", position == 0);
                if (toCalendarItem != null) {
                    updateMenuItems();
					invalidateOptionsMenu();
                }
			}

			@Override
			public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(final int arg0) {
			}
		};

        setupPager();
        applyBackgroundColor();

		currentDate = TimeProvider.today();
		dataListener = new AgendaCallback(this, refresh);
        syncManager.addListener(dataListener);
	}

    final void updateMenuItems() {
		if(pager!=null){
			if (pager.getCurrentItem() == 0) {
				toCalendarItem.setEnabled(true).setVisible(true);
				toListItem.setEnabled(false).setVisible(false);
			}
			else {
				toCalendarItem.setEnabled(false).setVisible(false);
				toListItem.setEnabled(true).setVisible(true);
			}
		}
	}

    private void setupPager() {
        setContentView(R.layout.agenda);
        pager = (ViewPager) findViewById(R.id.pager);
        twoPane = pager == null;
        if (!twoPane) {
            pager.setAdapter(pagerAdapter);
            pager.setOnPageChangeListener(pageChangeListener);
            if (Settings2.getBoolean("init_agenda", false)) {
                pager.setCurrentItem(0);
            }
            else {
                pager.setCurrentItem(1);
            }
        }
    }

	@Override
	protected void onNewIntent(final Intent intent) {
        Logger.log("--- new intent:" + intent.toString());
        setIntent(intent);
        super.onNewIntent(intent);
    }

	@Override
	protected final void onResume() {
        Logger.log("--- AgendaActivity.onResume");
        Logger.info("Organizer", "AgendaActivity.onResume");

        if (restartPending) {
            restartPending = false;
            finish();
            startActivity(launchIntent);
        }

        if (currentDate != null && !currentDate.equals(TimeProvider.today())) {
            Logger.log("Organizer", "--- date changed");
            finish();
            startActivity(launchIntent);
        }

        if (getAgendaFragment() != null) {
            getAgendaFragment().handleIntent(getIntent());
        }

        if (refreshFlag.isRefreshNeeded()) {
            refreshAgenda();
        }
		
		super.onResume();
	}

	@Override
	protected void onStop() {
		try {
			super.onStop();
		} catch (final Exception e) {
			ErrorReporter.report(e, "AgendaActivity.onStop (SherlockFragmentActivity.onStop)", 100);
		}
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	public void onAttachFragment(final Fragment fragment) {
        Logger.log("--- AgendaActivity.onAttachFragment");
		super.onAttachFragment(fragment);

		if (fragment instanceof AgendaFragment) {
			((AgendaFragment) fragment).handleIntent(getIntent());
		}
	}

	@Override
	protected void onPause() {
        Logger.log("--- AgendaActivity.onPause");
        setIntent(null);
		super.onPause();
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
        Logger.log("AgendaActivity.onSaveInstanceState");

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
			                                      .setItems(getAccountNames(), new AccountSelectListener(this))
			                                      .setOnCancelListener(new AccountCancelListener(this))
			                                      .create();
			break;
		case 4:
			dialog = Dialogs.createPromptDialog(this);
			break;
		case 5:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
			                                      .setTitle(R.string.agenda_confirm_delete_all_tasks_title)
			                                      .setMessage(R.string.agenda_confirm_delete_all_tasks_message)
			                                      .setPositiveButton(R.string.dialog_button_delete, new DeleteConfirmListener(this))
			                                      .setNegativeButton(R.string.dialog_button_cancel, new DeleteCancelListener(this))
			                                      .create();
			break;
		case 6:
			dialog = Dialogs.createBuyDialog(this);
			break;
		case 7:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
			                                      .setTitle(R.string.pref_translate_group)
			                                      .setMessage(R.string.dialog_ask_translate)
			                                      .setPositiveButton(R.string.pref_crowdin_translate_title,
					                                      new TranslateConfirmListener(this))
			                                      .setNegativeButton(R.string.dialog_button_close, new TranslateDeclineListener(this))
			                                      .setOnCancelListener(new TranslateCancelListener(this))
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
					.setPositiveButton(R.string.ok, new ChangelogOkListener(this))
					.setOnCancelListener(new ChangelogCancelListener(this))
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

	private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PrefsChangeListener(this);

	public final void openTaskEditorFor(final AgendaItem item) {
		if (item == null || !(item instanceof DatedAgendaItem)) {
			openTaskEditor((Date) null);
		}
		else {
			openTaskEditor(((DatedAgendaItem) item).getDate());
		}
	}

	public final void openTaskEditor(final Date day) {
		final Intent intent = new Intent(this, TaskEditActivity.class);
		if (day != null) {
			final Bundle bundle = new Bundle();
			bundle.putLong("due_date", day.getTime());
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, 6);
	}

	public final void openEventEditorFor(final AgendaItem item) {
		if (item == null || !(item instanceof DatedAgendaItem)) {
			openEventEditor((Date) null);
		}
		else {
			openEventEditor(((DatedAgendaItem) item).getDate());
		}
	}

	public final void openEventEditor(final Date day) {
		final Intent intent = new Intent(this, EventEditActivity.class);
		if (day != null && !TimeProvider.isSameDay(day, new Date())) {
			final Bundle bundle = new Bundle();
			bundle.putLong("NewEventBeginDate", new Date(day.getTime() + 1000L * 60 * 60 * 12).getTime());
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, 3);
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.agenda_menu, menu);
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
				item.getIcon().setColorFilter(AppTheme.getInstance().getMenuIconColor(), PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		Logger.log("--- on prepare");
		updateMenuItems();
		tintMenuIcons(menu);
		return super.onPrepareOptionsMenu(menu);
	}

    private void showDialogIfNeededForBuy() {
		if (Settings2.isPromptEnabled()) {
			final Calendar currentDate = TimeProvider.now();
			if (currentDate.getTimeInMillis() - Settings2.getPromptDate().getTimeInMillis() >= 1000L * 60 * 60 * 24 * 13) {
				showDialog(4);
			}
		}
	}

	private void showDialogIfNeededForWhatsNew() {
        if (Settings2.isChangelogPending()) {
			showDialog(8);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		boolean result = false;
		if (id == R.id.agendaActivity_sync) {
			SyncManager.requestSync();
			result = true;
		}
		else if (id == R.id.agendaActivity_prefs) {
			final Intent settingsActivity = new Intent().setClass(this, OrganizerPrefsActivity.class);
			startActivityForResult(settingsActivity, 0);
			result = true;
		}
		else if (id == R.id.agendaActivity_deleteallcompleted) {
			showDialog(5);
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
			pager.setCurrentItem(1);
		}
		else if (id == R.id.agendaActivity_to_list) {
			pager.setCurrentItem(0);
		}
		else if (id == R.id.agendaActivity_buy) {
			showDialog(6);
		}
		return result;
	}

	final void syncAndRefresh() {
		AgendaLoader.getInstance().setCalendars(Settings2.getSelectedCalendars());
        DataStore.getInstance().setTaskLists(Settings2.getSelectedTaskLists());
		refreshAgenda();
	}

	final void reloadAgendaItems() {
		refreshFlag.reset();
        AgendaLoader.getInstance().setSource(createAgendaSource(AgendaLoader.getInstance()));
	}

	final void refreshAgenda() {
		refreshFlag.reset();
		Logger.log("AgendaActivity.refresh");
		AgendaLoader.getInstance().refresh();
	}

	private AgendaSource createAgendaSource(final AgendaLoader agendaLoader) {
        return Settings2.isSimpleAgenda()
                ? new SimpleAgendaSource(Objects.requireNonNull(agendaLoader), 15, Settings2.getAgendaOptions())
                : new GroupedAgendaSource(Objects.requireNonNull(agendaLoader), 30, 15, Settings2.getAgendaOptions());
    }

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
			case 5:
			case 6:
			case 2:
				refreshAgenda();
				break;
			}
		}
	}

	public final void onItemSelected(final AgendaItem item) {
	}

	public final void handleItemAction(final AgendaItem item) {
		if (item instanceof AgendaEventLine) {
            final AgendaEventLine eventLine = (AgendaEventLine) item;
            final Entry entry = eventLine.getEntry();
            if (entry.isCompletable()) {
                final int action = eventLine.getAction();
                if (action == 1) {
                    CalendarSource.markDone(eventLine.getEntry());
					AgendaLoader.getInstance().markDone(eventLine.getEntry());
                } else if (action == 2) {
                    try {
                        CalendarSource.markUndone(eventLine.getEntry());
                    } catch (final Throwable ignored) {}
                    AgendaLoader.getInstance().markUndone(eventLine.getEntry());
                } else if (action == 0) {
                    try {
                        CalendarSource.delete(eventLine.getEntry());
                    } catch (final Throwable ignored) {
                    }
                    AgendaLoader.getInstance().remove(eventLine.getEntry());
                }
            } else {
                CalendarSource.markDone(entry);
                AgendaLoader.getInstance().markDone(entry);
            }
            updateWidgets();
        } else if (item instanceof AgendaTaskLine) {
            final AgendaTaskLine taskLine = (AgendaTaskLine) item;
            if (taskLine.getAction()==0 && taskLine.getTask().getDueDate()!=null) {
                taskLine.getTask().setDueDate(TimeProvider.fromMillis(taskLine.getTask().getDueDate().getTime()));
                DataStore.getInstance().update(taskLine.getTask());
                AgendaLoader.getInstance().refresh();
            } else {
                DataStore.getInstance().complete(taskLine.getTask());
				AgendaLoader.getInstance().completeTask(taskLine.getTask());
			}
			updateWidgets();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		SyncManager.requestSync();
        this.syncManager.removeListener(this.dataListener);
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
    public void onDateChanged(final Calendar date) {
	}

	final void postRefresh() {
		handler.post(new DeferredRefresh(this));
	}
}
