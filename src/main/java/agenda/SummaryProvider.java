/*
 * Declares a source of EventSummary lists for a given day.
 */
package agenda;

import java.util.Calendar;
import java.util.List;

public interface SummaryProvider {
	List<EventSummary> getSummaries(final Calendar today, final boolean fillMissingYears);
}
