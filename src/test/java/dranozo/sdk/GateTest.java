/*
 * Runs the gate inside the full game: Game.start with the server, then DranoZo.showGate, with each
 * started activity built by hand from the intent Robolectric records. Three stages share the
 * running server and one completion reference: a non-member pages through and closes the slider, a
 * member logs in from a second slider through the OnboardingFlow helpers, and saved member tokens
 * let the gate pass with no activity at all. The stages must run in this order, because the
 * server's member flag and the saved tokens carry forward. Gate Paged and Pro Feature Accessed
 * events are read back from the server.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.onboarding.OnboardingActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 2: a locked feature shows the gate slider to a non-member, whose login from it closes it; a member passes at once. */
@RunWith(RobolectricTestRunner.class)
public class GateTest extends OnboardingFlow {
    private static final String TAG = "{dranozo:gate.levels}";

    @Test
    public void nonMemberSeesTheSliderAndMemberPasses() throws Exception {
        // Gives any media the shadow player is asked to play a 1000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Game.start(null, null);
        assertTrue("session stored", Game.idleUntil(GCState::hasSession, 20000));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        AtomicReference<Boolean> completed = new AtomicReference<>();
        DranoZo.showGate(TAG, completed::set);
        // The activity is only created at this point, so the check proves the first caption is set
        // before start and resume.
        ActivityController<GateSliderActivity> opening = Robolectric.buildActivity(GateSliderActivity.class, app.getNextStartedActivity()).create();
        assertEquals("first caption at once", "Tons of iconic games", ((TextView) opening.get().findViewById(R.id.text_eff0)).getText().toString());
        // visible() attaches the window, and idling the looper afterwards lets layout run, so the
        // pages have a width to swipe.
        GateSliderActivity gate = opening.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Every page in turn, with the gate's config from DranoZo.config.
        View pages = gate.findViewById(R.id.gc_slider_scroll);
        // Five swipes move from the first page to the sixth.
        for (int i = 1; i < 6; i++) swipe(pages);
        assertEquals("Unlock all levels", ((TextView) gate.findViewById(R.id.header)).getText().toString());
        assertEquals("Every level unlocked", ((TextView) gate.findViewById(R.id.feature0)).getText().toString());
        TextView legal = gate.findViewById(R.id.tinylegal);
        // The legal text must carry two clickable links.
        assertEquals(2, ((Spanned) legal.getText()).getSpans(0, legal.length(), ClickableSpan.class).length);

        gate.findViewById(R.id.gc_slider_login_button).performClick();
        Intent login = app.getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(R.layout.gc_onboarding, login.getIntExtra("EXTRA_LAYOUT_ID", 0));

        gate.findViewById(R.id.gc_slider_close_btn).performClick();
        assertTrue("completion called", Game.idleUntil(() -> completed.get() != null, 5000));
        // Closing without logging in completes with false.
        assertFalse(completed.get());
        // The five swipes give five Gate Paged events, and the sixth page is tracked as "unknown".
        assertTrue("pages tracked", Game.idleUntil(() -> pagesTracked().size() == 5, 20000));
        assertEquals(List.of("page_feature", "page_play", "page_games", "page_convince", "unknown"), pagesTracked());

        // A member logs in from the gate's login button: the gate closes and completes once.
        completed.set(null);
        DranoZo.showGate(TAG, completed::set);
        GateSliderActivity second = Robolectric.buildActivity(GateSliderActivity.class, app.getNextStartedActivity()).setup().get();
        second.findViewById(R.id.gc_slider_login_button).performClick();
        // The server is made a member only after the login button is pressed, so the login that
        // follows returns a member.
        Game.server.setMember(true);
        // From here on, frames advance only with the looper's clock.
        ShadowChoreographer.setPaused(true);
        openStartedOnboarding();
        submitEmail("member@example.com");
        // The server records the code it sends for this address; runUntil waits until that code
        // exists.
        assertTrue("code sent", runUntil(() -> Game.server.codeFor("member@example.com") != null, 20000));
        typeCode(Game.server.codeFor("member@example.com"));
        scene(R.id.welcome_form, R.id.letsPlay).performClick();
        assertTrue("completion called", runUntil(() -> completed.get() != null, 5000));
        assertTrue(completed.get());
        // isFinishing shows that the gate called finish once the member logged in.
        assertTrue("gate closed", second.isFinishing());
        completed.set(null);
        second.findViewById(R.id.gc_slider_close_btn).performClick();
        // With a condition that is never true, this just runs the loop for 500 ms to let any stray
        // completion arrive.
        runUntil(() -> false, 500);
        assertNull("completed only once", completed.get());

        // A member (tokens saved with member type 1) passes without a slider.
        DranoZo.saveTokens("x|s9|t9|a9|1|1001|0", false);
        completed.set(null);
        DranoZo.showGate(TAG, completed::set);
        // With member tokens saved, showGate completes synchronously with true and starts nothing.
        assertTrue(completed.get());
        assertNull(app.getNextStartedActivity());
        assertTrue(DranoZo.checkGate(TAG));
        // Passing the gate reports a Pro Feature Accessed event carrying the tag as its Gate Name.
        assertTrue("Pro Feature Accessed tracked", Game.idleUntil(() -> Game.server.events().stream()
                .anyMatch(e -> e.name.equals("Pro Feature Accessed") && TAG.equals(e.args.get("Gate Name"))), 20000));
    }

    private static List<Object> pagesTracked() {
        // Returns the Gate Page argument of each Gate Paged event, in the order the server
        // received them.
        return Game.server.events().stream().filter(e -> e.name.equals("Gate Paged"))
                .map(e -> e.args.get("Gate Page")).collect(Collectors.toList());
    }

    /** Drags the pages one page width to the left, as a finger does, and lets the snap finish. */
    private static void swipe(View pages) {
        long t = SystemClock.uptimeMillis();
        // The touch runs along the vertical middle of the pages view.
        int w = pages.getWidth(), y = pages.getHeight() / 2;
        // The press starts 10 px in from the right edge, then moves to the middle and on to x = 0
        // over 200 ms before lifting, which is almost one full width to the left.
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w / 2, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 0, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 0, y, 0));
        // Half a second on the looper's clock gives the snap to the next page time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
