/*
 * Each setDataSource call builds a fresh MediaPlayer through newPlayer, releasing the old one, and
 * prepare hands it the surface, looping and volume before preparing asynchronously. The surface
 * may arrive before or after the player; whichever comes second attaches it. Play requests are
 * remembered in a flag that the prepared callback honours, and the centre-crop transform is
 * recomputed whenever the video size or the view size changes.
 */
package dranozo.sdk.ui.texturevideoview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import dranozo.sdk.utilities.Log;

import java.io.IOException;

/**
 * Plays a video with a MediaPlayer into a TextureView. play() may come before the video is
 * prepared; playback then starts once it is. stop() releases the player, so a new data source is
 * needed to play again.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final Log log = new Log("TextureVideoView");

    /**
     * CUSTOM leaves the picture stretched to the view (or to a transform set by the caller);
     * CENTER_CROP fills the view keeping the video's aspect ratio.
     */
    public enum ScaleType {
        CUSTOM,
        CENTER_CROP
    }

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private MediaPlayerListener listener;
    private ScaleType scaleType = ScaleType.CUSTOM;
    /**
     * MediaPlayer rejects start, pause and isPlaying before preparation, so every such call is
     * guarded by this flag; releasePlayer clears it.
     */
    private boolean prepared;
    private boolean playRequested;
    /**
     * Looping and volume are kept here so that each new player gets them in prepare.
     */
    private boolean looping;
    private float volume = 1f;
    private int videoWidth;
    private int videoHeight;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTransform();
    }

    /**
     * Unlike the other two overloads, an IOException reaches the caller here instead of being
     * logged.
     */
    public void setDataSource(AssetFileDescriptor afd) throws IOException {
        newPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        prepare();
    }

    public void setDataSource(Context context, Uri uri) {
        try {
            newPlayer().setDataSource(context, uri);
            prepare();
        } catch (IOException e) {
            log.error("Unable to open video " + uri, e);
        }
    }

    public void setDataSource(String path) {
        try {
            newPlayer().setDataSource(path);
            prepare();
        } catch (IOException e) {
            log.error("Unable to open video " + path, e);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void play() {
        playRequested = true;
        // Before preparation only the flag is set; the prepared callback then starts playback.
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        // Clearing the flag also stops a pending prepare from starting playback.
        playRequested = false;
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        playRequested = false;
        releasePlayer();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    private MediaPlayer newPlayer() {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        // onVideoPrepared is called before playback starts, so the listener sees the player
        // prepared but not yet playing.
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (listener != null) {
                listener.onVideoPrepared();
            }
            if (playRequested) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (listener != null) {
                listener.onVideoEnd();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            updateTransform();
        });
        return mediaPlayer;
    }

    private void prepare() {
        // Without a surface yet, onSurfaceTextureAvailable attaches it later.
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setLooping(looping);
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void updateTransform() {
        // Any zero size would divide by zero below, so the transform waits for both the video size
        // and the layout.
        if (scaleType != ScaleType.CENTER_CROP || videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The texture is stretched to the view; scale it back to the video's aspect ratio, large
        // enough to cover the view, around the centre.
        float scale = Math.max(getWidth() / (float) videoWidth, getHeight() / (float) videoHeight);
        Matrix matrix = new Matrix();
        // View 1000x500, video 640x480: scale is max(1.5625, 1.04) = 1.5625, giving x factor 1.0
        // and y factor 1.5, so the height overflows and is cropped evenly top and bottom.
        matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // The player must let go of the surface before it is released.
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
