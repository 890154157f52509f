package ru.elvoro.organizer.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter
{
    final int PAGE_COUNT = 2;

    public MainFragmentPagerAdapter(FragmentManager fm, MainActivity activity)
    {
        super(fm);
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position)
    {
        android.support.v4.app.Fragment result = null;
        if (position == 0)
        {
            result = (android.support.v4.app.Fragment) new AgendaFragment();
        }
        else if (position == 1)
        {
            result = (android.support.v4.app.Fragment) new CompoundFragment();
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
