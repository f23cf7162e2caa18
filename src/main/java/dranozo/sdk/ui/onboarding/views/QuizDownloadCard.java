/*
 * A result card whose download button gets an animated background, reflections, full text and the
 * caller's click listener. One constructor fills the card from a game score and its position
 * index. The other fills it from a title and button text, with the onboarding background and empty
 * text fields.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.view.View;

import dranozo.sdk.R;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.onboarding.scenes.QuizController;

public class QuizDownloadCard extends QuizResultCard {
    @Override
    protected int getLayout() {
        return R.layout.gc_quiz_downloadcard;
    }

    public QuizDownloadCard(Context context, QuizController.GameScore score, int index, View.OnClickListener onClickListener) {
        super(context, score, index);

        // The button is looked up after the superclass constructor has run, so the view tree built
        // by then must contain downloadButton.
        GCButton downloadButton = findViewById(R.id.downloadButton);
        downloadButton.setBackground(getContext().getDrawable(R.drawable.rounded_button_animated_purpletoblue));
        downloadButton.startReflections(1000);
        downloadButton.setMinimalText(false);
        downloadButton.setButtonText("Download from Google Play", "", false);
        downloadButton.setOnClickListener(onClickListener);
    }

    public QuizDownloadCard(Context context, String title, String buttonText, int index, View.OnClickListener onClickListener) {
        super(context);

        setupView(title, R.drawable.onboarding_background, "", "", index);
        GCButton downloadButton = findViewById(R.id.downloadButton);
        downloadButton.setBackground(getContext().getDrawable(R.drawable.rounded_token_getmore_othergame));
        downloadButton.startReflections(1000);
        downloadButton.setMinimalText(false);
        downloadButton.setButtonText(buttonText, "", false);
        downloadButton.setOnClickListener(onClickListener);
    }
}
