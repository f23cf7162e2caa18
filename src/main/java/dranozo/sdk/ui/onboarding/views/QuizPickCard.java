/*
 * A swipeable quiz card. Dragging sideways moves, tilts and tints it. A fast enough flick throws
 * it off to the left or right and reports the side to the owning stack view; a slower release
 * springs it back. setCard fills in the background, a muted looping video and the side colours.
 * setFrame places the card in the stack, and shakeAnimationCard plays a one-time swipe hint.
 * Touches act only after setActive(true) and until a swipe is taken.
 */
package dranozo.sdk.ui.onboarding.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dranozo.sdk.R;
import dranozo.sdk.ui.DrawableFromName;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;
import dranozo.sdk.utilities.ObjectAnimatorSet;

public class QuizPickCard extends FrameLayout {
    QuizStackView owner;
    QuizController.Card card = null;
    int tintColorLeft = Color.RED;
    int tintColorRight = Color.GREEN;
    boolean active = false;
    /**
     * Caps on the tint layer and label alpha, reached once the drag is a quarter of the screen
     * wide.
     */
    float tintMaxAlpha = 0.4f;
    float tintMaxLabelAlpha = 0.8f;

    private float lastX;
    private boolean dragging;
    /**
     * Horizontal speed in card widths per second. It decays on every touch event and is compared
     * with ±10 on release.
     */
    private float momentumX;
    private float touchX;
    private long lastTime;
    private boolean actionTaken;
    private TextureVideoView videoView;
    private ImageView background;
    private View tintLayer;
    private ImageView tintLabel;

    public QuizPickCard(Context context, QuizStackView owner, Frame frame) {
        super(context);
        setupView(owner, frame);
    }

    private void setupView(QuizStackView owner, Frame frame) {
        inflate(getContext(), R.layout.gc_quiz_pickcard, this);

        this.owner = owner;
        background = findViewById(R.id.background);
        tintLayer = findViewById(R.id.tintLayer);
        tintLabel = findViewById(R.id.tintLabel);
        videoView = findViewById(R.id.videoView);

        setFrame(frame, false);
    }

    /**
     * A drag of a quarter of the screen width maps to 1: on a 1080 px screen, x = 270 gives 1 and
     * x = -540 gives -2.
     */
    private float calcAmount(float x) {
        return (4 * x) / getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Clamped to 0..1, so -2 gives 1; the label scale then runs from 0.6 to 1.
     */
    private float calcAlpha(float amount) {
        return Math.min(Math.abs(amount), 1);
    }

    private float calcScale(float alpha) {
        return 0.6f + 0.4f * alpha;
    }

    /**
     * Unclamped, so the tilt is 15 degrees per unit: -30 degrees for -2.
     */
    private float calcAngle(float amount) {
        return 15 * amount;
    }

    private ObjectAnimatorSet createAnimation(float x, float y) {
        float amount = calcAmount(x);
        float alpha = calcAlpha(amount);
        float scale = calcScale(alpha);
        float angle = calcAngle(amount);
        // The label image is left alone at zero, so a card easing back to centre keeps its last
        // label while it fades out.
        if (amount != 0) {
            tintLabel.setImageResource(amount < 0 ? R.drawable.quiz_no : R.drawable.quiz_yes);
        }
        // The OR with 0xff000000 makes the colour opaque; the strength of the tint comes from the
        // layer's alpha instead.
        tintLayer.setBackgroundColor((amount < 0 ? card.left_color : card.right_color) | 0xff000000);
        // The set is named after this card instance, the same name that stopAnimatingCard ends and
        // that setFrame uses.
        return new ObjectAnimatorSet("CardAnimate"+this, ObjectAnimator.ofFloat(this, "translationX", x),
                ObjectAnimator.ofFloat(this, "translationY", y),
                ObjectAnimator.ofFloat(this, "rotation", angle),
                ObjectAnimator.ofFloat(tintLabel, "alpha", alpha * tintMaxLabelAlpha),
                ObjectAnimator.ofFloat(tintLabel, "translationY", alpha * -10),
                ObjectAnimator.ofFloat(tintLabel, "scaleX", scale),
                ObjectAnimator.ofFloat(tintLabel, "scaleY", scale),
                ObjectAnimator.ofFloat(tintLayer, "alpha", alpha * tintMaxAlpha)
                ).setDuration(400);
    }

    private void stopAnimatingCard() {
        ObjectAnimatorSet.end("CardAnimate"+this);
    }

    /**
     * Applies the same values as createAnimation at once, for finger tracking, after ending this
     * card's running set. It guards a null card because setupView calls it through setFrame before
     * setCard has run.
     */
    private void setPosition(float x, float y) {
        stopAnimatingCard();
        float amount = calcAmount(x);
        float alpha = calcAlpha(amount);
        float scale = calcScale(alpha);
        float angle = calcAngle(amount);
        setTranslationX(x);
        setTranslationY(y);
        setRotation(angle);
        tintLabel.setImageResource(amount < 0 ? R.drawable.quiz_no : R.drawable.quiz_yes);
        tintLabel.setAlpha(alpha * tintMaxLabelAlpha);
        tintLabel.setTranslationY(alpha * -10);
        tintLabel.setScaleX(scale);
        tintLabel.setScaleY(scale);
        tintLayer.setBackgroundColor((card == null ? 0 : (amount < 0 ? card.left_color : card.right_color)) | 0xff000000);
        tintLayer.setAlpha(alpha * tintMaxAlpha);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events act only while active and before a swipe is taken, but true is returned either
        // way, so the card consumes every touch.
        if (active && !actionTaken) {
            float dt = (System.currentTimeMillis() - lastTime) / 1000.0f;
            lastTime = System.currentTimeMillis();
            // Momentum decays on each event by 1/(1 + 10·dt); a 50 ms gap divides it by 1.5.
            if (dt > 0) {
                momentumX /= (1 + dt * 10);
            }
            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    stopAnimatingCard();
                    dragging = true;
                    touchX = event.getRawX();
                    momentumX = 0;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (dragging) {
                        dragging = false;
                        // A flick faster than 10 card widths per second commits to that side;
                        // anything slower animates back to centre over 600 ms.
                        if (momentumX < -10) {
                            action(QuizController.Side.left);
                        } else if (momentumX > 10) {
                            action(QuizController.Side.right);
                        } else {
                            createAnimation(0, 0).setDuration(600).setInterpolator(easeIn).start();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        // lastX is updated after the switch, so this is the move since the
                        // previous event: 54 px on a 540 px card over 20 ms adds 0.1 / 0.02 = 5.
                        float moveX = event.getRawX() - lastX;
                        momentumX += (moveX / getWidth()) / dt;
                        // The position follows the total offset from the touch-down point, not the
                        // momentum.
                        setPosition(event.getRawX() - touchX, 0);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    if (dragging) {
                        dragging = false;
                        momentumX = 0;
                        createAnimation(0, 0).setDuration(600).setInterpolator(easeIn).start();
                    }
                    break;
            }

            lastX = event.getRawX();
            return true;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A pivot at the bottom centre makes the tilt swing the card about its lower edge.
        setPivotX((right - left) / 2f);
        setPivotY(bottom - top);
    }

    public void setCard(QuizController.Card card, boolean animate) {
        this.card = card;
        background.setImageResource(DrawableFromName.getBackground(card.background));
        tintColorLeft = card.left_color;
        tintColorRight = card.right_color;
        tintLabel.setAlpha(0f);
        tintLayer.setAlpha(0f);
        // The video is set only when nothing is playing, so a card that already plays keeps its
        // current clip; a new clip plays muted and looped.
        if (!videoView.isPlaying()) {
            videoView.setDataSource(card.video);
            videoView.setVolume(0);
            videoView.setLooping(true);
            videoView.play();
        }
    }

    public void action(QuizController.Side side) {
        if (active && !actionTaken) {
            actionTaken = true;
            active = false;
            tintLabel.setAlpha(tintMaxLabelAlpha);
            // The card is thrown past the screen edge by half the screen width plus its own width,
            // so a 1080 px screen and an 800 px card give ±1340. It is removed from its parent
            // when the animation ends.
            createAnimation((side == QuizController.Side.left ? -1 : 1) * (getResources().getDisplayMetrics().widthPixels / 2f + getWidth()), 0).setInterpolator(easeIn).startThen(() -> ((ViewGroup) getParent()).removeView(this));
            // The owner is told after 250 ms, before the 400 ms throw finishes.
            postDelayed(() -> owner.cardRemoved(this, side), 250);
        }
    }

    public void shakeAnimationCard() {
        // hasShownHowTo is static, so the hint plays once across all cards in the process. Touch
        // is off during the chain: left a quarter width, back, right after 100 ms, back. Only then
        // is the card made active, whatever it was before.
        if (!hasShownHowTo) {
            hasShownHowTo = true;
            active = false;
            createAnimation(-getWidth() / 4f, 0).setInterpolator(easeIn).startThen(() ->
                    createAnimation(0, 0).setInterpolator(easeOut).startThen(() ->
                            createAnimation(getWidth() / 4f, 0).setStartDelay(100).setInterpolator(easeIn).startThen(() ->
                                    createAnimation(0, 0).setInterpolator(easeOut).startThen(() ->
                                            active = true))));
        }
    }

    Interpolator easeIn = new DecelerateInterpolator();
    Interpolator easeOut = new AccelerateInterpolator();

    public void setFrame(Frame frame, boolean animate) {
        // Stack moves are ignored while a finger holds the card or after it has been swiped.
        if (!dragging && !actionTaken) {
            if (animate) {
                new ObjectAnimatorSet("CardAnimate"+this,
                            ObjectAnimator.ofFloat(this, "translationX", frame.x),
                            ObjectAnimator.ofFloat(this, "translationY", frame.y),
                            ObjectAnimator.ofFloat(this, "scaleX", frame.scale),
                            ObjectAnimator.ofFloat(this, "scaleY", frame.scale)
                        ).setInterpolator(easeIn).setDuration(600).start();
            } else {
                // Without animation, only the scale is taken from the frame; position, tilt and
                // tint reset to centre.
                stopAnimatingCard();
                setPosition(0, 0);
                setScaleX(frame.scale);
                setScaleY(frame.scale);
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private static boolean hasShownHowTo = false;

    /**
     * A card's target offset in pixels and its uniform scale for its place in the stack.
     */
    public static class Frame {
        public int x;
        public int y;
        public float scale;

        public Frame(int x, int y, float scale) {
            this.x = x;
            this.y = y;
            this.scale = scale;
        }
    }
}
