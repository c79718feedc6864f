/*
 * Connects to the Play billing client, fetches sellable products, launches purchases and turns
 * each completed purchase into a cloud confirmation. bindToService must run first: it stores the
 * activity, builds the client and sets the status to CONNECTING. Calls that need the connection
 * wait on connectionLock until onBillingSetupFinished sets a final status and wakes them. A
 * purchase reported by onPurchasesUpdated or found by finishPendingPurchases is consumed, then
 * handed to WorkManager as a chain that stores it, confirms it with the cloud and removes it.
 * CloudConfirmationObserver then reports the outcome to every registered PurchaseListener.
 */
package dssl.client.billing;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import dssl.client.billing.workers.PurchaseConfirmationWorker;
import dssl.client.billing.workers.RemoveUnconfirmedPurchasesWorker;
import dssl.client.billing.workers.SaveUnconfirmedPurchasesWorker;
import dssl.client.db.MainDatabase;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.PurchaseConfirmationRequestBody;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class BillingManager implements BillingApi, PurchasesUpdatedListener, BillingClientStateListener {

	// inner classes
	protected class AvailableProductsHandler extends JsonResponseHandler {

		private final FlowableEmitter<String> emitter;

		AvailableProductsHandler(FlowableEmitter<String> emitter) {
			this.emitter = emitter;
		}

		@Override
		public void process(Response response) {
			// A null or empty body counts as no products, so the stream completes without ids; a
			// body such as ["a","b"] emits "a", then "b", then completes.
			if (response.received_string != null && !response.received_string.isEmpty()) {
				try {
					JSONArray array = new JSONArray(response.received_string);
					for (int i = 0; i < array.length(); ++i) {
						String productId = array.getString(i);
						emitter.onNext(productId);
					}
					emitter.onComplete();
				}
				catch (JSONException e) {
					// A body that is not a JSON array ends the stream with the parse error; any
					// ids emitted before the failure stay emitted.
					emitter.onError(e);
				}
			} else {
				emitter.onComplete();
			}
		}

		@Override
		public void failed(Response response) {
			// Falls back to a generic exception when the response carries none, so onError never
			// receives null.
			emitter.onError(response.error_result != null ? response.error_result : new Exception("Unexpected purchase retrieve error"));
		}
	}


	/**
	 * Watches one cloud-confirmation work request and acts only on its final state; both outcomes
	 * take the order id from the work's output data under KEY_PURCHASE_ID.
	 */
	private class CloudConfirmationObserver implements Observer<WorkInfo> {

		@Override
		public void onChanged(WorkInfo workInfo) {
			if (workInfo == null) {
				return;
			}

			WorkInfo.State state = workInfo.getState();
			// Enqueued and running states are ignored; CANCELLED is also finished but matches no
			// case, so it reports nothing.
			if (state.isFinished()) {
				Data outputData = workInfo.getOutputData();
				switch (state) {
					case SUCCEEDED:
						String purchaseId = outputData.getString(KEY_PURCHASE_ID);
						notifyConfirmationSuccess(purchaseId);
						break;
					case FAILED:
						String errorId = outputData.getString(KEY_PURCHASE_ID);
						String errorMessage = outputData.getString(KEY_MESSAGE);
						notifyError(errorId, BillingErrorStatusCode.CloudConfirmationFailed, errorMessage);
						break;
				}
			}
		}
	}


	/**
	 * Reason passed to PurchaseListener.onPurchaseError; notifyError also logs its name.
	 */
	public enum BillingErrorStatusCode {
		CanceledByUser,
		ConsumeFailed,
		CloudConfirmationFailed,
		BuyPurchaseIntentFailed,
		GoogleConfirmationFailed
	}

	// private classes
	private enum ConnectionStatus {
		DISCONNECTED,
		CONNECTING,
		CONNECTED,
		/**
		 * Set only when setup reports BILLING_UNAVAILABLE; isBillingSupported returns false for
		 * this state alone.
		 */
		UNAVAILABLE
	}

	// constants
	public static final String KEY_PURCHASE_GSON = "purchase_gson";

	/**
	 * Keys for WorkManager Data shared with the workers; KEY_PURCHASE_ID also labels the outcome
	 * that CloudConfirmationObserver reads.
	 */
	public static final String KEY_PURCHASE = "purchase_data";
	public static final String KEY_PURCHASE_ID = "purchase_order_id";
	public static final String KEY_MESSAGE = "message";
	private static final String CONFIRMATION_WORK = "confirmation";


	// constants from API reference
	private final static int BILLING_RESPONSE_RESULT_OK = 0;
	private final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

	/**
	 * Both stay null until bindToService. The work observers cast bindedContext, so it must be an
	 * AppCompatActivity.
	 */
	protected BillingClient billingClient;
	protected Activity bindedContext;

	// context data
	protected final List<PurchaseListener> listeners = new CopyOnWriteArrayList<>();
	private final Cloud cloud;
	private final WorkManager workManager;
	/**
	 * Only its object monitor is used, through synchronized, wait and notifyAll; it guards
	 * connectionStatus and signals the end of CONNECTING.
	 */
	private ReentrantLock connectionLock = new ReentrantLock();
	/**
	 * Starts DISCONNECTED, so a caller before bindToService does not wait; getDetailedPurchaseInfo
	 * still fails until the status is CONNECTED.
	 */
	private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

	public BillingManager(Cloud cloud, WorkManager workManager) {
		this.cloud = cloud;
		this.workManager = workManager;
	}

	public void bindToService(Activity context) {
		bindedContext = context;
		// Registers for cloud session events, so onCloudAvailableEvent can retry pending purchases
		// when the server becomes available.
		SubscriptionWindow.getCloudSubscription().subscribe(this);
		billingClient = BillingClient.newBuilder(context).setListener(this).build();
		// Setting CONNECTING under the lock before startConnection makes any caller that arrives
		// before the setup callback wait, instead of reading an earlier status.
		synchronized (connectionLock) {
			connectionStatus = ConnectionStatus.CONNECTING;
			billingClient.startConnection(this);
		}
	}

	public void close() {
		unbindFromService();
	}

	@Subscribe(tagged = Subscribe.Tags.Complete)
	public void onCloudAvailableEvent(SessionAvailableEvent availableEvent) {
		// Only the AVAILABLE state triggers recovery; finishPendingPurchases may block this thread
		// until billing setup finishes.
		if (availableEvent.serverAvailabilityState == Server.AvailabilityState.AVAILABLE) {
			finishPendingPurchases();
		}
	}

	@Override
	public void addPurchaseListener(PurchaseListener listener) {
		// The contains check keeps a listener from being notified twice; the copy-on-write list
		// lets the notify loops run while listeners are added or removed.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removePurchaseListener(PurchaseListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean isBillingSupported() {
		synchronized (connectionLock) {
			try {
				// A loop rather than a single wait, because wait can return spuriously; it exits
				// once setup sets any status other than CONNECTING, and DISCONNECTED still counts
				// as supported.
				while (connectionStatus == ConnectionStatus.CONNECTING) {
					connectionLock.wait();
				}
				return connectionStatus != ConnectionStatus.UNAVAILABLE;
			} catch (InterruptedException e) {
				Timber.e("Failed to check billing service (reason: %s)", e.getMessage());
				return false;
			}
		}
	}

	@Override
	public Flowable<BillingPossiblePurchaseEntity> getInventory() {
		// Collects every product id into one list, so a single SKU details query covers them all;
		// with no cloud or an empty reply the list is empty and no items are emitted.
		return getAvailableProductIds().toList().toFlowable().flatMap(this::getDetailedPurchaseInfo);
	}

	@Override
	public void purchaseItem(SkuDetails skuDetails) {
		Timber.i("Purchase selected id %s", skuDetails.getSku());
		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
		// Play shows its purchase screen over bindedContext; the result arrives later in
		// onPurchasesUpdated, not here.
		billingClient.launchBillingFlow(bindedContext, flowParams);
	}

	@Override
	public void finishPendingPurchases() {
		synchronized (connectionLock) {
			try {
				// Waits like isBillingSupported but then proceeds even if setup ended UNAVAILABLE
				// or DISCONNECTED; an interrupt skips both recovery steps.
				while (connectionStatus == ConnectionStatus.CONNECTING) {
					connectionLock.wait();
				}
			} catch (InterruptedException e) {
				Timber.e("Failed to wait billing service, error: %s", e.getMessage());
				return;
			}
		}
		// First consumes purchases that Play still reports as owned, then re-sends the stored
		// purchases whose cloud confirmation never finished.
		finishUnconsumedPurchases();
		finishUnconfirmedPurchases();
	}

	public void notifyConfirmationSuccess(String purchaseId) {
		Timber.i("Successful purchase %s, user %s", purchaseId, cloud.user);
		for (PurchaseListener v : listeners) {
			v.onPurchaseSuccess(purchaseId);
		}
	}
	/**
	 * purchaseId may be null, which onPurchasesUpdated passes when Play returns no purchase;
	 * listeners receive only the status code, while the id and message go to the log.
	 */
	public void notifyError(String purchaseId, BillingErrorStatusCode errorStatusCode, String errorMessage) {
		Timber.e("Purchase %s failed for user %s with status %s (%s)", purchaseId, cloud.user, errorStatusCode.name(), errorMessage);
		for (PurchaseListener v : listeners) {
			v.onPurchaseError(errorStatusCode);
		}
	}

	private Flowable<String> getAvailableProductIds() {
		// Without a cloud the stream is empty, and getInventory turns that into an empty
		// inventory.
		if (cloud != null) {
			// The cloud request starts only when the Flowable is subscribed; BUFFER holds the ids
			// until toList consumes them.
			return Flowable.create(emitter -> {
				AvailableProductsHandler handler = new AvailableProductsHandler(emitter);
				cloud.requestAvailableProducts(handler);
			}, BackpressureStrategy.BUFFER);
		} else {
			return Flowable.empty();
		}
	}

	/**
	 * Synchronized on this instance, so two callers never build and enqueue their chains
	 * interleaved.
	 */
	private synchronized void sendPurchaseToCloud(Purchase receivedPurchase) {
		Timber.i("Send purchase %s to cloud user %s", receivedPurchase.orderId, cloud.user);
		// Only the first worker gets input here; WorkManager passes each finished step's output to
		// the next, so the confirmation and removal steps rely on what the save step outputs.
		Data data = new Data.Builder().putString(KEY_PURCHASE_GSON, receivedPurchase.toOriginalJson()).build();

		OneTimeWorkRequest saveUnconfirmedPurchasesToDatabaseRequest = new OneTimeWorkRequest.Builder(SaveUnconfirmedPurchasesWorker.class).setInputData(data).build();
		OneTimeWorkRequest sendPurchaseToCloudRequest = new OneTimeWorkRequest.Builder(PurchaseConfirmationWorker.class).build();
		OneTimeWorkRequest removeUnconfirmedPurchaseRequest = new OneTimeWorkRequest.Builder(RemoveUnconfirmedPurchasesWorker.class).build();
		// The purchase is stored before the cloud call so it survives a failed or interrupted
		// confirmation. Removal runs only after confirmation succeeds, because WorkManager does
		// not run the dependents of a failed step.
		workManager
				.beginWith(saveUnconfirmedPurchasesToDatabaseRequest)
				.then(sendPurchaseToCloudRequest)
				.then(removeUnconfirmedPurchaseRequest)
				.enqueue();

		// LiveData.observe must be called on the main thread; the observer is tied to the
		// activity's lifecycle and watches only the confirmation step.
		bindedContext.runOnUiThread(() -> {
			workManager.getWorkInfoByIdLiveData(sendPurchaseToCloudRequest.getId()).observe((AppCompatActivity) bindedContext, new CloudConfirmationObserver());
		});
	}

	/**
	 * Handles purchases already in the database, so the save step is skipped and the confirmation
	 * worker gets the order id and the Gson-serialized request body directly.
	 */
	private synchronized void sendUnconfirmedPurchasesToCloud(Purchase purchase) {
		Data data = new Data.Builder().putString(KEY_PURCHASE_ID, purchase.orderId).putString(KEY_PURCHASE, new Gson().toJson(new PurchaseConfirmationRequestBody(purchase))).build();
		OneTimeWorkRequest sendPurchaseToCloudRequest = new OneTimeWorkRequest.Builder(PurchaseConfirmationWorker.class).setInputData(data).build();
		OneTimeWorkRequest removeUnconfirmedPurchaseRequest = new OneTimeWorkRequest.Builder(RemoveUnconfirmedPurchasesWorker.class).build();
		workManager.beginWith(sendPurchaseToCloudRequest).then(removeUnconfirmedPurchaseRequest).enqueue();

		bindedContext.runOnUiThread(() -> {
			workManager.getWorkInfoByIdLiveData(sendPurchaseToCloudRequest.getId()).observe((AppCompatActivity) bindedContext, new CloudConfirmationObserver());
		});
	}



	private void finishUnconsumedPurchases() {
		// Queries in-app purchases only; any response code other than OK is logged and nothing is
		// consumed.
		com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		int responseCode = purchasesResult.getResponseCode();
		if (responseCode == BILLING_RESPONSE_RESULT_OK) {
			List<com.android.billingclient.api.Purchase> list = purchasesResult.getPurchasesList();
			if (list != null) {
				for (com.android.billingclient.api.Purchase purchase : list) {
					Timber.i("Trying to consume purchase %s", purchase.getOrderId());
					consume(purchase);
				}
			}
		} else {
			Timber.i("Failed to acquire list of purchased items (code: %d)", responseCode);
		}
	}

	private void finishUnconfirmedPurchases() {
		// Reads the database on the io scheduler; each stored purchase gets its own confirmation
		// chain, so n rows enqueue n chains.
		MainDatabase.getInstance().getPurchaseDao().getAll().subscribeOn(Schedulers.io()).subscribe(purchases -> {
			Timber.i("Process unconfirmed purchases for user %s", cloud.user);
			for (Purchase purchase : purchases) {
				sendUnconfirmedPurchasesToCloud(purchase);
			}
		});
	}

	private void consume(com.android.billingclient.api.Purchase purchase) {
		// Consuming at Play comes before cloud confirmation: only an OK consume result sends the
		// purchase on, wrapped in this package's Purchase type.
		billingClient.consumeAsync(purchase.getPurchaseToken(), (responseCode, message) -> {
			switch (responseCode) {
				case BILLING_RESPONSE_RESULT_OK:
					dssl.client.billing.Purchase receivedPurchase =
							new dssl.client.billing.Purchase(purchase);
					Timber.i("Received purchase result for %s with order ID %s, consuming it",
							receivedPurchase.productId, receivedPurchase.orderId);
					sendPurchaseToCloud(receivedPurchase);
					break;
				case BILLING_RESPONSE_RESULT_USER_CANCELED:
					Timber.i("User %s canceled purchase", cloud.user);
					for (PurchaseListener v : listeners) {
						v.purchaseCanceledByUser();
					}
					break;
				default:
					// Any other code becomes ConsumeFailed; the numeric code survives only in the
					// logged message.
					notifyError(purchase.getOrderId(), BillingErrorStatusCode.ConsumeFailed, "Failed to consume with response code: " + responseCode);
			}
		});
	}

	private Flowable<BillingPossiblePurchaseEntity> getDetailedPurchaseInfo(List<String> values) {
		// An empty id list skips the Play query entirely.
		if (values.isEmpty()) {
			return Flowable.empty();
		} else {
			return Flowable.create(emitter -> {
				synchronized (connectionLock) {
					// Checks the status once at subscription and does not wait, so CONNECTING,
					// DISCONNECTED and UNAVAILABLE all end in an IllegalStateException.
					if (connectionStatus != ConnectionStatus.CONNECTED) {
						emitter.onError(new IllegalStateException("Billing client not ready yet"));
						return;
					}
				}
				SkuDetailsParams.Builder query = SkuDetailsParams.newBuilder();
				query.setSkusList(values).setType(BillingClient.SkuType.INAPP);
				billingClient.querySkuDetailsAsync(query.build(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
						switch (responseCode) {
							case BillingClient.BillingResponse.OK:
								// Each returned SKU becomes one entity; a null list completes with
								// no items.
								if (skuDetailsList != null) {
									for (SkuDetails details : skuDetailsList) {
										emitter.onNext(new BillingPossiblePurchaseEntity(details));
									}
								}
								break;
							// A cancel code notifies the purchase listeners and still completes
							// the stream normally.
							case BillingClient.BillingResponse.USER_CANCELED:
								for (PurchaseListener v : listeners) {
									v.purchaseCanceledByUser();
								}
								break;
							default:
								emitter.onError(new Error("GetPurchaseInfo: Google answered with code " + responseCode));
								// Returning skips the onComplete below, so the stream ends with
								// the error alone.
								return;
						}
						emitter.onComplete();
					}
				});
			}, BackpressureStrategy.BUFFER);
		}
	}

	private void unbindFromService() {
		// The client is null if bindToService never ran; the event subscription is removed either
		// way.
		if (billingClient != null) {
			billingClient.endConnection();
		}
		SubscriptionWindow.getCloudSubscription().unsubscribe(this);
	}

	@Override
	public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
		switch (responseCode) {
			case BillingClient.BillingResponse.OK:
				synchronized (connectionLock) {
					connectionStatus = ConnectionStatus.CONNECTED;
				}
				break;
			case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
				synchronized (connectionLock) {
					connectionStatus = ConnectionStatus.UNAVAILABLE;
				}
				break;
			default:
				Timber.w("Biiling client failed to connect: response code: %d", responseCode);
				// leave the connecting state so that waiting callers are released
				synchronized (connectionLock) {
					connectionStatus = ConnectionStatus.DISCONNECTED;
				}
				break;
		}
		// Runs after every branch and wakes all threads blocked in isBillingSupported or
		// finishPendingPurchases, which then re-check the status.
		synchronized (connectionLock) {
			connectionLock.notifyAll();
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		Timber.i("Billing client disconnected");
		// Makes getDetailedPurchaseInfo fail until a later setup reports OK, while
		// isBillingSupported still returns true in this state.
		synchronized (connectionLock) {
			connectionStatus = ConnectionStatus.DISCONNECTED;
		}
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> purchases) {
		// Code 0 with two purchases consumes both; code 0 with a null list falls through to the
		// last branch and is reported as GoogleConfirmationFailed with a null id.
		if (responseCode == BILLING_RESPONSE_RESULT_OK && purchases != null) {
			for (com.android.billingclient.api.Purchase purchase : purchases) {
				// consume triggers callback from above, resulting in cloud confirm
				consume(purchase);
			}
		} else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			Timber.i("User %s canceled purchase", cloud.user);
			for (PurchaseListener listener : listeners) {
				listener.purchaseCanceledByUser();
			}
		} else {
			notifyError(null, BillingErrorStatusCode.GoogleConfirmationFailed, "Purchase failed with return code " + responseCode);
		}
	}
}
