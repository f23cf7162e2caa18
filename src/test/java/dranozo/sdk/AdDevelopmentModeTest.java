/*
 * Forces development mode, starts the game and waits up to 20 s for an ad's metadata to be saved.
 * It then calls showAd twice and answers the dialog each time: the second choice completes the
 * call at once, the first starts AdViewActivity and leaves completion pending.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import dranozo.sdk.ui.ads.AdViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 4 in development mode: a 2-choice dialog (show, skip) decides instead of the cooldown. */
@RunWith(RobolectricTestRunner.class)
public class AdDevelopmentModeTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void theDialogShowsOrSkipsTheAd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GCState.setup(app);
        GCState.setForceDevMode(true);
        Game.start(null, null);
        assertTrue(DranoZo.isDevelopmentMode());
        assertTrue("ad loaded", Game.idleUntil(() -> GCState.getSavedAdMetaData() != null, 20000));
        DranoZo.requestReviewIfRelevant();

        boolean[] completed = {false};
        DranoZo.showAd("{dranozo:ad.level1}", () -> completed[0] = true);
        choose(1);
        assertTrue("skipped", completed[0]);

        completed[0] = false;
        DranoZo.showAd("{dranozo:ad.level1}", () -> completed[0] = true);
        choose(0);
        assertFalse(completed[0]);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AdViewActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static void choose(int item) {
        // Idling the main looper lets the dialog appear; idling again after the click runs its
        // handler before the caller's asserts.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
