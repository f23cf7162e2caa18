package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import dranozo.sdk.ui.gateslider.GateSliderActivity;

import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 8: a resume of the game (the lifecycle listener) opens the daily upsell once its throttles
 * allow: 5 minutes after the last popup (setup counts as one) and 1 minute after leaving the app.
 */
@RunWith(RobolectricTestRunner.class)
public class UpsellOnReturnTest {
    @After
    public void stop() {
        Game.stop();
    }

    private static Intent resumeCheck() {
        // The check runs a second after the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void lastPopupSixMinutesAgo() {
        GCState.setLastPopup(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
    }

    @Test
    public void resumeAfterTheThrottleOpensTheDailyUpsell() throws Exception {
        // A returning player (onboarding done); this game's state is kept under the environment's prefix.
        GCState.setup(RuntimeEnvironment.getApplication());
        GCState.keyPrefix = "localtest";
        GCState.setAppInitialized(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        Game.start(null, null);
        assertNull("no upsell within 5 minutes of setup", resumeCheck());

        lastPopupSixMinutesAgo();
        Game.game.pause().resume();
        Intent gate = resumeCheck();
        assertEquals(GateSliderActivity.class.getName(), gate.getComponent().getClassName());
        GateSliderActivity slider = Robolectric.buildActivity(GateSliderActivity.class, gate).setup().get();
        assertTrue("the daily upsell", Game.idleUntil(() -> Game.server.events().stream().anyMatch(e ->
                e.name.equals("Gate Opened") && "dailyupsell".equals(e.args.get("Gate Name"))), 20000));
        slider.findViewById(R.id.gc_slider_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(slider.isFinishing());

        // The player leaves the game and comes back within a minute.
        lastPopupSixMinutesAgo();
        Game.game.pause().stop().restart().resume();
        assertNull("no upsell within a minute of leaving", resumeCheck());
    }
}
