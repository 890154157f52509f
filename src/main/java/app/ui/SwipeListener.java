/*
 * Callback told which view a recognized horizontal swipe happened on.
 */
package app.ui;

import android.view.View;

public interface SwipeListener {
    void onSwipe(View view);
}
