package agenda;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import host.Host;

/** The agenda's contact birthdays, read from the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class SortOrderTest {
    @Test
    public void birthdaysComeByNextAnniversaryWithAgeWhereTheYearIsKnown() {
        Context context = RuntimeEnvironment.getApplication();
        Host.install(context);
        Host.addContact(context, "Ann", "1980-05-17");
        Host.addContact(context, "Bob", "--03-02");
        Host.addContact(context, "Cid", "1990-02-10");
        Host.addContact(context, "Dan", null);
        Calendar today = new GregorianCalendar(2024, Calendar.MARCH, 1);

        List<EventSummary> summaries = new SortOrder(0).getSummaries(today, false);
        assertEquals(3, summaries.size());
        assertEquals("Bob, Birthday", summaries.get(0).formatLabel(today.getTime()));
        assertEquals("Ann, 44 (Birthday)", summaries.get(1).formatLabel(today.getTime()));
        assertEquals("Cid", summaries.get(2).displayName);
        assertEquals(2024, new SortOrder(0).getSummaries(today, true).get(0).date.getYear() + 1900);
        assertEquals("Cid", new SortOrder(30).getSummaries(today, false).get(0).displayName);
    }
}
