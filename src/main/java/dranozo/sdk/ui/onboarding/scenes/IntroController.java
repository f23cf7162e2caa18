/*
 * Runs the onboarding intro scene. go stores the button text, the legacy-upgrade flag and the
 * callback. Entering the scene loads sentences, scales and emoji bitmaps from resources, wires the
 * buttons and the "already bought" link to the callback, and starts two animations. The buttons
 * slide up from below while a repeating animator cycles the attract copy through the sentences
 * every 2 seconds. Exiting stops the animator and drops the bitmaps and the text view, so a late
 * update does nothing.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.annotation.NonNull;

import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.gateslider.GatePlayPage;
import dranozo.sdk.ui.htextview.EvaporateTextView;
import dranozo.sdk.utilities.Log;

public class IntroController extends AbstractSceneController {
    private static final Log log = new Log("IntroController", false, true, true);

    private Callback callback;
    private String buttonText = "";
    private EvaporateTextView attractCopy;

    /**
     * Base start delay for the button slide-in. animateButtonsIn adds 500 ms and then zeroes it,
     * so only the first slide-in waits 3500 ms and later ones wait 500 ms.
     */
    private int animateButtonsDelay = 3000;
    private Bitmap[] emojiBitmaps;
    private String[] sentences;
    private float[] sentencesScale;
    /**
     * Index of the next sentence to show, wrapped modulo sentences.length.
     */
    private int sentenceIndex;

    private ObjectAnimator attractAnimator;
    private boolean showLegacyUpgradeOption;

    private GCButton alreadyAMemberButton;
    private GCButton getStartedButton;
    private TextView alreadyBoughtLink;

    public IntroController(AbstractSceneActivity activity, ViewGroup root) {
        super(activity, root, R.layout.gc_onboarding_intro, R.id.intro_scene);
    }

    private float getButtonHeight() {
        return root.getResources().getDimension(R.dimen.onboarding_button_height);
    }

    private float getButtonMargin() {
        return root.getResources().getDimension(R.dimen.onboarding_button_bottom_margin);
    }


    /**
     * The ObjectAnimator rotates from 0 to 0, so the view never moves. It only serves as an
     * endless 2-second timer whose repeats advance the sentence. The first sentence is shown right
     * away instead of waiting for the first repeat.
     */
    private void animateAttractCopy() {
        sentenceIndex = 0;
        // Cancels any earlier loop so two timers never advance the same index.
        stopAttractAnimator();

        attractAnimator = ObjectAnimator.ofFloat(attractCopy, View.ROTATION, 0f, 0f);
        attractAnimator.setDuration(2000);
        attractAnimator.setStartDelay(0);
        attractAnimator.setRepeatMode(ValueAnimator.RESTART);
        attractAnimator.setRepeatCount(ValueAnimator.INFINITE);

        attractAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                updateAttractCopySentence();
            }
        });

        attractAnimator.start();

        updateAttractCopySentence();
    }


    /**
     * Shows the sentence at sentenceIndex with a cycling emoji and its own scale, then advances.
     * The emoji wraps at 6 and the sentence wraps at sentences.length, so with 8 sentences index 7
     * uses bitmap 1 and the next call returns to index 0. sentencesScale is read at the same
     * index, so it needs at least as many entries as sentences.
     */
    private void updateAttractCopySentence() {
        if (attractCopy == null) return; // scene exited before this was called

        attractCopy.setBitmap(emojiBitmaps[sentenceIndex % emojiBitmaps.length]);
        attractCopy.animateText(sentences[sentenceIndex].replace("#", "\uD83D"));

        attractCopy.setScaleX(sentencesScale[sentenceIndex]);
        attractCopy.setScaleY(sentencesScale[sentenceIndex]);

        sentenceIndex = (sentenceIndex + 1) % sentences.length;
    }


    private void stopAttractAnimator() {
        if (attractAnimator == null) return;
        // Listeners are removed first so cancelling cannot trigger another sentence update.
        attractAnimator.removeAllListeners();
        attractAnimator.cancel();
        attractAnimator = null;
    }


    /**
     * Fields are assigned before super.go() so scene entry reads the values passed here.
     */
    public void go(String buttonText, boolean showLegacyUpgradeOption, Callback callback) {
        this.buttonText = buttonText;
        this.callback = callback;
        this.showLegacyUpgradeOption = showLegacyUpgradeOption;
        super.go();
    }


    @Override
    protected void onEnter() {
        Resources r = root.getContext().getResources();

        sentences = r.getStringArray(R.array.onboarding_sentences);
        emojiBitmaps = new Bitmap[6];
        emojiBitmaps[0] = BitmapFactory.decodeResource(r, R.drawable.sunglass);
        emojiBitmaps[1] = BitmapFactory.decodeResource(r, R.drawable.heartface);
        emojiBitmaps[2] = BitmapFactory.decodeResource(r, R.drawable.checkmarker);
        emojiBitmaps[3] = BitmapFactory.decodeResource(r, R.drawable.tongue);
        emojiBitmaps[4] = BitmapFactory.decodeResource(r, R.drawable.bestfinger);
        emojiBitmaps[5] = BitmapFactory.decodeResource(r, R.drawable.sunglass);


        String[] scales = r.getStringArray(R.array.onboarding_sentences_scale);
        sentencesScale = new float[scales.length];
        for (int i = 0; i < sentencesScale.length; i++) {
            sentencesScale[i] = Float.parseFloat(scales[i]);
        }


        alreadyAMemberButton = root.findViewById(R.id.already_a_member_button);
        getStartedButton = root.findViewById(R.id.get_started_button);
        alreadyBoughtLink = root.findViewById(R.id.alreadyBoughtlink);
        attractCopy = (EvaporateTextView) root.findViewById(R.id.attractCopy);

        getStartedButton.setButtonText(buttonText, "", false);


        // The legacy-upgrade state is checked at click time, not when the listener is set, and it
        // picks which callback runs.
        getStartedButton.setOnClickListener(v -> {
            if(GCState.isLegacyUpgrade()){
                callback.getStartedWithLegacyUpgrade();
            }else{
                callback.getStarted();
            }

        });

        alreadyAMemberButton.setOnClickListener(v -> callback.alreadyAMember());

        ViewGroup buttonContainer = (ViewGroup) getStartedButton.getParent();

        // Pushes the button container four button-plus-margin heights below its resting place;
        // animateButtonsIn slides it back to 0.
        buttonContainer.setTranslationY((getButtonHeight() + getButtonMargin()) * 4);

        if(GCState.isLegacyUpgrade()){
            // Replaces the text set above while the legacy upgrade is active.
            getStartedButton.setButtonText("Unlock free upgrade", "(since you've already bought this game)", false);
        }


        // Bitmaps are shrunk to the attract copy's text size so the emoji match the text; failed
        // (null) decodes are skipped.
        for (int i = 0; i < emojiBitmaps.length; i++) {
            if (emojiBitmaps[i] != null) {
                emojiBitmaps[i] = GatePlayPage.scaleDown(emojiBitmaps[i], attractCopy.getTextSize(), true);
            }
        }


        // The link stays visible only when the option was requested and no legacy upgrade is
        // active. Its click span is still set up when it is hidden.
        if (!showLegacyUpgradeOption || GCState.isLegacyUpgrade()) {
            alreadyBoughtLink.setVisibility(View.GONE);
        }

        //Sets up the "already bought game" link.

        SpannableString spannableString = new SpannableString(alreadyBoughtLink.getText());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                callback.requestLegacyUpgrade();
            }
        };
        // The span covers the whole link text, and LinkMovementMethod is needed for the TextView
        // to deliver taps to the span.
        spannableString.setSpan(clickableSpan,0, spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        alreadyBoughtLink.setText(spannableString);
        alreadyBoughtLink.setMovementMethod(LinkMovementMethod.getInstance());

        animateButtonsIn();
        animateAttractCopy();

        DranoZo.events().track("Onboarding Intro Started");
    }



    @Override
    protected void onExit() {
        // attractCopy is nulled after the animator stops, so updateAttractCopySentence returns
        // early if it is still reached.
        emojiBitmaps = null;
        stopAttractAnimator();
        attractCopy = null;
    }


    /**
     * Slides the button container to its resting place and lifts the attract copy by one button
     * height plus margin. Both run over 300 ms with the same delay, so they move together.
     */
    public void animateButtonsIn() {
        ViewGroup buttonContainer = (ViewGroup) getStartedButton.getParent();
        ViewPropertyAnimator animator = buttonContainer.animate();
        animator.translationY(0).setDuration(300).setStartDelay(animateButtonsDelay + 500).start();

        animator = attractCopy.animate();
        animator.translationY(-(getButtonHeight() + getButtonMargin())).setDuration(300).setStartDelay(animateButtonsDelay + 500).start();

        animateButtonsDelay = 0;
    }


    /**
     * Actions the intro reports to its host: starting normally, starting with the legacy upgrade,
     * pressing the "already a member" button, or asking for the legacy upgrade from the link.
     */
    public interface Callback {
        void getStarted();

        void getStartedWithLegacyUpgrade();

        void alreadyAMember();

        void requestLegacyUpgrade();
    }
}
