/*
 * Gives each collection widget a StackRemoteViewsFactory built from the application context and
 * the adapter intent, which names the widget.
 */
package ru.elvoro.organizer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetServiceV11 extends RemoteViewsService {

    @Override
    public final RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(getApplicationContext(), intent);
    }
}
