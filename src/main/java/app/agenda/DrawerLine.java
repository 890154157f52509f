/*
 * Plain drawer entry with a title and an optional click action; performAction calls the listener
 * with a null view. One constructor takes a string resource, resolved at once, and the other takes
 * ready text.
 */
package app.agenda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.StylableTextView;

public class DrawerLine extends LineBase {
    public final View.OnClickListener clickListener;
    public final CharSequence title;

    public DrawerLine(Context context, @StringRes int title, View.OnClickListener onClickListener) {
        super(context);
        this.clickListener = onClickListener;
        this.title = context.getString(title);
    }

    public DrawerLine(Context context, CharSequence title, View.OnClickListener onClickListener) {
        super(context);
        this.clickListener = onClickListener;
        this.title = title;
    }

    @Override
    public void performAction() {
        // A line built with a null listener does nothing when activated.
        if (clickListener != null) {
            clickListener.onClick(null);
        }
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.drawer_line, parent, false);
        StylableTextView titleView = (StylableTextView) view.findViewById(R.id.itemTitle);
        titleView.setText(title);
        return view;
    }
}
