/*
 * Base list adapter for the drawer. It snapshots the birthday flag, checked task lists and checked
 * calendar ids from AppSettings, then lets subclasses fill mDrawerItems. Each item is rendered
 * with its separator rule and an optional highlight. The highlight marks the current view type and
 * any profile whose settings match the snapshot.
 */
package ru.elvoro.organizer.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.elvoro.organizer.AppSettings;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.model.Calendar2;
import ru.elvoro.organizer.model.agenda.ViewTypeItem;
import ru.elvoro.organizer.model.agenda.DrawerItem;
import ru.elvoro.organizer.model.agenda.ProfileItem;
import ru.elvoro.organizer.model.agenda.SectionHeaderItem;
import ru.elvoro.organizer.style.Theme;

abstract public class MenuListAdapter extends BaseAdapter {

    protected final MainActivity mMainActivity;
    protected boolean mIsShowBirthdays;
    protected ArrayList<Long> mCheckedTaskLists;
    protected List<DrawerItem> mDrawerItems = new ArrayList<DrawerItem>();
    protected final ArrayList<Integer> mCheckedCalendars = new ArrayList<Integer>();

    public MenuListAdapter(MainActivity activity) {
        mMainActivity = activity;
        // init runs inside the constructor, so a subclass's fillDrawerItems runs before that
        // subclass's own fields are initialised.
        init();
    }

    /**
     * Call this again after settings change to refresh the snapshot and rebuild the items.
     */
    public void init() {
        mIsShowBirthdays = AppSettings.isShowBirthdays();
        mCheckedTaskLists = new ArrayList<Long>(Arrays.asList(AppSettings.getCheckedTaskLists()));
        mCheckedCalendars.clear();
        for (Calendar2 calendar : AppSettings.getCheckedCalendars()) mCheckedCalendars.add(calendar.getId());
        fillDrawerItems();
        notifyDataSetChanged();
    }

    protected void fillDrawerItems() {
        mDrawerItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDrawerItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mDrawerItems.get(i);
    }

    @Override
    public boolean isEnabled(int position) {
        DrawerItem item = (DrawerItem) getItem(position);
        // Section headers and null entries cannot be clicked.
        return ((item == null) || (item instanceof SectionHeaderItem)) ? false : true;
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever the list is rebuilt.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DrawerItem drawerItem = mDrawerItems.get(i);
        View result = getItem(mDrawerItems, i, viewGroup);
        int color = Theme.getCurrent().selectionColor;
        if (drawerItem instanceof ViewTypeItem) {
            if (AppSettings.getCurrentViewType().equals(((ViewTypeItem) drawerItem).getViewType())) result.setBackgroundColor(color);
        } else if (drawerItem instanceof ProfileItem) {
            ProfileItem item = (ProfileItem) drawerItem;
            // Set comparison ignores order and duplicates, so checked task lists 2, 1, 1 match a
            // profile holding 1 and 2.
            if (mIsShowBirthdays == item.profile.showBirthdays &&
                    Sets.newHashSet(mCheckedTaskLists).equals(Sets.newHashSet(item.profile.taskLists)) &&
                    Sets.newHashSet(mCheckedCalendars).equals(Sets.newHashSet(item.profile.calendars))) {
                result.setBackgroundColor(color);
            }
        }
        return result;
    }

    /**
     * Shared separator rule, worked for the items Header, A, B, Header, C: A shows its separator,
     * while B and C hide theirs, because B comes right before a header and C is last.
     */
    public static View getItem(List<DrawerItem> items, final int position, ViewGroup viewGroup) {
        DrawerItem drawerItem = items.get(position);
        View result = drawerItem.createView(viewGroup);
        if (!(drawerItem instanceof SectionHeaderItem)) {
            boolean hide = true;
            // If the next item is null, hide stays true.
            if ((position < items.size() - 1)
                    && items.get(position + 1) != null) {
                hide = items.get(position + 1) instanceof SectionHeaderItem;
            }
            View separator = result.findViewById(R.id.itemSeparator);
            // Views without an itemSeparator are returned unchanged.
            if (separator != null) {
                separator.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        }
        return result;
    }
}
