/*
 * Starts the game with the Tokens experiment on, marks onboarding done, gives the player one token
 * and taps use on the token gate popup. After three idle seconds the gate has passed, the token is
 * gone and the player holds exactly the seconds one token buys. Polling then shows the counter
 * falling below that value within five seconds.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dranozo.sdk.ui.popups.PopupActivity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: with a token in hand the gate's popup spends it for play seconds, which count down. */
@RunWith(RobolectricTestRunner.class)
public class TokenSpendTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void spendingATokenPassesTheGateAndTheSecondsCountDown() throws Exception {
        Game.start(Map.of("Tokens", "on"), null);
        assertTrue("tokens on", Game.idleUntil(() -> DranoZo.tokens.enabled, 20000));
        GCState.setAppInitialized(true);
        GCState.setTokenCount(1);

        AtomicReference<Boolean> passed = new AtomicReference<>();
        PopupActivity popup = Game.showTokenGate(passed);
        popup.findViewById(R.id.tokenUse).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(Boolean.TRUE, passed.get());
        assertEquals(0, GCState.getTokenCount());
        // The expected balance is read from the same GCTokens, so the check holds for any
        // configured minutes per token.
        int seconds = DranoZo.tokens.getSecondsPerToken();
        assertEquals(seconds, GCState.getTokenSecondsLeft());
        assertTrue("seconds count down", Game.idleUntil(() -> GCState.getTokenSecondsLeft() < seconds, 5000));
    }
}
