/*
 * Base adapter that builds and recycles rows for agenda items. Each item creates its own view and
 * holder, and the holder is stored as the view's tag. A recycled view is rebound to its new item
 * through that tag, and every row is filled before it is returned. All holders share one listener,
 * so expanding or collapsing a row calls notifyDataSetChanged.
 */
package ru.elvoro.organizer.model.agenda;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

public abstract class LinearAdapter extends BaseAdapter {
    /**
     * ListView reserves five recycle pools, so every line type returned by getItemViewType must be
     * in the range 0 to 4.
     */
    public static final int LINETYPES_COUNT = 5;
    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final OnExpandChangeListener mLineExpandChangeListener;

    @Override
    public int getViewTypeCount() {
        return LINETYPES_COUNT;
    }

    public LinearAdapter(Activity activity) {
        mActivity = activity;
        mInflater = (LayoutInflater) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mLineExpandChangeListener = new OnExpandChangeListener() {
            @Override
            public void onExpandChanged() {
                notifyDataSetChanged();
            }
        };
    }

    protected View getView(AgendaItem item, View convertView) {
        AgendaItemViewHolder holder;
        View view;
        // A new view gets its holder from the item together with the expand listener. A recycled
        // view reuses the holder in its tag, which works because ListView only passes a
        // convertView of the same view type.
        if (convertView == null) {
            view = item.createView(mInflater);
            holder = item.createViewHolder(mActivity, view);
            holder.setExpandChangeListener(mLineExpandChangeListener);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (AgendaItemViewHolder) view.getTag();
            holder.bind(item);

        }
        // fillView runs on both paths, so a reused row never keeps the previous item's content.
        holder.fillView(mActivity);
        return view;
    }


}
