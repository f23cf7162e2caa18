package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.os.SystemClock;

import dranozo.sdk.ui.popups.PopupActivity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 9: without tokens the gate shows the empty popup; its reminder sets the alarm, Close fails the gate. */
@RunWith(RobolectricTestRunner.class)
public class TokenEmptyCloseTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void theEmptyPopupSetsTheReminderAndClosesWithCompletionFalse() throws Exception {
        Game.start(Map.of("Tokens", "on"), null);
        assertTrue("tokens on", Game.idleUntil(() -> DranoZo.tokens.enabled, 20000));

        AtomicReference<Boolean> passed = new AtomicReference<>();
        DranoZo.showGate("{dranozo:gate.level2}", passed::set);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        popup.findViewById(R.id.notifyButtonWide).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(popup.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull("reminder alarm", alarm);
        // a 24-hour period, half an hour early
        assertEquals(SystemClock.elapsedRealtime() + (24 * 60 - 30) * 60 * 1000L, alarm.triggerAtTime);

        popup.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Boolean.FALSE, passed.get());
        assertTrue(popup.isFinishing());
    }
}
