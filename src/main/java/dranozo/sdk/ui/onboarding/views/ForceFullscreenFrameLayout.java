/*
 * Makes a frame layout cover the whole window of its hosting activity, whatever bounds its parent
 * gives. The size comes from the decor view and is written into the layout params on every
 * getLayoutParams call. The same size is used as the box in onLayout, which also cancels the
 * ancestors' offsets and turns off their clipping so the oversized view shows. A layout with other
 * bounds, or a configuration change, posts a forceLayout for a later pass. In the layout editor it
 * behaves as a plain frame layout.
 */
package dranozo.sdk.ui.onboarding.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ForceFullscreenFrameLayout extends FrameLayout {
    public ForceFullscreenFrameLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public ForceFullscreenFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ForceFullscreenFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ForceFullscreenFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
    }

    /**
     * Walks up while each parent is a view group, turning off clipping on this view and every such
     * ancestor, and sums the negated ancestor positions. A parent at y 50 inside a top view group
     * at y 100 gives -150, which moves this view to the top of the hierarchy.
     */
    private Point disableClipping() {
        ViewGroup parent = this;
        Point cumulative = new Point(0, 0);
        while (parent != null) {
            parent.setClipChildren(false);
            parent.setClipToOutline(false);
            parent.setClipToPadding(false);
            ViewParent ancestor = parent.getParent();
            if (!(ancestor instanceof ViewGroup)) {
                break;
            }
            parent = (ViewGroup) ancestor;
            cumulative.x -= parent.getX();
            cumulative.y -= parent.getY();
        }
        return cumulative;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        ViewGroup.LayoutParams layoutParams = super.getLayoutParams();
        if (!isInEditMode()) {
            layoutParams.height = getDesiredHeight();
            layoutParams.width = getDesiredWidth();
        }
        return layoutParams;
    }

    public int getDesiredWidth() {
        // Both sizes cast the context to an activity, so the view must be created with one; the
        // sizes read as 0 until the decor view is laid out.
        return ((Activity) getContext()).getWindow().getDecorView().getWidth();
    }

    public int getDesiredHeight() {
        return ((Activity) getContext()).getWindow().getDecorView().getHeight();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isInEditMode()) {
            post(() -> forceLayout());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isInEditMode()) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            Point offset = disableClipping();
            setX(offset.x);
            setY(offset.y);

            int width = getDesiredWidth();
            int height = getDesiredHeight();
            // Children are laid out in a decor-sized box at 0,0 rather than in the bounds the
            // parent handed down, with changed forced to true.
            super.onLayout(true, 0, 0, width, height);

            // If the parent's bounds differ, for example 1080 by 1800 against a 1080 by 2340
            // window, a forceLayout is posted to mark the view for another layout.
            if (left != 0 || right != width || top != 0 || bottom != height) {
                post(() -> forceLayout());
            }
        }
    }
}
