/*
 * Base for drawer rows: it keeps the context and a LayoutInflater, subclasses build their view in
 * createView, and performAction does nothing unless overridden.
 */
package app.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LineBase {
    public final Context context;
    public final LayoutInflater inflater;

    public LineBase(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public abstract View createView(ViewGroup parent);

    public void performAction() {
    }
}
