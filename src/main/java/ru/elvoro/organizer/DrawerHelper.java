/*
 * Manages the main activity's two navigation drawers: a left menu list and a right settings list
 * inside one DrawerLayout. init looks up the views, builds both adapters and attaches an
 * ActionBarDrawerToggle, so it must run after the activity has set its content view and support
 * action bar. register reloads both adapters and listens for local UPDATE_DRAWER_ACTION
 * broadcasts, which reload them again on the UI thread; unregister stops that. The open, close and
 * query methods do nothing or return false while the layout or the drawer container they need is
 * still null.
 */
package ru.elvoro.organizer;

import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import app.agenda.DrawerProfileLine;
import app.agenda.LineBase;

import app.ui.SettingsAdapter;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.DrawerMenu;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.TutorialHints;

public class DrawerHelper {

    public final MainActivity activity;

    public DrawerLayout drawerLayout;
    public View leftDrawerContainer;

    public View rightDrawerContainer;
    public DrawerMenu leftAdapter;
    public SettingsAdapter rightAdapter;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Any component sending this action through LocalBroadcastManager causes both drawers to
     * reload while the helper is registered.
     */
    public static final String UPDATE_DRAWER_ACTION = "ru.elvoro.organizer.DrawerHelper.UPDATE_DRAWER";

    public final android.content.BroadcastReceiver updateReceiver = new android.content.BroadcastReceiver() {
        public final Runnable refreshTask = this::refresh;

        public final void refresh() { refreshDrawers(); }

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            // Reloading touches adapters bound to list views, so it is posted to the UI thread.
            activity.runOnUiThread(refreshTask);
        }
    };

    public DrawerHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void openLeftDrawer() {
        if (drawerLayout != null && leftDrawerContainer != null) {
            // The other drawer is closed first so the two drawers are not left open together.
            if (rightDrawerContainer != null) {
                drawerLayout.closeDrawer(rightDrawerContainer);
            }
            drawerLayout.openDrawer(leftDrawerContainer);
        }
    }

    public void openRightDrawer() {
        if (drawerLayout != null && rightDrawerContainer != null) {
            if (leftDrawerContainer != null) {
                drawerLayout.closeDrawer(leftDrawerContainer);
            }
            drawerLayout.openDrawer(rightDrawerContainer);
        }
    }

    public void closeLeftDrawer() {
        if (drawerLayout != null && leftDrawerContainer != null) {
            drawerLayout.closeDrawer(leftDrawerContainer);
        }
    }

    public void closeRightDrawer() {
        if (drawerLayout != null && rightDrawerContainer != null) {
            drawerLayout.closeDrawer(rightDrawerContainer);
        }
    }

    public boolean isLeftDrawerOpen() {
        return drawerLayout != null && leftDrawerContainer != null && drawerLayout.isDrawerOpen(leftDrawerContainer);
    }

    public boolean isRightDrawerOpen() {
        return drawerLayout != null && rightDrawerContainer != null && drawerLayout.isDrawerOpen(rightDrawerContainer);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public final void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Settings changes made in the right drawer are applied only once it closes.
                if (drawerView == rightDrawerContainer) {
                    rightAdapter.applyPendingChanges();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening a drawer records its tutorial hint as shown; only the right drawer also
                // displays a hint first.
                if (drawerView == rightDrawerContainer) {
                    TutorialHints.showRightDrawerHint(activity, rightDrawerContainer);
                    TutorialHints.markRightHintShown();
                } else if (drawerView == leftDrawerContainer) {
                    TutorialHints.markLeftHintShown();
                }
            }
        };
        // Requires drawerLayout to be set already, which init does before calling this.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    public final void setupLeftDrawer() {
        leftDrawerContainer = activity.findViewById(R.id.left_drawer_container);
        ListView list = activity.findViewById(R.id.left_drawer_list);
        leftAdapter = new DrawerMenu(activity, 0);
        list.setAdapter(leftAdapter);
        list.setOnItemClickListener(this::onLeftItemClick);
    }

    public final void setupRightDrawer() {
        rightDrawerContainer = activity.findViewById(R.id.right_drawer_container);
        ListView list = activity.findViewById(R.id.right_drawer_list);
        rightAdapter = new SettingsAdapter(activity);
        list.setAdapter(rightAdapter);
        list.setOnItemClickListener(this::onRightItemClick);
    }

    /**
     * Any non-null menu line closes the left drawer, then runs its action.
     */
    private void onLeftItemClick(AdapterView<?> parent, View view, int position, long id) {
        LineBase line = (LineBase) leftAdapter.getItem(position);
        if (line != null) {
            if (drawerLayout.isDrawerOpen(leftDrawerContainer)) {
                drawerLayout.closeDrawer(leftDrawerContainer);
            }
            line.performAction();
        }
    }

    private void onRightItemClick(AdapterView<?> parent, View view, int position, long id) {
        LineBase line = (LineBase) rightAdapter.getItem(position);
        // Only profile lines react to clicks in the right drawer; other settings rows are ignored
        // here.
        if (line instanceof DrawerProfileLine) {
            if (drawerLayout.isDrawerOpen(rightDrawerContainer)) {
                drawerLayout.closeDrawer(rightDrawerContainer);
            }
            line.performAction();
        }
    }

    public void init() {
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        setupLeftDrawer();
        setupRightDrawer();

        // getSupportActionBar must be non-null here, so the activity needs its toolbar or action
        // bar in place before init.
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupDrawerToggle();
    }

    /**
     * Call after the activity's state is restored so the toggle's indicator matches whether a
     * drawer is open; it does nothing before init.
     */
    public void syncDrawerState() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    public void register() {
        // Reloading before registering shows current data right away, since updates broadcast
        // while unregistered were not received.
        refreshDrawers();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
                .registerReceiver(updateReceiver, new android.content.IntentFilter(UPDATE_DRAWER_ACTION));
    }

    public void unregister() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
                .unregisterReceiver(updateReceiver);
    }

    /**
     * Both adapters exist only after init, so calling this earlier throws a NullPointerException.
     */
    public void refreshDrawers() {
        leftAdapter.reload();
        rightAdapter.reload();
    }
}
