/*
 * Shows a BrowserView as a centered, rounded popover window inside an activity, starting from one
 * page built for the given URL. Launch passes the URL and parent through a setup callback.
 * didCreate builds the browser the first time, or detaches the existing one on a later call, and
 * attaches it to the window root. reposition sizes that window there and again on every
 * configuration change. Back goes to the browser first, and the activity closes only when the
 * browser declines.
 */
package dranozo.sdk.ui.browser;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.R;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.RoundedCornerLayout;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.utilities.Dimensions;

public class PopoverBrowserActivity extends GCActivity {
    public Activity parent;
    private BrowserView browser;
    private String url;

    public static void Launch(final Activity parent, final String url) {
        GCActivity.launch(parent, PopoverBrowserActivity.class, R.layout.gc_browser_popover, activity -> {
            activity.hideNotch = true;
            activity.hideNavigationBar = false;
            activity.url = url;
            activity.parent = parent;
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the references to the launching activity and the browser once destroyed.
        parent = null;
        browser = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (browser != null) {
            browser.refreshContent();
        }
    }

    @Override
    public void onBackPressed() {
        // False means neither a pop nor the page handled Back, so the popover closes.
        if (!browser.onBackPressed()) {
            this.close(true, null);
        }
    }

    @Override
    protected void didCreate() {
        fadeIn();

        // On a repeated didCreate the existing browser keeps its page stack and is first taken off
        // its old parent, since a view can have only one parent.
        if (browser == null) {
            browser = BrowserView.create(this);
            browser.push(AppActivity.makePage(this, browser, url, false));
        } else {
            ((ViewGroup)browser.getParent()).removeView(browser);
        }

        reposition();
        RelativeLayout windowRoot = view.findViewById(R.id.gc_window_root);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        windowRoot.addView(browser, layoutParams);
        View closeButton = view.findViewById(R.id.close);
        closeButton.bringToFront();
        closeButton.setOnClickListener(view -> close(true, null));
        // Focusing the browser makes its top page load; push added that page without loading it,
        // because the browser had no focus yet.
        browser.onFocus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reposition();
    }

    public void reposition() {
        RoundedCornerLayout window = view.findViewById(R.id.gc_window_root);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)window.getLayoutParams();

        // Center a window of at most 700x900dp; fall back to (nearly) full screen when margins get too small
        Point windowSize = this.getWindowSize();
        // Example at density 3 on a 1080x2340 px screen: w=min(1080,2100)=1080 and
        // h=min(2340,2700)=2340. Both margins come out 0, under 90 px, so the fallback sets a 90
        // px top margin because the screen is portrait. That leaves the top corners rounded and
        // the bottom ones square.
        int w = Math.min(windowSize.x, (int)(Dimensions.convertDpToPx(this, 700)));
        int h = Math.min(windowSize.y, (int)(Dimensions.convertDpToPx(this, 900)));

        params.leftMargin = (windowSize.x - w) / 2;
        params.topMargin = (windowSize.y - h) / 2;
        params.rightMargin = params.leftMargin;
        params.bottomMargin = params.topMargin;

        if ((params.leftMargin < Dimensions.convertDpToPx(this, 30)) || params.topMargin < Dimensions.convertDpToPx(this, 30)) {
            // Portrait keeps a 30dp gap at the top; landscape goes edge to edge.
            params.topMargin = windowSize.y > windowSize.x ? (int)Dimensions.convertDpToPx(this, 30) : 0;
            params.leftMargin = 0;
            params.bottomMargin = 0;
            params.rightMargin = 0;
        }

        // A corner is rounded only while a margin separates it from the screen's edges.
        window.topLeft = params.topMargin != 0 || params.leftMargin != 0;
        window.topRight = params.topMargin != 0 || params.rightMargin != 0;
        window.bottomLeft = params.bottomMargin != 0 || params.leftMargin != 0;
        window.bottomRight = params.bottomMargin != 0 || params.rightMargin != 0;

        // Assigning the params again makes the layout apply the new margins.
        window.setLayoutParams(params);
    }
}
