/*
 * Shows the push-notification opt-in scene and forwards the choice: the enable button calls
 * Callback.enablePush and the other button calls Callback.skipPush. The callback is fixed at
 * construction, and leaving the scene needs no cleanup.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;

public class PushController extends AbstractSceneController {

    private Callback callback;

    public PushController(AbstractSceneActivity context, ViewGroup container, Callback callback) {
        super(context, container, R.layout.gc_onboarding_agree_upcoming_games, R.id.upcoming_games_form);
        this.callback = callback;
    }

    @Override
    protected void onEnter() {
        // Listeners are attached on each entry, replacing any set on an earlier one.
        final Button enablePush = root.findViewById(R.id.enablePushNotifications);
        final Button disablePush = root.findViewById(R.id.disablePushNotifications);
        enablePush.setOnClickListener(v -> callback.enablePush());
        disablePush.setOnClickListener(v -> callback.skipPush());

    }

    @Override
    protected void onExit() {

    }

    public interface Callback {
        void enablePush();
        void skipPush();
    }
}
