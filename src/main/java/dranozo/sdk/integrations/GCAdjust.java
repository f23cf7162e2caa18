package dranozo.sdk.integrations;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import dranozo.sdk.GCConfig;
import dranozo.sdk.utilities.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands events on to Adjust. The config's adjust section gives the app token and, as JSON text,
 * the map from event name to Adjust event token; only mapped events are sent.
 */
public class GCAdjust {
    private static final Log log = new Log("Adjust");

    private final JSONObject events;

    private GCAdjust(JSONObject events) {
        this.events = events;
    }

    /**
     * Starts Adjust, in its sandbox environment in development mode. Returns null when the config
     * has no app token.
     */
    public static GCAdjust create(Activity activity, boolean developmentMode) {
        GCConfig.AdjustConfig config = GCConfig.C.adjust;
        if (config.appToken.equals("")) {
            log.info("No Adjust app token");
            return null;
        }

        JSONObject events;
        try {
            events = new JSONObject(config.events);
        } catch (JSONException e) {
            log.error("Unable to read the Adjust events", e);
            events = new JSONObject();
        }

        String environment = developmentMode ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        Adjust.onCreate(new AdjustConfig(activity.getApplicationContext(), config.appToken, environment));
        return new GCAdjust(events);
    }

    public void logEvent(String name) {
        String token = events.optString(name, null);
        if (token != null) {
            Adjust.trackEvent(new AdjustEvent(token));
        }
    }
}
