/*
 * Checks that a legacy unlock from the server changes the onboarding copy. Once the upgrade flag
 * is stored, the large icon brings up onboarding. The e-mail scene then asks to save the earlier
 * purchase, and after a skip the join scene says the game is unlocked.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5, a legacy upgrade (server 1015): the onboarding offers the free upgrade and the join page says the game is unlocked. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingLegacyUpgradeTest extends OnboardingFlow {
    @Test
    public void legacyUpgradeGetsTheUnlockedGamesJoinCopy() throws Exception {
        startGame();
        Game.server.sendLegacyUnlock();
        // The flag must be in the state before the icon size change that brings up the onboarding
        // below.
        assertTrue("legacy upgrade stored", runUntil(GCState::isLegacyUpgrade, 20000));
        DranoZo.setIconSize(DranoZo.ICON_Large);
        openStartedOnboarding();

        scene(R.id.intro_scene, R.id.get_started_button).performClick();
        assertEquals("Enter your e-mail to save your previous purchase", text(R.id.email_input_form, R.id.enterEmailLabel));
        scene(R.id.email_input_form, R.id.skip).performClick();

        assertEquals("Example Game is fully unlocked", text(R.id.join_dranozo, R.id.titleLabel));
        assertEquals("Want more premium games? Subscribe to DranoZo for:", text(R.id.join_dranozo, R.id.subtitleLabel));
    }
}
