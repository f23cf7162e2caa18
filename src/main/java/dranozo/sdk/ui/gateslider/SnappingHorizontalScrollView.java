/*
 * Lays children out as pages and turns a horizontal gesture into paging. onInterceptTouchEvent
 * watches a gesture until it passes the touch slop, onTouchEvent then drags the content, and on
 * release a page is picked from position and fling velocity. snapTo animates there with the
 * Scroller, and computeScroll applies each step frame by frame.
 */
package dranozo.sdk.ui.gateslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side: each child is one page as wide as this view, child i at i widths. A
 * horizontal drag scrolls them; on release the view snaps to one page, and the listener hears the
 * index of the page now on screen whenever it changes.
 */
public class SnappingHorizontalScrollView extends ViewGroup {
    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private static final int SNAP_DURATION = 300;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private OnScreenSwitchListener listener;
    /**
     * Page of the last snap; onLayout clamps it into range and scrolls back to it when nothing is
     * moving.
     */
    private int currentPage;
    /**
     * Set by either touch method once a drag is under way; while set, intercepted events go to
     * onTouchEvent and layout leaves the scroll alone.
     */
    private boolean dragging;
    /**
     * downX is where the gesture began, for the slop test; lastX is the previous finger position,
     * from which each move's scroll delta is taken.
     */
    private float downX;
    private float lastX;

    public SnappingHorizontalScrollView(Context context) {
        this(context, null);
    }

    public SnappingHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnappingHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int pageWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(pageWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // Pages removed or a new width: stay on a page that exists.
        currentPage = Math.max(0, Math.min(currentPage, getChildCount() - 1));
        // A layout pass during a snap or drag would otherwise cut the motion short by jumping to
        // the page.
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // A touch landing while a snap still animates counts as a drag at once, so the
                // finger catches the moving page.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    // Restarting lastX here begins the scroll where the drag was recognised, so
                    // the content does not jump by the slop distance.
                    lastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture from the children and sends it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                // Moving the finger left lowers getX and so raises the scroll, clamped between the
                // first page and the start of the last: 3 pages of width 1000 allow 0 to 2000.
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                int x = (int) (getScrollX() + lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // Position in pages: width 1000 and scrollX 1300 give 1.3, which rounds to page 1;
                // a fast leftward fling (negative velocity) gives floor plus one, page 2; a fast
                // rightward fling gives floor, page 1.
                float position = getScrollX() / (float) getWidth();
                int page = Math.round(position);
                if (velocity < -minFlingVelocity) {
                    page = (int) Math.floor(position) + 1;
                } else if (velocity > minFlingVelocity) {
                    page = (int) Math.floor(position);
                }
                endDrag();
                snapTo(page);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                snapTo(currentPage);
                break;
        }
        return true;
    }

    private void endDrag() {
        dragging = false;
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private void snapTo(int page) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        int dx = page * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        postInvalidateOnAnimation();
        // The listener hears the new page when the snap starts, not when it ends, and not at all
        // when the snap returns to the same page.
        if (page != currentPage) {
            currentPage = page;
            if (listener != null) {
                listener.onScreenSwitched(page);
            }
        }
    }

    @Override
    public void computeScroll() {
        // True while the animation runs; each frame scrolls to the current x and asks for another
        // frame until it finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }
}
