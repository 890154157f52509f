package app.ui;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.elvoro.organizer.view.calendar.HoloVerticalViewPager;

public class PagerWrapper {
    public final boolean isHolo;
    public final ViewPager viewPager;
    public final HoloVerticalViewPager holoPager;

    public PagerWrapper(HoloVerticalViewPager pager) {
        isHolo = true;
        holoPager = pager;
        viewPager =  null;
    }

    public PagerWrapper(ViewPager pager) {
        isHolo = false;
        holoPager = null;
        viewPager = pager;
    }

    public int getCurrentItem() {
        return isHolo ? holoPager.getCurrentItem() : viewPager.getCurrentItem();
    }

    public View getView() {
        return isHolo ? holoPager : viewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        if (isHolo) {
            holoPager.setAdapter(adapter);
        } else {
            viewPager.setAdapter(adapter);
        }
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (isHolo) {
            holoPager.setCurrentPage(item, smoothScroll);
        } else {
            viewPager.setCurrentItem(item, smoothScroll);
        }
    }

    public void setOffscreenPageLimit(int limit) {
        if (isHolo) {
            holoPager.setOffscreenPageLimit(limit);
        } else {
            viewPager.setOffscreenPageLimit(limit);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (isHolo) {
            holoPager.setOnPageChangeListener(listener);
        } else {
            viewPager.setOnPageChangeListener(listener);
        }
    }
}
