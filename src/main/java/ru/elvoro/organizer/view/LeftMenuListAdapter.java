/*
 * Builds the left drawer menu on top of MenuListAdapter. After the base class clears the list,
 * fillDrawerItems appends a header and one item per view type entry of the activity, then a second
 * header and action items bound to the activity's listeners. The buy and demo-mode entries depend
 * on a feature flag and on the app start count. The last entry's label begins with an icon drawn
 * by the nested DrawableSpan.
 */
package ru.elvoro.organizer.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import ru.elvoro.organizer.AppSettings;
import ru.elvoro.organizer.Features;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.model.agenda.ActionItem;
import ru.elvoro.organizer.model.agenda.ViewTypeItem;
import ru.elvoro.organizer.model.agenda.SectionHeaderItem;

public class LeftMenuListAdapter extends MenuListAdapter {

    public LeftMenuListAdapter(MainActivity activity) {
        super(activity);
    }

    /**
     * Draws a drawable in place of the spanned characters, sized by the drawable's bounds.
     */
    private class DrawableSpan extends ReplacementSpan {
        private final Drawable drawable;

        public DrawableSpan(final Drawable drawable) {
            super();
            this.drawable = drawable;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Setting ascent and top to minus the bounds bottom reserves the drawable's full
            // height above the baseline. The returned width is bounds.right, so the bounds must be
            // set before the span is measured.
            Rect rect = drawable.getBounds();
            if (fm != null) {
                fm.ascent = -rect.bottom;
                fm.descent = 0;

                fm.top = fm.ascent;
                fm.bottom = 0;
            }

            return rect.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            Rect rect = drawable.getBounds();
            // Integer math centres the drawable within the line height: for a 40 px line and a 20
            // px drawable, the vertical shift is 20 - 10 = 10.
            canvas.translate(x, (bottom - top) / 2 - (rect.bottom - rect.top) / 2);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void fillDrawerItems() {
        // The base call clears the list, so every item below is appended to an empty list.
        super.fillDrawerItems();
        // loading view types
        mDrawerItems.add(new SectionHeaderItem(mMainActivity, R.string.agenda_menu_views_group, null, null, null, null));
        for (int i = 0; i < mMainActivity.viewTypeEntries.size(); i++) {
            MainActivity.ViewTypeEntry drawerItem = mMainActivity.viewTypeEntries.get(i);
            mDrawerItems.add(new ViewTypeItem(mMainActivity, drawerItem.titleId, drawerItem.iconId, drawerItem.viewType));
        }
        // loading application section items
        mDrawerItems.add(new SectionHeaderItem(mMainActivity, R.string.agenda_menu_app_group, null, null, null, null));
        mDrawerItems.add(new ActionItem(mMainActivity, R.string.search, mMainActivity.searchListener));
        mDrawerItems.add(new ActionItem(mMainActivity, R.string.settings, mMainActivity.settingsListener));
        mDrawerItems.add(new ActionItem(mMainActivity, R.string.sync, mMainActivity.syncListener));
        mDrawerItems.add(new ActionItem(mMainActivity, R.string.agenda_menu_deleteallcompleted, mMainActivity.deleteCompletedListener));
        mDrawerItems.add(new ActionItem(mMainActivity, R.string.right_drawer, mMainActivity.rightDrawerListener));
        mDrawerItems.add(new ActionItem(mMainActivity, R.string.agenda_menu_help, mMainActivity.helpListener));
        // The buy and demo-mode entries appear only while Features.isEnabled(0) returns false.
        if (!Features.isEnabled(0)) {
            mDrawerItems.add(new ActionItem(mMainActivity, R.string.agenda_menu_buy, mMainActivity.buyListener));
            int appStartTimes = AppSettings.getAppStartTimes();
            // Demo mode shows for start counts from 2000 up to and including 3999.
            if (appStartTimes >= 2000 && appStartTimes < 4000) {
                mDrawerItems.add(new ActionItem(mMainActivity, R.string.demo_mode, mMainActivity.demoModeListener));
            }
        }
        mDrawerItems.add(new ActionItem(mMainActivity, R.string.rate_us, mMainActivity.rateUsListener));
        String chromeString = mMainActivity.getString(R.string.agenda_menu_chrome_plugin);
        // Uses two non-breaking spaces: the first is replaced by the icon, and the second keeps a
        // gap before the text.
        SpannableString span = new SpannableString("\u00A0\u00A0" + chromeString);
        Bitmap chromeBitmap = BitmapFactory.decodeResource(mMainActivity.getResources(), R.drawable.ic_menu_chrome_plugin);
        BitmapDrawable chromeBitmapDrawable = new BitmapDrawable(mMainActivity.getResources(), chromeBitmap);
        // The icon is a square whose side equals the shared text paint size, rounded to whole
        // pixels.
        int size = Math.round(ru.elvoro.organizer.style.Paints.textPaint.getTextSize());
        chromeBitmapDrawable.setBounds(0, 0, size, size);
        // The span covers only index 0, the first non-breaking space.
        span.setSpan(new DrawableSpan(chromeBitmapDrawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDrawerItems.add(new ActionItem(mMainActivity, span, mMainActivity.chromePluginListener));
    }
}
