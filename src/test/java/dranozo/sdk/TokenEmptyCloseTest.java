package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import dranozo.sdk.ui.popups.PopupActivity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 9: without tokens the gate shows the empty popup; its reminder sets the alarm, Other games lists cards, leaving fails the gate; the next popup fades in again. */
@RunWith(RobolectricTestRunner.class)
public class TokenEmptyCloseTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void theEmptyPopupSetsTheReminderListsOtherGamesAndClosesWithCompletionFalse() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Game.start(Map.of("Tokens", "on"), null);
        assertTrue("tokens on", Game.idleUntil(() -> DranoZo.tokens.enabled, 20000));

        AtomicReference<Boolean> passed = new AtomicReference<>();
        PopupActivity popup = Game.showTokenGate(passed);

        popup.findViewById(R.id.notifyButtonWide).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(popup.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull("reminder alarm", alarm);
        // a 24-hour period, half an hour early
        assertEquals(SystemClock.elapsedRealtime() + (24 * 60 - 30) * 60 * 1000L, alarm.triggerAtTime);

        // Other games: a card for each catalogue game with its own artwork, opening its store page.
        popup.findViewById(R.id.tokenButtonOtherGame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup games = popup.findViewById(R.id.gamesList);
        assertEquals("bardbarian and the whole catalogue", 2, games.getChildCount());
        games.getChildAt(0).findViewById(R.id.downloadButton).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=dranozo.bardbarian",
                shadowOf(popup.getApplication()).getNextStartedActivity().getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        popup.findViewById(R.id.buttonContinue).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Boolean.FALSE, passed.get());
        assertTrue(popup.isFinishing());

        // The next popup's shade fades in from transparent again (frames held, so it stays at the start).
        ShadowChoreographer.setPaused(true);
        assertEquals(0f, Game.showTokenGate(passed).findViewById(R.id.gc_window_shade).getAlpha(), 0f);
    }
}
