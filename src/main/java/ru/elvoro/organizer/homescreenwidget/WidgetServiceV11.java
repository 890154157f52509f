/*
 * Answers each onGetViewFactory request with a new WidgetRemoteViewsFactory, built from the
 * application context and the request's intent.
 */
package ru.elvoro.organizer.homescreenwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import widget.WidgetRemoteViewsFactory;

public class WidgetServiceV11 extends RemoteViewsService
{
    @Override
    public final RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new WidgetRemoteViewsFactory(getApplicationContext(), intent));
    }
}
