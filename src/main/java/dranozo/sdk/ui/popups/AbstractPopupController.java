/*
 * Base class for popup scenes shown in a scene activity's container. go builds the subclass layout
 * as a transition scene and wires its enter and exit actions to onEnter and onExit. It fades in
 * the window shade when no popup scene was showing, then animates the switch. A static
 * fromSceneId, shared by every controller, holds the last scene id, with 0 meaning none. close
 * fades the shade out, switches to an empty scene and, after 2 seconds, resets fromSceneId and
 * closes the activity.
 */
package dranozo.sdk.ui.popups;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.transition.Scene;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.popups.scenes.EmptySceneController;

public abstract class AbstractPopupController {
   protected AbstractSceneActivity activity;

   /**
    * Set by close() when it is called before go(); go() replays it once the scene is shown.
    */
   private GCActivity.ClosedCallback _closeImmediately;

   protected Scene scene;
   private static int fromSceneId;

   protected Resources getResources() {
      return scene.getSceneRoot().getResources();
   }

   public void cleanup() {
      onExit(scene);
   }

   protected void onBackPressed() {

   }

   abstract protected int getSceneId();

   abstract protected int getLayoutId();

   abstract protected void onEnter(Scene scene);

   abstract protected void onExit(Scene scene);

   public final void go(AbstractSceneActivity activity) {
      this.activity = activity;

      scene = Scene.getSceneForLayout(activity.getRoot().findViewById(R.id.scenesContainer), getLayoutId(), activity);
      scene.setEnterAction(() -> {
         fromSceneId = getSceneId();
         onEnter(scene);
      });
      scene.setExitAction(() -> onExit(scene));

      // The shade fades in only when opening from no popup scene, so moving between popups leaves
      // it as it is.
      if (fromSceneId == 0) {
         View shade = activity.getRoot().findViewById(R.id.gc_window_shade);
         shade.setAlpha(0);
         shade.animate().alpha(1).setDuration(500).start();
      }
      TransitionManager.go(scene, getTransition(fromSceneId, getSceneId()));
      fromSceneId = getSceneId();

      if (_closeImmediately != null) {
         close(_closeImmediately);
      }
   }

   public void close(GCActivity.ClosedCallback callback) {
      // not shown yet: close as soon as go() runs
      if (activity == null) {
         _closeImmediately = callback;
         return;
      }

      View shade = activity.getRoot().findViewById(R.id.gc_window_shade);
      shade.animate().alpha(0).setDuration(2000).start();

      // Switching to the empty scene runs this scene's exit action and slides it away while the
      // shade fades.
      new EmptySceneController().go(activity);
      // The next popup activity starts again from no popup scene.
      scene.getSceneRoot().postDelayed(()->{
         fromSceneId = 0;
         activity.close(false, callback);
      }, 2000);
   }

   /**
    * From no scene (id 0) a default Slide is used. Between scenes, the old one slides out toward
    * the bottom and the new one slides in from the top, together over 200 ms, each targeted by its
    * scene id.
    */
   protected Transition getTransition(int oldSceneId, int newSceneId) {
      if (oldSceneId == 0) {
         return new Slide();
      }

      Slide outgoing = new Slide(Gravity.BOTTOM);
      outgoing.addTarget(oldSceneId);
      outgoing.setInterpolator(new LinearInterpolator());

      Slide incoming = new Slide(Gravity.TOP);
      incoming.addTarget(newSceneId);
      incoming.setInterpolator(new LinearInterpolator());

      return new TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER).addTransition(outgoing).addTransition(incoming).setDuration(200);
   }
}
