/*
 * Checks the local reminder path end to end. GCBroadcastReceiver schedules an alarm, and sending
 * that alarm's PendingIntent posts a notification on the GCChannel channel with the scheduled
 * title and text. Clearing after a new schedule leaves no alarm pending. The example game is first
 * registered as the package's launcher activity, because the posted notification's content intent
 * must target that component.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import dranozo.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 17: a scheduled notification is posted when its alarm goes off and opens the game. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * The Robolectric application through which every system service and package manager lookup in
     * this test goes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAlarmPostsANotificationThatOpensTheGameAndClearCancelsIt() throws Exception {
        // The game's own manifest names its launcher activity.
        ComponentName game = new ComponentName(app, ExampleGameActivity.class);
        // Robolectric's package manager knows no activities by default. The component plus a
        // MAIN/LAUNCHER filter lets a launch-intent lookup resolve to the game.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // A clear first (as a welcome-back token reward does): the reminder keeps its own text.
        GCBroadcastReceiver.clearNotification(app, GCBroadcastReceiver.NotificationChannelId.DailyTokens);
        // The 60000 is never waited out: the scheduled alarm's PendingIntent is sent directly
        // below.
        GCBroadcastReceiver.scheduleNotification(app, GCBroadcastReceiver.NotificationChannelId.DailyTokens, "Your tokens are ready", "Claim them", R.drawable.logomark, 60000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);

        // Sending the PendingIntent delivers the broadcast as the alarm would. Idling the main
        // looper then lets the receiver run and post.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notifications are looked up by the channel enum's ordinal, which is the id the
        // DailyTokens notification is posted under.
        Notification posted = shadowOf(notifications).getNotification(GCBroadcastReceiver.NotificationChannelId.DailyTokens.ordinal());
        assertNotNull(posted);
        assertEquals("GCChannel", posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel("GCChannel"));
        assertEquals("Your tokens are ready", shadowOf(posted).getContentTitle());
        assertEquals("Claim them", shadowOf(posted).getContentText());
        assertEquals(game, shadowOf(posted.contentIntent).getSavedIntent().getComponent());

        // Scheduling and clearing straight after must leave nothing pending, so clearNotification
        // cancels the alarm as well as any posted notification.
        GCBroadcastReceiver.scheduleNotification(app, GCBroadcastReceiver.NotificationChannelId.DailyTokens, "Your tokens are ready", "Claim them", R.drawable.logomark, 60000);
        GCBroadcastReceiver.clearNotification(app, GCBroadcastReceiver.NotificationChannelId.DailyTokens);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
