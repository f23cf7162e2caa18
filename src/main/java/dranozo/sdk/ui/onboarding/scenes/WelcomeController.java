/*
 * Shows the welcome layout, records a viewed event on entry and reports a tap on its play button
 * through the callback stored by go.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.ViewGroup;
import android.widget.Button;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;

public class WelcomeController extends AbstractSceneController {
    private Callback callback;

    public WelcomeController(AbstractSceneActivity activity, ViewGroup stage) {
        super(activity, stage, R.layout.gc_onboarding_welcome, R.id.welcome_form);
    }

    /**
     * The callback must be stored before the scene enters, because the play button's listener
     * reads this field at tap time.
     */
    public void go(Callback callback) {
        this.callback = callback;
        super.go();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onEnter() {
        ((Button)root.findViewById(R.id.letsPlay)).setOnClickListener((v) -> callback.finish());

        DranoZo.events().track("Onboarding Welcome Viewed");
    }

    @Override
    protected void onExit() {
    }


    public interface Callback {
        void finish();
    }
}
