/*
 * Popup scene that announces a token award. onEnter fills in the title, header and count text,
 * spins a star, adds one coin view per token and shows the current token count in the icon window.
 * Tapping collect flies each coin, staggered, to the icon window's token image and updates the
 * displayed count as each one lands. When the last coin lands, the popup closes and the callback
 * runs. onExit hides the token count again.
 */
package dranozo.sdk.ui.popups.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.transition.Scene;

import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.popups.AbstractPopupController;
import dranozo.sdk.utilities.Dimensions;

public class TokenAwardController extends AbstractPopupController{
   private final String _title;
   private final String _header;
   private final String _subhead;
   private final int _tokens;
   private final TokenAwardCallback _callback;

   public interface TokenAwardCallback {
      void onClose();
   }

   public TokenAwardController(String title, String header, String subhead, int tokens, TokenAwardCallback callback) {
      _title = title;
      _header = header;
      _subhead = subhead;
      _tokens = tokens;
      _callback = callback;
   }

   @Override
   protected int getSceneId() {
      return R.id.tokens_awarded;
   }

   @Override
   protected int getLayoutId() {
      return R.layout.gc_tokens_awarded;
   }

   @Override
   protected void onEnter(Scene scene) {
      // The singular form is used only for exactly 1; 0 or any other count reads "tokens".
      String inflection = _tokens == 1 ? "token" : "tokens";

      // One full turn around the view's center every 12 seconds, repeated forever.
      RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      anim.setRepeatCount(Animation.INFINITE);
      anim.setInterpolator(new LinearInterpolator());
      anim.setDuration(12000);

      ViewGroup root = scene.getSceneRoot();

      TextView headline1 = (TextView)root.findViewById(R.id.tokenAwardedHeader1);
      headline1.setText(_title);

      TextView headline2 = (TextView)root.findViewById(R.id.tokenAwardedHeader2);
      headline2.setText(_header);

      View star = root.findViewById(R.id.star);
      star.startAnimation(anim);

      TextView tokenCount = (TextView)root.findViewById(R.id.tokenCount);
      tokenCount.setText(String.format("+%d %s", _tokens, inflection));

      FrameLayout emitter = (FrameLayout) root.findViewById(R.id.tokenContainer);

      Button collect = (Button) root.findViewById(R.id.tokenClaim);
      collect.setText(String.format("Collect %d %s", _tokens, inflection));
      collect.setOnClickListener(v-> {
         // Disabled so a second tap cannot start another set of flights.
         collect.setEnabled(false);
         // animate coins up to the token icon
         View tokenIcon = DranoZo.iconWindow.getTokenImage();

         int[] coinLoc = {0, 0};
         int[] tokLoc = {0, 0};
         tokenIcon.getLocationOnScreen(tokLoc);

         // Walks the children from last to first, so the coin added last, the rightmost, leaves
         // first. i = 0 has no delay, and each later coin starts 200 ms after the one before.
         for (int i = 0; i < emitter.getChildCount(); ++i) {
            View child = emitter.getChildAt(emitter.getChildCount() - 1 - i);
            child.getLocationOnScreen(coinLoc);

            // Moves the coin's center onto the icon's center. For a coin at x 100, width 300, and
            // an icon at x 900, width 60: dx = 900 - 100 - 150 + 30 = 680.
            float dx = tokLoc[0] - coinLoc[0] - child.getWidth()/2 + tokenIcon.getWidth()/2;
            float dy = tokLoc[1] - coinLoc[1] - child.getHeight()/2 + tokenIcon.getHeight()/2;

            // Shrinks the coin to the icon's width, for example 60 / 300 = 0.2.
            float scale = tokenIcon.getWidth() / (float)child.getWidth();

            // Count to display when this coin lands: the stored count plus this coin and every
            // coin before it. The stored count itself is not changed here.
            int newCount = GCState.getTokenCount() + 1 + i;

            activity.playFxWoosh();

            child.animate()
                  .scaleX(scale)
                  .scaleY(scale)
                  .xBy(dx)
                  .yBy(dy)
                  .setStartDelay(i * 200)
                  .setDuration(300)
                  .withEndAction(()-> {
                     DranoZo.iconWindow.showTokenCount(newCount);

                     activity.playFxCoinLand();
                     emitter.removeView(child);
                     if (emitter.getChildCount() == 0) {
                        // Once the last coin is gone, waits 500 ms, then closes and passes onClose
                        // to run after the close.
                        v.postDelayed(() -> close(_callback::onClose), 500);
                     }
                  }).start();

         }
      });

      // Clears any coins already in the container before adding fresh ones.
      emitter.removeAllViews();
      for (int i = 0; i < _tokens; ++i) {
         ImageView view = new ImageView(root.getContext());
         view.setImageDrawable(root.getContext().getDrawable(R.drawable.token_coin));
         emitter.addView(view);
         FrameLayout.LayoutParams layout = ((FrameLayout.LayoutParams)view.getLayoutParams());
         // Each coin is 100 dp square and sits 30 dp further right than the one before, so the
         // coins overlap in a row.
         layout.width = layout.height = (int) Dimensions.convertDpToPx(activity, 100);
         layout.leftMargin = (int) Dimensions.convertDpToPx(root.getContext(), i * 30);
         view.setLayoutParams(layout);
      }

      // Posted to the view's queue so it runs after onEnter returns, showing the starting count
      // before any coin is collected.
      root.post(() -> {
         DranoZo.iconWindow.showTokenCount(GCState.getTokenCount());
      });
   }

   @Override
   protected void onExit(Scene scene) {
      DranoZo.iconWindow.hideTokenCount();
   }
}
