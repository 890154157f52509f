package app.time;

import com.android.ex.chips.RecipientEntry;

/**
 * A stored recipient waiting for its contact: RecipientLookupTask replaces entry with the
 * contact's entry when one matches address.
 */
public class RecipientCandidate {
    public final String name;
    public final String address;
    public RecipientEntry entry;

    public RecipientCandidate(String name, String address, RecipientEntry entry) {
        this.name = name;
        this.address = address;
        this.entry = entry;
    }
}
