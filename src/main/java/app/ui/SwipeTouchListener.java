/*
 * Classifies a touch gesture by its direction relative to the touch-down point. On down it stops
 * the parent from intercepting and records the start, and each move or up recomputes the direction
 * from scratch. A horizontal move past the slop that started away from the side edges is claimed
 * and reported to the SwipeListener. Other gestures release the parent so it can scroll.
 */
package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import app.core.FontSizes;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public class SwipeTouchListener implements View.OnTouchListener {
    public enum SwipeDirection {
        SE,
        ES,
        TB,
        BT,
        None,
    }

    /**
     * Shared by all instances; computed once as 20 dp from the first view passed to getEdgeSize,
     * and -1 means not yet computed.
     */
    private static int edgeSize = -1;

    /**
     * Проверяет, что касание началось не у края view.
     */
    public boolean isInEdge(View view){
        int edge = getEdgeSize(view);
        return startX > edge && startX < view.getWidth() - edge;
    }

    public static int getEdgeSize(View view){
        if(edgeSize == -1){
            edgeSize = FontSizes.dpToPxX(20, view.getContext());
        }
        return edgeSize;
    }

    private SwipeListener swipeListener;
    private SwipeDirection direction = SwipeDirection.None;
    private float startX;
    private float startY;
    /** порог расстояния по вертикали для распознавания свайпа */
    private final int verticalSlop;
    /** порог расстояния по горизонтали для распознавания свайпа */
    private final int horizontalSlop;

    public SwipeTouchListener(Context context) {
        final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        // Both thresholds use the paging touch slop, so either axis needs the same distance.
        this.verticalSlop = viewConfiguration.getScaledPagingTouchSlop();
        this.horizontalSlop = viewConfiguration.getScaledPagingTouchSlop();
    }
    
    private void setParentInterceptDisabled(ViewParent parent, boolean disabled){
        if(parent != null){
            parent.requestDisallowInterceptTouchEvent(disabled);
        }
    }

    public SwipeDirection getDirection() {
        return direction;
    }

    public float getStartX() {
        return startX;
    }

    public void setDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public boolean isSwiping(){
        return direction != SwipeDirection.None;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        ViewParent parent = view.getParent();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Held until the gesture is classified, so a scrolling parent does not take the
                // events first.
                setParentInterceptDisabled(parent, true);
                startX = motionEvent.getX();
                startY = motionEvent.getY();
                direction = SwipeDirection.None;
                break;

            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                // Reset on each event, so direction reflects only the latest move; a move that
                // falls back under the slop reads None.
                direction = SwipeDirection.None;
                float nowX = motionEvent.getX();
                float nowY = motionEvent.getY();
                float deltaX = startX - nowX;
                float deltaY = startY - nowY;

                // Horizontal wins when both axes pass the slop. deltaX is start minus now, so a
                // finger moving from x 100 to x 150 gives -50: SE in left-to-right layouts, ES in
                // right-to-left.
                if(Math.abs(deltaX) > horizontalSlop) {
                    final boolean isRtl = OrganizerApplication.getContext().getResources().getBoolean(R.bool.isRtl);
                    if(deltaX < 0) {
                        if(isInEdge(view)) {
                            setParentInterceptDisabled(parent, false);
                            direction = isRtl ? SwipeDirection.ES : SwipeDirection.SE;
                            if (swipeListener != null) {
                                swipeListener.onSwipe(view);
                            }
                            return true;
                        }
                        // A horizontal move that began within the edge band is left to the parent.
                        setParentInterceptDisabled(parent, false);
                        return false;
                    }
                    if(deltaX > 0) {
                        if(isInEdge(view)) {
                            setParentInterceptDisabled(parent, false);
                            direction = isRtl ? SwipeDirection.SE: SwipeDirection.ES;
                            if (swipeListener != null) {
                                swipeListener.onSwipe(view);
                            }
                            return true;
                        }
                        setParentInterceptDisabled(parent, false);
                        return false;
                    }
                }

                // Vertical moves are recorded but not consumed, so the parent can scroll.
                if (Math.abs(deltaY) > verticalSlop) {
                    if(deltaY < 0) {
                        setParentInterceptDisabled(parent, false);
                        direction = SwipeDirection.TB;
                        return false;
                    } else if(deltaY > 0) {
                        setParentInterceptDisabled(parent, false);
                        direction = SwipeDirection.BT;
                        return false;
                    }
                }

                // An up below both slops releases the parent.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setParentInterceptDisabled(parent, false);
                    return false;
                }

                // A move below both slops keeps the gesture, so later moves still arrive here.
                return true;
            }
            // Cancel releases the parent and falls through to return false.
            case MotionEvent.ACTION_CANCEL: {
                setParentInterceptDisabled(parent, false);
            }
            default:
                break;

        }
        return false;

    }
}
