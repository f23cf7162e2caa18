/*
 * Drives a started example game through four SDK calls in turn (share, feedback mail, the
 * already-bought dialog and the store page) and checks the intent each one launches, read from the
 * activity's Robolectric shadow. After each call, lastStarted drains the shadow's queue of started
 * activities, so the next check sees only what the following call starts. The test waits for a
 * stored session first, so the access token and user id checked later are already set.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import dranozo.example.ExampleGameActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: share, feedback, the legacy-upgrade dialog and the store page start their intents. */
@RunWith(RobolectricTestRunner.class)
public class ShareFeedbackLegacyStoreTest {
    @After
    public void stop() {
        Game.stop();
    }

    /** The last activity the game started (Robolectric hands out the newest first); drops the older ones. */
    private static Intent lastStarted(ShadowActivity game) {
        // Taken before the loop, which discards every other queued intent until the shadow returns
        // null; on an empty queue the result is null.
        Intent last = game.getNextStartedActivity();
        while (game.getNextStartedActivity() != null) ;
        return last;
    }

    @Test
    public void shareFeedbackLegacyAndStoreStartTheirIntents() throws Exception {
        ExampleGameActivity activity = Game.start(null, null);
        assertTrue("session stored", Game.idleUntil(GCState::hasSession, 20000));
        ShadowActivity game = shadowOf(activity);
        // Drains the intents started during setup, before any SDK call under test runs.
        lastStarted(game);

        DranoZo.share("My score", "I scored 42", "file:///sdcard/shot.png");
        // Share is started for a result, so it is read from the for-result queue, where its
        // request code is 42.
        ShadowActivity.IntentForResult share = game.getNextStartedActivityForResult();
        assertEquals(42, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("My score", share.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 42", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///sdcard/shot.png"), share.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", share.intent.getType());

        DranoZo.openFeedbackEmail(activity);
        Intent chooser = lastStarted(game);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT; its mailto data is compared only up
        // to the '?', leaving out the query that carries the subject and body.
        Uri mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("mailto:help@arcade.example", mail.toString().substring(0, mail.toString().indexOf('?')));
        // A mailto URI is opaque, so getQueryParameter cannot be called on it; grafting its
        // encoded query onto a dummy hierarchical URI lets the body be decoded.
        String body = Uri.parse("x://y?" + mail.getEncodedQuery()).getQueryParameter("body");
        assertTrue(body, body.contains("User ID: " + GCState.getUserID()) && body.contains("Build Type: debug"));

        DranoZo.openAlreadyBoughtDialog(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Uri legacy = lastStarted(game).getData();
        assertEquals("https://localtest/legacyupgrade", legacy.toString().substring(0, legacy.toString().indexOf('?')));
        assertEquals(GCState.getAccessToken(), legacy.getQueryParameter("token"));

        DranoZo.openGooglePlayPage(activity, "dranozo.example");
        Intent store = lastStarted(game);
        // With the store app resolvable, the intent is aimed at its package rather than at any
        // browser.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=dranozo.example", store.getDataString());
    }
}
