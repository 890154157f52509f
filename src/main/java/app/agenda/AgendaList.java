/*
 * Keeps one growing list of agenda lines (day headers, events, tasks) for a span of dates and
 * extends it forward or backward in ranges of days built by AgendaBuilder. startDate and
 * lastLoaded bound the loaded span, position holds the index AgendaBuilder reports (or NO_POSITION
 * / NO_POSITION_FUTURE), and a LoadWindow decides when a load stops. Every load first takes the
 * tryLock flag and ends through unlock, which tells listeners how far lines shifted and reruns any
 * refresh asked for meanwhile. Loads run either on the caller's thread or in AsyncTasks whose
 * results are applied in onPostExecute. The shared instance made by init is kept current by
 * SharedListWatcher, which turns provider changes and settings broadcasts into refreshes and
 * passes listener callbacks on as local broadcasts.
 */
package app.agenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import agenda.CalendarEvent;
import agenda.CalendarEventSource;
import agenda.CalendarEventSource2;
import agenda.DateEventList;
import agenda.SummaryProvider;
import agenda.TaskItem;
import app.account.TaskRepository;
import app.time.Callback;
import app.ui.ViewUpdateListener;
import ru.elvoro.organizer.DataChangedDetector;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.provider.TaskProvider;

public final class AgendaList {
    // Position while the list starts before today
    public static final int NO_POSITION = -1;

    // Position while the list starts after today
    public static final int NO_POSITION_FUTURE = -2;

    /**
     * Shared instance, set once by init; it stays null until init runs, so getInstance and
     * collectAfter depend on init having been called.
     */
    public static AgendaList instance = null;

    public static AgendaList getInstance() {
        return instance;
    }

    /**
     * Lines in display order; backward loads insert at the front and forward loads append at the
     * back.
     */
    private final DateEventList items = new DateEventList();

    /**
     * Listeners are held weakly; notifyUnlocked and notifyChanged drop entries whose referent has
     * been collected.
     */
    private final ArrayList<WeakReference<AgendaListener>> listeners = new ArrayList<>();

    /**
     * Creates the shared instance only on the first call; later calls change nothing. The lock is
     * taken before InitialLoadTask starts, and the task releases it in onPostExecute or
     * onCancelled.
     */
    public static synchronized void init(final CalendarEventSource events, final TaskRepository repository, final SummaryProvider birthdays, final boolean readContacts, final StepProvider stepProvider, final boolean showCompleted, final boolean unlimited, final int minDays, final int maxDays) {
        if (instance == null) {
            instance = new AgendaList(events, repository, birthdays, readContacts, stepProvider, showCompleted, unlimited, minDays, maxDays);
            // The watcher is also stored in the static watcher field, since addListener keeps only
            // a weak reference to it.
            instance.addListener(watcher = new SharedListWatcher(OrganizerApplication.getContext(), instance));
            if (!instance.tryLock())
                return;
            new InitialLoadTask().execute(instance);
        }
    }

    /** Keeps the shared list in step with the data and the settings, and tells the pages when it has loaded. */
    private static SharedListWatcher watcher;

    /**
     * Listens both for data changes and for the list's own callbacks; the content observer runs on
     * the main looper, so its refreshes start on the main thread.
     */
    private static final class SharedListWatcher extends BroadcastReceiver implements AgendaListener {
        private final Context context;
        private final AgendaList list;

        SharedListWatcher(final Context context, final AgendaList list) {
            this.context = context;
            this.list = list;
            final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(final boolean selfChange) {
                    list.refreshAsync(false);
                }
            };
            // Registered with notifyForDescendants true, so a change under any child URI of the
            // task provider or the calendar provider also triggers a refresh.
            context.getContentResolver().registerContentObserver(TaskProvider.getBaseUri(context), true, observer);
            context.getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, observer);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("ru.elvoro.organizer.events.calendarschanged"));
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ViewUpdateListener.UpdateReceiver.ACTION_UPDATE));
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A settings update rebuilds the filter, the event source and the window; setOptions
            // ends with refreshAsync, so no separate refresh is needed. The show-empty-days
            // setting is passed as the window's unlimited flag.
            if (ViewUpdateListener.UpdateReceiver.ACTION_UPDATE.equals(intent.getAction())) {
                list.dataProvider.setListFilter(PreferenceHelper.getTaskListIds());
                list.setEvents(new CalendarEventSource2());
                list.setOptions(PreferenceHelper.isReadContactsEnabled(), PreferenceHelper.isShowEmptyDays(), PreferenceHelper.isShowCompletedTasks(), false);
            } else {
                list.refreshAsync(false);
            }
        }

        // A load ended: the pages reload, shifted by the lines that came in above
        @Override
        public void onNotifyUnlocked(final int position) {
            // The extra carries the shift handed to unlock, e.g. the number of lines a backward
            // load inserted above.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DataChangedDetector.ACTION_DATA_CHANGED)
                    .putExtra(DataChangedDetector.ACTION_DATA_CHANGED + "_PREV_READING_COUNT_LINES", position));
        }

        @Override
        public void onNotifyChanged(final Calendar date, final int itemIndex) {
            // Sends the target day as epoch milliseconds together with its line index, so pages
            // can scroll there.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY")
                    .putExtra("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY_DAY", date.getTimeInMillis())
                    .putExtra("ru.elvoro.organizer.ACTION_LOADER_ON_MOVED_TODAY_DAY_POSITION", itemIndex));
        }
    }

    /**
     * Loads as needed until the day is inside the loaded span, then looks up its day line. Forward
     * loading happens only when the lock is free; a NullPointerException anywhere on this path
     * yields null.
     */
    public AgendaDayLine findItemOn(final Date date) {
        try {
            // The shifted date is used only for the range checks; the lookup in items uses the
            // date as passed.
            final Date dDate = DateTimeUtils.addTimeZoneOffset(date);
            if ((lastLoaded == null && dDate.getTime() >= startDate.getTimeInMillis() || lastLoaded != null && dDate.getTime() > lastLoaded.getTimeInMillis()) && tryLock())
                try {
                    // Forced loads ignore the window end, so this steps range by range until
                    // lastLoaded reaches the day.
                    while (lastLoaded == null || dDate.getTime() > lastLoaded.getTimeInMillis())
                        loadAhead(true);
                } finally {
                    unlock(0, false);
                }
            // Days before startDate are loaded backward; loadBefore repeats until startDate is no
            // later than the day.
            if (dDate.getTime() < startDate.getTimeInMillis()) {
                loadBefore(dDate);
            }
            return items.getEventByDate(date);
        } catch (final NullPointerException e) {
            return null;
        }
    }

    /**
     * Replaced by setEvents; later loads read from the new source.
     */
    private CalendarEventSource events;

    private final TaskRepository dataProvider;
    private final SummaryProvider birthdays;
    /**
     * Last day covered by forward loads; null means nothing has been loaded since construction or
     * since resetTo.
     */
    private Calendar lastLoaded = null;
    /**
     * Day last scrolled to; LimitedWindow.reachedEnd measures its distances from it.
     */
    private Calendar currentDate = null;
    /**
     * The load lock, set and cleared only in tryLock and unlock; volatile, so getItemAsync can
     * read it without synchronizing.
     */
    private volatile boolean loading = false;
    /**
     * Set when a refresh is asked for during a load; unlock clears it and runs that refresh.
     */
    private boolean refreshPending = false;
    private boolean readContacts;
    /**
     * First day of the loaded span; backward loads move it earlier.
     */
    private Calendar startDate;
    /**
     * Latest ForwardLoadTask, kept so getItemAsync can wait on it.
     */
    private ForwardLoadTask loadTask;
    private String query;
    final StepProvider stepProvider;
    private LoadWindow window;
    final int minDays;
    private final int maxDays;
    /**
     * Index reported through AgendaBuilder's position callback, or NO_POSITION /
     * NO_POSITION_FUTURE after resetTo moves to a past or future day.
     */
    private int position;

    private AgendaList(final CalendarEventSource events, final TaskRepository repository, final SummaryProvider birthdays, final boolean readContacts, final StepProvider stepProvider, final boolean showCompleted, final boolean unlimited, final int minDays, final int maxDays) {
        this.readContacts = readContacts;
        this.birthdays = birthdays;
        this.events = events;
        this.dataProvider = repository;
        this.stepProvider = stepProvider;
        // startDate and currentDate both start at today, but as separate Calendar objects, so
        // moving one does not move the other.
        currentDate = (Calendar) (startDate = DateTimeUtils.getTodayCalendar()).clone();
        this.minDays = minDays;
        this.maxDays = maxDays;
        window = createWindow(unlimited, showCompleted);
    }

    /**
     * Both windows take minDays as the prefetch limit; only LimitedWindow also gets maxDays, as
     * its line cap.
     */
    private LoadWindow createWindow(final boolean unlimited, final boolean showCompleted) {
        return unlimited ? new UnlimitedWindow(minDays, showCompleted) : new LimitedWindow(maxDays, minDays, showCompleted);
    }

    /**
     * Rebuilds the whole loaded span in two parts split at today: startDate to yesterday, then
     * today to lastLoaded. E.g. with startDate on the 10th and today the 12th, the ranges are
     * 10–11 and 12–lastLoaded; if startDate is today or later, the first part is empty.
     */
    private LoadResult prepareResult() {
        final LoadResult result = new LoadResult();

        final Calendar today = DateTimeUtils.getTodayCalendar();
        if (today.after(startDate)) {
            final Calendar endForward = (Calendar) today.clone();
            endForward.add(Calendar.DATE, -1);
            result.forwardItems = loadRange(startDate, endForward, result.forwardPos);
        } else {
            result.forwardItems = new ArrayList<>();
        }

        result.backwardItems = loadRange(today, lastLoaded, result.backwardPos);

        return result;
    }

    /**
     * pos receives the index inside this range's lines that AgendaBuilder reports, if any; the
     * window also serves as the day filler.
     */
    private ArrayList<LineItem> loadRange(final Calendar from, final Calendar to, final Callback<Integer> pos) {
        return AgendaBuilder.build(from, to, events, dataProvider, birthdays, readContacts, window.isShowCompleted(), window, query, pos);
    }

    /**
     * Reuses the loaded lines when the target's day line is among them; otherwise reloads from the
     * target. Listeners are notified in the finally block in both cases, including after the early
     * return.
     */
    public void scrollTo(final Calendar target) {
        int index = 0;
        try {
            currentDate = (Calendar) target.clone();
            // If the span covers the target but no day line matches, the loop ends and the list is
            // reloaded below.
            if (lastLoaded != null && startDate.getTimeInMillis() <= target.getTimeInMillis() && lastLoaded.getTimeInMillis() >= target.getTimeInMillis()) {
                int i = 0;
                for (final LineItem item : items) {
                    if (item instanceof AgendaDayLine && ((AgendaDayLine) item).date.equals(target.getTime())) {
                        index = i;
                        return;
                    }
                    i++;
                }
            }
            resetTo(target);
            // indexOf returns items.size() when no day line matches.
            index = indexOf(target);
        } finally {
            notifyChanged(target, index);
        }
    }

    /**
     * Compares each day line's Date with target.getTime(), so the target must carry the same time
     * of day as the stored lines.
     */
    private int indexOf(final Calendar target) {
        int i = 0;
        for (final LineItem item : items) {
            if (item instanceof AgendaDayLine && ((AgendaDayLine) item).date.equals(target.getTime())) {
                break;
            }
            i++;
        }
        return i;
    }

    public void refreshNow() {
        refreshAsync(false);
    }

    /**
     * Loads one backward batch in the background; loadNext takes the lock before executing it, and
     * both outcome callbacks release it.
     */
    private static class BackwardLoadTask extends AsyncTask<AgendaList, Void, Void> {
        private final Callback<Integer> pos = new Callback<>(null);
        private final Callback<Calendar> date = new Callback<>(null);
        private AgendaList model;
        private List<LineItem> items;

        @Override
        protected Void doInBackground(final AgendaList... params) {
            model = params[0];
            items = model.loadBackwardList(pos, date, false);
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            model.applyBackwardResult(pos, date, items);
            // The shift passed on is the number of lines inserted above, so views can keep their
            // place.
            model.unlock(items.size(), true);
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            model.unlock(0, true);
            super.onCancelled();
        }
    }

    /**
     * Loads both directions for the shared instance that init starts.
     */
    private static class InitialLoadTask extends AsyncTask<AgendaList, Void, Void> {
        private AgendaList model;

        private final Callback<Integer> backwardPos = new Callback<>(null);
        private final Callback<Integer> forwardPos = new Callback<>(null);
        private final Callback<Calendar> backwardDate = new Callback<>(null);
        private final Callback<Calendar> forwardDate = new Callback<>(null);

        private List<LineItem> backwardItems;
        private List<LineItem> forwardItems;

        @Override
        protected Void doInBackground(final AgendaList... args) {
            Thread.currentThread().getId();
            model = args[0];
            backwardItems = model.loadBackwardList(backwardPos, backwardDate, false);
            forwardItems = model.loadForwardList(forwardPos, forwardDate, false);
            // Backward lines will end up in front of the forward ones, so the forward position is
            // moved by their count. E.g. forward pos 4 with 10 backward lines becomes 14.
            if (forwardPos.get() != null)
                forwardPos.set(forwardPos.get() + backwardItems.size());
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // Backward is applied first and forward second, so the forward position, already
            // shifted, overrides the backward one.
            model.applyBackwardResult(backwardPos, backwardDate, backwardItems);
            model.applyForwardResult(forwardPos, forwardDate, forwardItems);
            model.unlock(backwardItems.size(), true);
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            model.unlock(0, true);
            super.onCancelled();
        }
    }

    /**
     * Loads synchronously while index is within getLimit lines of the end and the window allows
     * more, and stops early if another load holds the lock. Returns null for an index that is
     * still past the end.
     */
    public LineItem getItem(int index) {
        while (index >= items.size() - window.getLimit() && !window.reachedEnd(lastLoaded)) {
            if (!tryLock())
                break;
            try {
                loadAhead(false);
            } finally {
                unlock(0, false);
            }
        }
        return index < items.size() ? items.get(index) : null;
    }

    // Starts a background load near the end; if one is running, waits up to a second for it
    public LineItem getItemAsync(int index) {
        if (index >= items.size() - window.getLimit() && !window.reachedEnd(lastLoaded)) {
            if (loading) {
                final AsyncTask task = loadTask;
                if (task != null) {
                    try {
                        // Waits at most one second; a timeout or failure is printed and the method
                        // goes on with the lines it has.
                        task.get(1L, TimeUnit.SECONDS);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    } catch (final ExecutionException e) {
                        e.printStackTrace();
                    } catch (final TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                loadAsync();
            }
        }
        return index < items.size() ? items.get(index) : null;
    }

    public int getPosition() {
        return position;
    }

    private boolean isLoading() {
        return loading;
    }

    public void goTo(final Calendar target) {
        scrollTo(target);
    }

    /**
     * Returns the index of the first UndatedTaskGroup line; if there is none, the list is reset to
     * today and 0 is returned.
     */
    public int findTodayPosition() {
        for (int i = 0; i <= items.size() - 1; ++i) {
            if (items.get(i) instanceof UndatedTaskGroup)
                return i;
        }
        resetTo(currentDate = DateTimeUtils.getTodayCalendar());
        return 0;
    }

    public void scrollToToday() {
        scrollTo(DateTimeUtils.getTodayCalendar());
    }

    public void loadAllBefore() {
        loadBefore(null);
    }

    /**
     * With a date, forced passes repeat until startDate is no later than it; with null, a single
     * unforced pass runs. The total inserted count is passed to unlock as the position shift.
     */
    private void loadBefore(final Date date) {
        if (!tryLock())
            return;
        int inserted = 0;
        try {
            Objects.toString(date);
            final Callback<Integer> pos = new Callback<>(null);
            final Callback<Calendar> targetDate = new Callback<>(null);
            List<LineItem> prepared;
            boolean loadMore = true;
            do {
                prepared = loadBackwardList(pos, targetDate, date != null);
                applyBackwardResult(pos, targetDate, prepared);
                inserted += prepared.size();

                loadMore = date != null && date.getTime() < startDate.getTimeInMillis();
            } while (loadMore);
        } finally {
            unlock(inserted, false);
        }
    }

    /**
     * Returns at once if a load is running; otherwise the lock passes to BackwardLoadTask.
     */
    public void loadNext() {
        if (!tryLock())
            return;
        new BackwardLoadTask().execute(this);
    }

    public void addListener(final AgendaListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * A busy lock defers the refresh through refreshPending, and a list that never loaded just
     * releases the lock. With scrollToToday the rebuild runs in PrepareTask, otherwise on the
     * calling thread; applyPrepared releases the lock either way.
     */
    public void refreshAsync(final boolean scrollToToday) {
        if (!tryLock()) {
            refreshPending = true;
            return;
        }
        if (lastLoaded == null) {
            unlock(0, scrollToToday);
            return;
        }
        if (scrollToToday)
            new PrepareTask().execute();
        else
            applyPrepared(prepareResult(), false);
    }

    /**
     * Does nothing while another load holds the lock.
     */
    private void loadAsync() {
        if (tryLock()) {
            loadTask = new ForwardLoadTask();
            loadTask.execute(this);
        }
    }

    /**
     * Rebuilds the list with the new filter text through a background refresh.
     */
    public void setQuery(final String query) {
        this.query = query;
        refreshAsync(true);
    }

    public void setReadContacts(final boolean readContacts) {
        this.readContacts = readContacts;
    }

    /**
     * Loads the first forward batch synchronously when the list is empty and the lock is free.
     */
    public int ensureCount() {
        if (items.size() == 0 && tryLock())
            try {
                loadAhead(false);
            } finally {
                unlock(0, true);
            }
        return items.size();
    }

    /**
     * Only starts a background load; the count returned is the one from before that load ends, 0
     * when empty.
     */
    public int getCountAsync() {
        if (items.size() == 0) {
            loadAsync();
        }
        return items.size();
    }

    /**
     * Not reentrant: code that already holds the lock and calls back into tryLock gets false,
     * which is how nested loads are skipped.
     */
    private synchronized boolean tryLock() {
        if (loading)
            return false;
        loading = true;
        return true;
    }

    /**
     * Throws IllegalStateException if no load holds the lock. The pending refresh runs with this
     * call's scrollToToday value and may take the lock again before this returns.
     */
    private synchronized void unlock(final int newPosDelta, final boolean scrollToToday) {
        if (!loading)
            throw new IllegalStateException();
        loading = false;
        notifyUnlocked(newPosDelta);
        if (refreshPending) {
            refreshPending = false;
            refreshAsync(scrollToToday);
        }
    }

    /**
     * Compares by identity and steps back after each removal, so the following entry is not
     * skipped.
     */
    public void removeListener(final AgendaListener listener) {
        for (int i = 0; i <= listeners.size() - 1; ++i) {
            if (listeners.get(i).get() == listener) {
                listeners.remove(i--);
            }
        }
    }

    // Collects the items that follow the day line of the given date up to the next group header
    public static void collectAfter(final List<LineItem> list, final Date date) {
        // Uses the shared instance, so init must have run; findItemOn may load data first.
        final LineItem item = instance.findItemOn(date);
        if (item != null) {
            LineItem next = item.next;
            // Lines are linked through next, so this walks until the next day or undated-group
            // header, or the end of the chain.
            while (next != null && !((next instanceof AgendaDayLine) || (next instanceof UndatedTaskGroup))) {
                list.add(next);
                next = next.getNext();
            }
        }
    }

    public void reload() {
        refreshAsync(false);
    }

    /**
     * Does nothing if another load holds the lock. Clears everything and loads forward from the
     * target; the load is forced so the window end cannot leave the list empty.
     */
    private void resetTo(final Calendar target) {
        if (!tryLock())
            return;
        try {
            Objects.toString(target.getTime());
            lastLoaded = null;
            startDate = (Calendar) target.clone();
            items.clear();
            final Calendar today = DateTimeUtils.getTodayCalendar();
            // Exact millisecond equality with getTodayCalendar decides "today"; any other time on
            // that date counts as past or future.
            if (target.getTimeInMillis() == today.getTimeInMillis()) {
                position = 0;
            } else if (target.getTimeInMillis() < today.getTimeInMillis()) {
                position = NO_POSITION;
            } else {
                position = NO_POSITION_FUTURE;
            }
            loadAhead(true);
        } finally {
            unlock(0, false);
        }
    }

    /**
     * Builds lines from the day after lastLoaded (or from startDate when nothing is loaded) in
     * passes of getStep days, until the window's cap or end stops it. E.g. with step 7 and
     * lastLoaded on the 3rd, the first pass covers the 4th to the 10th and the next the 11th to
     * the 17th. Unforced calls at the window end return no lines and leave date null, so
     * applyForwardResult keeps the state.
     */
    private List<LineItem> loadForwardList(final Callback<Integer> pos, final Callback<Calendar> date, final boolean forceLoadXTimes) {
        pos.set(null);
        date.set(null);
        final ArrayList<LineItem> list = new ArrayList<>();

        if (!forceLoadXTimes && window.reachedEnd(lastLoaded))
            return list;

        Calendar from;
        if (lastLoaded == null) {
            from = (Calendar) startDate.clone();
        } else {
            from = (Calendar) lastLoaded.clone();
            from.add(Calendar.DATE, 1);
        }
        Calendar to = (Calendar) from.clone();
        final Callback<Integer> rangePos = new Callback<>(null);
        boolean firstPass = true;
        do {
            if (!firstPass) {
                from = (Calendar) to.clone();
                from.add(Calendar.DATE, 1);
                to = (Calendar) from.clone();
            }
            firstPass = false;
            to.add(Calendar.DATE, stepProvider.getStep() - 1);

            rangePos.set(null);
            final ArrayList<LineItem> prepared = loadRange(from, to, rangePos);
            list.addAll(prepared);
            if (rangePos.get() != null) {
                // Turns the range-relative index into an absolute one by adding the lines already
                // in items and the lines from earlier passes of this call.
                pos.set(rangePos.get() + items.size() + list.size() - prepared.size());
            }
        } while (window.hasMore(list.size()) && !window.reachedEnd(to));
        date.set(to);
        return list;
    }

    private void loadAhead(final boolean forceLoadXTimes) {
        final Callback<Integer> pos = new Callback<>(null);
        final Callback<Calendar> targetDate = new Callback<>(null);
        final List<LineItem> prepared = loadForwardList(pos, targetDate, forceLoadXTimes);
        applyForwardResult(pos, targetDate, prepared);
    }

    /**
     * Builds lines for getStep-day ranges that end the day before startDate, moving earlier each
     * pass and prepending, until the window stops it. date receives the new first day; at the
     * window end without force it gets startDate and no lines are built.
     */
    private List<LineItem> loadBackwardList(final Callback<Integer> pos, final Callback<Calendar> date, final boolean forceLoadXTimes) {
        final ArrayList<LineItem> list = new ArrayList<>();

        if (!forceLoadXTimes && window.reachedEnd(startDate)) {
            date.set(startDate);
            return list;
        } else {
            final Calendar from = (Calendar) startDate.clone();
            from.add(Calendar.DATE, -stepProvider.getStep());
            Calendar to = (Calendar) startDate.clone();
            to.add(Calendar.DATE, -1);

            final Callback<Integer> rangePos = new Callback<>(null);

            boolean isFirstPass = true;
            // The first range that reports a position keeps it, and every earlier range prepended
            // afterwards pushes it down by its line count. E.g. pos 2 is found, then a 5-line
            // range is prepended: pos becomes 7.
            Integer firstPosition = null;
            do {
                Calendar nextDay;
                if (!isFirstPass) {
                    nextDay = (Calendar) from.clone();
                    nextDay.add(Calendar.DATE, -1);
                    to = nextDay;
                    from.add(Calendar.DATE, -stepProvider.getStep());
                }
                isFirstPass = false;
                rangePos.set(null);
                final ArrayList<LineItem> prepared = loadRange(from, to, rangePos);

                if (firstPosition != null) {
                    firstPosition += prepared.size();
                } else if (rangePos.get() != null) {
                    firstPosition = rangePos.get();
                }
                // Inserting from the last line down to index 0 keeps the range's own order while
                // placing it before the earlier passes.
                for (int i = prepared.size() - 1; i >= 0; --i) {
                    list.add(0, prepared.get(i));
                }
            } while (window.hasMore(list.size()) && !window.reachedEnd(to));

            pos.set(firstPosition);
            date.set(from);
        }
        return list;
    }

    /**
     * Started by loadAsync after it takes the lock; both outcome callbacks release it.
     */
    private static class ForwardLoadTask extends AsyncTask<AgendaList, Void, Void> {
        private final Callback<Integer> pos = new Callback<>(null);
        private final Callback<Calendar> date = new Callback<>(null);
        private AgendaList model;
        private List<LineItem> items;

        @Override
        protected Void doInBackground(final AgendaList... params) {
            model = params[0];
            items = model.loadForwardList(pos, date, false);
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            model.applyForwardResult(pos, date, items);
            model.unlock(0, true);
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            model.unlock(0, true);
            super.onCancelled();
        }
    }

    public void onEventsUpdated(final CalendarEvent event) {
        refreshAsync(false);
    }

    public void onEventsDeleted(final CalendarEvent event) {
        refreshAsync(false);
    }

    /**
     * Removes matching event lines by id; adjustPosition decides how many lines go and so how far
     * i moves. Listeners are told with a zero shift, without taking the lock.
     */
    public void removeEvent(final CalendarEvent event) {
        int i = 0;
        while (i <= items.size() - 1) {
            final LineItem item = items.get(i);
            if (item instanceof AgendaEventLine && ((AgendaEventLine) item).event.id == event.id) {
                // stay on the same index, or step back when a header was removed as well
                i -= window.adjustPosition(i) - 1;
                continue;
            }
            i++;
        }
        notifyUnlocked(0);
    }

    public void removeTask(final TaskItem task) {
        int i = 0;
        while (i <= items.size() - 1) {
            final LineItem item = items.get(i);
            // Tasks are matched with equals, while events are matched by id.
            if (item instanceof TaskLineItem && ((TaskLineItem) item).getTask().equals(task)) {
                i -= window.adjustPosition(i) - 1;
                continue;
            }
            i++;
        }
        notifyUnlocked(0);
    }

    /**
     * Copies the description into every other loaded copy of the same event id, leaving the passed
     * object itself alone.
     */
    public void updateEvents(final CalendarEvent event) {
        for (final LineItem item : items) {
            if (item instanceof AgendaEventLine) {
                final CalendarEvent dest = ((AgendaEventLine) item).event;
                if (dest != event && dest.id == event.id) {
                    dest.setDescription(event.description);
                }
            }
        }
    }

    /**
     * Same as updateEvents, for task extra notes matched by id.
     */
    public void updateTasks(final TaskItem task) {
        for (final LineItem lineItem : items) {
            if (lineItem instanceof TaskLineItem) {
                final TaskItem dest = ((TaskLineItem) lineItem).getTask();
                if (dest != task && dest.getId() == task.getId()) {
                    dest.setExtraNotes(task.getExtraNotes());
                }
            }
        }
    }

    /**
     * A null date means nothing was loaded, so the lines and lastLoaded stay unchanged; the
     * position is replaced only when the batch reports one.
     */
    private void applyForwardResult(final Callback<Integer> pos, final Callback<Calendar> lastLoadedPerformed, final List<LineItem> items) {
        if (lastLoadedPerformed.get() != null) {
            this.lastLoaded = lastLoadedPerformed.get();
            this.items.addAll(items);
            if (pos.get() != null) {
                position = pos.get();
            }
        }
    }

    /**
     * Without a reported position, a non-negative position moves down by the prepended count,
     * while the negative markers stay. Lines are inserted at 0, 1, 2… so the batch keeps its order
     * at the front.
     */
    private void applyBackwardResult(final Callback<Integer> pos, final Callback<Calendar> startDatePerformed, final List<LineItem> items) {
        if (pos.get() != null) {
            position = pos.get();
        } else {
            if (position >= 0)
                position += items.size();
        }
        for (int i = 0; i <= items.size() - 1; ++i) {
            this.items.insert(items.get(i), i);
        }
        // startDate is taken from date even for an empty batch; in that case loadBackwardList
        // reports the old startDate.
        startDate = startDatePerformed.get();
    }

    /**
     * Removes collected listeners while iterating; i-- keeps the loop on the entry that moved into
     * the freed slot.
     */
    private void notifyUnlocked(final int newPosDelta) {
        for (int i = 0; i <= listeners.size() - 1; ++i) {
            final WeakReference<AgendaListener> ref = listeners.get(i);
            final AgendaListener item = ref.get();
            if (item == null) {
                listeners.remove(i--);
            } else {
                item.onNotifyUnlocked(newPosDelta);
            }
        }
    }

    private void notifyChanged(final Calendar target, final int i) {
        for (int j = 0; j <= listeners.size() - 1; ++j) {
            final WeakReference<AgendaListener> ref = listeners.get(j);
            final AgendaListener listener = ref.get();
            if (listener == null) {
                listeners.remove(j--);
            } else {
                listener.onNotifyChanged(target, i);
            }
        }
    }

    /**
     * Replaces all lines with the two parts of a LoadResult. A position from the today-onward part
     * wins when present, offset by the lines before today; the shift passed to unlock is the new
     * position minus the old one.
     */
    private void applyPrepared(final LoadResult result, final boolean preserveScroll) {
        final int oldPosition = position;
        items.clear();
        items.addAll(result.forwardItems);
        if (result.forwardPos.get() != null) {
            position = result.forwardPos.get();
        }
        if (result.backwardPos.get() != null) {
            position = items.size() + result.backwardPos.get();
        }
        items.addAll(result.backwardItems);
        unlock(position - oldPosition, preserveScroll);
    }

    /**
     * forwardItems hold the days before today and backwardItems today onward, as prepareResult
     * builds them.
     */
    private static class LoadResult {
        private ArrayList<LineItem> forwardItems;
        private ArrayList<LineItem> backwardItems;
        private Callback<Integer> forwardPos = new Callback<>(null);
        private Callback<Integer> backwardPos = new Callback<>(null);
    }

    /**
     * Non-static, so it runs prepareResult for the owning list in the background and applies the
     * result on the main thread.
     */
    private class PrepareTask extends AsyncTask<Void, Void, LoadResult> {

        @Override
        protected LoadResult doInBackground(final Void... voids) {
            return prepareResult();
        }

        @Override
        protected void onPostExecute(final LoadResult result) {
            super.onPostExecute(result);
            applyPrepared(result, true);
        }
    }

    /**
     * Takes effect on the next load or refresh; nothing is reloaded here.
     */
    public void setEvents(final CalendarEventSource events) {
        this.events = events;
    }

    /**
     * Replaces the window, so the line cap, the end rule and the completed-task flag change
     * together, then refreshes.
     */
    public void setOptions(final boolean readContacts, final boolean unlimited, final boolean showCompleted, final boolean scrollToToday) {
        this.readContacts = readContacts;
        window = createWindow(unlimited, showCompleted);
        refreshAsync(scrollToToday);
    }

    /**
     * Decides how far loads go and also fills day content for AgendaBuilder; as an inner class it
     * edits the list's items and position directly.
     */
    private abstract class LoadWindow extends AgendaBuilder.DayFiller {
        private final int limit;
        private final boolean showCompleted;

        LoadWindow(final int limit, final boolean showCompleted) {
            super(0);
            this.limit = limit;
            this.showCompleted = showCompleted;
        }

        final int getLimit() {
            return limit;
        }

        // Removes the item unless it sits at the current position; returns the number of removed items
        int adjustPosition(final int index) {
            // Removing a line above the current position pulls the position up by one, so it stays
            // on the same line.
            if (index != position) {
                if (position > 0 && index < position) {
                    --position;
                }
                items.removeAt(index);
                return 1;
            }
            return 0;
        }

        public abstract boolean reachedEnd(final Calendar date);

        final boolean isShowCompleted() {
            return showCompleted;
        }

        abstract boolean hasMore(final int count);
    }

    private final class LimitedWindow extends LoadWindow {
        private final int maxDays;

        @Override
        public void fill(final Calendar start, final List<LineItem> items, final List<LineItem> result, final Callback<Integer> startIndex, final Calendar today) {
            if (items.size() > 0 || start.getTimeInMillis() == today.getTimeInMillis()) {
                super.fill(start, items, result, startIndex, today);
            }
        }

        @Override
        int adjustPosition(final int index) {
            // After a removal, if the line above is a header and the line now at index is another
            // header or the end of the list, that header has nothing under it and is removed too.
            // E.g. with [Day A, event, Day B], removing index 1 also removes Day A and returns 2.
            int adjusted = super.adjustPosition(index);
            if (index > 0) {
                final LineItem prevItem = items.get(index - 1);
                if (prevItem instanceof AgendaDayLine || prevItem instanceof UndatedTaskGroup) {
                    final LineItem nextItem = items.size() - 1 >= index ? items.get(index) : null;
                    if (nextItem == null || nextItem instanceof AgendaDayLine || nextItem instanceof UndatedTaskGroup) {
                        super.adjustPosition(index - 1);
                        adjusted++;
                    }
                }
            }
            return adjusted;
        }

        private LimitedWindow(final int maxDays, final int minDays, final boolean showCompleted) {
            super(minDays, showCompleted);
            this.maxDays = maxDays;
        }

        /**
         * Largest distance in whole days before loading stops.
         */
        private static final int MAX_DAYS = 366;

        @Override
        public boolean reachedEnd(final Calendar lastLoaded) {
            if (lastLoaded == null)
                return false;

            final long lastDate;
            if (items.size() == 0)
                lastDate = currentDate.getTimeInMillis();
            else if (lastLoaded.getTimeInMillis() > currentDate.getTimeInMillis()) {
                if (items.last() instanceof TaskLineItem) {
                    lastDate = ((TaskLineItem) items.last()).getTask().getDue().getValue();
                } else if (items.last() instanceof AgendaDateLine) {
                    lastDate = ((AgendaDateLine) items.last()).getDate().getTime();
                } else {
                    lastDate = -1;
                }
            } else {
                if (items.first() instanceof AgendaDateLine) {
                    lastDate = ((AgendaDateLine) items.first()).getDate().getTime();
                } else {
                    long date = -1;
                    for (final LineItem item : items) {
                        if (item instanceof AgendaDateLine) {
                            date = ((AgendaDateLine) item).getDate().getTime();
                        }
                    }
                    lastDate = date;
                }
            }
            if (lastDate == -1)
                return false;

            // Integer division truncates to whole days; e.g. 367 days apart gives true, 366 gives
            // false.
            return (Math.abs(lastDate - lastLoaded.getTimeInMillis()) / (1000 * 60 * 60 * 24)) > MAX_DAYS;
        }

        @Override
        boolean hasMore(final int count) {
            return count < maxDays;
        }
    }

    /**
     * Never reaches an end, so each load keeps stepping until one pass yields at least one line.
     */
    private final class UnlimitedWindow extends LoadWindow {
        private UnlimitedWindow(final int limit, final boolean showCompleted) {
            super(limit, showCompleted);
        }

        @Override
        public boolean reachedEnd(final Calendar lastLoaded) {
            return false;
        }

        @Override
        boolean hasMore(final int count) {
            return count == 0;
        }
    }

    /**
     * Days covered by each range pass of a forward or backward load.
     */
    public interface StepProvider {
        int getStep();
    }

    public static final class FixedStepProvider implements StepProvider {
        private final int step;

        public FixedStepProvider(final int step) {
            this.step = step;
        }

        @Override
        public int getStep() {
            return step;
        }
    }

    /**
     * Builds a separate list, not the shared one, with its filter text set directly; nothing loads
     * and no watcher is attached until it is used.
     */
    public static AgendaList createWithQuery(final CalendarEventSource events, final TaskRepository repository, final SummaryProvider birthdays, final boolean readContacts, final StepProvider stepProvider, final boolean showCompleted, final boolean unlimited, final int minimumRecordCount, final int maxRecordCount, final String query) {
        final AgendaList model = new AgendaList(events, repository, birthdays, readContacts, stepProvider, showCompleted, unlimited, minimumRecordCount, maxRecordCount);
        model.query = query;
        return model;
    }

    /**
     * Like createWithQuery, without filter text.
     */
    public static AgendaList create(final CalendarEventSource events, final TaskRepository repository, final SummaryProvider birthdays, final boolean readContacts, final StepProvider stepProvider, final boolean showCompleted, final boolean unlimited, final int minDays, final int maxDays) {
        return new AgendaList(events, repository, birthdays, readContacts, stepProvider, showCompleted, unlimited, minDays, maxDays);
    }

    /**
     * May load the first batch synchronously through ensureCount, then copies the lines and the
     * position into the callbacks.
     */
    public void saveState(final Callback<Integer> position, final Callback<LineItem[]> items) {
        final LineItem[] array = new LineItem[ensureCount()];
        this.items.toArray(array);
        items.set(array);
        position.set(this.position);
    }
}
