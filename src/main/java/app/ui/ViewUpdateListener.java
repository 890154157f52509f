/*
 * Callback for views that refresh on an update broadcast; UpdateReceiver passes each received
 * broadcast on to its listener.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public interface ViewUpdateListener
{
    class UpdateReceiver extends BroadcastReceiver
    {
        public static final String ACTION_UPDATE = "ru.elvoro.organizer.view.UpdateViewReceiver.UPDATE";
        /**
         * Held weakly, so a registered receiver does not keep the listener alive; once the
         * listener is collected, broadcasts are ignored.
         */
        public final WeakReference<ViewUpdateListener> listenerRef;

        public UpdateReceiver(ViewUpdateListener listener)
        {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            ViewUpdateListener listener = listenerRef.get();
            if (listener != null)
                listener.onViewUpdate();
        }
    }

    void onViewUpdate();
}
