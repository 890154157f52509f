package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

import ru.elvoro.organizer.trial.R;

/** The repeat editor as the event and task editors start it: a rule in, the edited rule out. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceRuleEditActivityTest {

    private static RecurrenceRuleEditActivity start(String rrule) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecurrenceRuleEditActivity.class)
                .putExtra("rrule", rrule).putExtra("dtstart", 15).putExtra("is_event", true);
        ActivityController<RecurrenceRuleEditActivity> controller =
                Robolectric.buildActivity(RecurrenceRuleEditActivity.class, intent);
        return controller.setup().get();
    }

    private static String save(RecurrenceRuleEditActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.commandline_save);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getStringExtra("rrule");
    }

    @Test
    public void weeklyRuleIsShownAndEdited() {
        RecurrenceRuleEditActivity activity = start("FREQ=WEEKLY;INTERVAL=2;COUNT=4;BYDAY=MO");
        assertEquals(RecurrenceRuleEditActivity.REPEAT_WEEKLY, activity.repeatsSpinner.getSelectedItemPosition());
        assertTrue(activity.mondayBox.isChecked());
        assertEquals(View.VISIBLE, activity.occurrencesInput.getVisibility());
        assertEquals("4", activity.occurrencesInput.getText().toString());

        activity.fridayBox.setChecked(true);
        String rule = save(activity);
        assertTrue(rule, rule.contains("FREQ=WEEKLY") && rule.contains("INTERVAL=2") && rule.contains("COUNT=4"));
        assertTrue(rule, rule.contains("MO") && rule.contains("FR"));
    }

    @Test
    public void newMonthlyRuleRepeatsOnTheStartDay() {
        RecurrenceRuleEditActivity activity = start(null);
        activity.repeatsSpinner.setSelection(RecurrenceRuleEditActivity.REPEAT_MONTHLY);
        activity.monthByDayRadio.setChecked(true);
        String rule = save(activity);
        assertTrue(rule, rule.contains("FREQ=MONTHLY") && rule.contains("BYMONTHDAY=15"));
    }
}
