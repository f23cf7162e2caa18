package dranozo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import dranozo.example.ExampleGameActivity;
import dranozo.sdk.ui.popups.PopupActivity;
import dranozo.stubs.DranoZoStandIn;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the job tests as a game does: the stand-in servers on this machine, the stored
 * environment pointing the SDK at them (as the DranoZo tools app writes it), then the example
 * game's Activity, which calls DranoZo.setup.
 */
public final class Game {
    public static DranoZoStandIn server;
    public static ActivityController<ExampleGameActivity> game;

    public static ExampleGameActivity start(Map<String, String> experiments, String gatesConfig) throws Exception {
        server = DranoZoStandIn.start(experiments, gatesConfig);
        Context context = RuntimeEnvironment.getApplication();
        GCState.setup(context);
        GCState.setEnvironment("localtest");
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        return game.get();
    }

    /** Asks for a gate as the game does and sets up the token popup that it starts. */
    public static PopupActivity showTokenGate(AtomicReference<Boolean> passed) {
        DranoZo.showGate("{dranozo:gate.level2}", passed::set);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    public static void stop() {
        if (server != null) server.stop();
    }
}
