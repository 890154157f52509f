/*
 * Array adapter for action-bar lists. Both view methods pass straight through to the standard
 * ArrayAdapter behaviour.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Arrays;

public class ActionBarArrayAdapter<T> extends ArrayAdapter<T>
{
    public ActionBarArrayAdapter(final Context context, final int resource)
    {
        // Starts with an empty list that grows as items are added.
        super(context, resource);
    }

    public ActionBarArrayAdapter(final Context context, final int resource, final T[] objects)
    {
        // Arrays.asList makes a fixed-size list, so add or remove on this adapter throws
        // UnsupportedOperationException. A text view id of 0 means the root of the resource layout
        // must itself be a TextView.
        super(context, resource, 0, Arrays.asList(objects));
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent)
    {
        return super.getView(
                position,
                convertView,
                parent
        );
    }

    @Override
    public View getDropDownView(final int position, final View convertView, ViewGroup parent)
    {
        return super.getDropDownView(
                position,
                convertView,
                parent
        );
    }
}
