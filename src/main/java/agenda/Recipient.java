/*
 * Holds one recipient together with the chips-library entry that represents it. Recipients
 * generated from free text have no contact id, use that text as both name and address, and are
 * marked by kind 2.
 */
package agenda;

import com.android.ex.chips.RecipientEntry;

public class Recipient {
    /**
     * Id that createGenerated gives to recipients that have no contact behind them.
     */
    public static final long NO_ID = -1;
    public final long id;
    public String displayName = "", address = "", idNamespace = null;
    public int status = 0;
    public String contactKey = null;
    public int kind = 0;
    public RecipientEntry entry = null;

    public static Recipient createGenerated(final String name) {
        final Recipient r = new Recipient(NO_ID);
        r.displayName = name;
        r.address = name;
        r.status = 1;
        r.kind = 2;
        r.entry = RecipientEntry.constructGeneratedEntry(name, name, true);
        return r;
    }

    public Recipient(long id) {
        this.id = id;
    }

    public boolean isGenerated() {
        return kind == 2;
    }

    public static Recipient create(long id, String name, String email, int status, int kind) {
        final Recipient r = new Recipient(id);
        r.displayName = name;
        r.address = email;
        r.status = status;
        r.kind = kind;
        r.entry = RecipientEntry.constructGeneratedEntry(name, email, true);
        return r;
    }
}
