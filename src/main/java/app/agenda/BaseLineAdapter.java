/*
 * Shared base for the agenda and drawer adapters, supplying the inflater and a view-recycling
 * routine. getLineView reuses the ItemHolder tagged on a convertView and rebinds only when the
 * view is new or now shows a different line.
 */
package app.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

public abstract class BaseLineAdapter extends BaseAdapter {
    /**
     * Must exceed every LineItem view type; types 0 to 4 are defined, so 5 covers them all.
     */
    public static final int VIEW_TYPE_COUNT = 5;
    public final Context context;
    public final LayoutInflater inflater;

    public BaseLineAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    public View getLineView(LineItem line, View convertView) {
        View view = convertView;
        boolean update;
        ItemHolder holder;
        if (view == null) {
            update = true;
            view = line.createView(inflater);
            holder = line.createHolder(view);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
            // Identity check: when the same LineItem object is already bound, bind is skipped,
            // which avoids repeated work while scrolling.
            if (holder.getItem() == line) {
                update = false;
            } else {
                update = true;
                holder.setItem(line);
            }
        }
        if (update) {
            holder.bind(context);
        }
        return view;
    }
}
