/*
 * Builds the right-hand drawer menu: a profiles section, then a birthdays toggle, the task lists
 * and the calendars, each under a section header, and it saves any changed selection when the
 * drawer closes. The selection state itself (mIsShowBirthdays, mCheckedTaskLists,
 * mCheckedCalendars) and mDrawerItems are inherited from MenuListAdapter. fillDrawerItems creates
 * the item listeners once, and each listener marks its part of the selection as changed and
 * refreshes the list. onClose then writes only the marked parts to AppSettings and clears their
 * flags. Each section header gets a ToggleAllClickListener, which cycles its rows through all-off,
 * all-on and, for task lists and calendars, the earlier selection.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.elvoro.organizer.AppSettings;
import ru.elvoro.organizer.CalendarStore;
import ru.elvoro.organizer.Features;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.model.Calendar2;
import ru.elvoro.organizer.model.TaskList;
import ru.elvoro.organizer.model.data.DataStore;
import ru.elvoro.organizer.model.agenda.BirthdaysItem;
import ru.elvoro.organizer.model.agenda.CalendarItem;
import ru.elvoro.organizer.model.agenda.DrawerItem;
import ru.elvoro.organizer.model.agenda.Profile;
import ru.elvoro.organizer.model.agenda.ProfileItem;
import ru.elvoro.organizer.model.agenda.SectionHeaderItem;
import ru.elvoro.organizer.model.agenda.TaskListItem;
import ru.elvoro.organizer.model.agenda.ToggleItem;

public class RightMenuListAdapter extends MenuListAdapter {
    private CalendarItem.Listener mOnCalendarChangedListener;
    private TaskListItem.Listener mOnTaskListChangedListener;
    private BirthdaysItem.Listener mOnShowBirthdaysChangedListener;
    private View.OnClickListener mEditTaskListsClickListener;
    private View.OnClickListener mEditCalendarsClickListener;
    private View.OnClickListener mAddProfileClickListener;

    /**
     * Dirty flags set by the item listeners and cleared by onClose, so a close with no changes
     * writes nothing to AppSettings.
     */
    private boolean mIsCheckedTaskListsChanged = false;
    private boolean mIsCheckedCalendarsChanged = false;
    private boolean mIsShowBirthdaysChanged = false;

    public RightMenuListAdapter(final MainActivity pActivity) {
        super(pActivity);
    }

    /**
     * Persists each of the three selections only if its flag is set, then clears that flag so a
     * second close without new changes does nothing. Task lists are saved as the id list kept in
     * memory, while calendars are saved as Calendar2 objects rebuilt from the store.
     */
    public void onClose() {
        if (mIsCheckedTaskListsChanged) {
            AppSettings.setCheckedTaskLists(mCheckedTaskLists);
            mIsCheckedTaskListsChanged = false;
        }
        if (mIsCheckedCalendarsChanged) {
            // keeps only the calendars that are checked
            final ArrayList<Calendar2> visibleCalendars = new ArrayList<Calendar2>();
            // Copies every known calendar, then removes null entries and those whose id is not
            // checked. For example, with store calendars 1, 2 and 3 and checked ids [1, 3], the
            // list saved is calendars 1 and 3. A checked id that no longer matches any store
            // calendar is dropped.
            Iterables.addAll(visibleCalendars, CalendarStore.getCalendars());
            Iterables.removeIf(visibleCalendars, new Predicate<Calendar2>() {
                @Override
                public boolean apply(Calendar2 calendar) {
                    return calendar == null || !mCheckedCalendars.contains(calendar.getId());
                }
            });
            AppSettings.setCheckedCalendars(visibleCalendars);
            mIsCheckedCalendarsChanged = false;
        }
        if (mIsShowBirthdaysChanged) {
            AppSettings.setShowBirthdays(mIsShowBirthdays);
            mIsShowBirthdaysChanged = false;
        }
    }

    @Override
    protected void fillDrawerItems() {
        super.fillDrawerItems();
        // Each listener is created only on the first fill and reused on later refills, so every
        // rebuilt item reports to the same instance and sets the same flag.
        if (mOnTaskListChangedListener == null) {
            mOnTaskListChangedListener = new TaskListItem.Listener() {
                @Override
                public void onChanged() {
                    mIsCheckedTaskListsChanged = true;
                    notifyDataSetChanged();
                }
            };
        }
        if (mOnCalendarChangedListener == null) {
            mOnCalendarChangedListener = new CalendarItem.Listener() {
                @Override
                public void onChanged() {
                    mIsCheckedCalendarsChanged = true;
                    notifyDataSetChanged();
                }
            };
        }
        if (mAddProfileClickListener == null) {
            mAddProfileClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Passes the current birthdays, task list and calendar selection, so a new
                    // profile starts from what is checked in the drawer right now.
                    final Intent intent = ProfileEditActivity.createIntent(mMainActivity, mIsShowBirthdays, mCheckedTaskLists, mCheckedCalendars);
                    mMainActivity.startActivity(intent);
                }
            };
        }
        if (mEditTaskListsClickListener == null) {
            mEditTaskListsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(mMainActivity, TaskListsEditActivity.class);
                    mMainActivity.startActivity(intent);
                }
            };
        }
        if (mEditCalendarsClickListener == null) {
            mEditCalendarsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(mMainActivity, CalendarsEditActivity.class);
                    mMainActivity.startActivity(intent);
                }
            };
        }
        if (mOnShowBirthdaysChangedListener == null) {
            mOnShowBirthdaysChangedListener = new BirthdaysItem.Listener() {
                @Override
                public void onShowBirthdaysChanged(boolean showBirthdays) {
                    // Unlike the other listeners, this one also stores the new value here, because
                    // BirthdaysItem gets only a boolean copy and holds no shared list.
                    mIsShowBirthdays = showBirthdays;
                    mIsShowBirthdaysChanged = true;
                    notifyDataSetChanged();
                }
            };
        }
        //PROFILES
        mDrawerItems.add(new SectionHeaderItem(mMainActivity, R.string.profiles, mAddProfileClickListener, null, null, 3));
        // The profiles header with its add button is always added, but the saved profiles are
        // listed under it only when this feature check passes.
        if (Features.isEnabled(3)) {
            for (Profile profile : AppSettings.getProfiles()) {
                mDrawerItems.add(new ProfileItem(mMainActivity, profile));
            }
        }
        addBirthdaysAndTasksAndCalendars(mMainActivity, mDrawerItems,
                mIsShowBirthdays, mOnShowBirthdaysChangedListener,
                mCheckedTaskLists, mOnTaskListChangedListener,
                mCheckedCalendars, mOnCalendarChangedListener,
                mEditTaskListsClickListener, mEditCalendarsClickListener);
    }

    /**
     * Static so other screens can build the same three sections into their own list, using their
     * own selection state and listeners. The items are appended in this order: birthdays header
     * and item, task lists header and items, calendars header and items.
     */
    public static void addBirthdaysAndTasksAndCalendars(final Context context, final List<DrawerItem> drawerItems,
                                                        final boolean isShowBirthdays, BirthdaysItem.Listener onShowBirthdaysChangedListener,
                                                        final List<Long> checkedTaskLists, TaskListItem.Listener onTaskListChangedListener,
                                                        final List<Integer> checkedCalendars, final CalendarItem.Listener onCalendarChangedListener,
                                                        final View.OnClickListener editTaskListsClickListener, final View.OnClickListener editCalendarsClickListener) {
        //BIRTHDAYS
        BirthdaysItem birthdaysItem =
                new BirthdaysItem(context, isShowBirthdays, onShowBirthdaysChangedListener);
        // A one-element list lets the birthdays header reuse the same toggle-all logic. Passing
        // false means its clicks just alternate between off and on, with no restore step.
        ArrayList<ToggleItem> birthdays = new ArrayList<ToggleItem>();
        birthdays.add(birthdaysItem);
        drawerItems.add(new SectionHeaderItem(context, R.string.pref_category_birthdays_title, null, null, new ToggleAllClickListener(birthdays, false), null));
        drawerItems.add(birthdaysItem);
        //TASKS
        ArrayList<ToggleItem> tasks = new ArrayList<ToggleItem>();
        for (TaskList task : DataStore.getInstance().getTaskLists()) {
            tasks.add(new TaskListItem(context,
                    task, checkedTaskLists, onTaskListChangedListener));
        }
        // The rows are built first so the header's toggle listener can capture them, but they are
        // appended after the header so they show below it.
        drawerItems.add(new SectionHeaderItem(context, R.string.pref_tasks_title, null, editTaskListsClickListener, new ToggleAllClickListener(tasks, true), null));
        for (ToggleItem task : tasks) {
            drawerItems.add(task);
        }
        //CALENDARS
        ArrayList<ToggleItem> calendars = new ArrayList<ToggleItem>();
        for (Calendar2 calendar : CalendarStore.getCalendars()) {
            calendars.add(new CalendarItem(context, calendar, checkedCalendars, onCalendarChangedListener));
        }
        drawerItems.add(new SectionHeaderItem(context, R.string.calendar_many, null, editCalendarsClickListener, new ToggleAllClickListener(calendars, true), null));
        for (ToggleItem calendar : calendars) {
            drawerItems.add(calendar);
        }
    }

    /**
     * A click cycle for one header's rows. With reenableAfterDisable set, rows A on and B off go
     * like this: the first click saves {A} and turns all off, the second turns all on, and the
     * third restores {A} with B off. Without it, clicks alternate between all off and all on. Each
     * state first checks that the rows still look as it left them. If the user changed a row in
     * between, the cycle restarts from start.
     */
    private static class ToggleAllClickListener implements View.OnClickListener {

        private final Iterable<ToggleItem> items;
        private final boolean reenableAfterDisable;
        private final HashSet<ToggleItem> savedEnabledItems = new HashSet<ToggleItem>();

        private enum ToggleState {
            start, all_disable, all_enable
        }

        private ToggleState state = ToggleState.start;

        public ToggleAllClickListener(final Iterable<ToggleItem> items, final boolean reenableAfterDisable) {
            this.items = items;
            this.reenableAfterDisable = reenableAfterDisable;
        }

        /**
         * Records which rows are checked at the start of a cycle, so all_enable can restore
         * exactly that set later.
         */
        private void snapshotEnabledItems() {
            savedEnabledItems.clear();
            for (ToggleItem item : items) {
                if (item.isChecked())
                    savedEnabledItems.add(item);
            }
        }

        @Override
        public void onClick(View view) {
            UiActions.onClick();
            switch (state) {
                case start:
                    if (reenableAfterDisable) {
                        snapshotEnabledItems();
                    }
                    // If nothing is checked, there is nothing to turn off, so the click falls
                    // through to all_disable, which turns everything on. This recursion runs once,
                    // because all_disable then finds no checked row.
                    boolean noneEnabled = true;
                    for (ToggleItem item : items) {
                        if (item.isChecked()) {
                            noneEnabled = false;
                            break;
                        }
                    }
                    if (noneEnabled) {
                        state = ToggleState.all_disable;
                        onClick(view);
                        break;
                    }
                    for (ToggleItem item : items) {
                        item.setChecked(false);
                    }
                    state = ToggleState.all_disable;
                    break;
                // Any checked row means the user changed the rows after the all-off step, so the
                // cycle restarts from start for this click.
                case all_disable:
                    for (ToggleItem item : items) {
                        if (item.isChecked()) {
                            state = ToggleState.start;
                            onClick(view);
                            return;
                        }
                    }
                    for (ToggleItem item : items) {
                        item.setChecked(true);
                    }
                    state = reenableAfterDisable ? ToggleState.all_enable : ToggleState.start;
                    break;
                // Any unchecked row means the all-on state was changed by hand. Otherwise each row
                // is set back to whether it was in the snapshot, and the cycle ends.
                case all_enable:
                    for (ToggleItem item : items) {
                        if (!item.isChecked()) {
                            state = ToggleState.start;
                            onClick(view);
                            return;
                        }
                    }
                    for (ToggleItem item : items) {
                        item.setChecked(savedEnabledItems.contains(item));
                    }
                    state = ToggleState.start;
                    break;
            }
        }
    }

}
