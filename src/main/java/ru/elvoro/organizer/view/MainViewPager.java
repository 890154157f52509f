/*
 * ViewPager whose swipe handling lets agenda rows take certain horizontal drags instead of turning
 * the page.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import ru.elvoro.organizer.model.agenda.AgendaItem2;
import ru.elvoro.organizer.model.agenda.AgendaType;

public class MainViewPager extends ViewPager
{
    public MainViewPager(Context context)
    {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    protected boolean canScroll(final View view, final boolean checkV, final int dx, final int x, final int y)
    {
        // Returning true tells the pager the child can scroll, so the drag is not used for paging.
        // With positive dx, any view tagged with an AgendaItem2 claims it. With negative dx, only
        // agendas whose type is not NORMAL do. Every other case falls back to the default check.
        if(dx > 0)
        {
            if(view.getTag() instanceof AgendaItem2)
            {
                return true;
            }
        }
        else if(dx < 0)
        {
            if(view.getTag() instanceof AgendaItem2 && (((AgendaItem2) view.getTag()).getAgenda().getType() != AgendaType.NORMAL))
            {
                return true;
            }
        }
        return super.canScroll(view, checkV, dx, x, y);
    }
}
