/*
 * Lets the user rename calendars, recolor them and switch their sync on or off, grouped under
 * their accounts. buildAccountViews reads the cached calendars from EventHelper and wraps each in
 * a CalendarItem that holds its pending edits. It groups items by account name and type and
 * inflates one row per calendar inside one section per account. Row listeners write changes only
 * into the CalendarItem, so nothing reaches the provider until saveChanges runs from Back or the
 * save command; cancel finishes without saving. saveChanges writes only what differs from the
 * cache, then reloads it and broadcasts a change.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.time.TextFormatter;

import java.util.ArrayList;
import java.util.List;

import app.dialog.ColorPickerDialog;
import app.ui.BaseToolbarActivity;

import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.model.Calendar;
import ru.elvoro.organizer.trial.R;

public class CalendarsEditActivity extends BaseToolbarActivity {
    /**
     * Filled by buildAccountViews in the order EventHelper returns calendars; saveChanges walks it
     * to find every edited calendar.
     */
    public final ArrayList<CalendarItem> calendarItems = new ArrayList<>();
    /**
     * Used by buildAccountViews when styling account titles, so onCreate must set it first.
     */
    public int defaultTextColor;

    public CalendarsEditActivity() {
        super(0);
    }

    /**
     * Static entry point used by SyncCheckedListener to refresh a row's sync label.
     */
    public static String getSyncText(CalendarsEditActivity activity, CalendarItem item) {
        return activity.getSyncStatus(item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.calendars_edit;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    public final void buildAccountViews() {
        LinearLayout accountLayout = (LinearLayout) findViewById(R.id.calendars_edit_accounts);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // group calendars by account name and account type
        ArrayList<AccountGroup> accountGroups = new ArrayList<>();
        // Groups are found by a linear scan on both account name and type, so two accounts with
        // the same name but different types stay apart. Section order follows the first calendar
        // seen for each account.
        for (Calendar calendar : EventHelper.getCalendars()) {
            CalendarItem item = new CalendarItem(this, calendar);
            calendarItems.add(item);

            String account = calendar.accountName;
            String provider = calendar.accountType;

            boolean found = false;
            for (AccountGroup group : accountGroups) {
                if (group.accountName.equals(account) && group.accountType.equals(provider)) {
                    group.calendars.add(item);
                    found = true;
                    break;
                }
            }
            if (!found) {
                AccountGroup group = new AccountGroup(account, provider);
                group.calendars.add(item);
                accountGroups.add(group);
            }
        }

        for (AccountGroup group : accountGroups) {
            View accountView = inflater.inflate(R.layout.account_calendars_edit, null);
            AccountViewHolder holder = new AccountViewHolder(accountView, group);
            holder.itemView.setTag(holder);
            holder.titleView.setTag(holder);
            holder.calendarsContainer.setTag(holder);

            // Only the type com.google gets a friendly label; any other account type is shown as
            // its raw string.
            String accountType = group.accountType.equals("com.google") ? "Google" : group.accountType;
            CharSequence accountName = TextFormatter.format(group.accountName.toUpperCase(), accountType, defaultTextColor);
            holder.titleView.setText(accountName);

            holder.calendarsContainer.removeAllViews();
            for (CalendarItem item : group.calendars) {
                View calendarView = inflater.inflate(R.layout.calendar_edit, null);
                CalendarViewHolder calendarHolder = new CalendarViewHolder(calendarView, item);
                calendarHolder.itemView.setTag(calendarHolder);
                calendarHolder.colorView.setTag(calendarHolder);
                calendarHolder.titleEdit.setTag(calendarHolder);
                calendarHolder.syncDescription.setTag(calendarHolder);
                calendarHolder.syncCheckBox.setTag(calendarHolder);

                calendarHolder.colorView.setBackgroundColor(item.color);
                calendarHolder.titleEdit.setText(item.title);
                calendarHolder.syncDescription.setText(getSyncStatus(item));
                // Description text is four fifths of the title size in pixels; for example, a 20
                // px title gives a 16 px line.
                calendarHolder.syncDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, calendarHolder.titleEdit.getTextSize() * 4 / 5);
                calendarHolder.syncCheckBox.setChecked(item.synced);

                // A picker is offered only when there is more than one color to choose. The fixed
                // palette has 24 entries, so only provider-colored calendars with at most one
                // option lose it.
                if (item.colorOptions.length > 1) {
                    calendarHolder.colorView.setOnClickListener(new ColorClickListener(calendarHolder));
                } else {
                    calendarHolder.colorTriangle.setVisibility(View.INVISIBLE);
                }

                // Listeners are attached after the initial text and check state are set, so
                // filling in the row does not mark anything as edited.
                calendarHolder.titleEdit.addTextChangedListener(new TitleTextWatcher(calendarHolder));
                calendarHolder.syncCheckBox.setOnCheckedChangeListener(new SyncCheckedListener(calendarHolder));

                // Read-only calendars keep their color and sync controls; only the title field is
                // disabled.
                if (item.readOnly) {
                    calendarHolder.titleEdit.setEnabled(false);
                }

                holder.calendarsContainer.addView(calendarView);
            }
            accountLayout.addView(accountView);
        }
    }

    public final String getSyncStatus(CalendarItem item) {
        return getString(item.synced ? R.string.synced : R.string.not_synced);
    }

    /**
     * Each item is compared with the cached calendar of the same id. Title and sync state are
     * written together in one call when either differs, and color is written separately. The
     * changed flag leads to a single cache reload and local broadcast after the loop, however many
     * calendars changed.
     */
    public final void saveChanges() {
        boolean sendChangedMessage = false;
        List<EventHelper.ColorEntry> colorOptions = EventHelper.getCalendarColors(this);
        for (CalendarItem item : calendarItems) {
            Calendar calendar = EventHelper.getCalendar(item.id);
            if (calendar != null) {
                if (calendar.syncEvents != item.synced || !calendar.title.equals(item.title)) {
                    EventHelper.updateCalendarTitleAndSync(item.id, item.title, item.synced);
                    sendChangedMessage = true;
                }
                if (calendar.color != item.color) {
                    // Calendars that use provider color keys are stored by key: the chosen color
                    // is matched against getCalendarColors, and the first entry with that color
                    // supplies the key. If no entry matches, nothing is written here, though the
                    // changed flag is still set below.
                    if (item.colorSynced) {
                        for (EventHelper.ColorEntry colorOption : colorOptions) {
                            if (colorOption.color == item.color) {
                                EventHelper.updateCalendarColorKey(this, calendar.calendarId, colorOption.key);
                                break;
                            }
                        }
                    } else {
                        // Calendars without a color key store the raw color value.
                        EventHelper.setCalendarColor(this, calendar.calendarId, item.color);
                    }
                    sendChangedMessage = true;
                }
            } else {
                // An item whose calendar is no longer in the cache is not written, but it still
                // forces the reload and broadcast.
                sendChangedMessage = true;
            }
        }
        if (sendChangedMessage) {
            EventHelper.reloadCalendars(); // the pages and the drawer read the edit from the cache when the main screen starts
            Intent intent = new Intent("ru.elvoro.organizer.events.calendarschanged");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Back saves rather than discards; only the cancel menu item leaves without writing.
     */
    @Override
    public final void onBackPressed() {
        saveChanges();
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A throwaway text view supplies the theme's default text color before any account title
        // is built.
        defaultTextColor = new StylableTextView(this).getCurrentTextColor();
        buildAccountViews();
        adjustSoftInput();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Returns early when the base toolbar activity has already handled the item.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();

        if (id == R.id.commandline_save) {
            saveChanges();
            finish();
            return true;
        }

        if (id == R.id.commandline_cancel) {
            finish();
            return true;
        }

        return false;
    }

    /**
     * Collects the items that share one account name and type. Both strings are compared with
     * equals on the group's side, so a group's name and type must not be null.
     */
    public static class AccountGroup {
        public final ArrayList<CalendarItem> calendars = new ArrayList<>();
        public final String accountName;
        public final String accountType;

        public AccountGroup(String account, String provider) {
            accountName = account;
            accountType = provider;
        }
    }

    /**
     * Holds one calendar's editable state, copied from the cached Calendar at construction.
     * Listeners change color, title and synced, and saveChanges compares them back against the
     * cache.
     */
    public static class CalendarItem {
        // palette offered for calendars without provider color options
        public static final int[] COLORS = {-618062, -3312410, -5997854, -4989844, -267901, -339611, -7151168, -6299161,
                -6306073, -11958553, -6644481, -4613377, -4013374, -5475746, -3118236, -509406, -370884, -35529, -21178,
                -12396910, -15292571, -8662712, -3490369, -3365204};
        public final long id;
        public final boolean readOnly;
        public final int[] colorOptions;
        public int color;
        public boolean colorSynced;
        public String title;
        public boolean synced;

        public CalendarItem(Context context, Calendar calendar) {
            id = calendar.calendarId;
            color = calendar.color;
            colorSynced = calendar.hasColorKey();
            title = calendar.title;
            synced = calendar.syncEvents;
            // access levels below 700 (owner) cannot rename the calendar
            readOnly = calendar.accessLevel < CalendarContract.Calendars.CAL_ACCESS_OWNER;
            // With a color key, the choices are the provider's color entries for this calendar, in
            // the order EventHelper returns them; otherwise every such item shares the same COLORS
            // array.
            if (colorSynced) {
                List<EventHelper.ColorEntry> colorOptionList = EventHelper.getColorOptionsFor(context, calendar);
                colorOptions = new int[colorOptionList.size()];
                for (int i = 0; i < colorOptionList.size(); i++) {
                    colorOptions[i] = colorOptionList.get(i).color;
                }
            } else {
                colorOptions = COLORS;
            }
        }
    }

    /**
     * Updates the pending sync flag and the row's label together, so the label always matches the
     * checkbox.
     */
    public class SyncCheckedListener implements CompoundButton.OnCheckedChangeListener {
        public final CalendarViewHolder holder;

        public SyncCheckedListener(CalendarViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CalendarItem item = holder.item;
            item.synced = isChecked;
            holder.syncDescription.setText(getSyncText(CalendarsEditActivity.this, item));
        }
    }

    public class ColorClickListener implements View.OnClickListener {
        /**
         * Created once per listener, so every dialog opened from the same row writes the picked
         * color into that row's item and swatch; colorName is not used.
         */
        public final ColorPickerDialog.ColorSelectListener colorCallback = new ColorPickerDialog.ColorSelectListener() {
            @Override
            public void onColorSelected(int color, String colorName) {
                holder.item.color = color;
                holder.colorView.setBackgroundColor(color);
            }
        };
        public final CalendarViewHolder holder;

        public ColorClickListener(CalendarViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The dialog starts on the item's current color and offers only that item's color
            // options.
            ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(CalendarsEditActivity.this);
            CalendarItem item = holder.item;
            builder.selectedColor = item.color;
            builder.colorChoices = item.colorOptions;
            builder.listener = colorCallback;
            builder.show();
        }
    }

    /**
     * Only afterTextChanged does any work: it copies the whole text into the item on each edit, so
     * the item always holds the field's current title.
     */
    public static class TitleTextWatcher implements TextWatcher {
        public final CalendarViewHolder holder;

        public TitleTextWatcher(CalendarViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            holder.item.title = s.toString();
        }
    }

    /**
     * Bundles one inflated account section with its group; buildAccountViews also sets it as the
     * tag of the section and of its title and list views.
     */
    public static class AccountViewHolder {
        public final StylableTextView titleView;
        public final LinearLayout calendarsContainer;
        public final View itemView;
        public AccountGroup group;

        public AccountViewHolder(View itemView, AccountGroup group) {
            this.group = group;
            this.itemView = itemView;
            this.titleView = itemView.findViewById(R.id.account_calendars_title);
            this.calendarsContainer = itemView.findViewById(R.id.account_calendars_list);
        }

    }

    /**
     * Binds one calendar row's views to its item; buildAccountViews sets the holder as the tag of
     * each of these views.
     */
    public static class CalendarViewHolder {
        public final StylableEditText titleEdit;
        public final View colorView;
        public final View colorTriangle;
        public final StylableTextView syncDescription;
        public final StylableCheckBox syncCheckBox;

        public final View itemView;
        public CalendarItem item;

        public CalendarViewHolder(View itemView, CalendarItem item) {
            this.item = item;
            this.itemView = itemView;
            titleEdit = itemView.findViewById(R.id.calendar_title);
            colorView = itemView.findViewById(R.id.calendar_color);
            colorTriangle = itemView.findViewById(R.id.calendar_color_triangle);
            syncDescription = itemView.findViewById(R.id.calendar_sync_description);
            syncCheckBox = itemView.findViewById(R.id.calendar_sync);
        }
    }
}
