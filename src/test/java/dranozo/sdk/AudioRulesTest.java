/*
 * Checks GCAudioLogic's muting rules against Robolectric's shadowed AudioManager. Each test builds
 * a fresh instance whose volume callback counts every reported change in a shared counter, so the
 * final totals pin down how many reports the calls produce. The static otherAudioPlayingAtLaunch
 * flag is reset after each test, because it outlives any instance.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13's rules: when GCAudioLogic mutes music and sound effects, and that each change is reported. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
    /**
     * JUnit makes a new instance of the test class for each test, so this count starts at zero in
     * every test.
     */
    private final AtomicInteger changes = new AtomicInteger();
    private AudioManager audioManager;

    @Before
    public void state() {
        Context context = RuntimeEnvironment.getApplication();
        GCState.setup(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void reset() {
        // Static, so a test that sets it to true would otherwise leak that setting into the next
        // one.
        GCAudioLogic.otherAudioPlayingAtLaunch = false;
    }

    private GCAudioLogic audio() {
        GCAudioLogic audio = new GCAudioLogic(audioManager);
        audio.setVolumeCallback(changes::incrementAndGet);
        return audio;
    }

    @Test
    public void otherAudioMutesOnlyMusicUntilTheUserRaisesItOrFocusReturns() {
        // This is set before the instance is built and reactivated, so both see other audio as
        // playing.
        GCAudioLogic.otherAudioPlayingAtLaunch = true;
        GCAudioLogic audio = audio();
        audio.reactivateAudio();
        audio.setSoundFxVolume(0.6f);

        // With other audio playing at launch, reactivation asks for no focus, and music alone
        // reads as muted.
        assertNull("no focus taken from the other audio", shadowOf(audioManager).getLastAudioFocusRequest());
        assertEquals(0, audio.getMusicVolume(), 0);
        assertEquals(0.6f, audio.getSoundFxVolume(), 0);

        // Raising music is the step that asks for focus, which is why the focus request is looked
        // up only after this call.
        audio.setMusicVolume(0.8f);
        assertEquals(0.8f, audio.getMusicVolume(), 0);

        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audioManager).getLastAudioFocusRequest();
        // Ducking mutes music only, and the sound effects stay at 0.6.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0, audio.getMusicVolume(), 0);
        assertEquals(0.6f, audio.getSoundFxVolume(), 0);
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.8f, audio.getMusicVolume(), 0);
        // The test expects one report for each of the five calls above that change a volume:
        // reactivate, effects, music, duck and gain.
        assertEquals(5, changes.get());
    }

    @Test
    public void sdkUiAndDeactivationMuteBoth() {
        GCAudioLogic audio = audio();
        audio.setMusicVolume(0.8f);
        audio.setSoundFxVolume(0.6f);
        // A new instance starts deactivated, so the volumes that are set are kept but both read
        // back as zero.
        assertEquals("deactivated until the app is resumed", 0, audio.getMusicVolume() + audio.getSoundFxVolume(), 0);

        audio.reactivateAudio();
        audio.beginDranoZoUI();
        assertEquals(0, audio.getMusicVolume() + audio.getSoundFxVolume(), 0);
        // Ending the SDK UI restores the stored 0.8 and 0.6, not zero.
        audio.endDranoZoUI();
        assertEquals(0.8f, audio.getMusicVolume(), 0);
        assertEquals(0.6f, audio.getSoundFxVolume(), 0);

        audio.deactivateAudio();
        assertEquals(0, audio.getMusicVolume() + audio.getSoundFxVolume(), 0);
        assertNotNull("focus given up", shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        // There is one report for each of the six calls that change a volume in this test.
        assertEquals(6, changes.get());
    }
}
