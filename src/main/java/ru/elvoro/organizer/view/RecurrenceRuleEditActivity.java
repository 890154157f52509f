/*
 * Lets the user edit a recurrence rule string for an event or a task. onCreate reads the rule, a
 * positive start value and an event flag from the launching intent, binds and fills the views,
 * then hands the rule to loadRule, which turns it into spinner, checkbox and radio states.
 * Listeners on those widgets call updateVisibilities, so only the controls that fit the chosen
 * frequency and end type are shown. buildRuleString reads the same widgets back into a
 * RecurrenceRule, and sendRuleResult returns its string as the rrule extra on save or back.
 * endDate and startTime are state shared by loading, the date picker and building.
 */
package ru.elvoro.organizer.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import agenda.RecurrenceRule;

import app.dialog.DialogFactory;

import app.ui.BaseToolbarActivity;

import app.ui.KeyedTitle;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;

public final class RecurrenceRuleEditActivity extends BaseToolbarActivity {
    @NotNull public static final String RRULE_EXTRA = "rrule";
    @NotNull public static final String DTSTART_EXTRA = "dtstart";
    @NotNull public static final String IS_EVENT_EXTRA = "is_event";

    /**
     * These values are positions in the repeats spinner, so they must follow the order of entries
     * that populateRepeatsSpinner loads; buildRuleString, loadRule and updateVisibilities all
     * switch on them.
     */
    public static final int REPEAT_DAILY = 0;
    public static final int REPEAT_WEEKLY = 1;
    public static final int REPEAT_MONTHLY = 2;
    public static final int REPEAT_YEARLY = 3;

    // Positions in the weekday ordinal spinner
    public static final int WEEKDAY_POSITION_ANY = 0;
    public static final int WEEKDAY_POSITION_FIRST = 1;
    public static final int WEEKDAY_POSITION_SECOND = 2;
    public static final int WEEKDAY_POSITION_THIRD = 3;
    public static final int WEEKDAY_POSITION_FOURTH = 4;
    public static final int WEEKDAY_POSITION_FIFTH = 5;
    public static final int WEEKDAY_POSITION_LAST = 6;
    public static final int WEEKDAY_POSITION_SECOND_TO_LAST = 7;
    public static final int WEEKDAY_POSITION_THIRD_TO_LAST = 8;
    public static final int WEEKDAY_POSITION_FOURTH_TO_LAST = 9;
    public static final int WEEKDAY_POSITION_FIFTH_TO_LAST = 10;


    /**
     * DEFAULT_POSITION is the "any" entry of a weekday spinner, for which getWeekdayCode returns
     * null. The POSITION_* values index the ends-type spinner: no end, a count, or an until date.
     */
    public static final int DEFAULT_POSITION = 0;
    public static final int POSITION_NONE = 0;
    public static final int POSITION_ONE = 1;
    public static final int POSITION_TWO = 2;

    /**
     * Written into an empty occurrences box whenever the repeats selection changes, so a switch to
     * the count end type never starts blank.
     */
    public static final int DEFAULT_OCCURRENCE_COUNT = 5;

    // Maps a weekday ordinal of the rule to its position in the weekday spinner
    public static final SparseIntArray WEEKDAY_CODES;

    static {
        // Keys are rule ordinals 1..5 and -1..-5, and values are spinner positions 1..10. Position
        // 0 never occurs as a value, so bindWeekSpinner can use 0 as its not-found default.
        WEEKDAY_CODES = new SparseIntArray();

        WEEKDAY_CODES.append(1, WEEKDAY_POSITION_FIRST);
        WEEKDAY_CODES.append(2, 2);
        WEEKDAY_CODES.append(3, WEEKDAY_POSITION_THIRD);
        WEEKDAY_CODES.append(4, WEEKDAY_POSITION_FOURTH);
        WEEKDAY_CODES.append(5, WEEKDAY_POSITION_FIFTH);
        WEEKDAY_CODES.append(-1, WEEKDAY_POSITION_LAST);
        WEEKDAY_CODES.append(-2, WEEKDAY_POSITION_SECOND_TO_LAST);
        WEEKDAY_CODES.append(-3, WEEKDAY_POSITION_THIRD_TO_LAST);
        WEEKDAY_CODES.append(-4, WEEKDAY_POSITION_FOURTH_TO_LAST);
        WEEKDAY_CODES.append(-5, WEEKDAY_POSITION_FIFTH_TO_LAST);
    }

    /**
     * Set from the intent in onCreate before loadRule runs; it decides whether the until date is
     * shifted by a day in both directions.
     */
    public boolean isEvent = false;
    @SuppressWarnings("FieldCanBeLocal") public StylableSpinner repeatsSpinner;
    public StylableSpinner intervalValueSpinner;
    public StylableSpinner endsTypeSpinner;
    public EditText occurrencesInput;
    public StylableTextView occurrencesLabel;
    public StylableButton endDateButton;

    /**
     * Null until an until rule is loaded, the ends-type listener sets a default, or the picker
     * sets a date; buildRuleString reads it only for POSITION_TWO.
     */
    public Date endDate;
    /**
     * Comes from DTSTART_EXTRA and is always positive after onCreate; buildRuleString passes it as
     * the by-month-day value for monthly rules.
     */
    public int startTime;

    public StylableCheckBox mondayBox;
    public StylableCheckBox tuesdayBox;
    public StylableCheckBox wednesdayBox;
    public StylableCheckBox thursdayBox;
    public StylableCheckBox fridayBox;
    public StylableCheckBox saturdayBox;
    public StylableCheckBox sundayBox;

    public StylableSpinner mondayWeekSpinner;
    public StylableSpinner tuesdayWeekSpinner;
    public StylableSpinner wednesdayWeekSpinner;
    public StylableSpinner thursdayWeekSpinner;
    public StylableSpinner fridayWeekSpinner;
    public StylableSpinner saturdayWeekSpinner;
    public StylableSpinner sundayWeekSpinner;

    public ViewGroup weeklyGroup;
    public ViewGroup monthlyGroup;
    public RadioButton monthByDayRadio;
    public RadioButton monthByWeekdayRadio;

    /**
     * Stores the result before finish, so the caller receives the built rule.
     */
    @NotNull public final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            sendRuleResult();
            finish();
        }
    };
    /**
     * Finishes without calling setResult, so the caller gets the activity's default cancelled
     * result.
     */
    @NotNull public final View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            finish();
        }
    };

    public RecurrenceRuleEditActivity() {
        super(0);
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden views keep their space and the layout does not
     * shift when options toggle.
     */
    public static void setViewVisible(@NotNull final View view, final boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Must run before any other method here, since every other method reads these fields; onCreate
     * calls it first.
     */
    private void bindViews() {
        repeatsSpinner = (StylableSpinner) findViewById(R.id.recurrence_edit_repeats);
        intervalValueSpinner = (StylableSpinner) findViewById(R.id.recurrence_edit_repeats_interval_value);
        endsTypeSpinner = (StylableSpinner) findViewById(R.id.recurrence_edit_repeats_ends_type);
        occurrencesInput = (EditText) findViewById(R.id.recurrence_edit_repeats_ends_occurrences);
        occurrencesLabel = (StylableTextView) findViewById(R.id.recurrence_edit_repeats_ends_occurrences_text);
        endDateButton = (StylableButton) findViewById(R.id.recurrence_edit_repeats_ends_on_date);

        weeklyGroup = (ViewGroup) this.findViewById(R.id.recurrence_edit_repeats_interval_weekly_group);
        mondayBox = (StylableCheckBox) this.findViewById(R.id.recurrence_edit_repeats_monday);
        tuesdayBox = (StylableCheckBox) this.findViewById(R.id.recurrence_edit_repeats_tuesday);
        wednesdayBox = (StylableCheckBox) this.findViewById(R.id.recurrence_edit_repeats_wednesday);
        thursdayBox = (StylableCheckBox) this.findViewById(R.id.recurrence_edit_repeats_thurday);
        fridayBox = (StylableCheckBox) this.findViewById(R.id.recurrence_edit_repeats_friday);
        saturdayBox = (StylableCheckBox) this.findViewById(R.id.recurrence_edit_repeats_saturday);
        sundayBox = (StylableCheckBox) this.findViewById(R.id.recurrence_edit_repeats_sunday);
        mondayWeekSpinner = (StylableSpinner) this.findViewById(R.id.recurrence_edit_repeats_weeks_monday);
        tuesdayWeekSpinner = (StylableSpinner) this.findViewById(R.id.recurrence_edit_repeats_weeks_tuesday);
        wednesdayWeekSpinner = (StylableSpinner) this.findViewById(R.id.recurrence_edit_repeats_weeks_wednesday);
        thursdayWeekSpinner = (StylableSpinner) this.findViewById(R.id.recurrence_edit_repeats_weeks_thurday);
        fridayWeekSpinner = (StylableSpinner) this.findViewById(R.id.recurrence_edit_repeats_weeks_friday);
        saturdayWeekSpinner = (StylableSpinner) this.findViewById(R.id.recurrence_edit_repeats_weeks_saturday);
        sundayWeekSpinner = (StylableSpinner) this.findViewById(R.id.recurrence_edit_repeats_weeks_sunday);

        monthlyGroup = (ViewGroup) this.findViewById(R.id.recurrence_edit_repeats_interval_monthly_group);
        monthByDayRadio = (RadioButton) this.findViewById(R.id.recurrence_edit_repeats_month_daymonth);
        monthByWeekdayRadio = (RadioButton) this.findViewById(R.id.recurrence_edit_repeats_month_dayweek);
    }

    /**
     * Creates a fresh rule and fills it from the current widget state, then serializes it.
     * Frequency-specific parts come first, then the interval, then the end condition.
     */
    @NotNull
    public final String buildRuleString() {
        @NotNull final RecurrenceRule rrule = RecurrenceRule.create(this, isEvent);
        @NotNull final String frequency;
        switch (repeatsSpinner.getSelectedItemPosition()) {
            case REPEAT_DAILY: {
                frequency = "DAILY";
                break;
            }
            case REPEAT_WEEKLY: {
                frequency = "WEEKLY";
                fillWeeklyRule(rrule);
                break;
            }
            case REPEAT_MONTHLY: {
                frequency = "MONTHLY";
                // Monthly by weekday reuses the weekly checkboxes and ordinal spinners, for
                // example the second Tuesday. Otherwise the rule repeats on the day given by
                // startTime.
                if (monthByWeekdayRadio.isChecked()) {
                    fillWeeklyRule(rrule);
                } else {
                    rrule.setByMonthDay(startTime);
                }
                break;
            }
            case REPEAT_YEARLY: {
                frequency = "YEARLY";
                break;
            }
            // Reached when the spinner has no valid selection, for example
            // AdapterView.INVALID_POSITION (-1).
            default: {
                throw new IllegalStateException();
            }
        }
        rrule.setFrequency(frequency);
        // The interval comes from the KeyedTitle key (1..60), not from the spinner position.
        rrule.setInterval(((KeyedTitle) intervalValueSpinner.getSelectedItem()).getKey());
        switch (endsTypeSpinner.getSelectedItemPosition()) {
            // No end condition: neither count nor until is set.
            case POSITION_NONE: {
                // do nothing
                break;
            }
            case POSITION_ONE: {
                @SuppressWarnings("ConstantConditions")
                final String text = occurrencesInput.getText().toString();
                // An empty box yields a count of 1, and "12" yields 12. Non-numeric text makes
                // Integer.valueOf throw NumberFormatException.
                rrule.setCount(text.length() == 0 ? Integer.valueOf(1) : Integer.valueOf(text));
                break;
            }
            case POSITION_TWO: {
                // For events, the until date is moved 86400000 ms (24 hours) later, and loadRule
                // subtracts the same amount. A picked midnight of day D is stored as D+1 and shows
                // as D again on reload.
                rrule.setUntil(isEvent ? new Date(endDate.getTime() + 86400000L) : endDate);
                break;
            }
        }

        return rrule.toRRuleString();
    }

    /**
     * Reverse lookup in WEEKDAY_CODES from spinner position to rule ordinal. Position 0 gives
     * null, position 6 gives -1, and position 2 gives 2. The scan is linear over the ten entries.
     */
    @Nullable
    public final Integer getWeekdayCode(final StylableSpinner spinner) {
        final int position = spinner.getSelectedItemPosition();
        if (position == DEFAULT_POSITION) {
            return null;
        }
        int i = 0;
        while (i <= WEEKDAY_CODES.size() - 1) {
            if (WEEKDAY_CODES.valueAt(i) == position) {
                return WEEKDAY_CODES.keyAt(i);
            }

            i++;
        }
        // Any position not in the table also gives a null ordinal.
        return null;
    }

    /**
     * Passes each day's checked state together with its spinner ordinal; the ordinal is read even
     * for unchecked days, and RecurrenceRule decides how to use it.
     */
    public final void fillWeeklyRule(@NotNull final RecurrenceRule rrule) {
        rrule.setMondayRule(mondayBox.isChecked(), getWeekdayCode(mondayWeekSpinner));
        rrule.setTuesdayRule(tuesdayBox.isChecked(), getWeekdayCode(tuesdayWeekSpinner));
        rrule.setWednesdayRule(wednesdayBox.isChecked(), getWeekdayCode(wednesdayWeekSpinner));
        rrule.setThursdayRule(thursdayBox.isChecked(), getWeekdayCode(thursdayWeekSpinner));
        rrule.setFridayRule(fridayBox.isChecked(), getWeekdayCode(fridayWeekSpinner));
        rrule.setSaturdayRule(saturdayBox.isChecked(), getWeekdayCode(saturdayWeekSpinner));
        rrule.setSundayRule(sundayBox.isChecked(), getWeekdayCode(sundayWeekSpinner));
    }

    /**
     * Shared by all weekday checkboxes and both month radios; any toggle re-evaluates which
     * controls are visible.
     */
    public final CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            updateVisibilities();
        }
    };

    /**
     * The box is checked exactly when the rule has an entry for that day. The listener is attached
     * after setChecked, so loading does not trigger updateVisibilities for each box.
     */
    public final void bindCheckBox(@NotNull final View checkBox, final RecurrenceRule.ByDayRule rule) {
        @NotNull final StylableCheckBox box = (StylableCheckBox) checkBox;
        box.setChecked(rule != null);
        box.setOnCheckedChangeListener(checkChangedListener);
    }

    /**
     * Loads the ordinal list and selects the entry matching the rule's ordinal. The first entry is
     * used when the rule has no entry or no ordinal for that day.
     */
    public final void bindWeekSpinner(@NotNull final StylableSpinner spinner, final RecurrenceRule.ByDayRule rule) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(this, R.array.recurrence_edit_repeats_weekdays, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if ((rule == null) || (rule.getOrdinal() == null)) {
            spinner.setSelection(0);
        } else {
            // A return of 0 means the ordinal is not in WEEKDAY_CODES, for example 7 or -6. The
            // spinner then switches to the particular-values list and is disabled, so the user
            // cannot pick a listed ordinal.
            int code = WEEKDAY_CODES.get(rule.getOrdinal(), 0);
            if (code == 0) {
                adapter = ArrayAdapter.createFromResource(this, R.array.recurrence_edit_repeats_weekdays_particular,
                        R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setEnabled(false);
                spinner.setSelection(0);
            } else {
                spinner.setSelection(code);
            }
        }
        // Made visible here, but updateVisibilities later hides it again unless the day's box is
        // checked.
        spinner.setVisibility(View.VISIBLE);
    }

    // Rotates the weekday views so that the configured first day of week comes first
    public final void reorderWeeklyGroup() {
        @NotNull final ViewGroup group = weeklyGroup;
        // Each pass moves the first child to the end. If getFirstDayOfWeek returns 3, the loop runs
        // twice; if it returns 1, it does nothing.
        for (int i = 1; i < DateTimeUtils.getFirstDayOfWeek(); i++) {
            final View child = group.getChildAt(0);
            group.removeViewAt(0);
            group.addView(child);
        }
    }

    /**
     * Null or "" starts from a default rule; anything else is parsed. All widgets are then set to
     * the rule's state, and visibilities are refreshed once at the end.
     */
    public final void loadRule(@Nullable final String rruleString) {
        @Nullable final RecurrenceRule rrule;
        if ((rruleString == null) || rruleString.equals("")) {
            rrule = RecurrenceRule.create(this, isEvent);
        } else {
            rrule = RecurrenceRule.parse(this, rruleString, isEvent);
        }
        // Computed before the frequency check, so a null parse result shows here as having neither
        // count nor until.
        final boolean hasCount = (rrule != null) && (rrule.getCount() != null);
        final boolean hasUntil = (rrule != null) && (rrule.getUntil() != null);

        final int repeatsSelection;
        final boolean monthByWeekdayChecked;

        // Only DAILY, WEEKLY, MONTHLY and YEARLY can be edited. Any other value shows a toast and
        // finishes the activity, returning before any widget is touched.
        @NotNull final String frequency = (rrule != null) ? rrule.getFrequency() : "";
        if (frequency.equals("DAILY")) {
            repeatsSelection = REPEAT_DAILY;
            monthByWeekdayChecked = false;
        } else if (frequency.equals("WEEKLY")) {
            repeatsSelection = REPEAT_WEEKLY;
            monthByWeekdayChecked = false;
        } else if (frequency.equals("MONTHLY")) {
            repeatsSelection = REPEAT_MONTHLY;
            // A monthly rule without a by-month-day value is treated as by-weekday.
            monthByWeekdayChecked = rrule.getByMonthDay() == null;
        } else if (frequency.equals("YEARLY")) {
            repeatsSelection = REPEAT_YEARLY;
            monthByWeekdayChecked = false;
        } else {
            // the rule cannot be edited here
            Toast.makeText(this, getString(R.string.rrule_description_particular), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        // The by-day radio is checked first, and then the weekday radio gets its state. Listeners
        // are attached only afterwards, so these calls fire no callbacks.
        monthByDayRadio.setChecked(true);
        monthByWeekdayRadio.setChecked(monthByWeekdayChecked);
        monthByDayRadio.setOnCheckedChangeListener(checkChangedListener);
        monthByWeekdayRadio.setOnCheckedChangeListener(checkChangedListener);

        bindCheckBox(mondayBox, rrule.getMondayRule());
        bindCheckBox(tuesdayBox, rrule.getTuesdayRule());
        bindCheckBox(wednesdayBox, rrule.getWednesdayRule());
        bindCheckBox(thursdayBox, rrule.getThursdayRule());
        bindCheckBox(fridayBox, rrule.getFridayRule());
        bindCheckBox(saturdayBox, rrule.getSaturdayRule());
        bindCheckBox(sundayBox, rrule.getSundayRule());


        bindWeekSpinner(mondayWeekSpinner, rrule.getMondayRule());
        bindWeekSpinner(tuesdayWeekSpinner, rrule.getTuesdayRule());
        bindWeekSpinner(wednesdayWeekSpinner, rrule.getWednesdayRule());
        bindWeekSpinner(thursdayWeekSpinner, rrule.getThursdayRule());
        bindWeekSpinner(fridayWeekSpinner, rrule.getFridayRule());
        bindWeekSpinner(saturdayWeekSpinner, rrule.getSaturdayRule());
        bindWeekSpinner(sundayWeekSpinner, rrule.getSundayRule());

        repeatsSpinner.setSelection(repeatsSelection);
        // Intervals 1..60 sit at positions 0..59, so an interval of 3 selects position 2.
        intervalValueSpinner.setSelection(rrule.getInterval() - 1);

        // Count wins when a rule has both count and until. When it has neither, the ends spinner
        // keeps its default selection.
        if (hasCount || hasUntil) {
            final int endsTypeSelection;
            if (rrule.getCount() != null) {
                endsTypeSelection = POSITION_ONE;
                @SuppressWarnings("ConstantConditions") final Integer count = rrule.getCount();
                occurrencesInput.setText(count != null ? count.toString() : "");
            } else if (rrule.getUntil() != null) {
                endsTypeSelection = POSITION_TWO;
                // Undoes the forward shift that buildRuleString adds for events. The non-event
                // branch stores a clone, so later edits to endDate leave the rule's own Date
                // untouched.
                endDate = isEvent ? new Date(rrule.getUntil().getTime() -
                        86400000L) : (Date) rrule.getUntil().clone();
                updateEndDateLabel();
            } else {
                endsTypeSelection = POSITION_NONE;
            }
            endsTypeSpinner.setSelection(endsTypeSelection);
        }
        // Runs once after all binding, because the listeners were attached too late to have fired
        // during loading.
        updateVisibilities();
    }

    /**
     * The order of entries in this array must match POSITION_NONE, POSITION_ONE and POSITION_TWO.
     */
    public final void populateEndsSpinner() {
        final ArrayAdapter<CharSequence> endsAdapter =
                ArrayAdapter.createFromResource(this, R.array.recurrence_edit_repeats_ends_array, R.layout.simple_spinner_item);
        endsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        endsTypeSpinner.setAdapter(endsAdapter);
    }

    /**
     * Builds 60 entries, each with key i and title i, for i from 1 to 60. The title is formatted
     * with the default locale's digits.
     */
    public final void populateIntervalSpinner() {
        final ArrayList<KeyedTitle> list = new ArrayList<KeyedTitle>(60);
        for (int i = 1; i <= 60; i++) {
            list.add(new KeyedTitle(i, String.format(Locale.getDefault(), "%d", i)));
        }
        final ArrayAdapter<KeyedTitle> adapter = new ArrayAdapter<KeyedTitle>(this, R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // The current position is saved before the adapter swap and restored afterwards, so
        // rebuilding keeps the chosen interval; position 4 (interval 5) stays at 4.
        final int intervalPosition = intervalValueSpinner.getSelectedItemPosition();
        intervalValueSpinner.setAdapter(adapter);
        intervalValueSpinner.setSelection(intervalPosition, true);
    }

    public final void populateRepeatsSpinner() {
        final ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(this, R.array.recurrence_edit_repeats_array, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        repeatsSpinner.setAdapter(adapter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.recurrence_rule_edit;
    }

    @Override
    public int getTitleResId() {
        return R.string.recurrence_edit_actionbar_title;
    }

    /**
     * Back also returns the built rule as RESULT_OK, the same as save, rather than cancelling.
     */
    @Override
    public void onBackPressed() {
        sendRuleResult();
        super.onBackPressed();
    }

    /**
     * Puts the rule string under RRULE_EXTRA and marks the result RESULT_OK; the caller receives
     * it only once the activity finishes.
     */
    public final void sendRuleResult() {
        @NotNull final Intent resultIntent = new Intent();
        buildRuleString();
        resultIntent.putExtra(RRULE_EXTRA, buildRuleString());
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Views must be bound and adapters filled before loadRule sets selections on them. Spinner and
     * button listeners are attached only after loadRule, so its programmatic setup does not go
     * through them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        reorderWeeklyGroup();
        populateRepeatsSpinner();
        populateIntervalSpinner();
        populateEndsSpinner();

        final Intent intent = getIntent();
        @Nullable final String rrule = intent.getStringExtra(RRULE_EXTRA);
        startTime = intent.getIntExtra(DTSTART_EXTRA, -1);
        // A missing extra defaults to -1, so both a missing and a zero start value end in
        // IllegalStateException.
        if (startTime <= 0) {
            throw new IllegalStateException();
        }
        isEvent = intent.getBooleanExtra(IS_EVENT_EXTRA, false);

        // loadRule may call finish for an unsupported frequency; the statements below still run in
        // that case.
        loadRule(rrule);
        repeatsSpinner.setOnItemSelectedListener(repeatsSelectedListener);
        endsTypeSpinner.setOnItemSelectedListener(endsTypeSelectedListener);
        endDateButton.setOnClickListener(pickDateListener);
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull final Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull final MenuItem item) {
        // The base class gets the first chance at each item. Save and cancel are then routed to
        // the same listeners as the buttons, with a null view that neither listener reads.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.commandline_save: {
                saveListener.onClick(null);
                return true;
            }
            case R.id.commandline_cancel: {
                cancelListener.onClick(null);
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the frequency changes. It pre-fills the occurrence count if empty, rebuilds the
     * interval spinner while keeping its position, and refreshes which groups are shown.
     */
    @NotNull public final AdapterView.OnItemSelectedListener repeatsSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(@NotNull final AdapterView<?> parent, final View view, final int position, final long id) {
            if (occurrencesInput.getText().length() == 0) {
                occurrencesInput.setText(Integer.toString(DEFAULT_OCCURRENCE_COUNT));
            }
            populateIntervalSpinner();
            updateVisibilities();
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
            throw new RuntimeException("not yet implemented");
        }
    };

    @NotNull public final AdapterView.OnItemSelectedListener endsTypeSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(@NotNull final AdapterView<?> parent, final View view, final int position, final long id) {
            // The first switch to an until end sets endDate to today's UTC date plus 4 * 86400000
            // ms. An existing endDate is kept.
            if (position == POSITION_TWO) {
                if (endDate == null) {
                    final Date now = DateTimeUtils.getTodayUtcCalendar().getTime();
                    endDate = new Date(now.getTime() + 4 * 86400000L);
                    updateEndDateLabel();
                }
            }
            updateVisibilities();
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
            throw new RuntimeException("not yet implemented");
        }
    };
    public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            // The picked day is stored as UTC midnight, the same form that buildRuleString writes
            // as until.
            endDate = DateTimeUtils.createUtcDateAtMidnight(year, monthOfYear, dayOfMonth);
            updateEndDateLabel();
        }
    };

    public final void updateEndDateLabel() {
        // endDate is held as UTC midnight and passed through addTimeZoneOffset before the device
        // date format renders it.
        final Date viewDate = new Date(DateTimeUtils.addTimeZoneOffset(endDate).getTime());
        @NotNull final String dateString = android.text.format.DateFormat.getDateFormat(RecurrenceRuleEditActivity.this).format(viewDate);

        endDateButton.setText(dateString);
    }

    public final View.OnClickListener pickDateListener = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(final View v) {
            // Needs endDate to be non-null; the button is shown only for POSITION_TWO, and
            // selecting that position sets a default endDate.
            final Date trueEventDate = endDate;
            final Date viewDate = DateTimeUtils.addTimeZoneOffset(trueEventDate);
            // Date.getYear counts years from 1900 and getMonth is zero-based, which matches the
            // month argument that DatePickerDialog expects.
            DialogFactory.Companion.createDatePicker(RecurrenceRuleEditActivity.this, dateSetListener, viewDate.getYear() + DateTimeUtils.BASE_YEAR,
                    viewDate.getMonth(), viewDate.getDate()).show();
        }
    };

    /**
     * Derives every visibility from the current widget state alone, so it is safe to call after
     * any change, in any order.
     */
    public final void updateVisibilities() {
        final boolean mondayChecked = mondayBox.isChecked();
        final boolean tuesdayChecked = tuesdayBox.isChecked();
        final boolean wednesdayChecked = wednesdayBox.isChecked();
        final boolean thursdayChecked = thursdayBox.isChecked();
        final boolean fridayChecked = fridayBox.isChecked();
        final boolean saturdayChecked = saturdayBox.isChecked();
        final boolean sundayChecked = sundayBox.isChecked();

        final boolean showWeekGroup;
        final boolean showMonthGroup;
        switch (repeatsSpinner.getSelectedItemPosition()) {
            case REPEAT_WEEKLY: {
                showWeekGroup = true;
                showMonthGroup = false;
                break;
            }
            case REPEAT_MONTHLY: {
                // Monthly shows the weekday group only when by-day is not chosen, that is, for the
                // by-weekday option.
                showWeekGroup = !monthByDayRadio.isChecked();
                showMonthGroup = true;
                break;
            }
            default: {
                showWeekGroup = false;
                showMonthGroup = false;
                break;
            }
        }

        final boolean showOccurences;
        final boolean showOccurencesLabel;
        final boolean showDate;
        switch (endsTypeSpinner.getSelectedItemPosition()) {

            case POSITION_ONE: {
                showOccurences = true;
                showOccurencesLabel = true;
                showDate = false;
                break;
            }
            case POSITION_TWO: {
                showOccurences = false;
                showOccurencesLabel = false;
                showDate = true;
                break;
            }
            default: {
                showOccurences = false;
                showOccurencesLabel = false;
                showDate = false;
                break;
            }
        }

        // A day's ordinal spinner is shown only while that day's box is checked; the boxes
        // themselves are always visible.
        setViewVisible(mondayWeekSpinner, mondayChecked);
        setViewVisible(tuesdayWeekSpinner, tuesdayChecked);
        setViewVisible(wednesdayWeekSpinner, wednesdayChecked);
        setViewVisible(thursdayWeekSpinner, thursdayChecked);
        setViewVisible(fridayWeekSpinner, fridayChecked);
        setViewVisible(saturdayWeekSpinner, saturdayChecked);
        setViewVisible(sundayWeekSpinner, sundayChecked);

        setViewVisible(mondayBox, true);
        setViewVisible(tuesdayBox, true);
        setViewVisible(wednesdayBox, true);
        setViewVisible(thursdayBox, true);
        setViewVisible(fridayBox, true);
        setViewVisible(saturdayBox, true);
        setViewVisible(sundayBox, true);

        setViewVisible(weeklyGroup, showWeekGroup);
        setViewVisible(monthlyGroup, showMonthGroup);
        setViewVisible(occurrencesInput, showOccurences);
        setViewVisible(occurrencesLabel, showOccurencesLabel);
        setViewVisible(endDateButton, showDate);
    }
}
