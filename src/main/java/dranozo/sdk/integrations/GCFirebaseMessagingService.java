package dranozo.sdk.integrations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import dranozo.sdk.DranoZo;
import dranozo.sdk.GCConfig;
import dranozo.sdk.utilities.Log;

/**
 * Firebase push messages: starts Firebase from the config's google_services_json, hands the push
 * token to the event log, and reads a push message's link from the launch intent.
 */
public class GCFirebaseMessagingService extends FirebaseMessagingService {
    private static final Log log = new Log("Firebase");

    /**
     * Extra of the launch intent that carries a push message's link. A tapped notification opens
     * the game with the message's data as extras.
     */
    public static final String LINK_EXTRA = "link";

    private static String token;

    /**
     * Does nothing when the config has no app id or api key.
     */
    public static void setup(Context context) {
        GCConfig.GooglePlayConfig.GoogleServiceConfig services = GCConfig.C.googleplay.services;
        if (services.applicationId.equals("") || services.apiKey.equals("")) {
            log.info("No Firebase configuration");
            return;
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(services.applicationId)
                .setApiKey(services.apiKey)
                .setProjectId(services.projectId)
                .setGcmSenderId(services.projectNumber)
                .build();
        FirebaseApp.initializeApp(context, options);
    }

    /**
     * Asks Firebase for the push token, if setup started Firebase.
     */
    public static void registerTokenListener(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> onToken(result.getToken()));
    }

    @Override
    public void onNewToken(String newToken) {
        onToken(newToken);
    }

    private static void onToken(String newToken) {
        token = newToken;
        logTokenIfPossible();
    }

    /**
     * Logs the known token, once there is one and the event log exists.
     */
    public static void logTokenIfPossible() {
        if (token != null && DranoZo.events() != null) {
            DranoZo.events().logPushToken(token);
        }
    }

    /**
     * Returns the push link the intent carries, or null; the link is taken off the intent so a
     * later resume does not open it again.
     */
    public static Uri processActivityResumed(Intent intent) {
        String link = intent.getStringExtra(LINK_EXTRA);
        if (link == null) {
            return null;
        }
        intent.removeExtra(LINK_EXTRA);
        return Uri.parse(link);
    }

    public static boolean allNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
