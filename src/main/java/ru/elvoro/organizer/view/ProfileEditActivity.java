/*
 * Creates or edits a profile made of a name, a show-birthdays flag, the checked task list ids and
 * the checked calendar ids. The two static factories build its intents: one carries a stored
 * profile id, and the other carries a new profile's flag and id lists as comma-joined strings.
 * loadProfile fills the activity fields from whichever form arrived, and EntryAdapter, built
 * afterwards, hands those same fields to SettingsAdapter.populateItems for the rows. Back and the
 * save menu item store the result through PreferenceHelper and DrawerUpdater.apply, cancel leaves
 * without storing, and remove deletes a stored profile.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.api.client.util.Strings;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

import app.agenda.DrawerUpdater;
import app.agenda.LineBase;
import app.agenda.ReadContactsLine;

import app.ui.BaseListAdapter;
import app.ui.BaseToolbarActivity;
import app.ui.SettingsAdapter;

import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

public class ProfileEditActivity extends BaseToolbarActivity {
    /**
     * Joins the id lists in createNewProfileIntent and splits them again in loadProfile.
     */
    public static final char LIST_SEPARATOR = ',';
    public static final String EXTRA_EDIT_PROFILE_ID = "ru.elvoro.organizer.view.ProfileEditActivity.KEY_EDIT_PROFILE_ID";
    public static final String EXTRA_NEW_PROFILE_SHOW_BIRTHDAYS = "ru.elvoro.organizer.view.ProfileEditActivity.KEY_NEW_PROFILE_IS_SHOW_BIRTHDAYS";
    public static final String EXTRA_CHECKED_TASK_LISTS = "ru.elvoro.organizer.view.ProfileEditActivity.ACTION_NEW_PROFILE_CHECKED_TASK_LISTS";
    public static final String EXTRA_CHECKED_CALENDARS = "ru.elvoro.organizer.view.ProfileEditActivity.ACTION_NEW_PROFILE_CHECKED_CALENDARS";

    /**
     * Set to -1 when the intent carries no profile id, which marks a new profile.
     */
    public int profileId;
    public boolean isNewProfile;
    public StylableEditText titleEdit;
    /**
     * These list objects are passed to SettingsAdapter.populateItems and later copied into the
     * saved profile.
     */
    public final ArrayList<Long> checkedTaskListIds = new ArrayList<>();
    public final ArrayList<Long> checkedCalendarIds = new ArrayList<>();
    /**
     * Updated by showBirthdaysListener and written to the profile's showAll.
     */
    public boolean showBirthdays = false;

    public final ReadContactsLine.ToggleListener showBirthdaysListener = new ReadContactsLine.ToggleListener() {
        @Override
        public void onToggle(boolean checked) {
            showBirthdays = checked;
        }
    };

    /**
     * A new profile was never stored, so remove just closes without saving it.
     */
    public final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!isNewProfile){
                PreferenceHelper.removeProfile(profileId);
            }
            finish();
        }
    };

    public ProfileEditActivity() {
        super(0);
    }

    public static Intent createEditIntent(Context context, int profileId) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_EDIT_PROFILE_ID, profileId);

        Intent intent = new Intent(context, ProfileEditActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Example: task list ids [3, 17] become "3,17", and an empty list becomes "", which
     * loadProfile skips.
     */
    public static Intent createNewProfileIntent(Context context, boolean showBirthdays, List<Long> taskListsIds, List<Long> calendarIds) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_NEW_PROFILE_SHOW_BIRTHDAYS, showBirthdays);
        bundle.putString(EXTRA_CHECKED_TASK_LISTS, Joiner.on(LIST_SEPARATOR).join(taskListsIds));
        bundle.putString(EXTRA_CHECKED_CALENDARS, Joiner.on(LIST_SEPARATOR).join(calendarIds));

        Intent intent = new Intent(context, ProfileEditActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.profile_edit;
    }

    @Override
    public int getTitleResId() {
        return R.string.profile_edit_actionbar_title;
    }

    /**
     * Back always saves before closing; with an empty name, saveProfile stores nothing and the
     * screen still closes.
     */
    @Override
    public final void onBackPressed() {
        saveProfile();
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be found before loadProfile, which writes the stored name into it.
        titleEdit = (StylableEditText) findViewById(R.id.profile_edit_title);

        // Has to run before EntryAdapter is built, because the adapter reads showBirthdays and the
        // id lists in its constructor.
        loadProfile();

        final ListView list = (ListView) findViewById(R.id.profile_edit_list);
        list.setAdapter(new EntryAdapter());

        final View removeButton = findViewById(R.id.profile_edit_remove);
        removeButton.setOnClickListener(removeClickListener);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class handles take precedence over save and cancel.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        final int itemId = item.getItemId();
        if (itemId == R.id.commandline_save) {
            saveProfile();
            finish();
            return true;
        }
        if (itemId == R.id.commandline_cancel) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Returns before storing anything, setting a result or showing the toast when the name is
     * empty. A new profile goes to addProfile; an existing one keeps its id and goes to
     * saveProfile. apply() runs after either store, and RESULT_OK is then set.
     */
    private void saveProfile() {
        final String name = titleEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        final DrawerUpdater profile = new DrawerUpdater();
        profile.profileName = name;
        profile.showAll = showBirthdays;
        profile.calendarIds.addAll(checkedCalendarIds);
        profile.ids.addAll(checkedTaskListIds);
        if (isNewProfile) {
            PreferenceHelper.addProfile(profile);
        } else {
            profile.profileId = profileId;
            PreferenceHelper.saveProfile(profile);
        }
        profile.apply();
        setResult(RESULT_OK);
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_LONG).show();
    }

    public final void loadProfile() {
        final Intent intent = getIntent();
        // -1 is the default when the edit extra is absent, as with createNewProfileIntent.
        profileId = intent.getIntExtra(EXTRA_EDIT_PROFILE_ID, -1);
        isNewProfile = profileId == -1;

        if (isNewProfile) {
            showBirthdays = intent.getBooleanExtra(EXTRA_NEW_PROFILE_SHOW_BIRTHDAYS, false);
            final String checkedTaskListsString = intent.getStringExtra(EXTRA_CHECKED_TASK_LISTS);
            if (!Strings.isNullOrEmpty(checkedTaskListsString)) {
                // Splitter keeps empty pieces, so "3,,17" yields "3", "", "17", and the empty one
                // is skipped. The ids written by Joiner are plain decimal, so Long.decode and
                // Long.valueOf read them the same way.
                for (String value : Splitter.on(LIST_SEPARATOR).split(checkedTaskListsString)) {
                    if (!"".equals(value)) {
                        checkedTaskListIds.add(Long.decode(value));
                    }
                }
            }

            final String checkedCalendars = intent.getStringExtra(EXTRA_CHECKED_CALENDARS);
            if (!Strings.isNullOrEmpty(checkedCalendars)) {
                for (String value : Splitter.on(LIST_SEPARATOR).split(checkedCalendars)) {
                    if (!"".equals(value)) {
                        checkedCalendarIds.add(Long.valueOf(value));
                    }
                }
            }

            // On tablets the remove button is also shown for a new profile, where it just discards
            // the edit.
            if (getResources().getBoolean(R.bool.isTablet)) {
                configureLayout();
            }
        } else {
            final DrawerUpdater profile = PreferenceHelper.getProfile(profileId);
            // A stored profile that no longer exists closes the screen.
            if (profile == null) {
                finish();
                return;
            }
            titleEdit.setText(profile.profileName);
            showBirthdays = profile.showAll;
            checkedTaskListIds.addAll(profile.ids);
            checkedCalendarIds.addAll(profile.calendarIds);
            configureLayout();
        }
    }

    /** Shows the remove button: for a stored profile, and on tablets, where it also discards a new one. */
    public final void configureLayout() {
        findViewById(R.id.profile_edit_remove).setVisibility(View.VISIBLE);
    }

    /**
     * Rows are built once in the constructor from the loaded state, the item id is the row
     * position, and views come from BaseListAdapter.getItemView.
     */
    public class EntryAdapter extends BaseAdapter {
        public final ArrayList<LineBase> items = new ArrayList<LineBase>();

        public EntryAdapter() {
            SettingsAdapter.populateItems(ProfileEditActivity.this, items, showBirthdays, showBirthdaysListener,
                    checkedTaskListIds, null, checkedCalendarIds, null, null, null);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int id_) {
            return items.get(id_);
        }

        @Override
        public long getItemId(int id_) {
            return id_;
        }

        @Override
        public View getView(int id_, View view_, ViewGroup parent_) {
            return BaseListAdapter.getItemView(items, id_, parent_);
        }
    };
}
