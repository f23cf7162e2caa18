package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dranozo.sdk.integrations.GCFirebaseMessagingService;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.browser.PopoverBrowserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: Firebase's token is logged as an event; a push link in the game's intent opens the web app on resume. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void pushTokenIsLoggedAndAPushLinkOpensTheAppOnResume() throws Exception {
        Game.start(null, null);
        assertTrue("session stored", Game.idleUntil(GCState::hasSession, 20000));

        Robolectric.buildService(GCFirebaseMessagingService.class).create().get().onNewToken("push-token-1");
        assertTrue("token reached the server", Game.idleUntil(() -> Game.server.events().stream().anyMatch(e ->
                e.name.equals("Push Token Registered") && "push-token-1".equals(e.args.get("Token"))), 20000));

        // The tapped notification hands the game its link; the game comes back to the front.
        Game.game.get().setIntent(new Intent(Game.game.get().getIntent()).putExtra("link", "https://arcade.example/games/x"));
        Game.game.pause().resume();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://arcade.example/games/x", opened.getDataString());
        assertFalse("link taken off the intent", Game.game.get().getIntent().hasExtra("link"));

        // The deep link opens the game's page in the popover browser.
        Robolectric.buildActivity(AppActivity.class, opened).setup();
        Intent popover = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PopoverBrowserActivity.class.getName(), popover.getComponent().getClassName());
        PopoverBrowserActivity browser = Robolectric.buildActivity(PopoverBrowserActivity.class, popover).setup().get();
        assertEquals("https://app.localtest/game/x", shadowOf(BridgeCallTest.webview(browser)).getLastLoadedUrl());
    }
}
