package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import dranozo.example.ExampleGameActivity;
import dranozo.sdk.ui.app.AppActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 6: the floating icon over the game shows the server's award (1014) as a bubble that goes
 * away by itself (each in its own time), opens the web app on a tap and hides while an SDK screen is open.
 */
@RunWith(RobolectricTestRunner.class)
public class IconTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void largeIconShowsAnAwardAndItsTapOpensTheApp() throws Exception {
        // A returning player (onboarding done); this game's state is kept under the environment's prefix.
        GCState.setup(RuntimeEnvironment.getApplication());
        GCState.keyPrefix = "localtest";
        GCState.setAppInitialized(true);

        ExampleGameActivity game = Game.start(null, null);
        DranoZo.setIconSize(DranoZo.ICON_Large);
        assertTrue("session", Game.idleUntil(() -> !GCState.getAccessToken().equals(""), 20000));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Game.server.sendAward("First win", "You finished a level", png.toByteArray());
        assertTrue("award shown", Game.idleUntil(() -> shown(game, "First win"), 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("award dismissed", View.INVISIBLE, game.findViewById(R.id.notification).getVisibility());

        // A bubble tapped away early: the next one keeps its own 5 s, not what was left of the first's.
        Game.server.sendAward("Second win", "", png.toByteArray());
        assertTrue("second award shown", Game.idleUntil(() -> shown(game, "Second win"), 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        game.findViewById(R.id.notification).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Game.server.sendAward("Third win", "", png.toByteArray());
        assertTrue("third award shown", Game.idleUntil(() -> shown(game, "Third win"), 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue("third award still shown", shown(game, "Third win"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("third award dismissed", View.INVISIBLE, game.findViewById(R.id.notification).getVisibility());

        View icon = game.findViewById(R.id.gc_icon_main_btn);
        assertEquals(1f, icon.getAlpha(), 0.01f);
        icon.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("hidden while the app is open", 0f, icon.getAlpha(), 0.01f);
    }

    private static boolean shown(ExampleGameActivity game, String title) {
        TextView header = game.findViewById(R.id.textHeader);
        return header != null && header.getText().toString().equals(title)
                && game.findViewById(R.id.notification).getVisibility() == View.VISIBLE;
    }
}
