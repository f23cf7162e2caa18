/*
 * Button that sets a shine drawable as its foreground each time it is attached to a window, only
 * on API 23 and above, where View.setForeground exists.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import dranozo.sdk.ui.GCButton;

public class ShiningButton extends AppCompatButton {
   public ShiningButton(Context context) {
      super(context);
   }

   public ShiningButton(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ShiningButton(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         setForeground(new GCButton.Shine(getResources()));
      }
   }
}
