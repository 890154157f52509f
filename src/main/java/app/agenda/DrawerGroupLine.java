/*
 * Drawer group header showing an upper-cased title with optional add and edit icons. Each icon is
 * shown only when its listener is non-null, and a tap on the row itself goes to rowListener.
 */
package app.agenda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.StylableImageView;
import ru.elvoro.organizer.view.StylableTextView;

public class DrawerGroupLine extends LineBase {
    public final View.OnClickListener addListener;
    public final View.OnClickListener editListener;
    public final View.OnClickListener rowListener;
    public final String title;

    public DrawerGroupLine(Context context, @StringRes int title, View.OnClickListener addListener,
                           View.OnClickListener editListener,
                           View.OnClickListener rowListener) {
        super(context);
        this.addListener = addListener;
        this.editListener = editListener;
        this.rowListener = rowListener;
        // Upper-cased with the default locale when the line is built; for example, a resource
        // reading Calendars becomes CALENDARS.
        this.title = context.getString(title).toUpperCase();
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.drawer_group_line, parent, false);
        // A null rowListener leaves the row itself without a click handler.
        view.setOnClickListener(rowListener);
        StylableTextView textView = (StylableTextView) view.findViewById(R.id.drawer_group_line_title);
        textView.setText(title);
        StylableImageView addView = (StylableImageView) view.findViewById(R.id.drawer_group_line_add);
        // GONE rather than INVISIBLE, so a missing action gives up its space in the row.
        addView.setVisibility(addListener == null ? View.GONE : View.VISIBLE);
        addView.setOnClickListener(addListener);
        StylableImageView editView = (StylableImageView) view.findViewById(R.id.drawer_group_line_edit);
        editView.setVisibility(editListener == null ? View.GONE : View.VISIBLE);
        editView.setOnClickListener(editListener);
        return view;
    }
}
