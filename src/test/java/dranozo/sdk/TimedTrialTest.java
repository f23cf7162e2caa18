package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import dranozo.example.ExampleGameActivity;
import dranozo.sdk.ui.gateslider.GateSliderActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Jobs 7 and 6: the one-second timer counts play minutes and the timed trial (gates config from the
 * server's 1017), shows the countdown on the icon and, once expired, opens the timed gate, which
 * cannot be closed.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedTrialTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void expiredTrialOpensTheTimedGate() throws Exception {
        // A returning player (onboarding done) who has played 10 minutes; this game's state is kept
        // under the environment's prefix.
        GCState.setup(RuntimeEnvironment.getApplication());
        GCState.keyPrefix = "localtest";
        GCState.setAppInitialized(true);
        GCState.setMinutesSpentTotal(10);
        GCState.setMinutesSpentLastMilestone(5);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        ExampleGameActivity game = Game.start(null, "{\"type\":1,\"timed_gate_seconds\":2,\"timer_position\":0}");
        DranoZo.setIconSize(DranoZo.ICON_Large);
        // The next tick finishes the 11th minute.
        Field seconds = DranoZo.class.getDeclaredField("milestoneSeconds");
        seconds.setAccessible(true);
        seconds.setInt(null, 60);

        Intent[] gate = new Intent[1];
        assertTrue("timed gate started", Game.idleUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(GateSliderActivity.class.getName())) gate[0] = next;
            return gate[0] != null;
        }, 30000));
        assertEquals("Time's up!", ((TextView) game.findViewById(R.id.textTime)).getText().toString());
        assertTrue("milestone tracked", Game.idleUntil(() -> Game.server.events().stream().anyMatch(e ->
                e.name.equals("Play Time Milestone") && "10 mins".equals(e.args.get("Milestone"))), 20000));

        GateSliderActivity slider = Robolectric.buildActivity(GateSliderActivity.class, gate[0]).setup().get();
        assertTrue("the timed gate", Game.idleUntil(() -> Game.server.events().stream().anyMatch(e ->
                e.name.equals("Gate Opened") && "timedgate".equals(e.args.get("Gate Name"))), 20000));
        assertEquals(View.GONE, slider.findViewById(R.id.gc_slider_close_btn).getVisibility());
        slider.onBackPressed();
        assertFalse("back does not close it", slider.isFinishing());
    }
}
