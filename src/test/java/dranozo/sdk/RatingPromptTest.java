/*
 * Walks the review prompt through its limits. Each requestReviewIfRelevant reports whether a
 * dialog was shown. After each answer, the stored next-review time refuses another prompt until
 * waitOver moves that time into the past. Three answers are tried in turn: neutral just closes,
 * negative starts a mail chooser, and positive starts the store page. A fourth relevant request is
 * then refused, while requestReview still shows a new dialog.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import dranozo.example.ExampleGameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 10: the rating prompt comes at most 3 times unless forced, 5 days apart; Rate Us opens the
 * store page, Leave Feedback the feedback e-mail, Close just closes.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    @After
    public void stop() {
        Game.stop();
    }

    /** Moves the stored time of the next prompt (seconds) into the past, as if 5 days had gone by. */
    private static void waitOver() {
        // The key holds epoch seconds, hence the division by 1000. One second before now makes the
        // next check see the wait as over.
        GCState.set("keyNextReview", String.valueOf(System.currentTimeMillis() / 1000 - 1));
    }

    /**
     * Idling the main looper lets the click's handlers start any activity, which is then read
     * back. The result is null when nothing was started.
     */
    private static Intent press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void ratingPromptComesAtMostThreeTimesFiveDaysApart() throws Exception {
        ExampleGameActivity game = Game.start(null, null);

        assertTrue(DranoZo.requestReviewIfRelevant());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_NEUTRAL);
        // Just after an answer the stored next time lies in the future, so this request is
        // refused.
        assertFalse("not within 5 days", DranoZo.requestReviewIfRelevant());

        waitOver();
        assertTrue(DranoZo.requestReviewIfRelevant());
        Intent chooser = press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent itself in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", email.getData().getScheme());

        waitOver();
        assertTrue(DranoZo.requestReviewIfRelevant());
        Intent store = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=" + game.getPackageName(), store.getDataString());

        waitOver();
        assertFalse("at most 3 times", DranoZo.requestReviewIfRelevant());
        // The latest dialog is kept so that assertNotSame can show that requestReview made a new
        // one despite the limit.
        Dialog third = ShadowDialog.getLatestDialog();
        DranoZo.requestReview();
        assertNotSame("forced", third, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
