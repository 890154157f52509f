/*
 * Drawer entry that shows a localized title and runs its click listener when performAction is
 * called. It also carries a PreferenceHelper.ViewType that callers read through getCallback. The
 * title string is resolved once, in the constructor, from the given resource id.
 */
package app.agenda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;

import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.StylableTextView;

public final class DrawerActionLine extends LineBase {
    public final PreferenceHelper.ViewType callback;
    public final View.OnClickListener clickListener;
    public final CharSequence title;

    public DrawerActionLine(Context context, @StringRes int title,
                            View.OnClickListener onClickListener, PreferenceHelper.ViewType callback) {
        super(context);
        this.clickListener = onClickListener;
        this.callback = callback;
        this.title = context.getString(title);
    }

    @Override
    public void performAction() {
        if (this.clickListener != null) {
            // No view is available here, so the listener receives null and must not rely on its
            // argument.
            clickListener.onClick(null);
        }
    }

    @Override
    public View createView(ViewGroup parent) {
        // Inflated against the parent to get its layout params but not attached to it; the list
        // attaches the view.
        View view = inflater.inflate(R.layout.drawer_line, parent, false);
        StylableTextView titleView = (StylableTextView) view.findViewById(R.id.itemTitle);
        titleView.setText(title);
        return view;
    }

    public PreferenceHelper.ViewType getCallback() {
        return callback;
    }
}
