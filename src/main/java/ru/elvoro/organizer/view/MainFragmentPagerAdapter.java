/*
 * Supplies the main screen's two fixed pages: position 0 is an AgendaFragment and position 1 is a
 * CompoundFragment.
 */
package ru.elvoro.organizer.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import app.ui.AgendaFragment;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter
{
    final int PAGE_COUNT = 2;

    public MainFragmentPagerAdapter(FragmentManager fm, MainActivity activity)
    {
        super(fm);
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position)
    {
        androidx.fragment.app.Fragment result = null;
        // Any position other than 0 or 1 throws IllegalAccessError; getCount keeps the pager
        // within 0 and 1.
        if (position == 0)
        {
            result = (androidx.fragment.app.Fragment) new AgendaFragment();
        }
        else if (position == 1)
        {
            result = (androidx.fragment.app.Fragment) new CompoundFragment();
        }
        else
        {
            throw new IllegalAccessError();
        }
        return result;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        return super.instantiateItem(container, position);
    }

    @Override
    public int getCount()
    {
        return PAGE_COUNT;
    }
}
