/*
 * Orders reminders by delegating to TaskReminderListView.compareReminders; elements must be
 * Reminder objects, or the casts fail.
 */
package app.ui;

import java.util.Comparator;

import ru.elvoro.organizer.view.TaskReminderListView;

public final class ReminderComparator implements Comparator {
    public ReminderComparator() {}

    @Override
    public final int compare(Object o1, Object o2) {
        return TaskReminderListView.compareReminders((TaskReminderListView.Reminder) o1, (TaskReminderListView.Reminder) o2);
    }

    /**
     * The int argument is ignored.
     */
    public ReminderComparator(int i) {}
}
