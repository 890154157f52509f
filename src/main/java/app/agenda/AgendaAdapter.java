/*
 * Feeds an Android list from an AgendaData snapshot whose lines array holds the agenda rows.
 * setData swaps the snapshot and asks the list to redraw. getView and getItem also ask the
 * AgendaList source to fetch that position asynchronously, and getView renders through the
 * inherited getLineView recycling path.
 */
package app.agenda;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

public final class AgendaAdapter extends BaseLineAdapter {
    public AgendaData data = null;
    public final AgendaList source;

    public AgendaAdapter(Activity caller, AgendaList source) {
        super(caller);
        this.source = source;
    }

    public LineItem getLine(int i) {
        return data.lines[i];
    }

    public void setData(AgendaData data) {
        Objects.toString(data == null ? "null" : Integer.valueOf(data.lines.length));
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no snapshot the list shows zero rows, so the framework asks for no rows until
        // setData supplies one; the other accessors index data.lines directly.
        return data == null ? 0 : data.lines.length;
    }

    @Override
    public Object getItem(int arg0) {
        source.getItemAsync(arg0);
        return data.lines[arg0];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned must be below BaseLineAdapter.VIEW_TYPE_COUNT (5) so that recycled
        // views match the row kind.
        return data.lines[position].getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        source.getItemAsync(position);
        return getLineView(data.lines[position], convertView);
    }

    /**
     * Snapshot passed to setData; lines is indexed by list position.
     */
    public static class AgendaData {
        public LineItem[] lines;
        public int start = 0;
        public int end = 0;
    }
}
