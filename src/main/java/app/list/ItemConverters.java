/*
 * Converts agenda line items into list items, each through a converter looked up in a static map
 * keyed by the item's exact runtime class name. convertAll walks the input in order while holding
 * LOCK, and each converter appends exactly one ListItem to the shared output list. The registered
 * mappings are: UndatedTaskGroup to EmptyItem, TaskLineItem to a TaskItem wrapping its task,
 * AgendaDayLine to DateItem, AgendaBirthdayLine to ReminderItem, and AgendaEventLine to EventItem.
 */
package app.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import agenda.CalendarEvent;
import agenda.TaskItem;

import app.agenda.AgendaBirthdayLine;
import app.agenda.AgendaDayLine;
import app.agenda.AgendaEventLine;
import app.agenda.LineItem;
import app.agenda.TaskLineItem;
import app.agenda.UndatedTaskGroup;
import app.list.ListItem.DateItem;
import app.list.ListItem.EmptyItem;
import app.list.ListItem.EventItem;
import app.list.ListItem.ReminderItem;

public class ItemConverters {
	public static final Object LOCK = new Object();
	/**
	 * Keys are full class names from getName(), so a subclass of a registered type does not match
	 * its parent's entry.
	 */
	public static final HashMap<String, Converter> CONVERTERS = new HashMap<String, Converter>();

	static {
		CONVERTERS.put(UndatedTaskGroup.class.getName(), new PlainItemConverter());
		CONVERTERS.put(TaskLineItem.class.getName(), new TaskItemConverter());
		CONVERTERS.put(AgendaDayLine.class.getName(), new EventItemConverter());
		CONVERTERS.put(AgendaBirthdayLine.class.getName(), new ReminderItemConverter());
		CONVERTERS.put(AgendaEventLine.class.getName(), new AlertItemConverter());
	}

	public static ArrayList<ListItem> convertAll(Collection<LineItem> items) {
		// The list is pre-sized to the input count, because every converter adds exactly one item.
		ArrayList<ListItem> list = new ArrayList<ListItem>(items.size());

		// Holding LOCK serializes conversions that read the shared CONVERTERS map.
		synchronized (LOCK) {
			for (LineItem item : items) {
				String className = item.getClass().getName();
				Converter converter = CONVERTERS.get(className);
				// An item whose class has no entry yields a null converter here, and this call
				// then throws NullPointerException.
				converter.convert(item, list);
			}
		}

		return list;
	}

	public static abstract class Converter {
		/**
		 * Callers go through convert, which hands straight to the subclass's convertItem.
		 */
		public void convert(LineItem item, ArrayList<ListItem> list) {
			convertItem(item, list);
		}

		public abstract void convertItem(LineItem item, ArrayList<ListItem> list);
	}

	public static class PlainItemConverter extends Converter {
		@Override
		public void convertItem(LineItem item, ArrayList<ListItem> list) {
			// Only the item's type is used here; none of its data is copied into the EmptyItem.
			EmptyItem gitem = new EmptyItem();
			list.add(gitem);
		}
	}

	public static class TaskItemConverter extends Converter {

		@Override
		public void convertItem(LineItem item, ArrayList<ListItem> list) {
			// The cast holds because this converter is registered only under TaskLineItem's class
			// name; the same applies to the casts in the converters below.
			TaskLineItem taskLineItem = (TaskLineItem) item;
			TaskItem task = taskLineItem.getTask();
			ListItem.TaskItem taskItem = new ListItem.TaskItem(task);
			list.add(taskItem);
		}
	}

	public static class EventItemConverter extends Converter {
		@Override
		public void convertItem(LineItem item, ArrayList<ListItem> list) {
			AgendaDayLine dayLineItem = (AgendaDayLine) item;
			Date date = dayLineItem.date;
			DateItem dateItem = new DateItem(date);
			list.add(dateItem);
		}
	}

	public static class ReminderItemConverter extends Converter {
		@Override
		public void convertItem(LineItem item, ArrayList<ListItem> list) {
			AgendaBirthdayLine birthdayLineItem = (AgendaBirthdayLine) item;
			// The birthday field becomes the reminder of the ReminderItem.
			ReminderItem reminderItem = new ReminderItem(birthdayLineItem.date, birthdayLineItem.birthday);
			list.add(reminderItem);
		}
	}

	public static class AlertItemConverter extends Converter {
		@Override
		public void convertItem(LineItem item, ArrayList<ListItem> list) {
			AgendaEventLine eventLineItem = (AgendaEventLine) item;
			CalendarEvent event = eventLineItem.event;
			EventItem alarmItem = new EventItem(eventLineItem.date, event);
			list.add(alarmItem);
		}
	}

}
