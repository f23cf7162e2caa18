package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;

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
        assertFalse(GCState.getAppInitialized());
        DranoZo.setIconSize(DranoZo.ICON_Large);
        openStartedOnboarding();

        scene(R.id.intro_scene, R.id.get_started_button).performClick();
        submitEmail(EMAIL);
        assertTrue("code sent", runUntil(() -> Game.server.codeFor(EMAIL) != null, 20000));
        typeCode(Game.server.codeFor(EMAIL));
        assertTrue("logged in with e-mail", runUntil(GCState::getHasEmail, 20000));

        // A game's non-member gets the game's join copy, then declines twice.
        assertEquals("Subscribe to DranoZo", text(R.id.join_dranozo, R.id.titleLabel));
        assertEquals("Play Example Game and many other games fully unlocked", text(R.id.join_dranozo, R.id.subtitleLabel));
        button(R.id.join_dranozo, "No thanks").performClick();
        button(R.id.are_you_sure, "No thanks").performClick();
        scene(R.id.welcome_form, R.id.letsPlay).performClick();

        assertTrue("app initialized", runUntil(GCState::getAppInitialized, 5000));
        assertTrue(onboarding.isFinishing());
        assertTrue("Onboarding Closed reached the server", runUntil(() -> Game.server.events().stream()
                .anyMatch(e -> e.name.equals("Onboarding Closed")), 20000));
    }

    @Test
    public void theSoftInputAdjusterFindsTheActivityBehindAThemedViewContext() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SoftInputLayoutAdjuster(new View(new ContextThemeWrapper(activity, R.style.DranoZoAlertDialog)));
    }
}
