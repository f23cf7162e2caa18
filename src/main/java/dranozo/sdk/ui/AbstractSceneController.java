/*
 * Wraps an androidx transition Scene inflated from a layout into a parent view. The scene's enter
 * action registers the controller with its activity and calls onEnter, and the exit action
 * unregisters it and calls onExit. go() switches to this scene, sliding from the last shown scene
 * to this one. A static scene id shared by every controller records which scene that was.
 */
package dranozo.sdk.ui;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.annotation.LayoutRes;
import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

public abstract class AbstractSceneController {
    /**
     * Shared by every controller; 0 means no scene has been shown yet, which makes getTransition
     * fall back to a fade.
     */
    private static int fromSceneId;
    protected View root;

    private final Scene scene;
    protected AbstractSceneActivity activity;
    protected SoftInputLayoutAdjuster softInputLayoutAdjuster;
    /**
     * Passed to Slide.addTarget as a view id, so it must match a view in the scene layout for the
     * slides to animate it.
     */
    private final int sceneId;

    public AbstractSceneController(
            final AbstractSceneActivity activity,
            final ViewGroup parent,
            @LayoutRes int layoutId,
            final int sceneId
    ) {
        this.activity = activity;
        // Taken from the activity, so the activity's root view must already be set when a
        // controller is constructed.
        root = activity.getRoot();
        this.sceneId = sceneId;

        // Scene
        scene = Scene.getSceneForLayout(parent, layoutId, root.getContext());

        // Enter
        scene.setEnterAction(() -> {
            fromSceneId = sceneId;
            activity.registerActiveSceneController(AbstractSceneController.this);
            onEnter();
        });

        // Exit
        scene.setExitAction(() -> {
            activity.unregisterActiveSceneController(AbstractSceneController.this);
            onExit();
        });
    }

    protected Resources getResources() {
        return scene.getSceneRoot().getResources();
    }

    public void cleanup() {
        onExit();
    }

    protected void onBackPressed() {
        // Nothing by default
    }

    protected abstract void onEnter();
    protected abstract void onExit();

    public void go() {
        // The transition is built from the previous id before fromSceneId is updated.
        TransitionManager.go(scene, getTransition(fromSceneId, sceneId));
        fromSceneId = sceneId;
    }

    protected Transition getTransition(int fromSceneId, int toSceneId) {
        // Otherwise, going from scene 5 to scene 7, view 5 slides out to the left while view 7
        // slides in from the right, together, over 200 ms.
        if (fromSceneId == 0) return new Fade();

        Transition slideOut = new Slide(Gravity.LEFT);
        slideOut.addTarget(fromSceneId);
        slideOut.setInterpolator(new LinearInterpolator());

        Transition slideIn = new Slide(Gravity.RIGHT);
        slideIn.addTarget(toSceneId);
        slideIn.setInterpolator(new LinearInterpolator());

        return new TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(slideOut)
                .addTransition(slideIn)
                .setDuration(200);
    }
}
