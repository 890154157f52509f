/*
 * Wraps a Google Tasks Task and stores extra fields at the end of the task notes, in a block
 * between a line starting with <!= and one starting with =!>. These fields are a recurrence start
 * date and RRULE, a priority from -1 to 1, comma-separated reminder offsets in milliseconds, and
 * contacts. parseNotes reads that block once into fields and keeps the remaining text as user
 * notes. Each setter of an extended field calls parseNotes, changes the field, then calls
 * syncNotes to rebuild the notes text, so the Task notes match the fields when the setter returns.
 * Items order by completion, priority, list position, title, due date and id, and are equal when
 * their ids match.
 */
package agenda;

import androidx.annotation.Nullable;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Lists;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.SignedBytes;
import com.google.ical.compat.javautil.DateIterator;
import com.google.ical.compat.javautil.DateIteratorFactory;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.IcalParseUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.time.TimeZones;
import ru.elvoro.organizer.DateTimeUtils;

/**
 * Wraps a Google Task, keeping extra fields in a block at the end of its notes.
 */
public class TaskItem implements Comparable {
	/**
	 * Maximum number of reminders.
	 */
	public static final int MAX_REMINDERS = 5;

	/**
	 * Reminders are kept as one string joined by this separator, such as "3600000,7200000".
	 */
	public static final String LIST_SEPARATOR = ",";

	/**
	 * clampPriority enforces this range, pulling any value outside -1..1 to the nearest end.
	 */
	public static final byte PRIORITY_LOW = -1;
	public static final byte PRIORITY_NONE = 0;
	public static final byte PRIORITY_HIGH = 1;
	

	/**
	 * A line starting with the start marker opens the extension block, and a line starting with
	 * the end marker closes it.
	 */
	public static final String NOTES_BLOCK_START = "<!=";
	public static final String NOTES_BLOCK_END = "=!>";

	/**
	 * Prefixes of the lines inside the block; DTSTART holds an iCalendar date value whose month
	 * counts from 1.
	 */
	public static final String DUE_PREFIX = "DTSTART:";
	public static final String RRULE_PREFIX = "RRULE:";
	public static final String PRIORITY_PREFIX = "PRIORITY:";
	public static final String REMINDER_PREFIX = "REMINDER:";
	public static final String CONTACTS_PREFIX = "CONTACTS:";

	/**
	 * The wrapped Google Task; its notes text is the stored form of the extension fields below.
	 */
	public final Task task;

	/** If parseNotes() has been called. */
	public boolean notesParsed = false;

	/** Completion state at the last snapshot. */
	public boolean wasCompleted;

	/** Non-standard extensions stored in notes. */

	/** User notes, null means no user comment. */
	public String extraNotes;
	/** Time of the first occurrence, null means no recurrence. */
	public Date startDate;
	/** RFC 5545 RRULE, null means no recurrence. */
	public String recurrenceRule;
	/**
	 * Kept within PRIORITY_LOW..PRIORITY_HIGH by clampPriority.
	 */
	public byte priority;
	/**
	 * Reminder offsets in milliseconds as a comma-joined string; null when there are none.
	 */
	public String reminders = null;
	/**
	 * Contacts text stored as it appears after the prefix; null or empty counts as none in
	 * hasContacts.
	 */
	public String contacts = null;

	/** The TaskList currently associated with this task. */
	public TaskListEntry taskList;

	/**
	 * Local id; equals and hashCode use only this field, and both duplicate and copy give -1.
	 */
	public final long id;

	/**
	 * Kept only on this object and never written into the notes.
	 */
	public boolean readOnlyOccurrence = false;
	
	/** The number of skipped occurrences of a recurring task */
	public int skippedCount = 0;


	/**
	 * Records the completion state at creation, so isCompletionChanged reports toggles made later.
	 */
	public TaskItem(Task task, long taskId, TaskListEntry taskList) {
		this.task = task;
		this.id = taskId;
		this.taskList = taskList;
        snapshotCompleted();
	}

	/**
	 * Example: 5 becomes 1, -3 becomes -1, and 0 stays 0.
	 */
	public static byte clampPriority(byte priority) {
		if (priority < PRIORITY_LOW) {
			return PRIORITY_LOW;
		}
		if (priority > PRIORITY_HIGH) {
			return PRIORITY_HIGH;
		}
		return priority;
	}

	/**
	 * Returns the TaskList currently associated with this task.
	 */
	public final TaskListEntry getTaskList() {
		return taskList;
	}

	/* Accessors */

	public String getTitle() {
		return task.getTitle();
	}

	/**
	 * Reads the notes first so the field reflects them; an empty contacts string counts as no
	 * contacts.
	 */
	public boolean hasContacts() {
		parseNotes();
		return !Strings.isNullOrEmpty(contacts);
	}

	public final String getContacts() {
		return contacts;
	}

	public final boolean hasReminders() {
		parseNotes();
		return reminders != null;
	}

    public int getSkippedCount() {
        return skippedCount;
    }

	public final boolean hasPriority() {
		parseNotes();
		return priority != PRIORITY_NONE;
	}

	/**
	 * True when completion differs from the value last recorded by snapshotCompleted, which the
	 * constructor also runs.
	 */
	public boolean isCompletionChanged() {
		return wasCompleted != isCompleted();
	}

	public boolean isCompleted() {
		// A task counts as completed exactly when it has a completion timestamp; the status string
		// is not consulted.
		return task.getCompleted() != null;
	}

	public final boolean isDeleted() {
		Boolean deleted = task.getDeleted();
		return deleted != null && deleted;
	}

	public boolean hasRecurrence() {
		parseNotes();
		return recurrenceRule != null;
	}

	public final boolean hasSelfLink() {
		return task.getSelfLink() != null;
	}

    public Date getStartDate() {
        parseNotes();
        return startDate;
    }

	public DateTime getDue() {
		return task.getDue();
	}

	/**
	 * Setting the due to null also drops the recurrence start and rule, because parseNotes only
	 * keeps a recurrence when a due exists; the notes are then rebuilt.
	 */
	public void setDue(DateTime newDue) {
		task.setDue(newDue);
		if (newDue == null) {
			clearDue();
		}
		syncNotes();
	}

	/**
	 * Parses notes into the user notes and the extension block.
	 */
	public final void parseNotes() {
		// Parsing runs once, and later calls return at once, so notes written straight onto the
		// Task afterwards are not read back into the fields.
		if (notesParsed) {
			return;
		}

		// Initialize defaults
		startDate = null;
		// These defaults stand whenever the block lacks the matching line.
		recurrenceRule = null;
		priority = PRIORITY_NONE;
		reminders = null;

		if (task.getNotes() != null) {
			// Example: notes "Buy milk\n<!=\nPRIORITY:1\n=!>" give extraNotes "Buy milk" and
			// priority 1; lines after the end marker count as user notes again.
			String[] notes = task.getNotes().split("\n");
			StringBuilder userNotes = new StringBuilder();
			boolean parsingExtra = false;
			for (String s: notes) {
				if (parsingExtra) {
					// Block lines are trimmed before prefix matching, so indented lines still
					// match; lines in the block with no known prefix are dropped.
					s = s.trim();
					if (s.startsWith(DUE_PREFIX)) {
						String datePart = s.substring(DUE_PREFIX.length());
                        try {
                            // The iCal month counts from 1 and is shifted down by one for
                            // createUtcDate; an unparsable date leaves startDate null, which later
                            // clears the rule as well.
                            DateValue d = IcalParseUtil.parseDateValue(datePart, TimeZones.getDefaultZone());
                            // iCal (month+1), GCal (month+0)
                            startDate = DateTimeUtils.createUtcDate(d.year(), d.month() - 1, d.day());
                        } catch (ParseException e) {
                            // An invalid start date is ignored
                            startDate = null;
                        }
                    } else if (s.startsWith(RRULE_PREFIX)) {
						recurrenceRule = s.substring(RRULE_PREFIX.length());
					} else if (s.startsWith(PRIORITY_PREFIX)) {
						String value = s.substring(PRIORITY_PREFIX.length());
						try {
							// A non-numeric value gives no priority; an in-range byte outside
							// -1..1 is clamped, while a number outside the byte range fails to
							// parse and also gives no priority.
							priority = clampPriority(Byte.parseByte(value));
						} catch (NumberFormatException e) {
							priority = PRIORITY_NONE;
						}
					} else if (s.startsWith(REMINDER_PREFIX)) {
						String value = s.substring(REMINDER_PREFIX.length());
						try {
							// Each element must parse as a long; if any element fails, the whole
							// reminder list is discarded, otherwise it is joined back unchanged.
							List<String> r = Lists.newArrayList(Splitter.on(LIST_SEPARATOR).split(value));
							for(String l : r) {
								Long.parseLong(l);
							}
							reminders = Joiner.on(LIST_SEPARATOR).join(r);
						} catch (Exception e) {
							reminders = null;
						}
					} else if (s.startsWith(CONTACTS_PREFIX)) {
						String value = s.substring(CONTACTS_PREFIX.length());
						contacts = value;

					} else if (s.startsWith(NOTES_BLOCK_END)) {
						parsingExtra = false;
					}

				} else {
					if (s.startsWith(NOTES_BLOCK_START)) {
						parsingExtra = true;
					} else {
						// User lines are rejoined with newlines, so the text outside the block
						// survives a round trip through syncNotes.
						if (userNotes.length() > 0) {
							userNotes.append('\n');
						}
						userNotes.append(s);
					}
				}
			}
			extraNotes = userNotes.toString();

			// A recurrence needs both a due date on the task and a valid DTSTART; if either is
			// missing, the start and the rule are both dropped.
			if (task.getDue() == null || startDate == null) {
				startDate = null;
				recurrenceRule = null;
			}

		} else {
			// With no notes, extraNotes becomes null.
			extraNotes = task.getNotes();
		}

		notesParsed = true;
	}


	/**
	 * Removes only the recurrence; the due date on the Task stays as it is.
	 */
	public void clearDue() {
		parseNotes();
		startDate = null;
		recurrenceRule = null;
		syncNotes();
	}

	public void removeReminder(int num) {
		parseNotes();
		// Removes the reminder at index num; an empty result becomes null, so syncNotes writes no
		// REMINDER line.
		List<String> r = Lists.newArrayList(Splitter.on(LIST_SEPARATOR).split(reminders));
		r.remove(num);
		if (r.size() == 0) {
			reminders = null;
		} else {
			reminders = Joiner.on(LIST_SEPARATOR).join(r);
		}
		syncNotes();
	}

	public void clearReminders() {
		parseNotes();
		reminders = null;
		syncNotes();
	}

	public void snapshotCompleted() {
		wasCompleted = isCompleted();
	}

	public void setCompleted(boolean completed) {
		if (completed) {
			// These are the Google Tasks status values; the notes are not touched, so no syncNotes
			// is needed.
			task.setCompleted(DateTimeUtils.getTodayDateTime());
			task.setStatus("completed");
		} else {
			task.setCompleted(null);
			task.setStatus("needsAction");
		}
	}

	public final void setContacts(String contacts) {
		parseNotes();
		this.contacts = contacts;
		syncNotes();
	}

	public void setSkippedCount(int skippedCount) {
		this.skippedCount = skippedCount;
	}

	/**
	 * Unlike setDue, this also moves a recurring task's start by the same offset: a due moved 2
	 * days later (172800000 ms) moves startDate 2 days later. The existing Date is changed in
	 * place.
	 */
	public void setDueKeepingTime(DateTime newDue) {
		DateTime oldDue = task.getDue();
		task.setDue(newDue);
		if (newDue == null) {
			clearDue();
		} else if (hasRecurrence()) {
			// Shift the recurrence start by the same amount as the due date
			startDate.setTime(startDate.getTime() + (newDue.getValue() - oldDue.getValue()));
		}
		syncNotes();
	}

	public void setReadOnlyOccurrence(boolean readOnlyOccurrence) {
		this.readOnlyOccurrence = readOnlyOccurrence;
	}

	public boolean isReadOnlyOccurrence() {
		return readOnlyOccurrence;
	}

	public final void setExtraNotes(String notes) {
		parseNotes();
		extraNotes = notes;
		syncNotes();
	}

	public final void setPriority(byte priority) {
		parseNotes();
		this.priority = clampPriority(priority);
		syncNotes();
	}

	/**
	 * The search starts one day after the current due, so the due's own occurrence is skipped; the
	 * result is null without a rule and start, or when the rule fails to parse.
	 */
	public Date getNextOccurrence() {
		parseNotes();
		if ((recurrenceRule != null) && (startDate != null)) {
			long time = task.getDue().getValue();
			Date nextDay = new Date(time + 86400000L); // Start searching with the next day
			DateIterator i = getRecurrenceIterator(nextDay);
			return (i != null && i.hasNext()) ? i.next() : null;
		}
		return null;
	}

	public DateIterator getRecurrenceIterator(Date startingFrom) {
		parseNotes();
		if ((startingFrom == null) || (!hasRecurrence())) {
			return null;
		}

		try {
			// The rule is parsed with its RRULE prefix restored and anchored at startDate in the
			// default zone; advanceTo skips occurrences before startingFrom, and a parse failure
			// yields null.
			DateIterator i = DateIteratorFactory.createDateIterator(RRULE_PREFIX + recurrenceRule, startDate,
					                                                    TimeZones.getDefaultZone(), false);
			i.advanceTo(startingFrom);
			return i;
		} catch (ParseException e) {
			// Invalid recurrence rule
		}
		return null;
	}

	@Nullable
	public final String getExtraNotes() {
		parseNotes();
		return extraNotes;
	}

	public final byte getPriority() {
		parseNotes();
		return priority;
	}

	public final String getRecurrence() {
		parseNotes();
		return recurrenceRule;
	}

	public final void setRecurrence(String recurrence) {
		parseNotes();
		// Turning on recurrence without a start uses the due time as the start, and throws
		// IllegalStateException when there is no due either; passing null clears only the rule.
		if ((recurrence != null) && (startDate == null)) {
			if (getDue() != null) {
			    startDate = new Date(getDue().getValue());
			} else {
				throw new IllegalStateException();
			}
		}
		recurrenceRule = recurrence;
		syncNotes();
	}

	public final void setReminders(String reminders) {
		parseNotes();
		this.reminders = reminders;
		syncNotes();
	}

	public final void setTaskList(TaskListEntry taskList) {
		this.taskList = taskList;
	}

	public void setTitle(String title) {
		task.setTitle(title);
	}

	public void setRecurrenceWithStart(String rrule, Date start) {
		parseNotes();
		recurrenceRule = rrule;
		// start must be non-null; it is cloned because setDueKeepingTime later shifts startDate in
		// place.
		startDate = (Date) start.clone(); // startDate is mutable
		syncNotes();
	}

	public void addReminderHourMinute(int hourFrom, int minuteFromDay) {
		// Example: hour 9 and minute 30 give 60000 * 570 = 34200000 ms.
		long millis = 60000l * (hourFrom * 60l + minuteFromDay);
		addReminder(millis);
	}

	public void addReminder(long millis) {
		parseNotes();
		// Appends to the comma list: a null list with 3600000 added becomes "3600000", then adding
		// 7200000 gives "3600000,7200000".
		if (reminders == null) {
			reminders = "";
		} else {
			reminders += LIST_SEPARATOR;
		}
		reminders += millis;
		syncNotes();
	}

	/**
	 * Writes the user notes and the extension block back into the notes.
	 */
	public final void syncNotes() {
		// Parsing first makes sure the fields hold the stored values before the notes are
		// rewritten.
		parseNotes();
		// When no extension field is set, the notes are just the user notes, so no empty block is
		// written.
		if (!hasRecurrence()
						&& !hasPriority()
						&& !hasReminders()
						&& !hasContacts()) {
			task.setNotes(extraNotes);
		} else {
			StringBuilder allNotes = new StringBuilder(extraNotes == null ? "" : extraNotes);
			allNotes.append('\n').append(NOTES_BLOCK_START).append('\n');
			if (hasRecurrence()) {
				// Writes the start as an iCal date in the default zone, with the month shifted up
				// by one to match the shift in parseNotes.
				Calendar c = Calendar.getInstance(TimeZones.getDefaultZone());
				c.setTimeInMillis(startDate.getTime());
				DateValue d = new DateValueImpl(c.get(Calendar.YEAR),
								c.get(Calendar.MONTH) + 1, // iCal (month+1), GCal (month+0)
								c.get(Calendar.DAY_OF_MONTH));
				allNotes.append(DUE_PREFIX).append(d).append('\n');
				allNotes.append(RRULE_PREFIX).append(recurrenceRule).append('\n');
			}
			if (hasPriority()) {
				allNotes.append(PRIORITY_PREFIX).append(priority).append('\n');
			}
			if (hasReminders()) {
				allNotes.append(REMINDER_PREFIX).append(reminders).append('\n');
			}
			if (hasContacts()) {
				allNotes.append(CONTACTS_PREFIX).append(contacts).append('\n');
			}
			allNotes.append(NOTES_BLOCK_END);
			task.setNotes(allNotes.toString());
		}
	}

	/**
	 * Copies this task into the supplied Google Task object.
	 */
	public void copyInto(Task t) {
		t.setTitle(task.getTitle());
		DateTime d = task.getDue();
		// The due is rebuilt from its millisecond value; the other fields are passed across as
		// they are.
		t.setDue(d == null ? null : new DateTime(d.getValue()));
		t.setCompleted(task.getCompleted());
		t.setStatus(task.getStatus());
		t.setNotes(task.getNotes());
	}

	/**
	 * Returns a new Task which is a copy of this task, apart from the ID and list position.
	 *
	 */
	public TaskItem duplicate() {
		Task t = new Task();
		t.setTitle(task.getTitle());
		t.setDue(task.getDue());
		t.setCompleted(task.getCompleted());
		t.setStatus(task.getStatus());
		t.setNotes(task.getNotes());
		// The copy keeps the same TaskList and gets id -1; its notes text is copied as is, so its
		// extension fields are parsed again from that text.
		return new TaskItem(t, -1 /* taskId */, taskList);
	}

	public String formatReminders(DateFormat timeFormat, String delimeter) {
		List<String> r = getReminderList();
		if (r == null) {
			return "";
		}
		// Each reminder offset is added to the time of DateTimeUtils.getTodayCalendar and
		// formatted with timeFormat; with no reminders the result is an empty string.
		Calendar c = DateTimeUtils.getTodayCalendar();
		long begin = c.getTimeInMillis();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < r.size(); i++) {
			if (i > 0) {
				s.append(delimeter);
			}
			Date d = new Date(begin + Long.parseLong(r.get(i)));
			s.append(timeFormat.format(d));
		}
		return s.toString().replaceAll(",", delimeter);
	}

	public List<String> getReminderList() {
		parseNotes();
		if (reminders == null) {
			return null;
		}
		return Splitter.on(LIST_SEPARATOR).splitToList(reminders);
	}

	public final long getId() {
		return id;
	}

	/**
	 * Returns a new Google Task with this task's title, notes, due date, parent and position.
	 *
	 */
	public Task getTaskModel() {
		// Copies title, notes, due, parent and position into a fresh Task; completion and status
		// are not copied.
		Task t = new Task();
		t.setTitle(task.getTitle());
		t.setNotes(task.getNotes());
		t.setDue(task.getDue());
		t.setParent(task.getParent());
		t.setPosition(task.getPosition());
		return t;
	}

	/**
	 * A null list, TaskList or title along the chain gives an empty string.
	 */
	public final String getListTitle(TaskListEntry list) {
		if (list == null) {
			return "";
		}
		TaskList t = list.getTaskList();
		if (t == null) {
			return "";
		}
		String title = t.getTitle();
		if (title == null) {
			return "";
		}
		return title;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object) Compares based on: Completion, Priority, List, Title,
	 *      Due date, Id.
	 */
	@Override
	public int compareTo(Object anotherT) {
		// Any argument that is not a TaskItem compares as equal.
		if (!(anotherT instanceof TaskItem)) {
			return 0;
		}
		TaskItem t = (TaskItem) anotherT;
		int c;
		// Incomplete tasks sort first, because false orders before true.
		c = Booleans.compare(isCompleted(), t.isCompleted());
		if (c != 0) {
			return c;
		}
        // The arguments are swapped so that higher priority sorts first.
        c = SignedBytes.compare(t.getPriority(), getPriority());
        if (c != 0) {
            return c;
        }
        // Both tasks must have a TaskList at this point.
        c = Ints.compare(getTaskList().getPosition(), t.getTaskList().getPosition());
        if (c != 0) {
            return c;
        }
        c = this.getTitle().compareToIgnoreCase(t.getTitle());
        if (c != 0) {
            return c;
        }
		// An earlier due sorts first, and a task without a due sorts after one with a due; when
		// neither has a due, the order falls through to the id.
		DateTime d1 = getDue();
		DateTime d2 = t.getDue();
		c = 0;
		if (d1 != null || d2 != null) {
			if (d1 == null) {
				c = 1;
			} else 	if (d2 == null) {
				c = -1;
			} else {
				c = Longs.compare(d1.getValue(), d2.getValue());
			}
		}
		if (c != 0) {
			return c;
		}
        return Longs.compare(this.getId(), t.getId());
	}

    public final Task getTask() {
        return task;
    }

    /**
     * Builds a separate copy with id -1. The due is set before setRecurrence, which takes the
     * start from the due and would throw without one, so the copy's recurrence starts at its due
     * rather than at the original's start date.
     */
    public TaskItem copy() {
        TaskItem copy = new TaskItem(new Task(),
                -1L,
                getTaskList());
        copy.setCompleted(isCompleted());
        copy.setTitle(getTitle());
        copy.setDueKeepingTime(getDue());
        copy.setExtraNotes(getExtraNotes());
        copy.setPriority(getPriority());
        copy.setReminders(getReminders());
        copy.setContacts(getContacts());
        if (hasRecurrence()) {
            copy.setRecurrence(getRecurrence());
        }
        return copy;
    }

    public final String getReminders() {
        parseNotes();
        return reminders;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TaskItem)) {
            return false;
        }
        TaskItem that = (TaskItem) o;
        // Equality rests on id alone, which matches hashCode; every item with id -1 is therefore
        // equal to every other.
        return id == that.id;
    }

    @Override
    public final int hashCode() {
        // The cast drops the upper 32 bits, but equal ids still give equal hashes.
        return (int) id;
    }

	@Override
	public String toString() {
		return task.toString();
	}
}
