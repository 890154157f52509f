/*
 * Base for dated agenda rows; the constructor clones the Date so the caller's object can change
 * freely.
 */
package app.agenda;

import java.util.Date;

public abstract class AgendaDateLine extends LineItem {
    public final Date date;

    public AgendaDateLine(Date date) {
        super();
        this.date = (Date) (date.clone());
    }

    public final Date getDate() {
        return date;
    }
}
