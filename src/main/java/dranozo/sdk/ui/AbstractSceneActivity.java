/*
 * Activity base for screens built from scene controllers. It tracks which controllers are
 * currently entered and owns a SoundPool for three sound effects. It also routes
 * startActivityForResult results to per-call callbacks. didCreate, which GCActivity.onCreate calls
 * after the layout is set, builds the pool and loads the sounds, and onDestroy cleans up the
 * scenes before releasing the pool.
 */
package dranozo.sdk.ui;

import android.content.Intent;
import android.media.SoundPool;

import androidx.annotation.Nullable;

import dranozo.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract base class for an Activity that draws itself through Scenes therein.
 */
public abstract class AbstractSceneActivity extends GCActivity {
    /**
     * Filled by each controller's enter action and emptied by its exit action; registering the
     * same controller twice adds it once.
     */
    protected List<AbstractSceneController> currentScenes = new ArrayList<>();

    private int fxCoinLand;
    private int fxCoinInsert;
    private int fxWoosh;
    private SoundPool soundPool;

    /**
     * Maps request codes to callbacks; an entry is removed when its result arrives.
     */
    private HashMap<Integer, IActivityResultCallback> _activityCallbacks = new HashMap<>();
    /**
     * Incremented before each launch, so the first request code used is 1.
     */
    private int code;

    @Override
    protected void didCreate() {
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();

        // The returned IDs are what the play methods below pass to the pool.
        fxCoinLand = soundPool.load(this, R.raw.coin_land, 1);
        fxCoinInsert = soundPool.load(this, R.raw.coin_insert3, 1);
        fxWoosh = soundPool.load(this, R.raw.woosh, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cleanup runs each controller's onExit without unregistering it, so the list is cleared
        // afterwards.
        for (AbstractSceneController scene : currentScenes) {
            scene.cleanup();
        }
        currentScenes.clear();
        soundPool.release();
    }

    @Override
    public void onBackPressed() {
        // Back is delegated only when exactly one scene is active. This override never calls
        // GCActivity.onBackPressed, so default back handling does not run here.
        if (currentScenes.size() == 1) {
            currentScenes.get(0).onBackPressed();
        }
    }

    void registerActiveSceneController(AbstractSceneController sceneController) {
        if (currentScenes.contains(sceneController)) {
            return;
        }
        currentScenes.add(sceneController);
    }

    void unregisterActiveSceneController(AbstractSceneController sceneController) {
        currentScenes.remove(sceneController);
    }

    // =============================
    // 		SOUNDS!
    // =============================
    public void playFxCoinLand() {
        // Full volume on both channels, priority 1, no loop, normal playback rate.
        soundPool.play(fxCoinLand, 1, 1, 1, 0, 1);
    }

    public void playFxCoinInsert() {
        soundPool.play(fxCoinInsert, 1, 1, 1, 0, 1);
    }

    public void playFxWoosh() {
        soundPool.play(fxWoosh, 1, 1, 1, 0, 1);
    }


    // =============================
    // 		startActivityForResult/callback
    // =============================
    public void startActivityForResult(Intent intent, IActivityResultCallback callback) {
        ++code;
        _activityCallbacks.put(code, callback);
        startActivityForResult(intent, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Removing the entry makes each callback fire at most once; codes with no entry are
        // ignored.
        IActivityResultCallback callback = _activityCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }

    public interface IActivityResultCallback {
        void onResult(int resultCode, Intent data);
    }
}
