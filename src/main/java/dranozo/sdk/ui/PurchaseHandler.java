/*
 * Wraps the caller's purchase callback: each event is forwarded to it first, then the button held
 * by the ProductsHandler is updated. A start shows loading and hearts, a success stops the
 * particles, and a failure shows a short burst of sad particles, restores the text and shows an
 * error dialog unless the user cancelled.
 */
package dranozo.sdk.ui;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.R;

class PurchaseHandler implements GCSubscriptions.PurchaseCallback {
	final ProductsHandler handler;
	final GCSubscriptions.PurchaseCallback callback;
	final ViewGroup container;
	final Activity activity;
	
	PurchaseHandler(ProductsHandler handler, GCSubscriptions.PurchaseCallback callback, ViewGroup container, Activity activity) {
		this.handler = handler;
		this.callback = callback;
		this.container = container;
		this.activity = activity;
	}
	
	@Override
	public void onStart() {

		callback.onStart();
		handler.button.setButtonLoading(true);
		handler.button.startParticles(container, R.drawable.heart, 60000);
	}
	
	@Override
	public void onSuccess() {

		callback.onSuccess();
		// Only the particles stop; the loading state stays on.
		handler.button.endParticles();
	}
	
	@Override
	public void onFailure(String errorCode, String errorMessage, final String originalMessage) {
		
		callback.onFailure(errorCode, errorMessage, originalMessage);
		// A 1000 ms burst; startParticles first ends any running hearts, and with a null container
		// nothing is emitted.
		handler.button.startParticles(container, R.drawable.sad2, 1000);
		handler.button.setButtonLoading(false);
		
		// A user cancellation is matched by its exact code string and produces no log entry or
		// dialog.
		if(!"USER_CANCELED".equals(errorCode)) {
			GCButton.log.error("subscription failure: " + errorCode + " (" + errorMessage + ")");
			
			// The activity supplies the window for the dialog, wrapped in the DranoZoAlertDialog
			// theme.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(activity,
                    R.style.DranoZoAlertDialog)
					);
			
			builder.setTitle("Error").setMessage(originalMessage);
			builder.setPositiveButton("OK", null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
