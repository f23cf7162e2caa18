package dranozo.sdk.integrations;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

/**
 * Hands events on to Facebook's AppEventsLogger. The Facebook SDK initializes itself from the
 * app id in the game's manifest; without one it is not initialized and nothing is sent.
 */
public class GCFacebook {
    private final AppEventsLogger logger;

    public GCFacebook(Activity activity) {
        logger = FacebookSdk.isInitialized() ? AppEventsLogger.newLogger(activity) : null;
    }

    public void logEvent(String name, Map<String, Object> args) {
        if (logger == null) {
            return;
        }
        Bundle params = new Bundle();
        for (Map.Entry<String, Object> arg : args.entrySet()) {
            params.putString(arg.getKey(), String.valueOf(arg.getValue()));
        }
        logger.logEvent(name, params);
    }

    public void trackUser(String userId) {
        if (logger != null) {
            AppEventsLogger.setUserID(userId);
        }
    }
}
