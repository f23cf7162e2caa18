/*
 * Shows a popup scene that asks the user to spend one token for more play time, and reports the
 * choice through a callback. Entering the scene wires the cancel icon to close with false. It
 * wires the use button to fly a coin from the icon window's token counter into the popup, then
 * close with true. The icon window shows the token count while the scene is up and hides it on
 * exit.
 */
package dranozo.sdk.ui.popups.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.transition.Scene;

import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.popups.AbstractPopupController;

public class TokenRequiredController extends AbstractPopupController {

    /**
     * Receives false through close's completion action on cancel, and true after the coin
     * animation ends.
     */
    private final ITokenRequiredCallback _callback;

    public TokenRequiredController(ITokenRequiredCallback callback) {
        _callback = callback;
    }

    @Override
    protected int getSceneId() {
        return R.id.tokens_required;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gc_tokens_required;
    }

    @Override
    protected void onEnter(Scene tokenRequiredScene) {
        final ViewGroup sceneRoot = tokenRequiredScene.getSceneRoot();

        final ImageView cancel = sceneRoot.findViewById(R.id.tokenUseCancel);
        cancel.setOnClickListener(btn -> close(() -> {
            _callback.onClose(false);
        }));

        final View buttonContainer = sceneRoot.findViewById(R.id.buttonContainer);
        final View coin = sceneRoot.findViewById(R.id.tokenCoin);
        coin.setVisibility(View.INVISIBLE);

        final Button use = sceneRoot.findViewById(R.id.tokenUse);
        // Integer division: 90 seconds per token gives 1, so the text reads "one minute"; 150
        // gives 2 minutes.
        int minutes = DranoZo.tokens.getSecondsPerToken() / 60;
        use.setText("Play " + (minutes == 1 ? "one minute" : (minutes + " minutes")) + " for 1");

        use.setOnClickListener(btn -> {
            // Shows the reduced count at once, and disables the button so a second click cannot
            // start another animation and close.
            DranoZo.iconWindow.showTokenCount(GCState.getTokenCount() - 1);
            use.setEnabled(false);

            // create animation to show token count is decreasing
            coin.setVisibility(View.VISIBLE);
            final View targetCoin = DranoZo.iconWindow.getTokenImage();
            // Shrinks the coin to the counter icon's width, e.g. 40 / 80 = 0.5.
            float scale = (float) targetCoin.getWidth() / coin.getWidth();
            coin.setScaleX(scale);
            coin.setScaleY(scale);
            final int[] targetLoc = new int[]{0, 0};
            final int[] startLoc = new int[]{0, 0};
            targetCoin.getLocationOnScreen(targetLoc);
            coin.getLocationOnScreen(startLoc);
            // The translation places the coin over the counter, e.g. 900 - 400 = 500, and
            // xBy(-xDiff) below slides it back to its laid-out spot.
            final float xDiff = targetLoc[0] - startLoc[0];
            final float yDiff = targetLoc[1] - startLoc[1];
            coin.setTranslationX(xDiff);
            coin.setTranslationY(yDiff);
            activity.playFxWoosh();

            // move the coin from the token counter into place
            coin.animate()
                    .scaleX(1)
                    .scaleY(1)
                    .xBy(-xDiff)
                    .yBy(-yDiff)
                    .setDuration(300)
                    .withEndAction(() -> {
                        activity.playFxCoinInsert();
                        close(() -> {
                            _callback.onClose(true);
                        });
                    })
                    .start();

            // Fades the buttons over the same 300 ms as the coin.
            buttonContainer.animate().alpha(0).setDuration(300).start();
        });

        // show the token count in the background
        sceneRoot.post(() -> {
            DranoZo.iconWindow.showTokenCount(GCState.getTokenCount());
        });
    }

    @Override
    protected void onExit(Scene scene) {
        // Hides the counter that was shown when the scene was entered.
        DranoZo.iconWindow.hideTokenCount();
    }

    // Callback
    public interface ITokenRequiredCallback {
        void onClose(boolean confirmed);
    }
}
