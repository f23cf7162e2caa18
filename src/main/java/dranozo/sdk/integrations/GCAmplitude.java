package dranozo.sdk.integrations;

import android.app.Activity;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import dranozo.sdk.GCState;

import java.util.Map;

import org.json.JSONObject;

/**
 * Hands events on to Amplitude, under the SDK's user id.
 */
public class GCAmplitude {
    /**
     * Neither the code nor DranoZo.config holds an Amplitude API key. With this empty key Amplitude
     * refuses to start and drops every call.
     */
    private static final String API_KEY = "";

    private final AmplitudeClient client;

    public GCAmplitude(Activity activity, boolean developmentMode) {
        client = Amplitude.getInstance()
                .initialize(activity.getApplicationContext(), API_KEY);
    }

    public void track(String name, Map<String, Object> args) {
        client.logEvent(name, new JSONObject(args));
    }

    /**
     * Brings Amplitude's user id up to date with the SDK's.
     */
    public void onFocus(boolean startNewSession) {
        client.setUserId(GCState.getUserID(), startNewSession);
    }
}
