/*
 * Plays a MediaPlayer's video inside a GLSurfaceView by drawing its frames as an OpenGL ES 2
 * texture. setVideoURI stores the source, and start then runs prepare, which on the first call
 * creates the player and the renderer, then sets the data source and prepares asynchronously; the
 * prepared listener starts playback only while the play flag is still set. On the GL thread the
 * renderer's onSurfaceCreated builds the shaders and an external texture, and hands the player a
 * Surface backed by that texture. Frame-available notifications set a flag under a shared lock,
 * and onDrawFrame consumes it before drawing a full-viewport quad. setVideoSize supplies the size
 * that onMeasure reports and onSurfaceChanged uses for the viewport, and detaching from the window
 * releases the player.
 */
package dranozo.sdk.ui.ads;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES10;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;

import dranozo.sdk.utilities.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CustomVideoView extends GLSurfaceView
{
    Log log = new Log("CustomVideoView");

    /**
     * Set after the first GL error and never cleared here, so checkGlError logs at most one error
     * for the life of the view.
     */
    private boolean glErrorLogged;

    public CustomVideoView(Context context)
    {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
    }

    /**
     * Read by the prepared listener; stopPlayback clears it so a player still preparing does not
     * start.
     */
    private boolean play;
    private Uri uri;

    private MediaPlayer _mediaPlayer;
    private MediaPlayer.OnCompletionListener onCompletion;
    private MediaPlayer.OnInfoListener onInfo;

    /**
     * The player and renderer are created only on the first call, since GLSurfaceView accepts
     * setRenderer once and needs the EGL version and config set before it. Later calls only set a
     * new data source and prepare again, which requires setVideoURI to have reset the player
     * first.
     */
    private void prepare() throws IOException
    {
        if (_mediaPlayer == null) {
            log.debug("Preparing Mediaplayer!");

            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnPreparedListener((MediaPlayer mp) -> {
                log.debug("Mediaplayer prepared!");
                if (play)
                    mp.start();
            });
            _mediaPlayer.setOnInfoListener((MediaPlayer mp, int what, int extra) -> {
                log.debug("Got Info");
                if (onInfo != null)
                    onInfo.onInfo(mp, what, extra);
                return false;
            });
            // The listener is cleared after it fires, so completion is reported once unless a new
            // listener is set.
            _mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> {
                if (onCompletion != null)
                    onCompletion.onCompletion(mp);
                onCompletion = null;
            });

            log.debug("Creating renderer");
            VideoRenderer renderer = new VideoRenderer();
            setEGLContextClientVersion(2);
            setEGLConfigChooser(8, 8, 8, 8, 0, 0);
            SurfaceHolder holder = getHolder();
            holder.setFormat(PixelFormat.RGBA_8888);

            setRenderer(renderer);
        }

        log.debug("Setting data source to " + uri);
        _mediaPlayer.setDataSource(getContext(), uri, new HashMap<String, String>());
        log.debug("Requesting async prepare!");
        _mediaPlayer.prepareAsync();
    }

    private void checkGlError(String op)
    {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR && !glErrorLogged) {
            log.error(op + ": glError " + error);
            glErrorLogged = true;
        }
    }

    /**
     * Start at 1 so onMeasure reports a non-zero size before setVideoSize is called.
     */
    private int width = 1;
    private int height = 1;
    private int windowWidth, windowHeight;
    private int centerX, centerY, radius;

    /**
     * reset returns an existing player to its idle state so prepare can give it a new data source;
     * play is cleared until start is called again.
     */
    public void setVideoURI(Uri uri)
    {
        if (_mediaPlayer != null)
            _mediaPlayer.reset();
        play = false;
        this.uri = uri;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener)
    {
        onCompletion = onCompletionListener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener)
    {
        onInfo = onInfoListener;
    }

    /**
     * Can throw IOException from setDataSource inside prepare.
     */
    public void start() throws IOException
    {
        play = true;
        prepare();
    }

    /**
     * isPlaying is checked first so stop is only called on a player that is actually playing.
     */
    public void stopPlayback()
    {
        play = false;
        if (_mediaPlayer != null && _mediaPlayer.isPlaying())
            _mediaPlayer.stop();
    }

    /**
     * The view leaves the window when its screen closes, so the player is released here.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (_mediaPlayer != null)
            _mediaPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        log.debug("surfaceCreated");

        // Do this last: It might actually start drawing!
        super.surfaceCreated(holder);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The sizes in the parent's measure specs are used only when a size is zero. Otherwise the
        // view always reports the size last given to setVideoSize.
        if (width == 0)
            width = MeasureSpec.getSize(widthMeasureSpec);
        if (height == 0)
            height = MeasureSpec.getSize(heightMeasureSpec);

        // Example: if setVideoSize passed a zero width and the parent's measure spec gives 720,
        // width becomes 720; if that spec is also 0, width falls back to 1.
        if (width == 0)
            width = 1;
        if (height == 0)
            height = 1;

        // Any unset window size defaults to the measured video size.
        if (windowWidth == 0)
            windowWidth = width;
        if (windowHeight == 0)
            windowHeight = height;

        log.debug("Measured size to " + width + "x" + height);
        setMeasuredDimension(width, height);
    }

    /**
     * Only stores the values; a new measure pass is needed for them to take effect, which the
     * activity triggers by calling requestLayout on the container.
     */
    public void setVideoSize(int videoWidth, int videoHeight, int windowWidth, int windowHeight, int cx, int cy, int radius)
    {
        width = videoWidth;
        height = videoHeight;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.centerX = cx;
        this.centerY = cy;
        this.radius = radius;
        log.debug("Video size set explicitly to " + width + "x" + height);
    }

    // Renders the MediaPlayer output through an external OES texture
    private class VideoRenderer implements Renderer
    {
        /**
         * Four vertices of five floats each: a position covering clip space from -1 to 1 and a
         * texture coordinate from 0 to 1. Drawn as a triangle strip, they fill the viewport.
         */
        private final float[] vertices = {
            // X, Y, Z U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
        };

        final CustomVideoView videoView = CustomVideoView.this;

        private FloatBuffer vertexBuffer;
        /**
         * Guards frameAvailable and the texture update, because the frame-available callback and
         * onDrawFrame can run on different threads.
         */
        private final Object lock = new Object();

        private float[] mvpMatrix = new float[16];
        /**
         * Holds the texture transform; it stays the identity until the first frame supplies one
         * from the SurfaceTexture.
         */
        private float[] stMatrix = new float[16];

        private int program;
        private int textureId;
        private int stMatrixHandle;
        private int mvpMatrixHandle;
        private int positionHandle;
        private int textureCoordHandle;

        private SurfaceTexture surfaceTexture;
        private boolean frameAvailable = false;

        public VideoRenderer()
        {
            videoView.log.debug("Creating simple video renderer!");

            // GL reads vertex data from a direct buffer in native byte order; 20 floats at 4 bytes
            // each give 80 bytes.
            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

            // Copy buffer to vertexBuffer
            vertexBuffer.put(vertices).position(0);
            Matrix.setIdentityM(stMatrix, 0);
        }

        private int getUniformLocation(String name)
        {
            int location = GLES20.glGetUniformLocation(program, name);
            videoView.checkGlError("glGetUniformLocation " + name);
            if (stMatrixHandle == -1) {
                throw new RuntimeException("Could not get attrib location for " + name);
            }
            return location;
        }

        private int getAttribLocation(String name)
        {
            int location = GLES20.glGetAttribLocation(program, name);
            videoView.checkGlError("glGetAttribLocation " + name);
            if (location == -1) {
                throw new RuntimeException("Could not get attrib location for " + name);
            }
            return location;
        }

        /**
         * Runs on the GL thread after the texture exists, and reads _mediaPlayer, which prepare
         * creates before calling setRenderer.
         */
        private void setupSurface()
        {
            synchronized (lock) {
                videoView.log.debug("Creating texture surface");
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setOnFrameAvailableListener((SurfaceTexture st) -> {
                    synchronized (lock) {
                        frameAvailable = true;
                    }
                });

                Surface surface = new Surface(surfaceTexture);
                videoView._mediaPlayer.setSurface(surface);
                surface.release();
                // Cleared inside the lock so no frame is consumed before the player has produced
                // one for this surface.
                frameAvailable = false;
            }
        }

        /**
         * Loads a shader, returning the handle to the shader if successful; 0 otherwise.
         *
         * @param shaderType The shader type.
         * @param source     The shader source code.
         * @return The shader handle.
         */
        private int loadShader(int shaderType, String source)
        {
            int shader = GLES20.glCreateShader(shaderType);
            if (shader != 0) {
                GLES20.glShaderSource(shader, source);
                GLES20.glCompileShader(shader);

                int[] compiled = new int[1];
                GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
                if (compiled[0] == 0) {
                    videoView.log.error("Could not compile shader " + shaderType + ":");
                    videoView.log.error(GLES20.glGetShaderInfoLog(shader));
                    GLES20.glDeleteShader(shader);
                    shader = 0;
                }
            }
            return shader;
        }

        /**
         * Create a program using the vertex and fragment shaders provided.
         *
         * @param vShader The vertex shader source code.
         * @param fShader The fragment shader source code.
         * @return The program handle.
         */
        private int createProgram(String vShader, String fShader)
        {
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vShader);
            if (vertexShader == 0) {
                return 0;
            }

            int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fShader);
            if (pixelShader == 0) {
                return 0;
            }

            int program = GLES20.glCreateProgram();
            if (program != 0) {
                GLES20.glAttachShader(program, vertexShader);
                videoView.checkGlError("glAttachShader");
                GLES20.glAttachShader(program, pixelShader);
                videoView.checkGlError("glAttachShader");
                GLES20.glLinkProgram(program);
                int[] linkStatus = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                if (linkStatus[0] != GLES20.GL_TRUE) {
                    videoView.log.error("Could not link program: ");
                    videoView.log.error(GLES20.glGetProgramInfoLog(program));
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
            }
            return program;
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            synchronized (lock) {
                if (frameAvailable) {
                    // updateTexImage must run on the thread that owns the GL context, which is
                    // this draw callback; the matrix from getTransformMatrix maps the quad's
                    // texture coordinates onto the current frame.
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(stMatrix);
                    frameAvailable = false;
                }
            }

            // Set the background frame color
            GLES20.glClearColor(0.0f, 1.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glUseProgram(program);
            videoView.checkGlError("glUseProgram");

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

            vertexBuffer.position(0);
            // The stride of 20 bytes is 5 floats; positions are 3 floats from offset 0, and
            // texture coordinates are 2 floats starting at position 3.
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
            videoView.checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(positionHandle);
            videoView.checkGlError("glEnableVertexAttribArray maPositionHandle");

            vertexBuffer.position(3);
            GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
            videoView.checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(textureCoordHandle);
            videoView.checkGlError("glEnableVertexAttribArray maTextureHandle");

            Matrix.setIdentityM(mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            videoView.checkGlError("glDrawArrays");

            // Blocks until the GL commands for this frame have completed.
            GLES20.glFinish();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            videoView.log.debug("VideoSurface changed size to " + width + "x" + height);
            videoView.log.debug("Setting viewport to " + CustomVideoView.this.width + "x" + CustomVideoView.this.height);
            // The viewport uses the size stored by setVideoSize and onMeasure, not the surface
            // size passed to this method.
            GLES10.glViewport(0, 0, CustomVideoView.this.width, CustomVideoView.this.height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            videoView.log.debug("VideoSurface created - setting up GL" + config);

            String vertexShader = "" +
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n";

            String fragmentShader = "" +
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vScreenCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "  vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                "  gl_FragColor = color;\n" +
                "}\n";

            // If the program fails to build, setup stops here: no texture or Surface is created,
            // and the player receives no output surface.
            program = createProgram(vertexShader, fragmentShader);
            if (program == 0) {
                return;
            }
            // getAttribLocation throws a RuntimeException when the program has no attribute by
            // that name.
            positionHandle = getAttribLocation("aPosition");
            textureCoordHandle = getAttribLocation("aTextureCoord");
            mvpMatrixHandle = getUniformLocation("uMVPMatrix");
            stMatrixHandle = getUniformLocation("uSTMatrix");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);

            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            videoView.checkGlError("glBindTexture mTextureID");

            // External OES textures cannot use mipmaps, so only NEAREST and LINEAR filtering are
            // available for them.
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            setupSurface();
        }
    }
}
