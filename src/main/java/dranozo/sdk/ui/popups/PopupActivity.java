/*
 * Activity that hosts one popup controller. Launch stores the controller on the new instance
 * through the launch callback, and didCreate expects it to be set. didCreate turns off the pending
 * window animation, installs the icon window, then starts the controller.
 */
package dranozo.sdk.ui.popups;

import android.app.Activity;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.GCActivity;

public class PopupActivity extends AbstractSceneActivity {
   private AbstractPopupController rootController;

   public PopupActivity() {
   }

   public static void Launch(Activity parent, AbstractPopupController popupController) {
      GCActivity.launch(parent, PopupActivity.class, R.layout.gc_popupbackground, popupActivity -> {
         popupActivity.rootController = popupController;
      }
      );
   }

   @Override
   protected void didCreate() {
      super.didCreate();
      overridePendingTransition(0,0);
      DranoZo.iconWindow.installInActivity(this);

      rootController.go(this);
   }

   @Override
   public void onPointerCaptureChanged(boolean hasCapture) {

   }
}
