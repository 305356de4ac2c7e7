package ru.obnolio.viewcommons.views.draglistview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView that, while a finger dragging over it is held near its top or bottom edge,
 * scrolls towards that edge at the speed its DragScrollProfile gives
 */
public class DragSortListView extends ListView {

    /**
     * The part of the list's height at each edge where held fingers scroll it
     */
    private static final float SCROLL_REGION = 0.25f;

    /**
     * ms between scroll steps
     */
    private static final long SCROLL_STEP = 16;

    public interface DragScrollProfile {
        /**
         * @param w how deep the finger is in the edge region: 0 at its inner border, 1 at the edge
         * @param t ms since the finger came into the region
         * @return speed in px/ms
         */
        float getSpeed(float w, long t);
    }

    private DragScrollProfile scrollProfile;
    private final int touchSlop;
    private float downY;
    private float touchY;
    private boolean dragging;
    private long regionTime;
    private long lastTime;

    private final Runnable edgeScroller = new Runnable() {
        @Override
        public void run() {
            float region = getHeight() * SCROLL_REGION;
            float w;
            int direction;
            if (touchY < region) {
                w = (region - touchY) / region;
                direction = -1;
            } else if (touchY > getHeight() - region) {
                w = (touchY - (getHeight() - region)) / region;
                direction = 1;
            } else {
                regionTime = 0;
                return;
            }
            long now = SystemClock.uptimeMillis();
            float speed = scrollProfile.getSpeed(Math.min(1f, w), now - regionTime);
            float dy = direction * speed * (now - lastTime);
            lastTime = now;
            View first = getChildAt(0);
            if (first != null && Math.abs(dy) >= getHeight()) {
                // farther than a screen: jump by whole rows
                long rows = (long) (dy / Math.max(1, first.getHeight()));
                setSelection((int) Math.max(0, Math.min(getCount() - 1, getFirstVisiblePosition() + rows)));
            } else {
                scrollListBy((int) dy);
            }
            postDelayed(this, SCROLL_STEP);
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        this.scrollProfile = profile;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchY = ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = touchY;
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // only a drag (not a tap or a long press) scrolls at the edges
            if (Math.abs(touchY - downY) > touchSlop) {
                dragging = true;
            }
            if (dragging && scrollProfile != null && regionTime == 0) {
                regionTime = SystemClock.uptimeMillis();
                lastTime = regionTime;
                edgeScroller.run();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            regionTime = 0;
            removeCallbacks(edgeScroller);
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
