/*
 * Popup shown when tokens run out, offering ways to get more. The player can close it, subscribe,
 * try other games, invite someone or schedule a daily reward notification, and a countdown shows
 * the time to the next recharge. The close, subscribe and other-game paths end in close with the
 * callback. After an invite, a TokenAwardController takes over the activity, and its callback adds
 * one token to the stored count and then calls this popup's callback. A Timer started in onEnter
 * updates the countdown every second and is cancelled in onExit.
 */
package dranozo.sdk.ui.popups.scenes;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.Scene;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.DrawableFromName;
import dranozo.sdk.ui.onboarding.scenes.AreYouSureController;
import dranozo.sdk.ui.onboarding.scenes.DownloadController;
import dranozo.sdk.ui.onboarding.scenes.JoinDranoZoController;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.onboarding.scenes.WelcomeController;
import dranozo.sdk.ui.popups.AbstractPopupController;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TokenEmptyController extends AbstractPopupController {
   public interface ITokenEmptyCallback {
      void onClose();
   }

   private final ITokenEmptyCallback _callback;
   /**
    * Created in onEnter and cancelled in onExit, so onExit requires onEnter to have run first.
    */
   private Timer _timer;

   public TokenEmptyController(ITokenEmptyCallback callback) {
      _callback = callback;
   }

   @Override
   protected int getSceneId() {
      return R.id.tokens_empty;
   }

   @Override
   protected int getLayoutId() {
      return R.layout.gc_tokens_empty;
   }

   @Override
   protected void onEnter(Scene s) {
      ViewGroup root = s.getSceneRoot();

      View close = root.findViewById(R.id.close);
      close.setOnClickListener(v -> {
         close(() -> _callback.onClose());
      });

      View subscribe = root.findViewById(R.id.tokenButtonSubscribe);
      subscribe.setOnClickListener(v -> {
         // Subscription offer. Declining opens an are-you-sure prompt listing subscriber features,
         // and subscribing at either step shows the welcome scene before closing.
         JoinDranoZoController welcome = new JoinDranoZoController(activity, root);
         welcome.go(null, getResources().getString(R.string.subscribe_to_dranozo), getResources().getString(R.string.play_1_and_other_games_unlocked, GCConfig.C.dranozo.name), getResources().getString(R.string.subscribe), getResources().getString(R.string.no_thanks), getResources().getString(R.string.locked_content_and_ads), subscribed -> {
            if (subscribed) {
               new WelcomeController(activity, root).go(() -> close(() -> _callback.onClose()));
            } else {
               AreYouSureController areYouSureController = new AreYouSureController(activity, root);
               areYouSureController.go(getResources().getString(R.string.are_you_sure), getResources().getString(R.string.check_out_subscriber_features_in_1, GCConfig.C.dranozo.name), getResources().getString(R.string.subscribe), false, GCConfig.C.games.get(GCConfig.C.dranozo.slug).subscriberFeatures,
                     isSubscribingNow -> {
                        if (isSubscribingNow) {
                           new WelcomeController(activity, root).go(() -> close(() -> _callback.onClose()));
                        } else {
                           close(() -> _callback.onClose());
                        }
                     }
               );
            }
         });
      });

      View otherGame = root.findViewById(R.id.tokenButtonOtherGame);
      otherGame.setOnClickListener(v -> {
         ArrayList<QuizController.GameScore> scores = new ArrayList<>();
         // Collects every configured game whose background drawable is not the generic logomark,
         // each with score 0, for the download offer in earn-tokens mode.
         for (GCConfig.GamesConfig.GameConfig cfg : GCConfig.C.games.all()) {
            // skip games without their own background artwork
            if (!(DrawableFromName.getBackground(cfg.slug) == R.drawable.logomark)) {
               scores.add(new QuizController.GameScore(cfg, 0));
            }
         }

         new DownloadController(activity, root, DownloadController.Usage.EarnTokens).go(scores, () -> close(() -> _callback.onClose()));
      });

      View invite = root.findViewById(R.id.tokenButtonInvite);
      invite.setOnClickListener(v -> {
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_SUBJECT, "I think you'll like " + GCConfig.C.dranozo.name);
         shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());

         // The result callback runs when the share chooser returns, whatever resultCode it gets,
         // so a token is awarded each time.
         activity.startActivityForResult(Intent.createChooser(shareIntent, "Share DranoZo"),
               (resultCode, data) -> {
                  // Replaces this scene with an award popup for one token; the stored count is
                  // raised only when the award popup's callback runs.
                  new TokenAwardController("invite sent", "Thanks for sharing, here's your token!", "", 1, ()-> {
                      GCState.setTokenCount(GCState.getTokenCount() + 1);
                      // The award popup has already closed the activity this popup shared.
                      _callback.onClose();
                  }).go(activity);
               });
      });


      TextView buttonWide = root.findViewById(R.id.notifyButtonWide);
      TextView buttonNarrow = root.findViewById(R.id.notifyButtonNarrow);

      View.OnClickListener notificationHandler = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            DranoZo.tokens.scheduleDailyRewardNotification();
         }
      };

      // prep for hiding, but wait until wrapping is known, ill-defined until layout is set
      // post decision until layout will happen (after onEnter)
      buttonNarrow.setVisibility(View.GONE);
      buttonWide.setVisibility(View.GONE);
      // Shows the narrow button when the row is wider than the root, for example a 400 px row in a
      // 360 px root. If the row view is missing, both buttons stay hidden.
      root.post(()-> {
         View countRow = root.findViewById(R.id.moreFreeTokensContainer);
         if (countRow != null) {
            int widest = countRow.getWidth();
            int available = root.getWidth();
            if (widest > available) {
               buttonNarrow.setVisibility(View.VISIBLE);
            } else {
               buttonWide.setVisibility(View.VISIBLE);
            }
         }
      });

      buttonNarrow.setOnClickListener(notificationHandler);
      buttonWide.setOnClickListener(notificationHandler);

      TextView timeout = root.findViewById(R.id.tokenDailyTimeout);
      _timer = new Timer();
      // First run is immediate, then every 1000 ms at a fixed rate.
      _timer.scheduleAtFixedRate(new TimerTask() {
         @Override
         public void run() {
            // Splits the seconds into hours, minutes and seconds, so 3725 gives 1h 02m 05s.
            int time = DranoZo.tokens.getSecondsToNextRecharge();
            int hrs = time/(60*60);
            time %= (60*60);
            int mins = time / 60;
            int secs = time % 60;
            // TimerTask runs on the Timer's own thread, so the text update is posted to the view's
            // UI thread.
            timeout.post(() -> timeout.setText(String.format("%2dh %02dm %02ds", hrs, mins, secs)));
         }
      }, 0, 1000);
   }

   /**
    * Lets outside code close the popup with the same callback as the close button.
    */
   public void close() {
      close(() -> _callback.onClose());
   }

   @Override
   protected void onExit(Scene scene) {
      _timer.cancel();
   }
}
