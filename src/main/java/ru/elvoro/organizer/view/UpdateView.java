/*
 * Lets a view be refreshed by a broadcast. The receiver keeps only a weak reference, so a
 * registered receiver does not keep the view alive, and broadcasts arriving after the view is
 * collected are ignored.
 */
package ru.elvoro.organizer.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public interface UpdateView {
  /**
   * Called when the view must be updated.
   */
  void onUpdate();

  class UpdateViewReceiver extends BroadcastReceiver {

    private final WeakReference<UpdateView> viewRef;

    public UpdateViewReceiver(UpdateView view) {
      viewRef = new WeakReference<UpdateView>(view);
    }

    @Override public void onReceive(Context context, Intent intent) {
      UpdateView view = viewRef.get();
      if(view != null)
        view.onUpdate();
    }
  }
}
