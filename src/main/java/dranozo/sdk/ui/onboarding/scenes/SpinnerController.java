/*
 * Shows a header message and an optional icon that spins at one turn per second, then calls back
 * once the given time has run. go stores the text, the visibility flag, the clamped timeout and
 * the callback, and onEnter reads those fields to fill the views and start the spin.
 * startTimeoutAnimation re-arms itself after each finished spin until a callback fires or onExit
 * clears animate.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.utilities.ObjectAnimatorSet;

public class SpinnerController extends AbstractSceneController {

    private final int layout;
    private final int rootid;
    private String text;
    private boolean showSpinner;
    private int timeout;
    private View icon;
    private TextView message;
    private boolean animate;
    private Callback onTimeout;

    public SpinnerController(AbstractSceneActivity activity, ViewGroup stage, int layout, int rootid) {
        super(activity, stage, layout, rootid);
        this.rootid = rootid;
        this.layout = layout;
    }

    public void go(String text, boolean showSpinner, int timeout, Callback onTimeout) {
        this.text = text;
        this.showSpinner = showSpinner;
        // Timeouts under one second are raised to 1000 ms, so 300 becomes 1000 and the icon always
        // makes at least one full turn.
        this.timeout = Math.max(timeout, 1000);
        this.onTimeout = onTimeout;
        super.go();
    }

    @Override
    protected void onEnter() {
        icon = root.findViewById(R.id.dranoZoLogo);
        message = (TextView) root.findViewById(R.id.header);
        message.setText(text);
        icon.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        animate = true;

        startTimeoutAnimation();
    }

    private void startTimeoutAnimation() {
        if (animate) {
            // ofFloat with a single value animates from the current angle, so resetting to zero
            // makes each repeated run spin from the same start.
            icon.setRotation(0);
            // The end angle keeps the speed at 360 degrees per second: a 2500 ms timeout spins to
            // 900 degrees, which is two and a half turns.
            new ObjectAnimatorSet("Timeout", ObjectAnimator.ofFloat(icon, "rotation", timeout * 360 / 1000.0f)).setDuration(timeout).startThen(()-> {
                if (onTimeout != null) {
                    onTimeout.onTimeout();
                    onTimeout = null;
                    animate = false;
                } else {
                    startTimeoutAnimation();
                }
            });
        } else {
            icon.clearAnimation();
        }
    }

    @Override
    protected void onExit() {
        animate = false;
        // A scene left before its timeout no longer calls back when the running spin ends.
        onTimeout = null;
        icon.clearAnimation();
    }

    public interface Callback {
        void onTimeout();
    }
}
