/*
 * Wraps either a ViewPager or a HoloVerticalViewPager behind one set of calls, so callers can
 * page, attach adapters and listen for page changes without knowing the direction. The constructor
 * used fixes isVertical and leaves the other pager field null. Each method dispatches on that
 * flag.
 */
package app.ui;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.elvoro.organizer.view.calendar.HoloVerticalViewPager;

public class PagerWrapper {
    /**
     * True exactly when verticalPager is set and viewPager is null.
     */
    public final boolean isVertical;
    public final ViewPager viewPager;
    public final HoloVerticalViewPager verticalPager;

    public PagerWrapper(HoloVerticalViewPager pager) {
        isVertical = true;
        verticalPager = pager;
        viewPager =  null;
    }

    public PagerWrapper(ViewPager pager) {
        isVertical = false;
        verticalPager = null;
        viewPager = pager;
    }

    public int getCurrentItem() {
        return isVertical ? verticalPager.getCurrentItem() : viewPager.getCurrentItem();
    }

    /**
     * Returns whichever pager is wrapped, typed as a plain View.
     */
    public View getView() {
        return isVertical ? verticalPager : viewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        if (isVertical) {
            verticalPager.setAdapter(adapter);
        } else {
            viewPager.setAdapter(adapter);
        }
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (isVertical) {
            // The vertical pager's matching call is setCurrentPage.
            verticalPager.setCurrentPage(item, smoothScroll);
        } else {
            viewPager.setCurrentItem(item, smoothScroll);
        }
    }

    public void setOffscreenPageLimit(int limit) {
        if (isVertical) {
            verticalPager.setOffscreenPageLimit(limit);
        } else {
            viewPager.setOffscreenPageLimit(limit);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (isVertical) {
            verticalPager.setOnPageChangeListener(listener);
        } else {
            viewPager.setOnPageChangeListener(listener);
        }
    }
}
