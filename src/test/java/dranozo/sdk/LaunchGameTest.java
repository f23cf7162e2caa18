/*
 * Drives the launch.game bridge call from end to end. The game starts and stores a session, More
 * Games opens the web app, and a call sent through that app's WebView brings up the gate choice
 * with the call's title and video text. Choosing the limited button finishes the gate and stores a
 * limited mode. It then answers the page's call 5 and starts the store page for the package named
 * in the call's arguments.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.gatechoice.GateChoiceActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 11: a page's launch.game shows a non-member the gate choice, then opens the game's store page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGameTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void launchGameShowsTheGateChoiceToANonMember() throws Exception {
        // Every media source gets a 1000 ms duration with no preparation delay, because
        // ShadowMediaPlayer needs media info for a source before it can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Game.start(null, null);
        assertTrue("session stored", Game.idleUntil(GCState::hasSession, 20000));
        DranoZo.openMoreGames();
        // Robolectric records started activities instead of launching them, so the AppActivity is
        // built by hand from the intent that openMoreGames started.
        AppActivity app = Robolectric.buildActivity(AppActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        WebView webview = BridgeCallTest.webview(app);

        // The string holds the method, then the call id, then JSON arguments. The answer must echo
        // that id, 5, back to window.hostCallback.
        BridgeCallTest.call(webview, "launch.game:5:{\"googleplaypackage\":\"dranozo.other\",\"title\":\"Play it?\",\"videotext\":\"All games\"}");
        Intent choice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GateChoiceActivity.class.getName(), choice.getComponent().getClassName());
        GateChoiceActivity gate = Robolectric.buildActivity(GateChoiceActivity.class, choice).setup().get();
        assertEquals("Play it?", ((TextView) gate.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("All games", ((TextView) gate.findViewById(R.id.videoTextLabel)).getText().toString());

        gate.findViewById(R.id.btn_limited).performClick();
        // The 600 ms of looper time lets the delayed steps after the tap run before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(gate.isFinishing());
        assertNotNull("limited mode stored", GCState.getLastLimitedMode());
        assertEquals("window.hostCallback(\"5\",\"[false]\");", shadowOf(webview).getLastEvaluatedJavascript());
        // The store link carries the googleplaypackage value from the call's arguments.
        assertEquals("https://play.google.com/store/apps/details?id=dranozo.other",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
