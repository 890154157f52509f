/*
 * The contacts helper. As the agenda's SummaryProvider it reads the contact events (birthdays,
 * anniversaries and others: Data rows of CommonDataKinds.Event) from the contacts provider and gives
 * each as an EventSummary: the contact's lookup key, the event's date (year 1 when the contact
 * gives none), the event type's label, the contact's display name and the separator (a comma) that
 * parts name and age. The summaries come ordered by their next anniversary, counted from the
 * given day less daysBack days. It also opens a contact or its photo by lookup key, and writes a
 * task's contacts as one line of RFC 822 addresses and reads them back as chips.
 */
package agenda;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.android.ex.chips.RecipientEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.time.RecipientCandidate;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public class SortOrder implements SummaryProvider {
	private static final String[] PROJECTION = {Data.LOOKUP_KEY, Data.DISPLAY_NAME, Event.START_DATE, Event.TYPE, Event.LABEL};
	/** "1980-05-17", "--05-17" (no year), optionally followed by a time. */
	private static final Pattern DATE = Pattern.compile("^(\\d{4}|-)-(\\d{1,2})-(\\d{1,2})");
	/** Event type labels of the current locale; reset() drops them. */
	private static final Map<Integer, String> typeLabels = new HashMap<>();

	private final int daysBack;

	public SortOrder(int daysBack) {
		this.daysBack = daysBack;
	}

	/** The locale or the clock changed. */
	public static synchronized void reset() {
		typeLabels.clear();
	}

	/**
	 * Every contact event with a readable date. With fillMissingYears a date without a year gets
	 * today's year, else year 1, which EventSummary shows without an age.
	 */
	@Override
	public List<EventSummary> getSummaries(final Calendar today, final boolean fillMissingYears) {
		final List<EventSummary> summaries = new ArrayList<>();
		final Context context = OrganizerApplication.getContext();
		if (OrganizerApplication.isPermissionDenied(Manifest.permission.READ_CONTACTS))
			return summaries;
		try (Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, PROJECTION, Data.MIMETYPE + "=?",
				new String[]{Event.CONTENT_ITEM_TYPE}, null)) {
			while (cursor != null && cursor.moveToNext()) {
				final Matcher m = DATE.matcher(cursor.getString(2) == null ? "" : cursor.getString(2));
				if (!m.find())
					continue;
				final int year = m.group(1).equals("-") ? (fillMissingYears ? today.get(Calendar.YEAR) : 1) : Integer.parseInt(m.group(1));
				final Calendar date = new GregorianCalendar(year, Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
				summaries.add(new EventSummary(cursor.getString(0), date.getTime(),
						typeLabel(context, cursor.getInt(3), cursor.getString(4)), cursor.getString(1),
						context.getString(R.string.comma)));
			}
		}
		final Calendar from = (Calendar) today.clone();
		from.add(Calendar.DAY_OF_MONTH, -daysBack);
		final int start = from.get(Calendar.MONTH) * 32 + from.get(Calendar.DAY_OF_MONTH);
		summaries.sort(Comparator.<EventSummary>comparingInt(s -> (s.date.getMonth() * 32 + s.date.getDate() - start + 12 * 32) % (12 * 32))
				.thenComparing(s -> s.displayName == null ? "" : s.displayName));
		return summaries;
	}

	private static synchronized String typeLabel(Context context, int type, String label) {
		if (type == Event.TYPE_CUSTOM)
			return label == null ? "" : label;
		String text = typeLabels.get(type);
		if (text == null) {
			text = Event.getTypeLabel(context.getResources(), type, label).toString();
			typeLabels.put(type, text);
		}
		return text;
	}

	public static Intent createContactIntent(String lookupKey) {
		return new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey));
	}

	/** The contact's photo, or null when it has none. */
	public static Bitmap loadBitmap(String lookupKey) {
		final ContentResolver resolver = OrganizerApplication.getContext().getContentResolver();
		final Uri contact = Contacts.lookupContact(resolver, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey));
		if (contact == null)
			return null;
		try (InputStream in = Contacts.openContactPhotoInputStream(resolver, contact)) {
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/** The chosen contacts as one line: "Name" <address>, ... */
	public static String formatRecipients(Collection<RecipientEntry> recipients) {
		final StringBuilder text = new StringBuilder();
		for (RecipientEntry entry : recipients) {
			if (text.length() > 0)
				text.append(", ");
			text.append(new Rfc822Token(entry.getDisplayName(), entry.getDestination(), null));
		}
		return text.toString();
	}

	/** The contacts that formatRecipients wrote, as chips to show; none for null. */
	public static List<RecipientCandidate> toContactList(String text) {
		final List<RecipientCandidate> contacts = new ArrayList<>();
		for (Rfc822Token token : Rfc822Tokenizer.tokenize(text == null ? "" : text)) {
			final String name = token.getName() == null ? token.getAddress() : token.getName();
			contacts.add(new RecipientCandidate(name, token.getAddress(),
					RecipientEntry.constructGeneratedEntry(name, token.getAddress(), true)));
		}
		return contacts;
	}
}
