/*
 * Shows the subscription choice after the quiz. go stores the quiz scores, texts and callback, and
 * entering the scene tracks a view event and builds the screen. The whole screen is rebuilt in
 * OnLayoutChanged, which runs on entry and again whenever the root's height changes, so the button
 * layout follows the aspect ratio. The limited button reports onUnlimited(false), and a successful
 * subscription purchase reports onUnlimited(true).
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.onboarding.views.QuizResultCard;

import java.util.ArrayList;

public class JoinDranoZoController extends AbstractSceneController implements View.OnLayoutChangeListener {

    private Callback callback;
    private GCButton selectLimited;
    private GCButton selectUnlimited;

    private ArrayList<QuizController.GameScore> games;

    private String title;
    private String subtitle;

    private String unlimitedTextlabel = "Unlimited";
    private String limitedTextlabel = "Limited";
    private String limitedTextContent = "Includes ads and locked content";

    /**
     * Root height of the last build; resetting it to 0 forces a rebuild on entry.
     */
    private int layoutHeight;
    public JoinDranoZoController(AbstractSceneActivity activity, ViewGroup root) {
        super(activity, root, R.layout.gc_onboarding_join_dranozo, R.id.join_dranozo);
    }


    /**
     * Returns early when the height has not changed, so width-only changes and repeated layout
     * passes do not rebuild. A root height of 0 also matches the reset value, so nothing is built
     * until a real height arrives.
     */
    private void OnLayoutChanged() {

        int height = root.getHeight();
        if (height == layoutHeight) return;
        layoutHeight = height;





        float ratio = (float)root.getWidth()/root.getHeight();

        LinearLayout buttonsContainer = root.findViewById(R.id.buttonsContainer);

        // When the root is wider than tall, the two children sit side by side, the first is
        // Limited and both get full button height. Otherwise they stack and the roles swap: the
        // top child becomes Unlimited and Limited uses the no-height dimension. For example,
        // 1920x1080 gives a ratio of 1.78 and takes the horizontal branch.
        if (ratio > 1f) {
            buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
            selectLimited = (GCButton) buttonsContainer.getChildAt(0);
            selectUnlimited = (GCButton) buttonsContainer.getChildAt(1);

            selectLimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_height);
            selectUnlimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_height);

        } else {
            buttonsContainer.setOrientation(LinearLayout.VERTICAL);
            selectUnlimited = (GCButton) buttonsContainer.getChildAt(0);
            selectLimited = (GCButton) buttonsContainer.getChildAt(1);

            selectLimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_no_height);
            selectUnlimited.getLayoutParams().height = root.getResources().getDimensionPixelSize(R.dimen.onboarding_button_height);


        }


        // Cards from an earlier pass were inserted at the front, so removing from index 0 until 4
        // children remain drops them and keeps the 4 trailing views. With 3 games, 7 children
        // shrink back to 4 before the cards are added again.
        LinearLayout gamesList = root.findViewById(R.id.gamesList);
        while (gamesList.getChildCount() > 4) {
            gamesList.removeViewAt(0);
        }

        if (games != null) {
            for (int i = 0; i < games.size(); i++) {
                QuizController.GameScore gameScore = games.get(i);
                QuizResultCard item = new QuizResultCard(activity, gameScore, i);
                // Inserting at i keeps the cards in list order ahead of the fixed views.
                gamesList.addView(item, i);
            }
        }


        TextView textView = root.findViewById(R.id.titleLabel);
        textView.setText(title);

        textView = root.findViewById(R.id.subtitleLabel);
        textView.setText(subtitle);

        textView = root.findViewById(R.id.tinylegal);
        GateSliderActivity.setLegalText(textView, activity, Color.GRAY);


        // Both buttons are restyled on each pass because the branch above may have swapped which
        // child plays which role.
        selectLimited.setBackground(root.getContext().getDrawable(R.drawable.rounded_button_grey));
        selectLimited.stopReflections();
        selectLimited.setButtonText(limitedTextlabel, limitedTextContent, false);
        selectLimited.setOnClickListener(v -> {
            callback.onUnlimited(false);
        });
        selectLimited.setMinimalText(true);

        selectUnlimited.setBackground(root.getContext().getDrawable(R.drawable.rounded_button_animated_purpletoblue));
        selectUnlimited.startReflections(1000);
        selectUnlimited.setMinimalText(false);


        // Only a successful purchase reports back; start and failure leave the screen as it is.
        selectUnlimited.makeSubscriptionButton("Unlimited", unlimitedTextlabel, activity, DranoZo.getSubscriptions(), false, new GCSubscriptions.PurchaseCallback() {
           @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                callback.onUnlimited(true);
            }

            @Override
            public void onFailure(String reason, String status, String error) {

            }
        });
    }


    public void go(ArrayList<QuizController.GameScore> games,
                   String title, String subtitle,
                   String unlimitedTextlabel,
                   String limitedTextlabel,
                   String limitedTextContent,
                   Callback callback) {

        this.games = games;
        this.title = title;
        this.subtitle = subtitle;

        this.unlimitedTextlabel = unlimitedTextlabel;
        this.limitedTextlabel = limitedTextlabel;
        this.limitedTextContent = limitedTextContent;

        this.callback = callback;
        super.go();
    }


    @Override
    protected void onEnter() {

        DranoZo.events().track("Subscription Purchase Viewed");

        // Reset so the first OnLayoutChanged call builds the screen even if the height matches the
        // previous visit.
        layoutHeight = 0;

        // The listener is added before the first build so later size changes rebuild; onExit
        // removes it.
        root.addOnLayoutChangeListener(this);
        OnLayoutChanged();
    }


    @Override
    protected void onExit() {
        root.removeOnLayoutChangeListener(this);
    }



    /**
     * Every bounds change lands here; OnLayoutChanged filters it down to height changes.
     */
    @Override
    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        OnLayoutChanged();
    }

    public interface Callback {
        void onUnlimited(boolean subscribed);
    }



}
