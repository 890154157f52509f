package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A recurrence rule written, read back and described. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceRuleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void weeklyRuleIsReadWrittenAndDescribed() {
        String text = "FREQ=WEEKLY;WKST=MO;COUNT=5;INTERVAL=2;BYDAY=MO,WE";
        RecurrenceRule rule = RecurrenceRule.parse(context, text, false);
        assertEquals(RecurrenceRule.FREQ_WEEKLY, rule.getFrequency());
        assertEquals(Integer.valueOf(5), rule.getCount());
        assertEquals(text, rule.build());
        String description = RecurrenceRule.getDescription(context, rule);
        assertTrue(description, description.contains("5"));
    }

    @Test
    public void unreadableRuleIsKeptAsItIs() {
        RecurrenceRule rule = RecurrenceRule.parse(context, "FREQ=WEEKLY;BYDAY=XX9", false);
        assertTrue(rule instanceof CustomRecurrenceRule);
        assertEquals("FREQ=WEEKLY;BYDAY=XX9", rule.toRRuleString());
    }
}
