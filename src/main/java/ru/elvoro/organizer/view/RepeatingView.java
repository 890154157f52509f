/*
 * Edits an event's repetition. A check box turns repeat on, a seek bar picks daily, weekly,
 * monthly or yearly, and a text line describes any rule that fits none of those. setListeners
 * supplies the host's callbacks, and setRule loads a rule and sets up the options.
 * updateVisibility decides which parts show or are enabled, based on the rule, the check box and
 * an availability value. Picking an option builds a new rule and hands it to the
 * RecurrenceListener without changing this view's recurrence field.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import agenda.CustomRecurrenceRule;
import agenda.RecurrenceRule;
import agenda.RecurrenceRules;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.ComboSeekBar.ComboSeekBar;

/**
 * Repeat control group.
 */
public final class RepeatingView extends LinearLayout {
    public StylableCheckBox repeatCheckBox;
    public ComboSeekBar repeatOptions;
    public StylableTextView repeatDescription;
    public View rruleEditView;

    public Context context;
    public RecurrenceListener listener;
    public RecurrenceRule recurrence;
    public CompoundButton.OnCheckedChangeListener checkedListener;

    public RepeatingView(final Context context) {
        this(context, null);
    }

    public RepeatingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated, so the child fields stay null.
        if (isInEditMode()) {
            return;
        }
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.repeating_view, this, true);
    }

    /**
     * The seek bar positions of the options. setRule adds the labels at these indices and the
     * click handler maps them back to frequencies, so the two must agree.
     */
    public static final int DAILY = 0;
    public static final int WEEKLY = 1;
    public static final int MONTHLY = 2;
    public static final int YEARLY = 3;

    public void setRule(final RecurrenceRule recurrence, Integer availability) {
        this.recurrence = recurrence;

        // The listener is detached while the box is set from the rule, so loading a rule does not
        // fire the host's callback; it is attached again right after.
        repeatCheckBox.setOnCheckedChangeListener(null);
        repeatCheckBox.setChecked(recurrence != null);
        repeatCheckBox.setOnCheckedChangeListener(checkedListener);

        ArrayList<String> repeats = new ArrayList<>();
        repeats.add(DAILY, context.getString(R.string.recurrence_edit_repeats_daily));
        repeats.add(WEEKLY, context.getString(R.string.recurrence_edit_repeats_weekly));
        repeats.add(MONTHLY, context.getString(R.string.recurrence_edit_repeats_monthly));
        repeats.add(YEARLY, context.getString(R.string.recurrence_edit_repeats_yearly));

        repeatOptions.setAdapter(repeats);
        // Starts on the last option, yearly, until updateVisibility selects the rule's own
        // frequency.
        repeatOptions.setSelection(repeats.size() - 1);

        repeatOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the frequency is set here on the rule from RecurrenceRule.create. The
                // current recurrence object is not modified.
                RecurrenceRule rsl = RecurrenceRule.create(context, false);
                switch (position) {
                    case YEARLY:
                        rsl.setFrequency("YEARLY");
                        break;
                    case MONTHLY:
                        rsl.setFrequency("MONTHLY");
                        break;
                    case WEEKLY:
                        rsl.setFrequency("WEEKLY");
                        break;
                    case DAILY:
                        rsl.setFrequency("DAILY");
                        break;
                }
                // listener comes from setListeners; if it was never set, this call throws
                // NullPointerException.
                listener.onRuleChanged(rsl);
            }
        });

        updateVisibility(availability);
    }

    public static void setVisible(final View view, final boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The checks run in order. Availability 2 disables the edit view and check box and hides the
     * options. With no rule, the edit view shows only while the box is checked. A
     * CustomRecurrenceRule disables both controls. Otherwise, a checked box shows the matching
     * option, or the description when the rule fits no simple frequency.
     */
    public final void updateVisibility(Integer availability) {
        if (availability != null && availability.equals(2)) {
            rruleEditView.setEnabled(false);
            repeatCheckBox.setEnabled(false);
            setVisible(repeatOptions, false);
            setVisible(repeatDescription, false);
            return;
        }

        if (recurrence == null) {
            setVisible(rruleEditView, repeatCheckBox.isChecked());
            setVisible(repeatOptions, false);
            setVisible(repeatDescription, false);
            return;
        }

        if (recurrence instanceof CustomRecurrenceRule) {
            repeatCheckBox.setEnabled(false);
            rruleEditView.setEnabled(false);
            setVisible(repeatOptions, false);
            setVisible(repeatDescription, false);
            return;
        }

        if (repeatCheckBox.isChecked()) {
            setVisible(rruleEditView, true);
            setVisible(repeatOptions, true);
            setVisible(repeatDescription, false);

            if (RecurrenceRules.isDaily(recurrence)) {
                repeatOptions.setSelection(DAILY);
            } else if (RecurrenceRules.isWeekly(recurrence)) {
                repeatOptions.setSelection(WEEKLY);
            } else if (RecurrenceRules.isMonthly(recurrence)) {
                repeatOptions.setSelection(MONTHLY);
            } else if (RecurrenceRules.isYearly(recurrence)) {
                repeatOptions.setSelection(YEARLY);
            } else {
                setVisible(repeatOptions, false);
                setVisible(repeatDescription, true);
                String repeatDescription = RecurrenceRule.getDescription(context, recurrence);
                // A null description is shown as empty text.
                if (repeatDescription == null) {
                    this.repeatDescription.setText("");
                } else {
                    this.repeatDescription.setText(repeatDescription);
                }
            }
        } else {
            setVisible(rruleEditView, false);
            setVisible(repeatOptions, false);
            setVisible(repeatDescription, false);
        }
    }

    public boolean isRepeatChecked() {
        return repeatCheckBox.isChecked();
    }

    /**
     * checkedListener is stored so setRule can attach it again after setting the box silently.
     */
    public void setListeners(CompoundButton.OnCheckedChangeListener checkedListener, OnClickListener rruleEditListener,
                             RecurrenceListener listener) {
        this.checkedListener = checkedListener;
        this.rruleEditView.setOnClickListener(rruleEditListener);
        this.repeatCheckBox.setOnCheckedChangeListener(checkedListener);
        this.listener = listener;
    }

    /**
     * The other methods use these child fields, so inflation must finish before any of them is
     * called.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        repeatCheckBox = (StylableCheckBox) findViewById(R.id.event_edit_is_repeat);
        repeatOptions = findViewById(R.id.event_edit_repeat_options);
        repeatDescription = (StylableTextView) findViewById(R.id.event_edit_repeat_description);
        rruleEditView = findViewById(R.id.event_edit_rrule_edit);
    }

    public interface RecurrenceListener {
        void onRuleChanged(RecurrenceRule rule);
    }
}
