/*
 * Handles the product lookup started by GCButton.makeSubscriptionButton. When products arrive, it
 * picks one, writes its price line into the button and arms a click listener that starts the
 * purchase with a PurchaseHandler. On error, it shows the message and arms a click that reruns
 * makeSubscriptionButton, which starts a fresh lookup. The constructor keeps every argument of
 * that call so the retry repeats it unchanged.
 */
package dranozo.sdk.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.billingclient.api.SkuDetails;

import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.R;

import java.util.HashMap;

class ProductsHandler implements GCSubscriptions.ProductsCallback {

	ProductsHandler(
		GCButton button, 
		GCSubscriptions subscriptions, 
		String caption, 
		RelativeLayout button_layout, 
		GCSubscriptions.PurchaseCallback callback,
		ViewGroup container, 
		Activity activity, 
		String productid,
		boolean replacesThisButton) {

		this.button = button;
		this.subscriptions = subscriptions;
		this.caption = caption;
		this.button_layout = button_layout;
		this.callback = callback;
		this.container = container;
		this.activity = activity;
		this.productid = productid;
		this.replacesThisButton = replacesThisButton;
	}

	final GCButton button;
	final GCSubscriptions subscriptions;
	final String caption;
	final RelativeLayout button_layout;
	final GCSubscriptions.PurchaseCallback callback;
	final Activity activity;
	final String productid;
	final ViewGroup container;
	final boolean replacesThisButton;
	
	@Override
	public void onProducts(HashMap<String, SkuDetails> productDetails) {
		final SkuDetails product = subscriptions.pickProduct(productDetails);
		// A null pick is shown as store unreachable, and the click listener is left as it was.
		if(product == null) {
			// error!
			button.setButtonText(button.getResources().getString(R.string.play_store_unreachable), button.getResources().getString(R.string.try_again_later), true);
			return;
		}

		String priceString;
		// An empty free-trial period means no trial. Otherwise both periods go through getPeriod,
		// e.g. a "P7D" trial followed by "P1M" billing.
		if(!("".equals(product.getFreeTrialPeriod()))) {
			priceString = button.getResources().getString(R.string.productprice_first_1_free_then_2_per_3, button.getPeriod(product.getFreeTrialPeriod()), product.getPrice(), button.getPeriod(product.getSubscriptionPeriod()));
		} else {
			priceString = button.getResources().getString(R.string.productprice_1_per_2, product.getPrice(), button.getPeriod(product.getSubscriptionPeriod()));
		}
		button.setButtonText(caption, priceString, false);
		// This replaces any earlier listener, so every new product result rebinds the click.
		button_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The callback is notified and the button put into loading before buy is called;
				// hearts are emitted for up to 60 s unless PurchaseHandler stops or replaces them.
				callback.onStart();
				button.setButtonLoading(true);
				button.startParticles(container, R.drawable.heart, 60000);
				subscriptions.buy(activity, product, new PurchaseHandler(ProductsHandler.this, callback, container, activity), productid);
			}
		});			
	}
	
	@Override
	public void onError(String errorCode, String errorMessage, final String originalMessage) {
		// The store's original message becomes the main line, with a tap-to-retry hint below.
		button.setButtonText(originalMessage, button.getResources().getString(R.string.tap_to_retry), true);
		button_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The retry shows the loading price again and requests products anew with a new
				// handler.
				button.makeSubscriptionButton(productid, caption, activity, subscriptions, replacesThisButton, callback);
			}
		});
	}
}
