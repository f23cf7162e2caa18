/*
 * Opens More Games from a started game and checks the AppActivity it launches. That activity has a
 * bottom navigation with four titled tabs. Its first page is Profile, loaded from the app host
 * with the session's access token as a header. A failed sub-resource leaves the error view hidden.
 * Selecting the first tab loads the games page and sends a Games Viewed event. An eventlog.track
 * call through the bridge reaches the test server with its arguments intact.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import dranozo.sdk.ui.app.AppActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 11: the game opens More Games; AppActivity shows the four tabs of the app site, whose pages track through the bridge and stay up when an image fails. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void openMoreGamesShowsFourTabsWhosePagesTrackEvents() throws Exception {
        Game.start(null, null);
        // The session must be stored first, so that openMoreGames runs with a token the page's
        // headers can carry.
        assertTrue("session stored", Game.idleUntil(GCState::hasSession, 20000));

        DranoZo.openMoreGames();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so it is turned into a live activity here.
        AppActivity app = Robolectric.buildActivity(AppActivity.class, intent).setup().get();

        Menu menu = ((BottomNavigationView) app.findViewById(R.id.bottom_navigation)).getMenu();
        assertEquals(4, menu.size());
        String[] titles = {"Games", "Stories", "Awards", "Profile"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], menu.getItem(i).getTitle().toString());

        // Opens on Profile: its page loads from the app host with the session's headers.
        ShadowWebView profile = shadowOf(BridgeCallTest.webview(app));
        assertEquals("https://app.localtest/profile", profile.getLastLoadedUrl());
        // The header must equal the stored access token, so the page is loaded for the current
        // session.
        assertEquals(GCState.getAccessToken(), profile.getLastAdditionalHttpHeaders().get("X-Access-Token"));

        // An image of the page that fails to load leaves the page on screen, with no error view over it.
        WebView page = BridgeCallTest.webview(app);
        // The request reports isForMainFrame false, as a failed image of the page would. The error
        // argument is null, so the client must cope without one.
        profile.getWebViewClient().onReceivedError(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://app.localtest/avatar.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
        // The error view is a sibling of the WebView, so it is looked up through the WebView's
        // parent.
        assertEquals(View.GONE, ((View) page.getParent()).findViewById(R.id.error).getVisibility());

        ((BottomNavigationView) app.findViewById(R.id.bottom_navigation)).setSelectedItemId(0);
        assertEquals("https://app.localtest/games", shadowOf(BridgeCallTest.webview(app)).getLastLoadedUrl());
        // The call sends id 7 and a JSON body. Its Slug field must arrive in the event's args
        // unchanged.
        BridgeCallTest.call(BridgeCallTest.webview(app), "eventlog.track:7:{\"name\":\"Game Page Opened\",\"Slug\":\"x\"}");
        // Events reach the test server asynchronously, so both are polled. Games Viewed comes from
        // the tab switch, not from the page.
        assertTrue("tab switch tracked", Game.idleUntil(() -> Game.server.events().stream()
                .anyMatch(e -> e.name.equals("Games Viewed")), 20000));
        assertTrue("page event tracked", Game.idleUntil(() -> Game.server.events().stream()
                .anyMatch(e -> e.name.equals("Game Page Opened") && "x".equals(e.args.get("Slug"))), 20000));
    }
}
