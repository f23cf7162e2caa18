/*
 * Builds one card in a quiz result list by inflating a layout into itself and filling it from a
 * game score's config. It sets the title, an optional subtitle, a background image and a
 * background color chosen by position. Only the card at index 0 shows the top-pick marker and
 * starts a muted, looping background video.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dranozo.sdk.R;
import dranozo.sdk.ui.DrawableFromName;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;

public class QuizResultCard extends FrameLayout {

    /**
     * Background colors are picked by card position and wrap around, so index 7 gives 7 % 5 = 2,
     * the third entry.
     */
    private static int[] colors = {0xFFF0655D, 0xFF5DA9F0, 0xFFCD5DF0, 0xFFA6C916, 0xFF70D877};

    /**
     * Reads the name, slug-based drawable, short description and video URL from the score's
     * config; index is the card's position, and 0 marks the top pick.
     */
    public QuizResultCard(Context context, QuizController.GameScore score, int index) {
        this(context);

        setupView(score.cfg.name, DrawableFromName.getBackground(score.cfg.slug), score.cfg.shortDescription, score.cfg.backgroundVideoStreamUrl, index);
    }

    /**
     * Subclasses can use this constructor, then call setupView themselves with a different layout
     * returned by getLayout.
     */
    protected QuizResultCard(Context context) {
        super(context);
    }

    protected int getLayout() {
        return R.layout.gc_quiz_resultcard;
    }

    /**
     * Inflates getLayout() with this card as the parent, so every lookup searches this card.
     * subtitleLabel may be absent from the layout and is then skipped; every other id is used
     * without a null check.
     */
    protected void setupView(String text, int resId, String description, String uri, int index) {
        View v = FrameLayout.inflate(getContext(), getLayout(), this);

        ImageView bufferingImage = (ImageView) v.findViewById(R.id.bufferingImage);
        TextureVideoView textureVideoView = (TextureVideoView) v.findViewById(R.id.videoView);
        View background = v.findViewById(R.id.background);
        View topPick = v.findViewById(R.id.topPick);
        TextView title = (TextView) v.findViewById(R.id.titleLabel);
        TextView subtitleLabel = (TextView) v.findViewById(R.id.subtitleLabel);

        topPick.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        title.setText(text);
        background.setBackgroundColor(colors[index % colors.length]);
        bufferingImage.setImageResource(resId);
        if (subtitleLabel != null) {
            subtitleLabel.setText(description);
        }
        // Only the first card plays video, muted and looping; a view that is already playing is
        // not restarted.
        if (!textureVideoView.isPlaying() && index == 0) {
            textureVideoView.setDataSource(uri);
            textureVideoView.setVolume(0);
            textureVideoView.setLooping(true);
            textureVideoView.play();
        }
    }
}
