/*
 * Defines the row types that ItemConverters produces. Each subclass is a holder whose fields are
 * final and set once in its constructor. The getters return those same references.
 */
package app.list;

import java.util.Date;

import agenda.CalendarEvent;
import agenda.EventSummary;

public abstract class ListItem {
	public ListItem() {
	}

	/**
	 * Carries no data; only its type is used.
	 */
	public static class EmptyItem extends ListItem {

	}

	public static class DateItem extends ListItem {
		public DateItem(Date date) {
			this.date = date;
		}

		public Date getDate() {
			return date;
		}

		public final Date date;
	}

	public static class ReminderItem extends ListItem {
		public ReminderItem(Date date, EventSummary reminder) {
			this.date = date;
			this.reminder = reminder;
		}

		public EventSummary getReminder() {
			return reminder;
		}

		public Date getDate() {
			return date;
		}

		public final EventSummary reminder;
		public final Date date;
	}

	public static class EventItem extends ListItem {
		public EventItem(Date date, CalendarEvent event) {
			this.date = date;
			this.event = event;
		}

		public Date getDate() {
			return date;
		}

		public CalendarEvent getEvent() {
			return event;
		}

		public final CalendarEvent event;
		public final Date date;
	}

	public static class TaskItem extends ListItem {
		/**
		 * The fully qualified name is needed because this nested class has the same simple name as
		 * agenda.TaskItem.
		 */
		public TaskItem(agenda.TaskItem task) {
			this.task = task;
		}

		public agenda.TaskItem getTask() {
			return task;
		}

		public final agenda.TaskItem task;
	}
}
