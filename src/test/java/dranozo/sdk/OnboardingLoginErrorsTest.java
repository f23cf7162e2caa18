/*
 * Opens the onboarding directly in Login usage and walks two error paths. An empty e-mail brings
 * up an alert whose neutral button closes it. A code that differs from the server's in every digit
 * makes the code boxes shake and turn red, then empty out and turn black again. The player is left
 * without an e-mail login.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dranozo.sdk.ui.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5, the login (as the gate's login button opens it): the server's refusal of an e-mail is
 * shown and OK returns to the form; a wrong code shakes the boxes red and clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingLoginErrorsTest extends OnboardingFlow {
    static final String EMAIL = "member@example.com";

    @Test
    public void rejectedEmailShowsTheServersMessageAndWrongCodeShakesAndClearsTheBoxes() throws Exception {
        startGame();
        // Launch starts the activity through an intent, which openStartedOnboarding then builds
        // into a live activity.
        OnboardingActivity.Launch(Game.game.get(), OnboardingActivity.Usage.Login, null);
        openStartedOnboarding();

        submitEmail("");
        assertTrue("alert shown", runUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid Email", ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Please enter a valid e-mail address.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // OK is the alert's neutral button. The form must be usable again afterwards, since the
        // same scene takes the next submit.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue("alert closed", runUntil(() -> !alert.isShowing(), 5000));

        submitEmail(EMAIL);
        assertTrue("code sent", runUntil(() -> Game.server.codeFor(EMAIL) != null, 20000));
        StringBuilder wrong = new StringBuilder();
        // Each digit is raised by one modulo 10, so every digit differs from the real code; for
        // example, 4092 becomes 5103.
        for (char c : Game.server.codeFor(EMAIL).toCharArray()) wrong.append((c - '0' + 1) % 10);
        typeCode(wrong.toString());

        View fields = scene(R.id.login_code_form, R.id.codeInputFields);
        EditText[] boxes = new EditText[4];
        for (int i = 0; i < 4; i++) boxes[i] = (EditText) scene(R.id.login_code_form, CODE_BOXES[i]);
        // Both signs of the shake must hold at the same poll: a nonzero translationX and red text
        // in the first box.
        assertTrue("boxes shake red", runUntil(() -> fields.getTranslationX() != 0
                && boxes[0].getCurrentTextColor() == Color.RED, 20000));
        // This is the second phase: every box is empty and the translation and colour are back to
        // rest, all within 5 s.
        assertTrue("boxes cleared", runUntil(() -> {
            for (EditText box : boxes) if (box.length() != 0) return false;
            return fields.getTranslationX() == 0 && boxes[0].getCurrentTextColor() == Color.BLACK;
        }, 5000));
        assertFalse("not logged in", GCState.getHasEmail());
    }
}
