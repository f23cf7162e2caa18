/*
 * Sends server messages one at a time through the test server and polls the state each one writes.
 * The messages set the pause URL, the legacy upgrade flag, an experiment value, and the gates
 * config JSON with its parsed type and timer position. Last comes a logout, after which the SDK
 * logs in a second time and stores a different token.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the server's pause, legacy unlock, experiments, gates config and logout messages change the state. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void serverMessagesChangeTheState() throws Exception {
        Game.start(null, null);
        // Polled through the token, as hasSession() rewrites the tokens it finds half written.
        assertTrue("session", Game.idleUntil(() -> !GCState.getAccessToken().equals(""), 20000));
        // The first token is kept so that the session after logout can be told apart from this
        // one.
        String session = GCState.getAccessToken();

        Game.server.sendPause("maintenance", "https://localtest/paused");
        assertTrue("1004", Game.idleUntil(() -> GCState.getGamePausedURL().equals("https://localtest/paused"), 20000));

        Game.server.sendLegacyUnlock();
        assertTrue("1015", Game.idleUntil(GCState::isLegacyUpgrade, 20000));

        // The experiment QuizEnabled maps to the value ReduxEnabled. Both getExperiment and get
        // are then read back.
        Game.server.sendExperiments(Collections.singletonMap("QuizEnabled", "ReduxEnabled"));
        assertTrue("1016", Game.idleUntil(() -> GCExperiments.getExperiment("QuizEnabled") != null, 20000));
        assertEquals("ReduxEnabled", GCExperiments.get("QuizEnabled", null));

        // In GCConfig, type 1 parses to timed and timer_position 2 parses to bottom_left.
        String timed = "{\"type\":1,\"timed_gate_seconds\":60,\"timer_position\":2}";
        Game.server.sendGatesConfig(timed);
        assertTrue("1017", Game.idleUntil(() -> GCState.getGatesConfigJSON().equals(timed), 20000));
        assertEquals(GCConfig.GatesConfig.Type.timed, GCConfig.instance.gatesconfig.type);
        assertEquals(GCConfig.GatesConfig.Position.bottom_left, GCConfig.instance.gatesconfig.timerPosition);

        // 1002: logged out, the stream logs in again and gets a new session.
        Game.server.sendLogout();
        // Two logins means the first start plus the re-login. A token that is empty between them,
        // or still the old one, does not count as the new session.
        assertTrue("1002", Game.idleUntil(() -> Game.server.logins() == 2
                && !GCState.getAccessToken().equals("") && !GCState.getAccessToken().equals(session), 20000));
        assertTrue(GCState.hasSession());
    }
}
