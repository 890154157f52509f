/*
 * Backs a list with an AgendaData snapshot that swapData replaces. getCount reports zero while
 * there is no snapshot. getItem and getView first ask the helper to ensureLoaded the position
 * before reading the array, so items can be filled lazily.
 */
package ru.elvoro.organizer.model.agenda;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ru.elvoro.organizer.Logger;

public final class AgendaAdapter extends LinearAdapter {
    private AgendaData mData = null;
    private final AgendaHelper mAgendaLoader;

    public AgendaAdapter(Activity activity, AgendaHelper agendaLoader) {
        super(activity);
        mAgendaLoader = agendaLoader;
    }

    public void swapData(AgendaData data) {
        // null is accepted and empties the list, because getCount then returns 0.
        Logger.log("for AgendaFragment: swap data in adapter, value=" + (data == null ? "null" : data.items.length));
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // mData is read with no null check. This relies on positions staying under getCount, which
        // is 0 when there is no snapshot.
        return mData.items[position].getLineType();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.items.length;
    }

    @Override
    public Object getItem(int position) {
        mAgendaLoader.ensureLoaded(position);
        return mData.items[position];
    }

    /**
     * Unlike getItem, this reads the array without asking the helper to load the position first.
     */
    public AgendaItem get(int position) {
        return mData.items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mAgendaLoader.ensureLoaded(position);
        return getView(mData.items[position], convertView);
    }

    public static class AgendaData {
        public AgendaItem[] items;
        /**
         * offset and count start at zero and are not read in this adapter.
         */
        public int offset = 0;
        public int count = 0;
    }
}
