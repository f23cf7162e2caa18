/*
 * Drives the whole ad flow through Game.start, which brings up the local server and the example
 * game, then steps Robolectric's main looper and clock to reach each point. The media shadow's
 * provider and create listener hand back the played data source and the player shadow through
 * one-element arrays. The assertions run in a fixed order because each depends on the one before:
 * the ad is cached, showAd starts AdViewActivity, the test builds that activity by hand from the
 * recorded intent, and the same player is later checked for release.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import dranozo.sdk.ui.ads.AdViewActivity;
import dranozo.stubs.DranoZoStandIn;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 4: the server's ad, downloaded to the cache, plays after showAd; its action opens the advertiser's page,
 * its close button (after the skip time) ends it and frees its player, the next ad is asked for, and a second ad within 3 minutes is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    @After
    public void stop() {
        // Game.stop does nothing if start never set the server, so a test that fails early still
        // tears down cleanly.
        Game.stop();
    }

    @Test
    public void showAdPlaysTheCachedServerAdAndAsksForTheNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A lambda can capture only effectively final locals, so the provider writes the data
        // source it was asked to play into this array.
        DataSource[] played = new DataSource[1];
        // Robolectric plays any source for 30 s; the first frame is reported as a real player does.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played[0] = ds;
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 0);
            // The rendering-start info at 100 ms is reached by the idleFor(100 ms) below, which
            // moves the paused clock past it.
            info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        Game.start(null, null);
        // Polls for up to 20 s of wall time, idling the looper every 20 ms, until the ad's
        // metadata has been saved at startup.
        assertTrue("ad loaded", Game.idleUntil(() -> GCState.getSavedAdMetaData() != null, 20000));
        // This is the baseline that the final wait compares against, to prove a new request
        // followed the close.
        int adRequests = Game.server.adRequests();
        DranoZo.requestReviewIfRelevant();

        boolean[] completed = {false};
        DranoZo.showAd("{dranozo:ad.level1}", () -> completed[0] = true);
        // Robolectric records the started intent but does not launch the activity, so the activity
        // is built from this intent below.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AdViewActivity.class.getName(), intent.getComponent().getClassName());
        ShadowChoreographer.setPaused(true); // frames (and the close button's delay) follow the looper's clock
        ActivityController<AdViewActivity> shown = Robolectric.buildActivity(AdViewActivity.class, intent).setup();
        AdViewActivity ad = shown.get();
        // Moves the paused clock 100 ms, onto the rendering-start event scheduled by the provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // Keeps only the cache files whose data source equals the one the player was given, so
        // exactly one match proves playback came from the cache.
        File[] cached = app.getCacheDir().listFiles(f -> DataSource.toDataSource(app, Uri.fromFile(f)).equals(played[0]));
        assertEquals("the video plays from the cache", 1, cached.length);
        assertTrue("downloaded", cached[0].length() > 0);

        View close = ad.findViewById(R.id.gc_adview_close_btn);
        View action = ad.findViewById(R.id.gc_adview_action_button);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        action.performClick();
        assertEquals(DranoZoStandIn.ACTION_URL, shadowOf(app).getNextStartedActivity().getDataString());

        // Five seconds on the looper's clock, by which time the close button must have appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("close shown after the skip time", View.VISIBLE, close.getVisibility());
        assertFalse(completed[0]);
        close.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("completion called", completed[0]);
        // Destroying the activity is what must release the player, and END is the shadow's state
        // after release.
        shown.pause().stop().destroy();
        assertEquals("the closed ad's player is released", ShadowMediaPlayer.State.END, player[0].getState());
        assertTrue("next ad asked for", Game.idleUntil(() -> Game.server.adRequests() > adRequests, 10000));

        completed[0] = false;
        // The second showAd comes straight after the first, well within 3 minutes, so completion
        // must run synchronously and start no activity.
        DranoZo.showAd("{dranozo:ad.level1}", () -> completed[0] = true);
        assertTrue("within 3 minutes the ad is skipped", completed[0]);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
