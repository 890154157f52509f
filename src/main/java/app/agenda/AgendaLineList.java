/*
 * Typed ArrayList of day header rows, with a fixed serialVersionUID for serialization.
 */
package app.agenda;

import java.util.ArrayList;

public class AgendaLineList extends ArrayList<AgendaDayLine> {
    public static final long serialVersionUID = 1L;
}
