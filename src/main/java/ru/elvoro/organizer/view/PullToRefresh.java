/*
 * List view with pull-to-refresh that takes its header text color and background from AppTheme;
 * every constructor runs init after the superclass has built the header and list.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import ru.elvoro.organizer.theme.AppTheme;

public class PullToRefresh extends PullToRefreshListView
{
    public  PullToRefresh(Context context, int mode)
    {
        super(context, mode);
        init();
    }

    public  PullToRefresh(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public  PullToRefresh(Context context)
    {
        super(context);
        init();
    }

    void init()
    {
        getHeaderLayout().setTextColor(AppTheme.getInstance().getTextColor());
        setBackgroundColor(AppTheme.getInstance().getBackgroundColor());
        // The cache color hint matches the background, so the list does not show another color
        // while scrolling.
        getRefreshableView().setCacheColorHint(AppTheme.getInstance().getBackgroundColor());
    }
}
