/*
 * Decides when to show the tutorial hints of the main screen and builds the steps passed to
 * MainActivity.showHint. PreferenceHelper stores, per hint, a shown flag, the time the hinted
 * function was used and a last-show time. After enough launches, the first call chains the
 * left-drawer, today-button and right-window hints through click listeners; later calls show at
 * most one of them, and only when it is due. The long-tap and point hints stay off until that
 * chain reaches its last step. A hint stops being due once its function is marked used.
 */
package ru.elvoro.organizer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Date;

import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;

public abstract class TutorialHints {
    // keys 0-3 mark shown hints; 3 and 4 also index the last show times of the long tap and point hints
    public static final int LEFT_DRAWER_ID = 0;
    public static final int LONG_TAP_ID = 1;
    public static final int POINT_ID = 2;
    public static final int LONG_TAP_TIME_ID = 3;
    public static final int POINT_TIME_ID = 4;


    public static final int LEFT_DRAWER_INDEX = 0;
    public static final int RIGHT_WINDOW_INDEX = 1;
    public static final int TODAY_INDEX = 2;
    public static final int LEFT_DRAWER_FLAG = 0;
    public static final int RIGHT_WINDOW_FLAG = 1;
    public static final int TODAY_FLAG = 2;
    public static final int LONG_TAP_FLAG = 3;
    public static final int POINT_FLAG = 4;
    public static final long LEFT_DRAWER_INTERVAL = 7 * 24 * 60 * 60 * 1000;
    public static final long RIGHT_WINDOW_INTERVAL = 10 * 24 * 60 * 60 * 1000;
    /**
     * Computed in int arithmetic; 21 days is 1,814,400,000 ms, still below Integer.MAX_VALUE,
     * while the longer intervals use a long literal.
     */
    public static final long TODAY_INTERVAL = 21 * 24 * 60 * 60 * 1000;
    public static final long LONG_TAP_INTERVAL = 180L * 24 * 60 * 60 * 1000;
    public static final long POINT_INTERVAL = 45L * 24 * 60 * 60 * 1000;
    /**
     * Hints appear only once PreferenceHelper.getLaunchCount() reaches this value.
     */
    public static final int MIN_LAUNCH_COUNT = 3;

    public static void resetHints() {
        PreferenceHelper.setHintShown(LEFT_DRAWER_ID, false);
        PreferenceHelper.setHintShown(LONG_TAP_ID, false);
        PreferenceHelper.setHintShown(POINT_ID, false);
        // Clearing LONG_TAP_TIME_ID closes the gate of the long-tap and point hints until the
        // first chain runs again.
        PreferenceHelper.setHintShown(LONG_TAP_TIME_ID, false);

        // Zero used times make every hint eligible again, and zero last-show times make the
        // elapsed time huge, so each hint is due at once.
        PreferenceHelper.setHintFunctionUsedTime(LEFT_DRAWER_FLAG, 0);
        PreferenceHelper.setHintFunctionUsedTime(RIGHT_WINDOW_FLAG, 0);
        PreferenceHelper.setHintFunctionUsedTime(TODAY_FLAG, 0);
        PreferenceHelper.setHintFunctionUsedTime(LONG_TAP_FLAG, 0);
        PreferenceHelper.setHintFunctionUsedTime(POINT_FLAG, 0);

        PreferenceHelper.setLastShowHintTime(LEFT_DRAWER_INDEX, 0);
        PreferenceHelper.setLastShowHintTime(RIGHT_WINDOW_INDEX, 0);
        PreferenceHelper.setLastShowHintTime(TODAY_INDEX, 0);
        PreferenceHelper.setLastShowHintTime(LONG_TAP_TIME_ID, 0);
        PreferenceHelper.setLastShowHintTime(POINT_TIME_ID, 0);
    }

    @SuppressLint("NewApi")
    public static void showHintSequence(final MainActivity activity, final View todayButton, final View rightDrawerButton) {
        if (PreferenceHelper.getLaunchCount() >= MIN_LAUNCH_COUNT) {
            // First run: mark the chain as started before showing it, then show the left-drawer
            // hint; its click shows the today hint, whose click sets LONG_TAP_TIME_ID and shows
            // the right-window hint.
            if (!PreferenceHelper.isHintShown(LEFT_DRAWER_ID)) {
                View.OnClickListener todayStep = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View.OnClickListener windowStep = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This flag opens showLongTapHint and showRightDrawerHint, so
                                // those hints wait until the chain reaches this step.
                                PreferenceHelper.setHintShown(LONG_TAP_TIME_ID, true);
                                activity.showHint(createRightDrawerWindowStep(rightDrawerButton), rightDrawerButton);
                            }
                        };
                        activity.showHint(createTodayButtonStep(todayButton, windowStep), rightDrawerButton);
                    }
                };
                PreferenceHelper.setHintShown(LEFT_DRAWER_ID, true);
                activity.showHint(createLeftDrawerStep(activity, todayStep), rightDrawerButton);
            } else if (isHintDue(LEFT_DRAWER_FLAG, LEFT_DRAWER_INDEX, LEFT_DRAWER_INTERVAL)) {
                // Later runs show at most one hint per call, checked in the order left drawer,
                // right window, today; this one needs its function unused and more than seven days
                // since its last show.
                activity.showHint(createLeftDrawerStep(activity, null), rightDrawerButton);
            } else if (isHintDue(RIGHT_WINDOW_FLAG, RIGHT_WINDOW_INDEX, RIGHT_WINDOW_INTERVAL)) {
                activity.showHint(createRightDrawerWindowStep(rightDrawerButton), rightDrawerButton);
            } else if (isHintDue(TODAY_FLAG, TODAY_INDEX, TODAY_INTERVAL)) {
                activity.showHint(createTodayButtonStep(todayButton, null), rightDrawerButton);
            }
        }
    }

    public static void showLongTapHint(MainActivity activity, View v) {
        // Nothing until the first chain has reached its right-window step.
        if (!PreferenceHelper.isHintShown(LONG_TAP_TIME_ID)) {
            return;
        }
        // Shown the first time without a wait; after that only when isHintDue passes with the
        // 180-day interval.
        if (!PreferenceHelper.isHintShown(LONG_TAP_ID)) {
            PreferenceHelper.setHintShown(LONG_TAP_ID, true);
            activity.showHint(createLongTapStep(v), v);
        } else if (isHintDue(LONG_TAP_FLAG, LONG_TAP_TIME_ID, LONG_TAP_INTERVAL)) {
            activity.showHint(createLongTapStep(v), v);
        }
    }

    public static void showRightDrawerHint(MainActivity activity, View v) {
        if (!PreferenceHelper.isHintShown(LONG_TAP_TIME_ID)) {
            return;
        }
        if (!PreferenceHelper.isHintShown(POINT_ID)) {
            PreferenceHelper.setHintShown(POINT_ID, true);
            activity.showHint(createPointStep(activity, v), v);
        } else if (isHintDue(POINT_FLAG, POINT_TIME_ID, POINT_INTERVAL)) {
            activity.showHint(createPointStep(activity, v), v);
        }
    }

    /**
     * Due only while the function is unused (time 0) and strictly more than interval ms have
     * passed since the last show. Example: interval of 7 days, last shown 8 days ago, used time 0
     * gives true; any non-zero used time gives false.
     */
    public static boolean isHintDue(int flagIndex, int timeIndex, long interval) {
        long currentTime = new Date().getTime();
        long useTime = PreferenceHelper.getHintFunctionUsedTime(flagIndex);
        long lastHintTime = PreferenceHelper.getLastShowHintTime(timeIndex);
        return useTime == 0 && (currentTime - lastHintTime) > interval;
    }

    public static HintStep createTodayButtonStep(View v, View.OnClickListener listener) {

        ViewTarget target = new ViewTarget(v);
        return new HintStep(target, R.string.hint_today_button, listener, TODAY_FLAG);

    }

    public static HintStep createLeftDrawerStep(MainActivity activity, View.OnClickListener listener) {
        // Targets the first child of the toolbar view.
        ViewTarget target = new ViewTarget(((ViewGroup) activity.findViewById(R.id.toolbar)).getChildAt(0));
        return new HintStep(target, R.string.hint_left_drawer, listener, LEFT_DRAWER_FLAG);
    }

    public static HintStep createRightDrawerWindowStep(View v) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        // Right edge, vertical middle, in window coordinates: a button at (100, 40) sized 48 by 56
        // gives (148, 68).
        int x = location[0] + v.getWidth();
        int y = location[1] + v.getHeight() / 2;
        PointTarget target = new PointTarget(x, y);
        return new HintStep(target, R.string.hint_right_drawer, null, RIGHT_WINDOW_FLAG);
    }

    public static HintStep createRightDrawerStep(View v) {
        return createRightDrawerWindowStep(v);
    }

    public static HintStep createTodayStep(View v, View.OnClickListener listener) {
        return createTodayButtonStep(v, listener);
    }

    public static HintStep createLongTapStep(View v) {
        ViewTarget target = new ViewTarget(v);
        return new HintStep(target, R.string.hint_long_tap_in_calendar_view, null, LONG_TAP_FLAG);
    }

    public static HintStep createPointStep(MainActivity activity, View rightDrawerButton) {
        int[] location = new int[2];
        rightDrawerButton.getLocationOnScreen(location);

        int showcaseRadius = getShowcaseRadius(activity);
        // Screen coordinates offset by fractions of the showcase radius, with integer division: a
        // radius of 42 gives 126 / 4 = 31 across and 126 / 2 = 63 down.
        int x = location[0] + showcaseRadius * 3 / 4;
        int y = location[1] + showcaseRadius * 3 / 2;
        PointTarget target = new PointTarget(x, y);
        return new HintStep(target, R.string.hint_click_on_right_drawer_group, null, POINT_FLAG);
    }

    public static int getShowcaseRadius(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.showcase_radius);
    }

    public static void markLeftHintShown() {
        // A non-zero used time makes isHintDue false for this hint until resetHints sets it back
        // to zero; the other mark methods do the same for their flags.
        PreferenceHelper.setHintFunctionUsedTime(LEFT_DRAWER_FLAG, new Date().getTime());
    }

    public static void markRightHintShown() {
        PreferenceHelper.setHintFunctionUsedTime(RIGHT_WINDOW_FLAG, new Date().getTime());
    }

    public static void markTodayHintShown() {
        PreferenceHelper.setHintFunctionUsedTime(TODAY_FLAG, new Date().getTime());
    }

    public static void markLongTapHintShown() {
        PreferenceHelper.setHintFunctionUsedTime(LONG_TAP_FLAG, new Date().getTime());
    }

    public static void markPointHintShown() {
        PreferenceHelper.setHintFunctionUsedTime(POINT_FLAG, new Date().getTime());
    }

    /**
     * Immutable description of one hint: its target, text resource, optional listener that opens
     * the next step, and the flag index of the hinted function.
     */
    public static class HintStep {
        public final Target target;
        public final int textResId;
        public final View.OnClickListener listener;
        public final int hintIndex;

        public HintStep(Target aTarget, int aTextId, View.OnClickListener aListener, int aHintIndex) {
            target = aTarget;
            textResId = aTextId;
            listener = aListener;
            hintIndex = aHintIndex;
        }

    }

}
