/*
 * Turns on the Tokens experiment, opens the token gate popup with nothing to spend and runs the
 * invite path. The invite button starts a chooser for a result, a RESULT_OK is delivered back, and
 * the claim button then awards the token. The main looper is idled after each step, so posted UI
 * work finishes before the next tap.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import dranozo.sdk.ui.popups.PopupActivity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: an invite from the empty popup earns a token and completes the gate. */
@RunWith(RobolectricTestRunner.class)
public class TokenInviteTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void anInviteAwardsATokenAndCompletesTheGate() throws Exception {
        Game.start(Map.of("Tokens", "on"), null);
        assertTrue("tokens on", Game.idleUntil(() -> DranoZo.tokens.enabled, 20000));

        AtomicReference<Boolean> passed = new AtomicReference<>();
        PopupActivity popup = Game.showTokenGate(passed);

        popup.findViewById(R.id.tokenButtonInvite).performClick();
        Intent chooser = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Handing RESULT_OK back to the popup marks the share as done, which enables the claim.
        shadowOf(popup).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        popup.findViewById(R.id.tokenClaim).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The claim adds exactly one token to the empty stock.
        assertEquals(1, GCState.getTokenCount());
        // no play seconds were bought, so the gate completes without passing
        assertEquals(Boolean.FALSE, passed.get());
    }
}
