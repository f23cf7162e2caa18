/*
 * Schedules local notifications through AlarmManager and posts them when the alarm fires.
 * scheduleNotification packs the id's ordinal, a title and a text into an explicit broadcast aimed
 * at this receiver and sets a wake-up alarm. When it fires, onReceive unpacks these and posts a
 * high-priority reminder that opens the app's launch activity. clearNotification cancels a pending
 * alarm by rebuilding a PendingIntent with the same request code and target. The ordinal serves as
 * both the request code and the notification id, so each id has at most one pending alarm and one
 * shown notification.
 */
package dranozo.sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

public class GCBroadcastReceiver extends BroadcastReceiver {
    /**
     * These extra keys must match between scheduleNotification, which writes them, and onReceive,
     * which reads them.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION_TITLE = "notification-title";
    public static String NOTIFICATION_TEXT = "notification-text";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_CHANNEL_ID = "abc";

    /**
     * Ids travel as ordinals, so reordering these constants changes the ids of alarms already
     * scheduled.
     */
    public enum NotificationChannelId {
        DailyTokens,
    }

    public static void scheduleNotification(Context context, NotificationChannelId id, String title, String text, int icon, int delay) {
        context = context.getApplicationContext();

        Intent notificationIntent = new Intent(context, GCBroadcastReceiver.class);

        notificationIntent.putExtra(NOTIFICATION_ID, id.ordinal());
        notificationIntent.putExtra(NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(NOTIFICATION_TEXT, text);
        // An existing PendingIntent for this id (as clearNotification makes) takes the new extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.ordinal(), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // delay is in milliseconds on the elapsed-realtime clock, which keeps counting during
        // sleep and ignores wall-clock changes. For example, 3600000 fires about an hour later and
        // wakes the device.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    public static void clearNotification(Context context, NotificationChannelId id) {
        context = context.getApplicationContext();

        Intent notificationIntent = new Intent(context, GCBroadcastReceiver.class);
        // PendingIntent matching compares request code and intent target but not extras, so this
        // matches the scheduled one without title or text.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.ordinal(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context = context.getApplicationContext();

        // A missing id falls back to 0, the DailyTokens ordinal.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String title = intent.getStringExtra(NOTIFICATION_TITLE);
        String text = intent.getStringExtra(NOTIFICATION_TEXT);

        // Build PendingIntent to open the main launcher app, if the user taps the notification later.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("GCChannel", "DranoZo Notifications Channel", importance);
            // Creating a channel that already exists does not reset the importance the user has
            // set for it.
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pIntent);
        // Priority governs pre-O devices, where channel importance does not exist.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Uses the application's launcher icon as the status bar icon.
        builder.setSmallIcon(context.getApplicationInfo().icon);
        builder.setCategory(Notification.CATEGORY_REMINDER);
        // Tapping the notification removes it, as well as opening the app.
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        // Posting with an id already shown replaces that notification rather than adding another.
        notificationManager.notify(id, notification);
    }
}
