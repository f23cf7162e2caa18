/*
 * Wraps Google Play Billing for subscriptions: it connects the billing client on demand, loads
 * subscription SKU details from the configured product IDs, launches purchases, and sends purchase
 * tokens to the backend through GCConnection before acknowledging them. Every public path reaches
 * the client through getConnectedClient, which queues callbacks under syncLock while a single
 * connect chain runs. At most one purchase is tracked at a time, in currentPurchase,
 * currentPurchaseArgs and buyActivity. buy sets these three, and onPurchasesUpdated or a
 * connection error ends them through callAndClearCurrentPurchaseCallback, which reports the result
 * and clears all three. After the backend replies, GCState.isFullMember() decides whether a
 * purchase succeeded, and the product map is cached after the first successful query.
 */
package dranozo.sdk;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.streamconnection.GCConnection;
import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class GCSubscriptions implements PurchasesUpdatedListener
{
	// Receives either the SKU-keyed product map or an error as a machine code, a debug reason and
	// user-facing text.
	public interface ProductsCallback
	{
		void onProducts(HashMap<String, SkuDetails> products);

		void onError(String errorCode, String errorReason, String humanError);
	}

	// Predicate that filter applies to each SKU in turn.
	public interface CheckProduct
	{
		boolean checkProduct(SkuDetails sku);
	}

	// buy calls onStart synchronously, before connecting; afterwards at most one of onSuccess or
	// onFailure runs, and then the callback is dropped.
	public interface PurchaseCallback
	{
		void onStart();
		void onSuccess();
		void onFailure(String errorCode, String errorReason, String humanError);
	}


	private static final Log log = new Log("Subscriptions", true, true, true);

	// Replaces "$package" in configured product IDs and is sent along with each receipt.
	private String packageName;
	private BillingClient billingClient;
	private final GCConnection dranozoConnection;
	// Null until a SKU query succeeds; after that getProducts returns this map directly without
	// querying again.
	private HashMap<String, SkuDetails> products = null;
	private Activity buyActivity;
	// Static, so one lock is shared by every instance; it guards awaitingClient.
	private static final Object syncLock = new Object();
	// Non-null only while a connect chain is in progress; it holds the callbacks to notify when
	// that chain finishes.
	private ArrayList<ClientCallback> awaitingClient = null;
	private PurchaseCallback currentPurchase = null;
	// Flat key/value event arguments for the purchase in progress, reused when tracking its
	// success or failure.
	private ArrayList<Object> currentPurchaseArgs;

	public GCSubscriptions(Context context, GCConnection connection)
	{
		this.packageName = context.getPackageName();
		this.dranozoConnection = connection;

		// setListener(this) routes every purchase result from the billing flow to
		// onPurchasesUpdated.
		this.billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();

		// Prefetches products so the cache may already be filled before pickProduct or buy need
		// it; the results are ignored here.
		getProducts(new ProductsCallback()
		{
			@Override
			public void onProducts(HashMap<String, SkuDetails> products)
			{
			}

			@Override
			public void onError(String errorCode, String errorReason, String humanError)
			{
			}
		});
	}

	private interface ClientCallback
	{
		void onClientReady(BillingClient client);

		void onError(String errorCode, String errorReason, String humanError);
	}

	// If the client is ready, the callback runs at once on the caller's thread; otherwise it waits
	// for the shared connection attempt.
	private void getConnectedClient(final ClientCallback callback)
	{
		if (billingClient.isReady())
		{
			if (billingClient.isReady())
			{
				callback.onClientReady(billingClient);
				return;
			}
		}

		synchronized (syncLock)
		{
			// A second caller that arrives while a connection is in progress only appends its
			// callback, so connect runs once per chain.
			boolean connecting = awaitingClient != null;
			if (!connecting)
			{
				awaitingClient = new ArrayList<>();
			}
			// A null callback still starts a connection but is not queued.
			if (callback != null)
			{
				awaitingClient.add(callback);
			}
			if (!connecting)
			{
				// Three retries means up to four startConnection attempts in total, one after
				// another with no delay. Started once queued: billing can answer at once.
				connect(3);
			}
		}
	}

	// On a failed setup, retries by recursing from the setup callback; only the final failure
	// reaches the waiters.
	private void connect(final int retriesLeft)
	{
		log.debug("connecting to billing service with " + retriesLeft + " retries left.");

		this.billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					log.debug("ready: " + billingClient.isReady());
					log.debug("subscriptions supported: " + isSubscriptionsSupported());
					// Diagnostic logging only; the purchase list read here is not used.
					log.debug("purchased =" + billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());

					synchronized (syncLock)
					{
						if (awaitingClient != null)
						{
							for (ClientCallback callback : awaitingClient)
							{
								callback.onClientReady(billingClient);
							}
						}
						// Resetting to null lets the next getConnectedClient start a new chain.
						awaitingClient = null;
					}
				}
				else
				{
					// Trace: connect(3) fails, then connect(2), connect(1) and connect(0) run; if
					// connect(0) also fails, the else branch below runs.
					if (retriesLeft > 0)
					{
						connect(retriesLeft - 1);
					}
					else
					{
						synchronized (syncLock)
						{
							if (awaitingClient != null)
							{
								for (ClientCallback callback : awaitingClient)
								{
									// Each waiter gets the code and debug message of the last
									// failed attempt.
									callback.onError(getErrorCode(billingResult), billingResult.getDebugMessage(), "Could not connect to Google Play");
								}
							}

							awaitingClient = null;
						}
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected()
			{
			}
		});
	}

	// Maps known response codes to their constant names; any other code yields "UNKNOWN_CODE"
	// followed by the number.
	private String getErrorCode(final BillingResult billingResult)
	{
		int c = billingResult.getResponseCode();
		switch (c)
		{
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				return "SERVICE_TIMEOUT";

			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				return "FEATURE_NOT_SUPPORTED";

			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				return "SERVICE_DISCONNECTED";

			case BillingClient.BillingResponseCode.OK:
				return "OK";

			case BillingClient.BillingResponseCode.USER_CANCELED:
				return "USER_CANCELED";

			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				return "SERVICE_UNAVAILABLE";

			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				return "BILLING_UNAVAILABLE";

			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				return "ITEM_UNAVAILABLE";

			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				return "DEVELOPER_ERROR";

			case BillingClient.BillingResponseCode.ERROR:
				return "ERROR";

			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				return "ITEM_ALREADY_OWNED";

			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				return "ITEM_NOT_OWNED";

			default:
				return "UNKNOWN_CODE" + billingResult.getResponseCode();
		}
	}

	// Groups response codes into user-facing messages; USER_CANCELED and every unlisted code fall
	// to the default, which shows the raw number.
	private String getHumanError(final BillingResult billingResult)
	{
		int c = billingResult.getResponseCode();
		switch (c)
		{
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				return "Google Play billing is unavailable.";

			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				return "Temporarily disconnected from Google Play, try again later.";

			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				return "Sorry, the feature is not supported on this device.";

			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				return "It seems you've already bought this item.";

			default:
				return "Unable to complete purchase (" + billingResult.getResponseCode() + ")";
		}
	}

	// Does nothing when no purchase is pending, because the callee checks currentPurchase.
	private void endCurrentPurchase(final String errorCode, final String errorReason, final String humanError)
	{
		callAndClearCurrentPurchaseCallbackOnUI(errorCode, errorReason, humanError);
	}


	// Builds alternating key and value entries in the form passed to track; for example, a null
	// product, sku "x" and a null referral give ["Unknown SKU", "x"].
	private ArrayList<Object> buildPurchaseArgsFromSKU(final String sku, SkuDetails product, String referralByElement)
	{
		final ArrayList<Object> args = new ArrayList<>();

		if (product != null)
		{
			args.add("Currency");
			args.add(product.getPriceCurrencyCode());

			args.add("Product Price");
			args.add(product.getPrice());

			args.add("Product Identifier");
			args.add(product.getSku());

			args.add("Product Name");
			args.add(product.getTitle());

			args.add("Subscription Duration");
			args.add(product.getSubscriptionPeriod());

			args.add("Trial Length");
			args.add(product.getFreeTrialPeriod());
		}
		else
		{
			args.add("Unknown SKU");
			args.add(sku);
		}
		if (referralByElement != null)
		{
			args.add("Subscription Referral Element");
			args.add(referralByElement);
		}

		return args;
	}

	// When buy stored an activity, the callback is posted to that activity's UI thread, so it may
	// run after this method returns.
	private void callAndClearCurrentPurchaseCallbackOnUI(final String errorCode, final String errorReason, final String humanError)
	{
		if (buyActivity != null)
		{
			buyActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					callAndClearCurrentPurchaseCallback(errorCode, errorReason, humanError);
				}
			});
		}
		else
		{
			callAndClearCurrentPurchaseCallback(errorCode, errorReason, humanError);
		}
	}

	// A null errorCode means success; a failure is first tracked with the purchase arguments plus
	// the error code and reason.
	private void callAndClearCurrentPurchaseCallback(final String errorCode, final String errorReason, final String humanError)
	{
		if (currentPurchase != null)
		{
			if (errorCode == null)
			{
				currentPurchase.onSuccess();
			}
			else
			{
				ArrayList<Object> args = new ArrayList<>();
				if (currentPurchaseArgs != null)
				{
					args.addAll(currentPurchaseArgs);
				}
				args.add("Error Code");
				args.add(errorCode);
				args.add("Error Reason");
				args.add(errorReason);
				DranoZo.events().track("Subscription Purchase Failed", args.toArray());

				currentPurchase.onFailure(errorCode, errorReason, humanError);
			}
			// Clearing all three makes later calls no-ops until the next buy.
			currentPurchaseArgs = null;
			currentPurchase = null;
			buyActivity = null;
		}
	}

	// Finds subscriptions that Play reports as purchased while GCState says the user is not a full
	// member, and sends each one to the backend; no purchase callback is involved.
	public void checkForNewPurchases()
	{
		getConnectedClient(new ClientCallback()
		{
			@Override
			public void onClientReady(BillingClient client)
			{
				Purchase.PurchasesResult r = client.queryPurchases(BillingClient.SkuType.SUBS);
				// A purchase is sent only when the query succeeds and the user is not already a
				// full member.
				if ((r.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) && !GCState.isFullMember())
				{
					for (final Purchase p : r.getPurchasesList())
					{
						if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						{
							log.info("Found a purchase while not subscribed. Checking with backend. " + p.getPurchaseToken());
							// Only the first SKU of the purchase is sent with its token.
							dranozoConnection.sendReceipt(packageName, p.getSkus().get(0), p.getPurchaseToken(), new GCConnection.TransactionListener()
							{
								@Override
								public void onReceiptProcessed(String transactionId, GCConnection.TransactionListener.Result result)
								{
									// Acknowledges once the backend replies, whatever the result
									// argument says.
									if (!p.isAcknowledged())
									{
										AcknowledgePurchaseParams acknowledgePurchaseParams =
												AcknowledgePurchaseParams.newBuilder()
														.setPurchaseToken(p.getPurchaseToken())
														.build();
										billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
										{
											@Override
											public void onAcknowledgePurchaseResponse(BillingResult billingResult)
											{

											}
										});
									}
								}
							});
						}

					}
				}
			}

			@Override
			public void onError(String errorCode, String errorReason, String humanError)
			{

			}
		});
	}

	// Order: end any earlier purchase, record the new callback and its event arguments, track the
	// attempt, call onStart, store the activity, then connect and launch; the outcome arrives
	// through onPurchasesUpdated.
	public void buy(final Activity activity, final SkuDetails sku, final PurchaseCallback callback, String referralByElement)
	{
		// A callback left pending from an earlier buy receives an ABORTED failure; nothing happens
		// if none is pending.
		endCurrentPurchase("ABORTED", "The current purchase was aborted", "The purchase was aborted");

		currentPurchase = callback;
		currentPurchaseArgs = buildPurchaseArgsFromSKU(sku.getSku(), sku, referralByElement);
		DranoZo.events().track("Subscription Purchase Attempt", currentPurchaseArgs.toArray());

		callback.onStart();

		// Stored so that ending this purchase can post its callback to the activity's UI thread.
		buyActivity = activity;

		getConnectedClient(new ClientCallback()
		{
			@Override
			public void onClientReady(BillingClient client)
			{
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
				billingClient.launchBillingFlow(activity, billingFlowParams);
			}

			@Override
			public void onError(String errorCode, String errorReason, String humanError)
			{
				endCurrentPurchase(errorCode, errorReason, humanError);
			}
		});
	}

	public boolean isSubscriptionsSupported()
	{
		return this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
	}


	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		log.debug("Purchase updated " + billingResult.getResponseCode());

		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			for (final Purchase p : purchases)
			{
				if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
				{
					log.debug("Sending receipt to backend " + p.getPurchaseToken());

					final Object[] args;
					// When no buy is being tracked, arguments are rebuilt from the cached product
					// if one is known, tagged with "(No purchase?)" as the referral.
					if (currentPurchaseArgs != null)
					{
						args = currentPurchaseArgs.toArray();
					}
					else
					{
						log.error("Received a purchase confirmation but have no pending purchases!");

						String sku = p.getSkus().get(0);
						SkuDetails product = products == null ? null : products.get(sku);
						args = buildPurchaseArgsFromSKU(sku, product, "(No purchase?)").toArray();
					}

					DranoZo.events().track("Subscription Purchased", args);

					dranozoConnection.sendReceipt(packageName, p.getSkus().get(0), p.getPurchaseToken(), new GCConnection.TransactionListener()
					{
						@Override
						public void onReceiptProcessed(String transactionId, GCConnection.TransactionListener.Result result)
						{
							log.debug("Backend responded to receipt with " + result);
							GCEventLog events = DranoZo.events();
							// Whether the purchase succeeded is judged by GCState.isFullMember()
							// after the backend replies, not by the result argument.
							events.track(GCState.isFullMember() ? "Subscription Receipt Validated" : "Subscription Receipt Rejected", args);

							if (GCState.isFullMember())
							{
								callAndClearCurrentPurchaseCallbackOnUI(null, null, null);
							}
							else
							{
								// billingResult is OK on this path, so the failure code is "OK"
								// and the human text is the default "Unable to complete purchase
								// (0)".
								endCurrentPurchase(getErrorCode(billingResult), billingResult.getDebugMessage(), getHumanError(billingResult));
							}

							// Acknowledged after the backend reply, whether the receipt was
							// validated or rejected.
							if (!p.isAcknowledged())
							{
								AcknowledgePurchaseParams acknowledgePurchaseParams =
										AcknowledgePurchaseParams.newBuilder()
												.setPurchaseToken(p.getPurchaseToken())
												.build();
								billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
								{
									@Override
									public void onAcknowledgePurchaseResponse(BillingResult billingResult)
									{

									}
								});
							}
						}
					});
				}
			}
		}
		else
		{
			// For example, USER_CANCELED ends the pending purchase with code "USER_CANCELED" and
			// the default human text.
			endCurrentPurchase(getErrorCode(billingResult), billingResult.getDebugMessage(), getHumanError(billingResult));
		}
	}

	// Answers from the cache when it is filled; otherwise connects and queries the configured SKUs
	// as subscriptions.
	public void getProducts(final ProductsCallback callback)
	{
		if (this.products != null)
		{
			callback.onProducts(this.products);
			return;
		}
		getConnectedClient(new ClientCallback()
		{
			@Override
			public void onClientReady(BillingClient client)
			{
				// The query still runs after this error, so the callback can receive onError and
				// then onProducts or a second onError.
				if (!isSubscriptionsSupported())
				{
					log.error("Subscriptions are disabled / not supported on this device.");
					DranoZo.events().track("Subscription Payments Disabled");
					callback.onError("SUBSCRIPTIONS_NOT_ENABLED", "Unable to make subscription payments on this device", "Subscriptions not enabled.");
				}

				final List<String> skuList = new ArrayList<>();

				for (GCConfig.GooglePlayConfig.Product p : GCConfig.C.googleplay.products)
				{
					skuList.add(p.ProductID.replace("$package", packageName));
				}

				log.debug("looking for SKUs =" + Arrays.toString(skuList.toArray()));

				SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();

				billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
				{
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
					{
						log.debug("Response: " + getErrorCode(billingResult) + ": " + billingResult.getDebugMessage() + " - Got " + (skuDetailsList == null ? "NULL" : skuDetailsList.size()) + " subscription SKU details");

						// A null list is handled as a failure even when the response code is OK.
						if ((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) || skuDetailsList == null)
						{
							callback.onError(getErrorCode(billingResult), billingResult.getDebugMessage(), "Network error. Are you offline?");
							DranoZo.events().track("Subscription Products Failed", "Error Code", billingResult.getResponseCode(), "Error Reason", billingResult.getDebugMessage(), "Products", Arrays.toString(skuList.toArray()));
						}
						else
						{
							// Keyed by SKU, so a duplicate SKU keeps the last entry.
							HashMap<String, SkuDetails> newMap = new HashMap<>();
							for (int i = 0; i < skuDetailsList.size(); i++)
							{
								SkuDetails x = skuDetailsList.get(i);
								newMap.put(x.getSku(), x);
							}
							// The cache is replaced only on success; a failed query leaves it
							// unchanged.
							products = newMap;

							callback.onProducts(products);
						}
					}
				});
			}

			@Override
			public void onError(String errorCode, String errorReason, String humanError)
			{
				callback.onError(errorCode, errorReason, humanError);
			}
		});
	}


	// Starts from any product as a fallback, then prefers products without a trial if the user has
	// had one, or with a trial if not; an empty map returns null and tracks no event.
	public SkuDetails pickProduct(final HashMap<String, SkuDetails> products)
	{
		// first find any product - we need to return something!
		SkuDetails product = filter(products, new CheckProduct()
		{
			@Override
			public boolean checkProduct(SkuDetails sku)
			{
				return true;
			}
		}, null);

		// attempt to pick the correct product
		// if they have had a trial before - allow any products that have no trial
		if (GCState.getHadTrial())
		{
			product = filter(products, new CheckProduct()
			{
				@Override
				public boolean checkProduct(SkuDetails sku)
				{
					return sku.getFreeTrialPeriod().equals("");
				}
			}, product);
		}
		else
		{
			// if they haven't had a trial before - allow any products that have a trial
			product = filter(products, new CheckProduct()
			{
				@Override
				public boolean checkProduct(SkuDetails p)
				{
					return !p.getFreeTrialPeriod().equals("");
				}
			}, product);
		}

		if (product != null)
		{
			DranoZo.events().track("Subscription Product Viewed", "Subscription Offer Id", product.getSku());
		}

		return product;
	}

	// Returns the first match in HashMap iteration order, which is unspecified, or the fallback if
	// none matches; any exception, such as a null map, returns null instead of the fallback.
	public SkuDetails filter(final HashMap<String, SkuDetails> products, final CheckProduct checker, final SkuDetails fallback)
	{
		try
		{
			for (final SkuDetails p : products.values())
			{
				if (checker.checkProduct(p))
				{
					return p;
				}
			}
		}
		catch (Exception e)
		{
			log.error("error iterating over skus", e);
			return null;
		}

		return fallback;
	}
}
