/*
 * Popup scene with no content and no enter or exit work. close() switches to it so the current
 * popup scene can transition away before the activity closes.
 */
package dranozo.sdk.ui.popups.scenes;

import androidx.transition.Scene;

import dranozo.sdk.R;
import dranozo.sdk.ui.popups.AbstractPopupController;

public class EmptySceneController extends AbstractPopupController {
   @Override
   protected int getSceneId() {
      return R.id.empty;
   }

   @Override
   protected int getLayoutId() {
      return R.layout.gc_empty;
   }

   @Override
   protected void onEnter(Scene scene) {

   }

   @Override
   protected void onExit(Scene scene) {

   }
}
