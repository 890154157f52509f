/*
 * Drives a ViewPager from an ascending map of page id to grid model, where ids are timestamps.
 * Subclasses define the step between neighbouring ids, the current page, and how models and views
 * are made. The constructor calls moveToPage, which builds a three-page window (previous, current,
 * next) of empty models, and addEmptyNextPage/addEmptyPrevPage widen it, each new id being
 * recorded as not loaded. AsyncLoader builds filled models in the background, and swapData stores
 * them and re-inits views through getItemPosition. Position i is the id i steps from the first
 * key, so keys must stay contiguous.
 */
package ru.elvoro.organizer.view.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.model.GridModel;
import ru.elvoro.organizer.model.agenda.AgendaHelper;
import ru.elvoro.organizer.view.OrganizerView;

public abstract class GridPagerAdapter extends PagerAdapter {
    /**
     * A single Date mutated in place by setSelectedDay, so anyone holding the reference from
     * getSelectedDay sees later changes.
     */
    private final Date mSelectedDateInUtc = DateUtils.getToday().getTime();
    /**
     * Views currently attached to the pager, added in instantiateItem and removed in destroyItem;
     * setSelectedDay refreshes each of them.
     */
    private final ArrayList<OrganizerView> mViews = new ArrayList<OrganizerView>();
    /**
     * Ids whose models are still empty placeholders: refilled by initGrids, appended by the add
     * methods, and removed by swapData as loaded models arrive.
     */
    private final ArrayList<Long> mNotLoadedPages = new ArrayList<Long>();
    private final TreeMap<Long, GridModel> mGridModels = new TreeMap<Long, GridModel>(new Comparator<Long>() {
        @Override
        public int compare(Long lhs, Long rhs) {
            return lhs.compareTo(rhs);
        }
    });
    /**
     * While true, getItemPosition shifts every view one position right; it stays set until
     * setIsAddPrevMonth changes it.
     */
    private boolean mIsAddPrevMonth = false;

    /**
     * Runs before any subclass constructor body, so overridden getCurrentPageId/createModel see
     * subclass fields still at their defaults here.
     */
    public GridPagerAdapter() {
        Logger.log(this, "constructor");
        final long currentPage = getCurrentPageId();
        moveToPage(currentPage);
    }

    public int moveToPage(long page) {

        // Only interior positions 1..size-2 are checked, so a page at either edge (or a window of
        // fewer than three pages) causes a rebuild around it. With three pages, only position 1 is
        // tested.
        for (int i = 1; i <= mGridModels.size() - 2; i++) {
            long pageFromMap = getKeyByPosition(i);
            if (pageFromMap == page) {
                return i;
            }
        }
        // Rebuilds the window as previous, page, next, so the requested page always ends at
        // position 1.
        long start = getPageId(page, -1);
        long end = getPageId(page, 1);
        initGrids(start, end);
        return 1;
    }

    /**
     * Replaces every model with an empty one from start to end inclusive, stepping by one page;
     * all are marked not loaded. If start is after end the map ends up empty.
     */
    protected void initGrids(long start, long end) {
        mNotLoadedPages.clear();
        mGridModels.clear();
        for (long l = start; l <= end; l = getPageId(l, 1)) {
            mGridModels.put(l, createModel(l));
            mNotLoadedPages.add(l);
        }
        notifyDataSetChanged();
    }

    // Returns the id of the page that contains the given time, stepping from the current page.
    public long getPageId(long page) {
        long currentPage = getCurrentPageId();
        long cutPage = currentPage;
        // Fast path: the time falls inside the current page.
        if (page >= cutPage && page < getPageId(cutPage, 1))
            return cutPage;

        // Walks forward while the next page start is not past the time. For day pages and a time
        // 2.5 days after today: today, then +1d, then +2d; +3d exceeds it, so +2d is returned. A
        // time exactly on a page start exits the loop and is returned at the end.
        if (cutPage < page) {
            while (cutPage < page) {
                long pageId = getPageId(cutPage, 1);
                if (pageId > page) {
                    return cutPage;
                }
                cutPage = pageId;
            }
        } else {
            // Walks backward until a page start is at or before the time, returning the first such
            // start.
            while (cutPage > page) {
                cutPage = getPageId(cutPage, -1);
                if (cutPage <= page) {
                    return cutPage;
                }
            }
        }
        return cutPage;
    }

    protected abstract long getPageId(long page, int offset);

    public abstract long getCurrentPageId();

    @Override
    public int getCount() {
        final int r = mGridModels.size();
        return r;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the view itself.
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        Logger.log(this, "instantiateItem, position=" + position);
        GridModel model = getGridModel(position);
        // A null model means the position's key is not in the map; the exception message lists
        // size, position and keys.
        if (model == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("mGridModels.size() == ").append(mGridModels.size()).append("\n");
            sb.append("position == ").append(position).append("\n");
            sb.append("mGridModels keys:\n");
            for (Long key : mGridModels.keySet()) {
                sb.append(key).append("\n");
            }
            throw new NullPointerException(sb.toString());
        }
        OrganizerView view = createView(container.getContext());
        view.init(model);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(view);
        // The tag records the position so getItemPosition can find this view's model later.
        view.setTag(position);
        mViews.add(view);
        return view;
    }

    protected abstract OrganizerView createView(Context container);

    public void setIsAddPrevMonth(boolean isAddPrevMonth) {
        mIsAddPrevMonth = isAddPrevMonth;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.log(this, "destroyItem, position=" + position);
        OrganizerView view = ((OrganizerView) object);
        container.removeView(view);
        // Detached views stop receiving selection updates.
        mViews.remove(view);
    }

    public Date getSelectedDay() {
        return mSelectedDateInUtc;
    }

    public Date getPage(int pos) {
        return getGridModel(pos).getDate();
    }

    protected abstract GridModel createModel(long page);

    public void addEmptyNextPage() {
        // One step after the last id; the model is empty and marked not loaded until swapData
        // replaces it.
        long key = getPageId(mGridModels.lastKey(), 1);
        GridModel emptyGridModel = createModel(key);
        mGridModels.put(key, emptyGridModel);
        mNotLoadedPages.add(key);
        notifyDataSetChanged();
    }

    public void addEmptyPrevPage() {
        // Prepending makes the new id the first key, so every stored position tag is one too low
        // until getItemPosition shifts them while mIsAddPrevMonth is set.
        long key = getPageId(mGridModels.firstKey(), -1);
        GridModel emptyGridModel = createModel(key);
        mGridModels.put(key, emptyGridModel);
        mNotLoadedPages.add(key);
        notifyDataSetChanged();
    }

    public Iterable<Long> getNotLoadedPages() {
        // Returns the list itself, so it reflects later loads and additions.
        return mNotLoadedPages;
    }

    @Override
    public int getItemPosition(Object object) {
        OrganizerView view = (OrganizerView) object;
        int viewTag = (Integer) view.getTag();
        int res;
        // After a prepend, a view tagged 0 becomes 1 and is re-inited with the model now at
        // position 1; returning the new position makes the pager move it.
        if (mIsAddPrevMonth) {
            res = viewTag + 1;
            Logger.log(this, "getItemPosition, move to position " + viewTag);
            view.setTag(res);
            view.init(getGridModel(res));
        } else {
            // Re-inits the view with the current model at the same position, picking up data
            // stored by swapData; without a model the pager is told to drop the view.
            GridModel model = getGridModel(viewTag);
            if (model == null) {
                Logger.log(this, "getItemPosition, gridModel not found");
                res = POSITION_NONE;
            } else {
                Logger.log(this, "getItemPosition, init view " + model.getDate());
                view.init(model);
                res = POSITION_UNCHANGED;
            }
        }
        return res;
    }

    public void swapData(LoadResult result) {
        Logger.log(this, "swapData");
        if (result != null) {
            Logger.log(this, "swapData, data in not null, mNotLoadedPages=" + mNotLoadedPages.size() + ", mGridModels=" + mGridModels.size());
            // Each model is keyed by its date's time, so a loaded model's date must equal its page
            // id to overwrite the placeholder instead of adding a new key. A null result
            // (abandoned load) changes nothing.
            for (GridModel gm : result.gridModels) {
                Logger.log(this, "swapData, change " + gm.getDate());
                long page = gm.getDate().getTime();
                mGridModels.put(page, gm);
                mNotLoadedPages.remove(Long.valueOf(gm.getDate().getTime()));
            }
            notifyDataSetChanged();
        }
    }

    public void setSelectedDay(long date) {
        mSelectedDateInUtc.setTime(date);
        Logger.log(this, "setSelectedDay change mSelectedDate=" + mSelectedDateInUtc);
        // Pushes the new selection to every attached view.
        for (OrganizerView view : mViews) {
            view.refreshSelectedDay(mSelectedDateInUtc);
        }
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        Logger.log(this, "restoreState");
        final ParcelData data = (ParcelData) state;
        // Only the page range and selection are saved, so the restored pages come back empty and
        // listed as not loaded.
        initGrids(data.firstPage, data.lastPage);
        setSelectedDay(data.selectedDay);
    }

    @Override
    public Parcelable saveState() {
        Logger.log(this, "saveState");
        return new ParcelData(
                mSelectedDateInUtc.getTime(),
                mGridModels.firstKey(),
                mGridModels.lastKey());
    }

    public Iterable<Long> getLoadedPages() {
        return mGridModels.keySet();
    }

    private GridModel getGridModel(int position) {
        return mGridModels.get(getKeyByPosition(position));
    }

    /**
     * Computes the id by stepping from the first key without checking the map: with month pages,
     * position 2 from a January page is the March page.
     */
    private long getKeyByPosition(int position) {
        Long firstKey = mGridModels.firstKey();
        return getPageId(firstKey.longValue(), position);
    }

    public static class ParcelData implements Parcelable {
        public final long firstPage;
        public final long lastPage;
        public final long selectedDay;

        /**
         * Argument order differs from the parcel order; the parcel is always first page, last
         * page, selected day.
         */
        public ParcelData(long selectedDay, long firstPage, long lastPage) {
            this.selectedDay = selectedDay;
            this.firstPage = firstPage;
            this.lastPage = lastPage;
        }

        /**
         * Reads in the same order writeToParcel writes; changing one requires changing the other.
         */
        private ParcelData(Parcel parcel) {
            this.firstPage = parcel.readLong();
            this.lastPage = parcel.readLong();
            this.selectedDay = parcel.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(firstPage);
            dest.writeLong(lastPage);
            dest.writeLong(selectedDay);
        }

        public final static Parcelable.Creator<ParcelData> CREATOR = new Parcelable.Creator<ParcelData>() {
            @Override
            public ParcelData createFromParcel(Parcel parcel) {
                return new ParcelData(parcel);
            }

            @Override
            public ParcelData[] newArray(int i) {
                return new ParcelData[i];
            }
        };
    }

    /**
     * Builds models for the given page ids on a background thread through the adapter's
     * createModel plus AgendaHelper.getAgenda. extraPages are included only in a load that follows
     * a data-changed broadcast.
     */
    public static class AsyncLoader extends AsyncTaskLoader<LoadResult> {
        private final List<Long> pagesToLoad;
        private final List<Long> extraPages;
        private final GridPagerAdapter adapter;
        private BroadcastReceiver dataChangedReceiver = null;
        private LoadResult result = null;
        private boolean dataChanged = false;
        /**
         * Shared counter giving each loader an id for its log lines.
         */
        private static int nextAsyncId = 0;
        private final int asyncId = nextAsyncId++;

        public AsyncLoader(Context context, Long[] pagesToLoad, Long[] extraPages, GridPagerAdapter adapter) {
            super(context);
            this.pagesToLoad = Arrays.asList(pagesToLoad);
            this.extraPages = Arrays.asList(extraPages);
            this.adapter = adapter;
            Logger.log(this, "AsyncLoader created, mAsyncId=" + asyncId + ", mPagesForLoading=" + this.pagesToLoad.toString());
        }

        @Override
        protected void onStartLoading() {
            Logger.log(this, "loader onStartLoading, mAsyncId=" + this.asyncId);
            // The receiver is registered once and stays until onReset. A broadcast sets
            // dataChanged and calls onContentChanged, which reloads a started loader or flags the
            // change for the next start.
            if (dataChangedReceiver == null) {
                dataChangedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Logger.log(AsyncLoader.this, "loader mOnDataChangedReceiver, mAsyncId=" + asyncId);
                        dataChanged = true;
                        onContentChanged();
                    }
                };
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(dataChangedReceiver, new IntentFilter("ru.elvoro.organizer.ACTION_LOADER_ON_DATA_CHANGED"));
            }
            // takeContentChanged returns and clears the flag, so a change received while stopped
            // triggers one load on restart.
            if (takeContentChanged())
                forceLoad();

            super.onStartLoading();
        }

        public LoadResult loadPages() {
            // Abandoned loads return null, which swapData ignores.
            if (isAbandoned()) {
                Logger.log(this, "GridPagerAdapter loader abandoned, mAsyncId=" + asyncId);
                return null;
            }

            // The count is taken first to size the array exactly; for example, 3 pages plus 2
            // extra gives 5 models.
            Iterable<Long> pagesForLoad = dataChanged ? Iterables.concat(pagesToLoad, extraPages) : pagesToLoad;
            int countPages = Iterables.size(pagesForLoad);
            result = new LoadResult();
            result.gridModels = new GridModel[countPages];

            int i = 0;
            for (long pageId : pagesForLoad) {
                result.gridModels[i++] = createPage(pageId);
            }

            // Cleared after loading, so the next load covers only pagesToLoad unless another
            // broadcast arrives.
            dataChanged = false;

            Logger.log(this, "GridPagerAdapter loadInBackground, mAsyncId=" + asyncId + ", countPages=" + countPages);

            return result;
        }

        @Override
        public LoadResult loadInBackground() {
            return loadPages();
        }

        @Override
        protected void onReset() {
            Logger.log(this, "GridPagerAdapter loader onReset, mAsyncId=" + asyncId);
            if (dataChangedReceiver != null) {
                // Cleared so a later onStartLoading registers a fresh receiver.
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dataChangedReceiver);
                dataChangedReceiver = null;
            }

            super.onReset();
        }

        private GridModel createPage(long pageId) {
            GridModel model;
            // Uses the adapter subclass's createModel, then attaches the agenda to it.
            model = adapter.createModel(pageId);
            model.setAgenda(AgendaHelper.getAgenda());
            return model;
        }

    }

    public static class LoadResult {
        /**
         * Holds one model per loaded page, in load order.
         */
        public GridModel[] gridModels;
    }

}
