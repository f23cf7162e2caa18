/*
 * Three tests use OnboardingFlow's helpers. The main one follows a first launch: the large icon
 * setting starts the onboarding, and the player enters an e-mail and then the code the test server
 * issued. The player declines the join and are-you-sure scenes and presses Let's Play, which marks
 * the app initialized, finishes the activity and sends Onboarding Closed. The other two work in
 * plain activities. One checks that SoftInputLayoutAdjuster accepts a view whose context wraps an
 * activity. The other checks that ForceFullscreenFrameLayout lays children out to the decor's
 * edges even inside an offset parent.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dranozo.sdk.ui.onboarding.views.ForceFullscreenFrameLayout;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: on a first launch without e-mail the game's large icon opens the onboarding; the player
 * logs in with e-mail and code, declines the subscription and ends on the welcome page.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends OnboardingFlow {
    static final String EMAIL = "player@example.com";

    @Test
    public void emailCodeAndWelcomeSaveTheSessionAndInitializeTheApp() throws Exception {
        startGame();
        // The state starts with onboarding never completed, so the flag being set at the end comes
        // from this flow.
        assertFalse(GCState.getAppInitialized());
        DranoZo.setIconSize(DranoZo.ICON_Large);
        openStartedOnboarding();

        scene(R.id.intro_scene, R.id.get_started_button).performClick();
        submitEmail(EMAIL);
        assertTrue("code sent", runUntil(() -> Game.server.codeFor(EMAIL) != null, 20000));
        // codeFor reads back the code the test server issued for this address, so the login goes
        // through a real code exchange.
        typeCode(Game.server.codeFor(EMAIL));
        assertTrue("logged in with e-mail", runUntil(GCState::getHasEmail, 20000));

        // A game's non-member gets the game's join copy, then declines twice.
        assertEquals("Subscribe to DranoZo", text(R.id.join_dranozo, R.id.titleLabel));
        assertEquals("Play Example Game and many other games fully unlocked", text(R.id.join_dranozo, R.id.subtitleLabel));
        // Declining takes two presses. The join scene's No thanks leads to the are-you-sure scene,
        // whose No thanks leads on to the welcome scene.
        button(R.id.join_dranozo, "No thanks").performClick();
        button(R.id.are_you_sure, "No thanks").performClick();
        scene(R.id.welcome_form, R.id.letsPlay).performClick();

        assertTrue("app initialized", runUntil(GCState::getAppInitialized, 5000));
        assertTrue(onboarding.isFinishing());
        // The event reaches the test server asynchronously, so it is polled rather than checked at
        // once.
        assertTrue("Onboarding Closed reached the server", runUntil(() -> Game.server.events().stream()
                .anyMatch(e -> e.name.equals("Onboarding Closed")), 20000));
    }

    @Test
    public void theSoftInputAdjusterFindsTheActivityBehindAThemedViewContext() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Constructing the adjuster is the whole test. It must reach the Activity through the
        // ContextThemeWrapper without throwing.
        new SoftInputLayoutAdjuster(new View(new ContextThemeWrapper(activity, R.style.DranoZoAlertDialog)));
    }

    /** The onboarding's full-screen frame, in a plain activity (no game started). */
    @Test
    public void aFullscreenFrameInAMovedParentLaysItsChildrenOutOverTheDecor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout moved = new FrameLayout(activity);
        // The frame is 200x200 inside a parent offset by 30 and 40 in the content view. A 10x10
        // child with end|bottom gravity must still end at the decor's width and height, which only
        // holds if the frame spans the decor rather than its parent.
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(200, 200);
        at.leftMargin = 30;
        at.topMargin = 40;
        ForceFullscreenFrameLayout frame = new ForceFullscreenFrameLayout(activity);
        View corner = new View(activity);
        frame.addView(corner, new FrameLayout.LayoutParams(10, 10, Gravity.END | Gravity.BOTTOM));
        moved.addView(frame, new FrameLayout.LayoutParams(200, 200));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(moved, at);

        View decor = activity.getWindow().getDecorView();
        // runUntil advances the looper in 50 ms steps until layout has given the child its size.
        assertTrue("laid out", runUntil(() -> corner.getWidth() == 10, 5000));
        assertEquals(decor.getWidth(), corner.getRight());
        assertEquals(decor.getHeight(), corner.getBottom());
    }
}
