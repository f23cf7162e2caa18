package dranozo.sdk.ui.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.GCJavascript;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

import java.util.Date;
import java.util.HashMap;

public class WebviewPage extends ConstraintLayout implements BrowserView.Page {
    private static final Log log = new Log("WebviewPage", true, true, true);

    private WebView webview;
    private ProgressBar progress;
    private ConstraintLayout errorview;
    private Activity activity;

    public String url;

    private boolean loaded = false;
    /**
     * Time of the last finished load; onFocus uses it to decide when the content is stale.
     */
    private Date loadedTime = new Date();

    public WebviewPage(Context context) {
        super(context);
    }
    public WebviewPage(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public WebviewPage(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public static WebviewPage create(Activity activity, final BrowserView browser, final String url, final Callback callback) {
        WebviewPage page = (WebviewPage)View.inflate(activity, R.layout.gc_webviewpage, null);

        int viewId = View.generateViewId();

        page.setBackgroundColor(Color.WHITE);
        page.activity = activity;
        page.url = url;
        // The webview gets the application context, while the activity itself is kept for
        // getActivity and for finishing on Back.
        page.webview = new WebView(activity.getApplicationContext());
        if (DranoZo.isDevelopmentMode()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Stays transparent until onPageFinished fades it in, so only the progress bar shows while
        // loading.
        page.webview.setAlpha(0);

        page.webview.setId(viewId);
        // Appends an SDK marker and the SDK version to the platform's default user agent string.
        page.webview.getSettings().setUserAgentString(page.webview.getSettings().getUserAgentString() + "; GreenStarSDK.Android sdkversion" + DranoZo.getSdkVersion());
        page.webview.setWebViewClient(new WebViewClient());
        page.webview.getSettings().setBuiltInZoomControls(false);
        page.webview.getSettings().setSupportZoom(false);
        page.webview.getSettings().setUseWideViewPort(true);
        page.webview.getSettings().setJavaScriptEnabled(true);
        page.webview.getSettings().setMediaPlaybackRequiresUserGesture(false);

        page.webview.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
        // Exposes the bridge to page scripts as window.androidhost.
        page.webview.addJavascriptInterface(new GCJavascript(activity, page.webview, browser, page), "androidhost");

        page.webview.setWebViewClient(new WebViewClient() {
            private void showErrorView() {
                // Once a page has finished loading, later errors leave it in place instead of
                // covering it.
                if (!page.loaded) {
                    ((TextView)page.errorview.findViewById(R.id.title)).setText("Error");
                    ((TextView)page.errorview.findViewById(R.id.message)).setText("We cannot connect to the DranoZo server.\nPlease try again later.\n\nIf the problems persists, please contact support");
                    page.errorview.setVisibility(View.VISIBLE);
                    page.errorview.bringToFront();
                }
            }

            // Once loaded, links leaving the page go to the host bridge or the callback instead of the webview
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Before loaded is set, every navigation goes through to the webview; afterwards
                // only the page's own URL does.
                if (page.loaded && !page.url.equals(url)) {
                    if (url.startsWith("host://")) {
                        GCJavascript.Handle(new GCJavascript.Call(page.activity, page.webview, browser, page, url));
                    } else {
                        // Any other URL goes to the callback passed to create, and the webview
                        // does not navigate.
                        callback.onClick(url);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // The default implementation forwards to the string overload above, so the same
                // interception applies here.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebviewPage.log.debug("onReceivedError for url " + failingUrl);
                showErrorView();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Logs the URL captured from create, not the request's URL.
                WebviewPage.log.debug("onReceivedError for url " + url);
                // A failed image or script leaves the page up; only the page itself failing shows
                // the error view.
                if (request.isForMainFrame()) {
                    showErrorView();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebviewPage.log.debug("onPageFinished for url " + url);
                // The colorPrimary background from create shows only while loading; a finished
                // page sits on white.
                page.webview.setBackgroundColor(Color.WHITE);
                page.loaded = true;
                page.loadedTime = new Date();
                // Cross-fades from the progress bar to the content over 200 ms.
                page.progress.animate().alpha(0).setDuration(200).start();
                page.webview.animate().alpha(1).setDuration(200).start();

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                WebviewPage.log.debug("onPageStarted for url " + url);
                super.onPageStarted(view, url, favicon);
            }
        });

        ConstraintLayout.LayoutParams webLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        page.addView(page.webview, webLayoutParams);

        page.progress = (ProgressBar)page.findViewById(R.id.progress);
        page.progress.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.gameclubpurple), PorterDuff.Mode.SRC_IN);

        page.errorview = (ConstraintLayout)page.findViewById(R.id.error);
        page.errorview.setVisibility(View.GONE);
        page.errorview.findViewById(R.id.retrybutton).setOnClickListener((View view) -> {
            // Resetting loaded lets the error view show again if the retry fails, and keeps link
            // interception off until the new load finishes.
            page.loaded = false;
            page.webview.setAlpha(0);
            page.webview.loadUrl(page.url, page.getHeaders());
            page.errorview.setVisibility(View.GONE);
            page.progress.setAlpha(1);
        });

        page.errorview.findViewById(R.id.contactsupportbutton).setOnClickListener((View view) -> {
            DranoZo.openFeedbackEmail(page.activity);
        });

        return page;
    }

    public void refreshContent() {
        if (loaded) {
            log.info("Refresh content: " + this.url);
            // Calls window.refreshcontent only if the page defines it; the result is ignored.
            webview.evaluateJavascript("if(typeof window['refreshcontent'] === 'function'){window.refreshcontent()}", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        }
    }

    public boolean onBackPressed() {
        if (loaded) {
            webview.evaluateJavascript("typeof window['onbackpressed'] === 'function' ? window.onbackpressed() : false", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // The script result arrives JSON-encoded and after this method has returned;
                    // "false" means the page declined Back or has no handler, so the whole
                    // activity finishes.
                    if (s.equals("false")) {
                        activity.finish();
                    }
                }
            });
        }
        // A page not yet loaded (or failed) leaves Back to the caller, which closes.
        return loaded;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void onFocus() {
        if (!loaded) {
            // The first focus starts the load, with the headers from getHeaders.
            webview.loadUrl(this.url, this.getHeaders());
        } else {
            webview.onResume();

            Date now = new Date();

            // Example: a load 16 minutes ago gives 960000 ms, so 16 minutes, which is above 15,
            // and the page reloads. Because the division truncates, 15 minutes 59 seconds counts
            // as 15 and only refreshes.
            long timeSinceLoadInMinutes = ((now.getTime() - loadedTime.getTime()) / 1000) / 60;
            if (timeSinceLoadInMinutes > 15) {
                log.info("reloading " + this.url + " because enough time has passed.");
                // Puts the page back in its loading state: progress bar showing, error view
                // hidden, webview transparent until onPageFinished.
                loaded = false;
                loadedTime = new Date();
                progress.setVisibility(VISIBLE);
                errorview.setVisibility(GONE);
                webview.setAlpha(0);
                progress.setAlpha(1);
                webview.loadUrl(this.url, this.getHeaders());
            } else {
                this.refreshContent();
            }
        }
    }
    public void onLostFocus() {
        if (loaded) {
            // Only a loaded page is paused, matching onFocus, which resumes the webview only when
            // loaded.
            webview.onPause();
        }
    }

    public void reload() {
        // Reloads through the webview directly and leaves loaded and the fade state untouched.
        webview.reload();
    }

    public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Sdk-Version", DranoZo.getSdkVersion());
        // A non-empty access token is sent alone; otherwise the shared session token and API key
        // are sent instead. The SDK version and device ID go with every request.
        if (GCState.getAccessToken() != null && GCState.getAccessToken().length() > 0) {
            headers.put("X-Access-Token", GCState.getAccessToken());
        } else {
            headers.put("X-Shared-Session-Token", GCState.getSharedSessionToken());
            headers.put("X-Api-Key", DranoZo.getApiKey());
        }
        headers.put("X-Device-Id", GCState.getDeviceIdentifier());
        return headers;
    }

    public interface Callback {
        void onClick(String url);
    }
}
