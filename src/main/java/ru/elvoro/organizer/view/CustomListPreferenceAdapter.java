/*
 * Builds, once per adapter, a skin preview for every SkinCatalog entry and serves them as rows of
 * a skin list: getView wraps the preview at a position in a pref_skin_item row, tags the row with
 * that position's catalog and shows the style name. Rows share one click listener created with
 * this adapter, and mList and SkinCatalog.getAll() are read with the same position, so both must
 * keep the same order.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elvoro.organizer.theme.SkinCatalog;

/**
 * Адаптер списка кастомных настроек
 */
class CustomListPreferenceAdapter extends BaseAdapter {
    private final ArrayList<ViewGroup> mList = new ArrayList<ViewGroup>();
    final CustomListPreference preference;

    /**
     * Слушатель клика для обработки нажатий и смены стиля на ходу
     */
    private View.OnClickListener mListener = new SkinItemClickListener(this);


    public CustomListPreferenceAdapter(final CustomListPreference preference, final Context context) {
        this.preference = preference;
        preference.mContext = context;
        
        for (SkinCatalog catalog : SkinCatalog.getAll()) {
            mList.add(WidgetPrefsActivity.createSkinPreview(preference.mContext, catalog));
        }
    }


    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself; the catalog for a row is reached through the view's tag.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SkinCatalog current = SkinCatalog.getAll().get(position);

        ViewGroup root;
        if (convertView == null) {
            root = (ViewGroup) preference.mInflater.inflate(R.layout.pref_skin_item, null);
            root.setClickable(true);
            root.setOnClickListener(mListener);
        } else {
            root = (ViewGroup) convertView;
        }
        root.setTag(current);

        // Get the preview ViewGroup from mList
        ViewGroup vg = mList.get(position);
        // Test if the parent is null
        if (vg.getParent() == null) {
            // A preview can have only one parent, so it is attached only while detached; the row
            // keeps its first child and drops any preview left from an earlier position.
            root.removeViews(1, root.getChildCount() - 1);
            root.addView(vg);
        }

        // Bind skin name
        TextView name = (TextView) root.findViewById(R.id.skin_name);
        name.setText(current.getStyle().getName());
        return root;
    }
}
