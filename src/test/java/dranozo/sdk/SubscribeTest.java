package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import dranozo.sdk.ui.gateslider.GateSliderActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 3: the gate's subscribe button asks Play Billing (unavailable here: no Play Store), shows
 * the error and retries on a tap; a purchase billing reports sends its receipt to the server,
 * whose answer alone decides membership.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void billingUnavailableOffersRetryAndReceiptDecidesMembership() throws Exception {
        // Gives every media source a 1000 ms duration, so any player the gate creates can prepare
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Game.start(null, null);
        assertTrue("session stored", Game.idleUntil(GCState::hasSession, 20000));

        DranoZo.showGate("{dranozo:gate.levels}", completed -> {});
        GateSliderActivity gate = Robolectric.buildActivity(GateSliderActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Idling lets the failed billing connection post its error text to the button.
        shadowOf(Looper.getMainLooper()).idle();
        View button = gate.findViewById(R.id.subscriptionbutton);
        TextView top = button.findViewById(R.id.subscriptionbutton_top_text);
        TextView bottom = button.findViewById(R.id.subscriptionbutton_bottom_text);
        assertEquals("Could not connect to Google Play", top.getText().toString());
        assertEquals(gate.getString(R.string.tap_to_retry), bottom.getText().toString());
        // Holding the current listener lets the check after the tap tell whether a new one was
        // installed.
        View.OnClickListener retry = shadowOf(button).getOnClickListener();
        button.performClick();
        // The tap asked billing again: a new answer set a new retry.
        assertNotSame(retry, shadowOf(button).getOnClickListener());
        assertEquals(gate.getString(R.string.tap_to_retry), bottom.getText().toString());

        GCSubscriptions subscriptions = DranoZo.getSubscriptions();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A purchase parsed from billing's JSON form with an unacknowledged token; the signature
        // argument is an arbitrary string.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"dranozo.sdk\",\"productId\":\"dranozo.monthly\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token1\",\"acknowledged\":false}", "signature");

        // Reporting OK with this purchase makes the SDK send its receipt; the server has not been
        // made a member yet, so it rejects the receipt.
        subscriptions.onPurchasesUpdated(ok, List.of(purchase));
        assertTrue("rejected", Game.idleUntil(() -> tracked("Subscription Receipt Rejected"), 20000));
        // Exactly one receipt reached the server for the one purchase.
        assertEquals(1, Game.server.receipts().size());
        assertFalse(GCState.isFullMember());

        Game.server.setMember(true);
        // The same purchase is reported again; this time the server's answer grants membership.
        subscriptions.onPurchasesUpdated(ok, List.of(purchase));
        assertTrue("validated", Game.idleUntil(() -> tracked("Subscription Receipt Validated"), 20000));
        assertTrue(GCState.isFullMember());
    }

    private static boolean tracked(String name) {
        return Game.server.events().stream().anyMatch(e -> e.name.equals(name));
    }
}
