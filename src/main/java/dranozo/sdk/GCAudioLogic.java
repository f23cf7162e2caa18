/*
 * Computes the game's effective music and sound-effect volumes by multiplying the stored user
 * volumes by zero-or-one factors for SDK UI visibility, deactivation and, for music only, another
 * app holding audio focus. It also requests and abandons Android audio focus, using
 * AudioFocusRequest on O and later and the listener-based API before that. Focus changes reported
 * to the listener update isOtherAudioPlaying. Every state change ends in refreshVolume, which
 * tells the registered VolumeCallback to read the getters again. The object starts deactivated, so
 * both volumes read zero until reactivateAudio runs. User volumes persist through GCState.
 */
package dranozo.sdk;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import dranozo.sdk.utilities.Log;

public class GCAudioLogic {

    private Log log = new Log("GCAudioLogic", false, true, true);

    /**
     * Both defaults are replaced in the constructor by the values stored in GCState.
     */
    private float gameMusicVolume = 1;
    private float gameSoundFxVolume = 1;
    /**
     * While this is null, refreshVolume does nothing, so state changes go unreported.
     */
    private DranoZo.VolumeCallback volumeCallback = null;

    // State
    private boolean isDranoZoUIVisible = false;
    /**
     * Starts true, so getMusicVolume and getSoundFxVolume return 0 until reactivateAudio is
     * called.
     */
    private boolean isDeactivated = true;
    /**
     * Mutes music only; sound effects ignore this flag.
     */
    private boolean isOtherAudioPlaying = false;

    /**
     * Read only in the constructor as the starting isOtherAudioPlaying, so it must be set before
     * the object is built.
     */
    public static boolean otherAudioPlayingAtLaunch;

    private AudioManager audioManager;
    /**
     * Cached so that abandonAudioFocus releases the same request; cleared there so the next
     * request builds a new one.
     */
    private AudioFocusRequest audioFocusRequest;

    /**
     * The three loss codes mark other audio as playing, and every other code, such as
     * AUDIOFOCUS_GAIN, clears the flag. Putting default first does not change which case matches.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = (int focusChange) -> {
        switch (focusChange) {
            default:
                log.info("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> false due to " + focusChange);
                isOtherAudioPlaying = false;
                refreshVolume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                log.info("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> true due to " + focusChange);
                isOtherAudioPlaying = true;
                refreshVolume();
                break;
        }
    };

    public GCAudioLogic(AudioManager audioManager) {
        isOtherAudioPlaying = otherAudioPlayingAtLaunch;

        gameMusicVolume = GCState.getGameMusicVolume();
        gameSoundFxVolume = GCState.getGameSoundFxVolume();

        this.audioManager = audioManager;
        // With music at zero, or other audio already playing at launch, no focus request is made,
        // so the other app keeps its focus.
        if (gameMusicVolume > 0 && !isOtherAudioPlaying) {
            requestAudioFocus();
        }
    }

    private void refreshVolume() {
        if (volumeCallback != null) {
            volumeCallback.onVolumeChanged();
        }
    }

    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                audioFocusRequest = null;
            }
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    private boolean requestAudioFocus() {

        int result = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                // Delayed gain is accepted, so the request may return AUDIOFOCUS_REQUEST_DELAYED.
                // That counts as not granted below, and a later AUDIOFOCUS_GAIN clears the flag
                // through the listener's default branch.
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();
            }
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            // Request audio focus for playback
            result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        // Only GRANTED returns true; FAILED and DELAYED both return false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public float getMusicVolume() {
        // Example: volume 0.8 with all three flags false gives 0.8; any one flag true gives 0.
        float musicVolume = gameMusicVolume * (isDranoZoUIVisible ? 0 : 1) * (isOtherAudioPlaying ? 0 : 1) * (isDeactivated ? 0 : 1);
        if (musicVolume == 0) {
            log.info("gameMusicVolume is " + musicVolume + ", music=" + gameMusicVolume + " isDranoZoUIVisible=" + isDranoZoUIVisible + " isOtherAudioPlaying:" + isOtherAudioPlaying + " decativated=" + isDeactivated);
        }
        return musicVolume;
    }

    public void setMusicVolume(float volume) {
        gameMusicVolume = volume;
        GCState.setGameMusicVolume(volume);

        // Short-circuit: a volume of 0 never requests focus. Only a granted request overrides
        // isOtherAudioPlaying, so a user raising the volume can take focus back.
        if (volume > 0 && requestAudioFocus()) {
            log.debug("Changing isOtherAudioPlaying from " + isOtherAudioPlaying + " -> false due to user input (" + volume + ")");
            isOtherAudioPlaying = false;
        }

        refreshVolume();
    }

    public float getSoundFxVolume() {
        // Unlike music, this has no isOtherAudioPlaying factor, so effects keep playing when
        // another app holds focus.
        return gameSoundFxVolume * (isDranoZoUIVisible ? 0 : 1) * (isDeactivated ? 0 : 1);
    }

    public void setSoundFxVolume(float volume) {
        gameSoundFxVolume = volume;
        GCState.setGameSoundFxVolume(volume);
        refreshVolume();
    }

    /**
     * Mutes both volumes without touching audio focus; endDranoZoUI undoes only this flag.
     */
    public void beginDranoZoUI() {
        isDranoZoUIVisible = true;

        refreshVolume();
    }

    public void endDranoZoUI() {
        isDranoZoUIVisible = false;

        refreshVolume();
    }

    public void deactivateAudio() {
        // The guard makes repeated calls no-ops, so focus is abandoned once per activation.
        if (!isDeactivated) {
            isDeactivated = true;
            abandonAudioFocus();
            refreshVolume();
        }
    }

    public void reactivateAudio() {
        log.debug("Reactivating audio (isDeactivated=" + isDeactivated + ", isOtherAudioPlaying=" + isOtherAudioPlaying + ", isMusicActive=" + audioManager.isMusicActive());
        if (isDeactivated) {
            isDeactivated = false;
            // isDeactivated is cleared first so this check reflects only the remaining factors. A
            // visible SDK UI, other audio or a zero volume skips the focus request.
            if (getMusicVolume() > 0) {
                log.debug("Requesting audio focus");
                requestAudioFocus();
            } else {
                log.debug("Volume is zero, Not requesting audio focus");
            }
            refreshVolume();
        }
    }

    /**
     * Replaces any earlier callback; passing null stops notifications.
     */
    public void setVolumeCallback(DranoZo.VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }
}
