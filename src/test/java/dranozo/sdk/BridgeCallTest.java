/*
 * Tests the androidhost JavaScript bridge against a real BrowserView page inside a Robolectric
 * activity, reading each answer from the WebView shadow's last evaluated script. page builds the
 * activity, pushes an AppActivity page and returns the WebView that is on screen. webview and call
 * are package-static so that other tests can reuse them. Replies are posted to the main looper, so
 * nothing is answered until the looper is idled.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.browser.BrowserView;
import dranozo.sdk.ui.browser.PopoverBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the androidhost bridge reads "method:callID:json" and answers through window.hostCallback. */
@RunWith(RobolectricTestRunner.class)
public class BridgeCallTest {
    /** The WebView on screen in the activity (the top page of the visible browser). */
    static WebView webview(Activity activity) {
        // The search starts at the decor view, so it covers whatever content view the activity
        // set.
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        // isShown requires this view and every ancestor to be visible, so pages hidden under the
        // top one are skipped.
        if (view instanceof WebView && view.isShown()) return (WebView) view;
        if (view instanceof ViewGroup) {
            // Children are scanned from last to first because a ViewGroup draws later children on
            // top, so the first shown WebView found is the topmost.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Calls the bridge as a page does and returns the JavaScript it answered with. */
    static String call(WebView webview, String methodCall) {
        ((GCJavascript) shadowOf(webview).getJavascriptInterface("androidhost")).call(methodCall);
        // Runs the reply that the bridge posted to the main looper before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webview).getLastEvaluatedJavascript();
    }

    private WebView page() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrowserView browser = BrowserView.create(activity);
        browser.push(AppActivity.makePage(activity, browser, "https://app.localtest/games", true));
        activity.setContentView(browser);
        return webview(activity);
    }

    @Test
    public void linksFromALoadedPageGoToTheBridgeAViewerOrThePopover() {
        WebView webview = page();
        WebViewClient client = shadowOf(webview).getWebViewClient();
        // The links below are tested as coming from a page that has finished loading, so the load
        // is reported first.
        client.onPageFinished(webview, "https://app.localtest/games");
        Application app = RuntimeEnvironment.getApplication();

        client.shouldOverrideUrlLoading(webview, "host://push.isregistered?x=1");
        shadowOf(Looper.getMainLooper()).idle();
        // The reply argument is a JSON array inside a JS string literal, so its quotes are escaped
        // once for JSON, again for JS, and again in Java source.
        assertEquals("window.hostCallback(\"null\",\"[\\\"authorized\\\"]\");", shadowOf(webview).getLastEvaluatedJavascript());
        // A link to another host opens as an intent carrying that URL.
        client.shouldOverrideUrlLoading(webview, "https://elsewhere.example/x");
        assertEquals("https://elsewhere.example/x", shadowOf(app).getNextStartedActivity().getDataString());
        // A link on the page's own host opens in PopoverBrowserActivity instead.
        client.shouldOverrideUrlLoading(webview, "https://app.localtest/game/x");
        assertEquals(PopoverBrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void argumentsMayHoldColons() {
        WebView webview = page();
        call(webview, "share.url:9:{\"url\":\"https://app.localtest/game/x\",\"name\":\"X\"}");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share is wrapped in a chooser, and the actual share intent is the chooser's
        // EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://app.localtest/game/x", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("X", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void badJsonGetsTheErrorReply() {
        // Unparsable JSON answers with the id "bad-json" and quotes the raw argument text in the
        // message.
        assertEquals("window.hostCallback(\"3\",\"[{\\\"id\\\":\\\"bad-json\\\",\\\"message\\\":\\\"could not parse: {oops\\\"}]\");",
                call(page(), "share.url:3:{oops"));
    }

    @Test
    public void unknownMethodGetsTheErrorReply() {
        // An unknown method answers with the id "unknown-method" and the full method name.
        assertEquals("window.hostCallback(\"4\",\"[{\\\"id\\\":\\\"unknown-method\\\",\\\"message\\\":\\\"unknown method: nope.nothing\\\"}]\");",
                call(page(), "nope.nothing:4:{}"));
    }

    /** A page calls the bridge on a thread of its own; the error reply waits for the UI thread. */
    @Test
    public void errorRepliesToTheBridgeThreadAreMadeOnTheUiThread() throws Exception {
        WebView webview = page();
        GCJavascript bridge = (GCJavascript) shadowOf(webview).getJavascriptInterface("androidhost");
        for (String methodCall : new String[]{"nope.nothing:4:{}", "share.url:3:{oops"}) {
            String before = shadowOf(webview).getLastEvaluatedJavascript();
            // The call runs on a separate thread, as a page's bridge call does, and join makes
            // sure it has returned before the check.
            Thread bridgeThread = new Thread(() -> bridge.call(methodCall));
            bridgeThread.start();
            bridgeThread.join();
            // Nothing may be evaluated from the bridge thread itself; the reply must still be
            // queued.
            assertEquals(methodCall, before, shadowOf(webview).getLastEvaluatedJavascript());
            shadowOf(Looper.getMainLooper()).idle();
            // Once the looper is idled, the reply carries the callID taken from the second field,
            // for example "4" from "nope.nothing:4:{}".
            assertTrue(methodCall, shadowOf(webview).getLastEvaluatedJavascript().startsWith("window.hostCallback(\"" + methodCall.split(":")[1] + "\""));
        }
    }
}
