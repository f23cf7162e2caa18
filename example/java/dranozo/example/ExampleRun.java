package dranozo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dranozo.sdk.GCState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The example game run under Robolectric (example/run), against the stand-in servers that
 * example/run starts: points the SDK at them as the DranoZo tools app would, starts the game's
 * Activity and lets it run for a while.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        GCState.setup(RuntimeEnvironment.getApplication());
        GCState.setEnvironment("localtest");
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        long end = System.currentTimeMillis() + Long.getLong("example.seconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("[example] session stored: " + GCState.hasSession());
    }
}
