/*
 * Builds the rows of the navigation drawer from MainActivity. A views group header comes first,
 * followed by one action row per entry of its viewEntries. An app group header follows, then fixed
 * commands, each wired to a listener field of the activity.
 */
package ru.elvoro.organizer.view;

import app.agenda.DrawerActionLine;
import app.agenda.DrawerGroupLine;
import app.agenda.DrawerLine;
import app.ui.BaseListAdapter;

import ru.elvoro.organizer.trial.R;

public class DrawerMenu extends BaseListAdapter {

    public DrawerMenu(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public void populateMenu() {
        // Parent population runs first; rows then follow in the order they are appended here.
        super.populateMenu();
        items.add(new DrawerGroupLine(activity, R.string.agenda_menu_views_group, null, null, null));
        for (int i = 0; i < activity.viewEntries.size(); i++) {
            MainActivity.ViewEntry viewEntry = activity.viewEntries.get(i);
            // Action rows get the entry's callback as well as its click listener.
            items.add(new DrawerActionLine(activity, viewEntry.title, viewEntry.clickListener, viewEntry.callback));
        }
        items.add(new DrawerGroupLine(activity, R.string.agenda_menu_app_group, null, null, null));
        items.add(new DrawerLine(activity, R.string.search, activity.searchListener));
        items.add(new DrawerLine(activity, R.string.menu_preferences, activity.preferencesListener));
        items.add(new DrawerLine(activity, R.string.sync, activity.syncListener));
        items.add(new DrawerLine(activity, R.string.agenda_menu_deleteallcompleted, activity.deleteCompletedListener));
        items.add(new DrawerLine(activity, R.string.right_drawer, activity.rightDrawerListener));
        items.add(new DrawerLine(activity, R.string.agenda_menu_help, activity.helpListener));
        items.add(new DrawerLine(activity, R.string.rate_us, activity.rateUsListener));
    }

    /**
     * Same as the one-argument constructor; the int argument is not used.
     */
    public DrawerMenu(MainActivity mainActivity, int ignored) {
        super(mainActivity);
    }
}
