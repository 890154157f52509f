/*
 * Holds rule text verbatim and returns it unchanged as its rrule string; parse builds one for
 * empty or unparsable text.
 */
package agenda;

import android.content.Context;

public final class CustomRecurrenceRule extends RecurrenceRule {

    public final String rule;

    public CustomRecurrenceRule(Context context, String rrule) {
        super(context, true);
        this.rule = rrule;
    }

    @Override
    public String toRRuleString() {
        return rule;
    }
}
