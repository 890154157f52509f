/*
 * List adapter for drawer rows held in a DrawerData list; setData replaces the list and refreshes
 * the view, and each row is drawn through BaseLineAdapter.getLineView.
 */
package app.agenda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class DrawerAdapter extends BaseLineAdapter {
    public DrawerData data = null;

    public DrawerAdapter(Context context) {
        super(context);
    }

    public void setData(DrawerData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null DrawerData reads as an empty drawer.
        return data == null ? 0 : data.lines.size();
    }

    @Override
    public Object getItem(int arg0) {
        return data.lines.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return data.lines.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getLineView(data.lines.get(position), convertView);
    }

    public static class DrawerData {
        /**
         * Starts empty, so a fresh DrawerData gives zero rows instead of failing.
         */
        public List<LineItem> lines = new ArrayList<LineItem>();
    }
}
