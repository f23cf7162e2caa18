/*
 * Moves registered ConstraintLayout children upward as the soft keyboard shrinks the visible
 * window. The constructor finds the hosting Activity's window, unwrapping context wrappers if
 * needed, and adds a global layout listener to its content view. On each layout pass, the listener
 * compares the visible display frame height with the measured height of the given view, then
 * rewrites the vertical bias of every layout in the shared map. Callers can add entries to the map
 * at any time, and each pass reads its current contents.
 */
package dranozo.sdk.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;
import java.util.Map;

public class SoftInputLayoutAdjuster {
    private static final Log log = new Log("SoftInputLayoutAdjuster");

    /**
     * Keys only name entries. Each value's layout params must be ConstraintLayout.LayoutParams, or
     * the cast in the listener throws.
     */
    public Map<String, ConstraintLayout> adjustVGForSoftInput = new HashMap<>();

    public SoftInputLayoutAdjuster(View v) {
        super();

        log.info("Creating");
        // Get our content window's view, and a listener
        Window window;
        View contentView;
        if( v.getContext() instanceof  Activity ) {
             window = ((Activity) v.getContext()).getWindow();
             contentView = window.getDecorView().findViewById(android.R.id.content);
        } else {
            // A wrapped context (e.g. a themed one) leads to its Activity through its base contexts
            Context context = v.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            window = context instanceof Activity ? ((Activity) context).getWindow() : null;
            contentView = window != null ? window.getDecorView().findViewById(android.R.id.content) : null;
        }
        // Without a window there is nothing to observe, so no listener is added and the map is
        // never read.
        if( contentView == null || window == null ) {
            log.error("Could not find root window");
            return;
        }
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(()->{
            // Get the difference in height of the window.
            // Ideally this should be invoked after the view sizes have been calculated via an attach listener
            float fullWindowHeight = v.getMeasuredHeight();
            // ActionBar height
            float actionBarHeight = 0;
            int orientation = v.getContext().getResources().getConfiguration().orientation;
            TypedValue tv = new TypedValue();
            if (v.getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(
                        tv.data, v.getContext().getResources().getDisplayMetrics()
                );
            }
            // In landscape, the action bar height is resolved but not subtracted.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                fullWindowHeight = fullWindowHeight - actionBarHeight;
            }

            Rect r = new Rect();
            // The visible frame excludes the area covered by the soft keyboard, so its height
            // drops when the keyboard opens.
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            float newWindowHeight = r.height();

            for( String k : adjustVGForSoftInput.keySet() ) {
                ViewGroup vg = adjustVGForSoftInput.get(k);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vg.getLayoutParams();
                // With equal heights the bias stays 0.5, which is centred; with full 2000 and
                // visible 1200, the bias is 0.5 - (0.4 * 0.75) = 0.2.
                layoutParams.verticalBias = 0.5f - ((1.0f - newWindowHeight / fullWindowHeight) * 0.75f);
                vg.setLayoutParams(layoutParams);
            }
        });
        log.info("Created");
    }
}
