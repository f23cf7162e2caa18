package dranozo.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dranozo.sdk.ui.onboarding.OnboardingActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** What the job 5 test classes share: the onboarding the SDK starts, its scenes and buttons. */
abstract class OnboardingFlow {
    static final int[] CODE_BOXES = {R.id.codeVal1, R.id.codeVal2, R.id.codeVal3, R.id.codeVal4};
    OnboardingActivity onboarding;

    @After
    public void stop() {
        Game.stop();
    }

    /** The game starts and its session is stored; frames then run only as the looper's clock moves. */
    static void startGame() throws Exception {
        Game.start(null, null);
        assertTrue("session stored", Game.idleUntil(GCState::hasSession, 20000));
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the OnboardingActivity the SDK asked for, as Android would. */
    void openStartedOnboarding() {
        onboarding = Robolectric.buildActivity(OnboardingActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    /**
     * Game.idleUntil in steps of 50 ms of looper time, frames paused (startGame): while the e-mail
     * or code scene is up, SoftInputLayoutAdjuster sets layout params on every layout pass, so each
     * frame asks for the next one and idle() alone never returns.
     */
    static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The view with this id inside the scene with that id, once the scene is on screen. */
    View scene(int sceneId, int id) throws InterruptedException {
        assertTrue("scene " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(sceneId),
                runUntil(() -> onboarding.findViewById(sceneId) != null, 10000));
        return onboarding.findViewById(sceneId).findViewById(id);
    }

    String text(int sceneId, int id) throws InterruptedException {
        return ((TextView) scene(sceneId, id)).getText().toString();
    }

    /** The GCButton of the scene's buttonsContainer whose caption is this. */
    View button(int sceneId, String caption) throws InterruptedException {
        ViewGroup buttons = (ViewGroup) scene(sceneId, R.id.buttonsContainer);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View b = buttons.getChildAt(i);
            if (((TextView) b.findViewById(R.id.subscriptionbutton_top_text)).getText().toString().equals(caption)) return b;
        }
        throw new AssertionError("no button " + caption);
    }

    void submitEmail(String email) throws InterruptedException {
        ((EditText) scene(R.id.email_input_form, R.id.emailField)).setText(email);
        scene(R.id.email_input_form, R.id.emailEntered).performClick();
    }

    /** Types the code into the four boxes as a player does, one digit a box. */
    void typeCode(String code) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            ((EditText) scene(R.id.login_code_form, CODE_BOXES[i])).setText(code.substring(i, i + 1));
        }
    }
}
