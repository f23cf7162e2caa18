/*
 * Shows the subscription prompt. init only inflates, and update sets the two title lines for a
 * usage type and starts the endless animations. The logo rotates and pulses at once, while a swipe
 * hint slides left on a 2.5 s loop. At each start and repeat of that slide, the hint fades in and
 * out and the finger gesture in rotateFinger replays. isStarted limits update to one effective
 * call.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dranozo.sdk.GCConfig;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

@SuppressWarnings("unused")
public class GateLogoPage extends RelativeLayout {
    private static final Log log = new Log("GateLogoPage");
    /**
     * These are set only inside update, which ends any existing ones before replacing them.
     */
    private ObjectAnimator animRotate;
    private ObjectAnimator animScale;
    private ObjectAnimator animMove;
    /**
     * Set by the first update and never cleared in this class.
     */
    private boolean isStarted = false;

    public GateLogoPage(Context context) {
        super(context);
        init();
    }

    public GateLogoPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GateLogoPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each call builds new animators. The finger tilts from 15° to 5° in 500 ms with the up image,
     * then switches to the down image and tilts to -15° over 1500 ms, 2000 ms in all, which fits
     * inside one 2500 ms swipe pass.
     */
    private void rotateFinger() {
        final ImageView finger = (ImageView) findViewById(R.id.imgFinger);
        final ObjectAnimator rotateUp = ObjectAnimator.ofFloat(finger, View.ROTATION, 15f, 5f);
        rotateUp.setDuration(500);

        final ObjectAnimator rotatedown = ObjectAnimator.ofFloat(finger, View.ROTATION, 5f, -15f);
        rotatedown.setDuration(1500);

        rotateUp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                finger.setImageResource(R.drawable.dragfingerup);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finger.setImageResource(R.drawable.dragfingerdown);
                rotatedown.start();
            }
        });

        // stop them if they are running
        if (rotateUp.isRunning()) rotateUp.end();
        if (rotatedown.isRunning()) rotatedown.end();
        rotateUp.start();
    }

    /**
     * A null or empty configured name becomes "This game", so the title never begins with a blank
     * or with "null".
     */
    private String fixName(String name)
    {
        if(name == null || name.length() == 0){
            name = "This game";
        }

        return name;
    }
    protected void init() {
        log.info("init");
        inflate(getContext(), R.layout.gc_gate_logo, this);
        log.info("initialized");
    }

    public void clear() {

    }

    public void update(GateSliderActivity.Usage type) {
        // Only the first call gets past here, so a usage type passed later never changes the
        // titles.
        if (isStarted) return;
        isStarted = true;

        // stop already running animations
        if (animRotate != null) animRotate.end();
        if (animScale != null) animScale.end();
        if (animMove != null) animMove.end();

        TextView topTitle = (TextView) findViewById(R.id.top_title);
        TextView bottomTitle = (TextView) findViewById(R.id.bottom_title);

        // A null type is shown as Home, and default shares the Home branch, so any other value
        // also gets the Home text.
        if (type == null) type = GateSliderActivity.Usage.Home;
        switch (type) {
            case Home:
            default:
                topTitle.setText(fixName(GCConfig.instance.dranozo.name) +" is better with an unlimited");
                bottomTitle.setText("subscription");
                break;
            case Gate:
                topTitle.setText("You've discovered a");
                bottomTitle.setText("subscription feature!");
                break;
            case HardGate:
                topTitle.setText(fixName(GCConfig.instance.dranozo.name) +" requires a");
                bottomTitle.setText("subscription");
                break;
            case TimedGate:
                topTitle.setText("Oops! Your trial time has expired!\nSign up for");
                bottomTitle.setText("to continue playing!");
                break;
        }

        ImageView logo = (ImageView) findViewById(R.id.imageView);

        // The rotation (±1° each 2 s) and the scale (1 to 1.05 each 1 s) both reverse endlessly
        // and run together on the same logo with different periods.
        animRotate = ObjectAnimator.ofFloat(logo, View.ROTATION, -1f, 1f);
        animRotate.setDuration(2000);
        animRotate.setRepeatMode(ObjectAnimator.REVERSE);
        animRotate.setRepeatCount(ObjectAnimator.INFINITE);
        animRotate.start();

        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.05f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.05f);
        animScale = ObjectAnimator.ofPropertyValuesHolder(logo, pvhX, pvhY);
        animScale.setDuration(1000);
        animScale.setRepeatMode(ObjectAnimator.REVERSE);
        animScale.setRepeatCount(ObjectAnimator.INFINITE);
        animScale.start();

        //--swipe
        final LinearLayout swipeLayout = (LinearLayout) findViewById(R.id.viewSwipe);
        // The hint starts hidden. fadeIn and fadeOut give only an end value, so each animates from
        // whatever alpha the view has when it starts.
        swipeLayout.setAlpha(0);
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(swipeLayout, View.ALPHA, 1f);
        fadeIn.setDuration(500);
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(swipeLayout, View.ALPHA, 0f);
        fadeOut.setDuration(500);

        animMove = ObjectAnimator.ofFloat(swipeLayout, View.TRANSLATION_X, 50f, -200f);
        animMove.setDuration(2500);
        animMove.setRepeatMode(ObjectAnimator.RESTART);
        animMove.setRepeatCount(ObjectAnimator.INFINITE);
        animMove.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // fadeOut waits 1500 ms and runs for 500 ms, so the hint is hidden by 2000 ms and
                // stays hidden for the last 500 ms of each pass.
                fadeIn.start();
                fadeOut.setStartDelay(1500);
                fadeOut.start();
                rotateFinger();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                // Repeats the start sequence at the beginning of each RESTART pass, when the hint
                // also jumps back to 50 px.
                fadeIn.start();
                fadeOut.setStartDelay(1500);
                fadeOut.start();
                rotateFinger();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });

        // Starting fires onAnimationStart, which runs the first fade and finger sequence.
        animMove.start();
    }
}
