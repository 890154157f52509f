/*
 * Shows a swipeable month calendar with a month-and-year title above a row of weekday captions,
 * and reports the starting month to the hosting activity. onCreateView builds a ViewPager backed
 * by MonthPagerAdapter and starts it in the middle of the adapter's page range. Page changes, and
 * the loader's moved-to-today broadcast, rewrite the title. The broadcast also selects the
 * received day. onDestroyView unregisters that receiver and closes the adapter, which releases the
 * adapter's own receivers. The clicked day is saved across state changes as milliseconds and
 * restored through the adapter's selectDay.
 */
package ru.elvoro.organizer.view;

import ru.elvoro.organizer.trial.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.LocaleUtils;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.model.agenda.AgendaLoader;
import ru.elvoro.organizer.view.calendar.MonthPagerAdapter;

public class CalendarFragment extends Fragment
{
    private TextView monthTitle;
    private MonthPagerAdapter monthAdapter;
    private CalendarHost host;
    private int titleTextColor;
    private int captionBackgroundColor;
    private MainActivity activity;

    @Override
    public void onAttach(Activity activity)
    {
        // The cast requires the activity to implement CalendarHost; any other activity makes
        // attach fail with a ClassCastException.
        host = (CalendarHost) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept so getHostContext can return it; the adapter and both broadcast register/unregister
        // calls use this context.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.fragment_calendar_pager);
        monthTitle = (TextView) view.findViewById(R.id.fragment_calendar_month);
        // Kept in a field because each weekday caption cell created later in initWeekdayCaption
        // takes the same text colour.
        titleTextColor = getResources().getColor(OrganizerApplication.getThemeResource(R.color.calendarTitleTextColorLight, R.color.calendarTitleTextColorDark, R.color.calendarTitleTextColorLight, R.color.calendarTitleTextColorLight));
        monthTitle.setTextColor(titleTextColor);
        // The same background colour is applied to the title and to the weekday caption grid.
        captionBackgroundColor = getResources().getColor(OrganizerApplication.getThemeResource(R.color.calendarTitleColorLight, R.color.calendarTitleColorDark, R.color.calendarTitleColorLight, R.color.calendarTitleColorLight));
        monthTitle.setBackgroundColor(captionBackgroundColor);
        // Tapping the month title asks the agenda loader to refresh.
        monthTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AgendaLoader.getInstance().refresh();
            }
        });
        monthAdapter = new MonthPagerAdapter(getHostContext(), pager);
        pager.setAdapter(monthAdapter);
        // Starting at INFINITE / 2 = 499 leaves room to swipe far both ways, and 499 % 3 = 1
        // selects the second of the adapter's three views, which its constructor set to the
        // current month.
        pager.setCurrentItem(MonthPagerAdapter.INFINITE / 2);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // The position argument is ignored; the adapter derives the month from the pager's
                // current item.
                updateMonthTitle(monthAdapter.getMonth());
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        initWeekdayCaption(view);
        updateMonthTitle(getCurrentMonth());
        // The host is told the month only here; later page swipes update the title but do not call
        // onMonthChanged.
        host.onMonthChanged(getCurrentMonth());
        // Paired with the unregister call in onDestroyView, so each created view registers the
        // receiver once.
        LocalBroadcastManager.getInstance(getHostContext())
                .registerReceiver(movedToDayReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY"));
        return view;
    }

    /**
     * Builds a title such as "March" plus the four-digit year. Under a Russian locale the name
     * comes from a string array indexed by Calendar.MONTH (0 to 11). Otherwise it comes from the
     * "MMMM" pattern.
     */
    private void updateMonthTitle(Calendar calendar)
    {
        String month;
        if (LocaleUtils.isRussianLocale())
        {
            month = OrganizerApplication.getInstance().getResources().getStringArray(R.array.months_long)[calendar.get(Calendar.MONTH)];
        }
        else
        {
            month = DateFormat.format("MMMM", calendar).toString();
        }
        // Upper-cases the first letter, so a lower-case name like "march" becomes "March"; names
        // of length 0 or 1 are left as they are.
        if (month.length() > 1)
        {
            month = month.substring(0, 1).toUpperCase() + month.substring(1);
        }
        monthTitle.setText(String.format("%s %s", month, DateFormat.format("yyyy", calendar)));
    }

    public Calendar getCurrentMonth()
    {
        return monthAdapter.getMonth();
    }

    public Calendar getChosenDay()
    {
        return monthAdapter.getChoosenDay();
    }

    @SuppressWarnings("deprecation")
    private void initWeekdayCaption(View view)
    {
        if (view == null)
        {
            return;
        }

        // Seven short weekday names are collected, starting on Monday or Sunday depending on the
        // DateUtils week setting.
        final String[] titlesArray = new String[7];
        final SimpleDateFormat sdf = new SimpleDateFormat("EE");
        final Calendar titleCal = DateUtils.newCalendar();
        if (DateUtils.isWeekStartsOnMonday())
        {
            titleCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        }
        else
        {
            titleCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }

        // Only the weekday name of each of seven consecutive days is used, so which week titleCal
        // lands in does not matter.
        for (int i = 0; i < 7; i++)
        {
            titlesArray[i] = sdf.format(titleCal.getTime());
            DateUtils.addDay(titleCal);
        }
        GridView captionGrid = (GridView) view.findViewById(R.id.fragment_calendar_dayweeks_caption);
        captionGrid.setBackgroundColor(captionBackgroundColor);
        captionGrid.setAdapter(new ArrayAdapter<String>(getHostContext(), android.R.layout.simple_list_item_1, titlesArray)
        {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent)
            {
                View retval;
                // A new cell is a full-size, horizontally centred TextView in the title colour. A
                // recycled cell only gets new text and keeps the colour it was created with.
                if (convertView == null)
                {
                    final TextView tv = new TextView(super.getContext());
                    View v = tv;
                    retval = v;
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    v.setLayoutParams(lp);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    final int id = position;
                    tv.setText(getItem(id));
                    tv.setTextColor(titleTextColor);
                }
                else
                {
                    ((TextView) convertView).setText(getItem(position));
                    retval = convertView;
                }
                return retval;
            }
        });
    }

    private Context getHostContext()
    {
        return activity;
    }


    /**
     * Reads the day as milliseconds, defaulting to 0 when the extra is missing, and trims it to
     * the start of that day. It then updates the title and selects the day in the current month
     * page. The adapter listens for the same action to move its month views.
     */
    private final BroadcastReceiver movedToDayReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            long todayMills = intent.getLongExtra("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY_DAY", 0);
            final Calendar day = DateUtils.startOfDay(DateUtils.toCalendar(todayMills));
            updateMonthTitle(day);
            monthAdapter.selectDay(day);
        }
    };

    @Override
    public void onDestroyView()
    {
        // The adapter's close unregisters its own three receivers, so it has to run before the
        // adapter is dropped with the view.
        LocalBroadcastManager.getInstance(getHostContext()).unregisterReceiver(movedToDayReceiver);
        monthAdapter.close();
        super.onDestroyView();
    }

    private final String selectedDateKey = "selected_date";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a cell has been clicked, because getSelectedCell stays null until
        // then.
        if (monthAdapter.getSelectedCell() != null)
        {
            outState.putLong(selectedDateKey, monthAdapter.getSelectedCell().date.getTimeInMillis());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        if (savedInstanceState != null && savedInstanceState.containsKey(selectedDateKey))
        {
            final long savedSelectedDate = savedInstanceState.getLong(selectedDateKey);
            // The saved milliseconds replace the time of a fresh calendar from DateUtils. The day
            // is then selected in the month view of the current page.
            final Calendar selectedDate = DateUtils.nowCalendar();
            selectedDate.setTimeInMillis(savedSelectedDate);
            monthAdapter.selectDay(selectedDate);
        }
        super.onViewStateRestored(savedInstanceState);
    }
}
