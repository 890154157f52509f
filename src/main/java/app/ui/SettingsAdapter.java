/*
 * Builds and manages the drawer settings list: a profiles group followed by birthday, task-list
 * and calendar groups of checkbox lines. Toggling a line only sets a dirty flag and refreshes the
 * list. applyPendingChanges later writes the flagged parts to preferences, so the caller decides
 * when edits are saved. Each group header carries a SelectAllClickListener that cycles its lines
 * between unchecked, checked and, where allowed, the earlier selection.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import agenda.TaskListEntry;
import app.account.TaskRepository;
import app.agenda.CalendarDrawerItem;
import app.agenda.CheckBoxLine;
import app.agenda.DrawerGroupLine;
import app.agenda.DrawerProfileLine;
import app.agenda.DrawerUpdater;
import app.agenda.LineBase;
import app.agenda.ReadContactsLine;
import app.agenda.TaskListLine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.model.Calendar;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.CalendarsEditActivity;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.ProfileEditActivity;
import ru.elvoro.organizer.view.TaskListsEditActivity;
import ru.elvoro.organizer.view.TutorialHints;

public class SettingsAdapter extends BaseListAdapter {
    /**
     * Set by the task-list change listener; cleared once applyPendingChanges saves taskListIds.
     */
    private boolean tasksDirty = false;

    /**
     * Set when a calendar line changes; makes applyPendingChanges save the checked calendars.
     */
    private boolean calendarsDirty = false;

    /**
     * Set when the birthdays toggle flips; makes applyPendingChanges persist readContacts.
     */
    private boolean notifyDirty = false;

    private void setCalendarsDirty(final boolean calendarsDirty) {
        this.calendarsDirty = calendarsDirty;
    }

    private void setTasksDirty(final boolean tasksDirty) {
        this.tasksDirty = tasksDirty;
    }

    private void setNotifyDirty(final boolean notifyDirty) {
        this.notifyDirty = notifyDirty;
    }

    public SettingsAdapter(final MainActivity context) {
        super(context);
    }

    /**
     * Created lazily in populate and reused on later populate calls, so the lines rebuilt by each
     * call share one listener per kind.
     */
    ReadContactsLine.ToggleListener birthdaysChangedListener;
    TaskListLine.ChangeListener tasksChangedListener;
    CalendarDrawerItem.OnChangeListener calendarsChangedListener;
    View.OnClickListener profileClickListener;
    View.OnClickListener taskListsClickListener;
    View.OnClickListener calendarsClickListener;


    /**
     * Добавляет в коллекцию items группы строк (LineBase):
     * дни рождения, списки задач и календари.
     */
    public static void populateItems(
            final Context appContext,
            final List<LineBase> items,
            final boolean readBdays,
            final ReadContactsLine.ToggleListener onChanged,
            final List<Long> tasksChecked,
            final TaskListLine.ChangeListener onTasklistChanged,
            final List<Long> calendarsChecked,
            final CalendarDrawerItem.OnChangeListener onCalendarChanged,
            final View.OnClickListener onTasksClicked,
            final View.OnClickListener onCalendarsClicked) {

        // The birthdays group holds the single contacts line. Its select-all listener is built
        // with allowEnable false, so it only alternates all off and all on.
        ReadContactsLine readContactsLine = new ReadContactsLine(appContext, readBdays, onChanged);
        ArrayList<CheckBoxLine> bithdayItems = new ArrayList<>();
        bithdayItems.add(readContactsLine);

        items.add(new DrawerGroupLine(appContext, R.string.pref_category_birthdays_title, null, null, new SelectAllClickListener(bithdayItems, false)));
        items.add(readContactsLine);

        // Task lists and calendars are loaded at call time. Each line is given the caller's
        // checked-id list and change listener.
        List<TaskListEntry> tasklistListEntries = TaskRepository.loadActiveLists(appContext);
        ArrayList<CheckBoxLine> taskListItems = new ArrayList<>();
        for (TaskListEntry taskListEntry : tasklistListEntries) {
            TaskListLine line = new TaskListLine(appContext, taskListEntry, tasksChecked, onTasklistChanged);
            taskListItems.add(line);
        }
        // Lines are collected first so the group's select-all listener covers exactly these lines,
        // then they are added after the header.
        items.add(new DrawerGroupLine(appContext, R.string.pref_tasks_title, null, onTasksClicked, new SelectAllClickListener(taskListItems, true)));
        items.addAll(taskListItems);


        // Оформление списка календарей
        final Iterable<Calendar> calendars = EventHelper.getCalendars();
        ArrayList<CheckBoxLine> calendarsItems = new ArrayList<>();
        for (Calendar calendar : calendars) {
            CalendarDrawerItem line = new CalendarDrawerItem(appContext, calendar, calendarsChecked, onCalendarChanged);
            calendarsItems.add(line);
        }
        items.add(new DrawerGroupLine(appContext, R.string.calendar_many, null, onCalendarsClicked, new SelectAllClickListener(calendarsItems, true)));
        items.addAll(calendarsItems);
    }

    @Override
    public void populate() {
        super.populate();

        if (tasksChangedListener == null) {
            tasksChangedListener = new TaskListLine.ChangeListener() {
                @Override
                public void onChanged() {
                    setTasksDirty(true);
                    notifyDataSetChanged();
                }
            };
        }

        if (calendarsChangedListener == null) {
            calendarsChangedListener = new CalendarDrawerItem.OnChangeListener() {
                @Override
                public void onChanged() {
                    setCalendarsDirty(true);
                    notifyDataSetChanged();
                }
            };
        }

        if (profileClickListener == null) {
            profileClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new profile starts from the adapter's current birthday flag and its
                    // checked task-list and calendar ids.
                    final Intent intent = ProfileEditActivity.createNewProfileIntent(activity, readContacts, taskListIds, calendarIds);
                    activity.startActivity(intent);
                }
            };
        }

        if (taskListsClickListener == null) {
            taskListsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(activity, TaskListsEditActivity.class);
                    activity.startActivity(intent);
                }
            };
        }

        if (calendarsClickListener == null) {
            calendarsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(activity, CalendarsEditActivity.class);
                    activity.startActivity(intent);
                }
            };
        }

        if (birthdaysChangedListener == null) {
            birthdaysChangedListener = new ReadContactsLine.ToggleListener() {
                @Override
                public void onToggle(boolean state) {
                    // Only readContacts changes here; it reaches preferences when
                    // applyPendingChanges runs.
                    readContacts = state;
                    setNotifyDirty(true);
                    notifyDataSetChanged();
                }
            };
        }

        // The profiles header gets the new-profile click listener and no select-all listener; one
        // line per stored profile follows.
        items.add(new DrawerGroupLine(activity, R.string.profiles, profileClickListener, null, null));

        final List<DrawerUpdater> profiles = PreferenceHelper.getProfiles();
        for (DrawerUpdater profile : profiles) {
            items.add(new DrawerProfileLine(activity, profile));
        }


        populateItems(activity, items, readContacts, birthdaysChangedListener,
                taskListIds, tasksChangedListener, calendarIds,
                calendarsChangedListener, taskListsClickListener, calendarsClickListener);
    }

    /**
     * Writes only the groups flagged dirty, then clears their flags; a second call with no new
     * changes writes nothing.
     */
    public void applyPendingChanges() {
        if (this.tasksDirty) {
            PreferenceHelper.saveTaskListIds(taskListIds);
            this.tasksDirty = false;
        }

        if (this.calendarsDirty) {
            ArrayList<Calendar> allCalendars = new ArrayList<>();
            Iterables.addAll(allCalendars, EventHelper.getCalendars());

            // Keeps the calendars whose id is in calendarIds, in EventHelper order, and drops null
            // entries. Example: ids 3 and 7 checked out of 1, 3 and 7 saves two calendars.
            Iterables.removeIf(allCalendars, new Predicate<Calendar>() {
                @Override
                public boolean apply(Calendar calendar) {
                    return calendar == null || !calendarIds.contains(calendar.calendarId);
                }
            });

            PreferenceHelper.saveCalendars(allCalendars);
            this.calendarsDirty = false;
        }

        if (this.notifyDirty) {
            PreferenceHelper.setReadContactsEnabled(readContacts);
            this.notifyDirty = false;
        }
    }


    /**
     * Three-click cycle for a group header. With allowEnable, the first click saves the checked
     * lines and unchecks all, the second checks all, and the third restores the saved lines.
     * Example: A on, B off becomes both off, then both on, then A on, B off again. Without
     * allowEnable it alternates all off and all on.
     */
    public static class SelectAllClickListener implements View.OnClickListener {

        private final Iterable<CheckBoxLine> items;
        private final HashSet<CheckBoxLine> selectedItems = new HashSet<>();
        private final boolean allowEnable;

        /**
         * State expected at the next click. It can be stale if the user toggled lines directly,
         * which each branch detects.
         */
        private SelectAllState state = SelectAllState.start;

        public SelectAllClickListener(Iterable<CheckBoxLine> items, final boolean allowEnable) {
            this.items = items;
            this.allowEnable = allowEnable;
        }


        private enum SelectAllState {
            start,
            all_disable,
            all_enable
        }


        /**
         * Snapshot of the lines checked right now; the all_enable branch restores it.
         */
        private void saveEnabledItems() {
            selectedItems.clear();
            for (CheckBoxLine line : this.items) {
                if (line.isChecked()) {
                    selectedItems.add(line);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Runs on every call, including the recursive ones below.
            TutorialHints.markPointHintShown();
            switch (state) {
                case start:
                    if (allowEnable) {
                        saveEnabledItems();
                    }

                    // Check if some checkboxes are checked
                    Boolean foundChecked = false;
                    for (CheckBoxLine line : this.items) {
                        if (line.isChecked()) {
                            foundChecked = true;
                            break;
                        }
                    }

                    if (foundChecked) {
                        for (CheckBoxLine line : this.items) {
                            line.setChecked(false);
                        }
                        state = SelectAllState.all_disable;
                    } else {
                        // Nothing to uncheck, so the click goes straight to the check-all branch;
                        // that branch finds no checked line and does not recurse again.
                        state = SelectAllState.all_disable;
                        onClick(v);
                    }
                    break;
                case all_enable:
                    // Check if some checkboxes NOT checked
                    Boolean foundUnchecked = false;
                    for (CheckBoxLine line : this.items) {
                        if (!line.isChecked()) {
                            foundUnchecked = true;
                            break;
                        }
                    }

                    // A line was unchecked since the check-all, so the cycle restarts from start
                    // with this same click.
                    if (foundUnchecked) {
                        state = SelectAllState.start;
                        onClick(v);
                    } else {
                        for (CheckBoxLine line : this.items) {
                            line.setChecked(selectedItems.contains(line));
                        }
                        state = SelectAllState.start;
                    }
                    break;
                case all_disable:
                    // Check if some checkboxes are checked
                    Boolean foundChecked2 = false;
                    for (CheckBoxLine line : this.items) {
                        if (line.isChecked()) {
                            foundChecked2 = true;
                            break;
                        }
                    }

                    // Some line was checked since the uncheck-all, so the cycle restarts, and
                    // start then unchecks everything.
                    if (foundChecked2) {
                        state = SelectAllState.start;
                        onClick(v);
                    } else {
                        for (CheckBoxLine line : this.items) {
                            line.setChecked(true);
                        }
                        // Only groups that allow it move on to the restore step; the others return
                        // to start.
                        state = allowEnable ? SelectAllState.all_enable : SelectAllState.start;
                    }
                    break;
                default:
            }
        }
    }


}
