/*
 * Styles the widget's toolbar from its view settings and provides the colour helper used for the
 * widget backgrounds. When the toolbar is hidden, only a dimmed settings button stays visible.
 * Otherwise the header gets its colour, a tap target that opens the main screen, and themed icons
 * for its buttons.
 */
package widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.RemoteViews;

import app.core.ViewSettings;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.MainActivity;

public class WidgetCommandLineBinder {
    /**
     * Replaces the colour's alpha byte with the given one, so alpha must be 0 to 255; e.g. alpha
     * 128 and 0xFF336699 give 0x80336699.
     */
    public static int withAlpha(int alpha, int clrHex) {
        return (alpha << 24) + (clrHex & 0x00FFFFFF);
    }
    public static void applyCommandLine(final Context context, final ViewSettings config, final RemoteViews views){
        if(config.hideToolbar) {
            views.setViewVisibility(R.id.widget_commandline_group, View.GONE);
            views.setViewVisibility(R.id.widget_button_settings, View.VISIBLE);
            Bitmap settingsImage = BitmapFactory.decodeResource(context.getResources(), config.getOptionsIcon());
           // Decoded resources may be immutable, and a Canvas needs a mutable bitmap, so the icon
           // is copied to a mutable ARGB_8888 bitmap first.
           settingsImage = settingsImage.copy(Bitmap.Config.ARGB_8888, true);
           Canvas c = new Canvas(settingsImage);
           // DST_IN keeps the icon's pixels but scales their alpha by the source alpha of 128,
           // roughly halving the opacity of the floating settings button.
           c.drawColor(Color.argb(128, 0, 0, 0), PorterDuff.Mode.DST_IN);
           views.setImageViewBitmap(R.id.widget_button_settings, settingsImage);
        } else {
            views.setViewVisibility(R.id.widget_commandline_group, View.VISIBLE);


            views.setInt(R.id.widget_commandline_group, "setBackgroundColor", withAlpha(config.alpha, config.themeColors.widgetBackgroundHeaderColor));

            Intent mainAppIntent = new Intent(context, MainActivity.class);
            PendingIntent mainAppPendingIntent = PendingIntent.getActivity(context, 0, mainAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Tapping any part of the toolbar outside its own buttons opens the main screen.
            views.setOnClickPendingIntent(R.id.widget_commandline_group, mainAppPendingIntent);

            views.setImageViewResource(R.id.widget_commandline_button_refresh, config.getRefreshIcon());
            views.setImageViewResource(R.id.widget_commandline_button_back, config.getBackwardIcon());
            views.setImageViewResource(R.id.widget_commandline_button_forward, config.getForwardIcon());
            views.setImageViewResource(R.id.widget_commandline_button_settings, config.getOptionsIcon());
            views.setImageViewResource(R.id.widget_commandline_button_add_task, config.getAddTaskIcon());
            views.setImageViewResource(R.id.widget_commandline_button_add_event, config.getAddEventIcon());
        }
    }

}
