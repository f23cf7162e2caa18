/*
 * On entry, launches the gate slider activity with the historical upsell key, its fallback config
 * and usage. When the launch's completion lambda runs, an onboarding event is tracked and then the
 * callback given at construction is told to finish.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.ViewGroup;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.gateslider.GateSliderActivity;

public class SubscribeController extends AbstractSceneController {

    private Callback callback;

    public SubscribeController(AbstractSceneActivity activity, ViewGroup stage, Callback callback) {
        super(activity, stage, R.layout.gc_onboarding_subscribe, R.id.subscribe_form);
        this.callback = callback;
    }

    @Override
    protected void onEnter() {
        GateSliderActivity.Launch(activity, "historicalupsell", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.HistoricalUpsell, () -> {
            DranoZo.events().track("Onboarding Historical Upsell Viewed");
            callback.finish();
        });
    }

    @Override
    protected void onExit() {
    }

    public interface Callback {
        void finish();
    }
}
