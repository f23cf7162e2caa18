package dranozo.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the game sets its volumes; the callback fires and the values are there after a restart. */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {
    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void volumesAreStoredForTheGameAndTheCallbackFires() throws Exception {
        Game.start(null, null);
        AtomicInteger changes = new AtomicInteger();
        DranoZo.setVolumeCallback(changes::incrementAndGet);

        DranoZo.setMusicVolume(0.3f);
        DranoZo.setSoundFxVolume(0.4f);

        assertEquals(2, changes.get());
        assertEquals(0.3f, DranoZo.getMusicVolume(), 0);
        assertEquals(0.4f, DranoZo.getSoundFxVolume(), 0);

        // A restart: the audio logic that setup builds at the next start reads the stored values back.
        Context context = RuntimeEnvironment.getApplication();
        GCAudioLogic restarted = new GCAudioLogic((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        restarted.reactivateAudio();
        assertEquals(0.3f, restarted.getMusicVolume(), 0);
        assertEquals(0.4f, restarted.getSoundFxVolume(), 0);
    }
}
