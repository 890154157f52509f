/*
 * Supplies month paging for grid adapters: page ids are month timestamps starting from
 * DateUtils.getCurrentMonth, and neighbours come from DateUtils.addMonths. Models come from
 * MonthModels; subclasses only choose the view.
 */
package ru.elvoro.organizer.view.calendar;

import ru.elvoro.organizer.DateUtils;
import ru.elvoro.organizer.Logger;
import ru.elvoro.organizer.model.GridModel;

public abstract class MonthGridPagerAdapter extends GridPagerAdapter {

    public MonthGridPagerAdapter() {
        super();
    }

    @Override
    protected GridModel createModel(long page) {
        Logger.log(this, "createModel, page=" + page);
        return ru.elvoro.organizer.model.MonthModels.create(page);
    }

    @Override
    protected long getPageId(long page, int offset) {
        // Months differ in length, so steps go through addMonths rather than a fixed millisecond
        // count.
        return DateUtils.addMonths(page, offset);
    }

    @Override
    public long getCurrentPageId() {
        return DateUtils.getCurrentMonth().getTime();
    }
}
