/*
 * Runs an in-app purchase in three steps: a server call creates a purchase record, Google Play
 * Billing takes the payment, and a second server call verifies it, with each outcome reported
 * through one PurchaseCallback. connect must come first; it builds the BillingClient once and,
 * after a successful setup, caches the product details that startPurchase needs to launch the
 * flow. startPurchase stores the request, callback and activity in fields, so the Play result
 * handled by purchasesUpdatedListener and handlePurchase, and the check in verifyOnServer, all act
 * on the most recent request. Owned in-app purchases are consumed after each matching purchase and
 * again at every connection setup.
 */
package com.meldevo.sdk.models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.meldevo.sdk.listener.HttpListener;
import com.meldevo.sdk.network.ApiService;

public class BillingManager {
	private BillingClient billingClient;
	/**
	 * Product details from the latest query; stays null until setup succeeds and the query
	 * answers, and findSkuDetails returns null meanwhile.
	 */
	private List<SkuDetails> skuDetailsList = null;
	/**
	 * Request and callback of the purchase in progress; a second startPurchase replaces both, so
	 * later results go to the newer callback.
	 */
	private PurchaseRequest request;
	private PurchaseRequest.PurchaseCallback resultCallback;
	/**
	 * The activity from startPurchase, used later as the Context for the verification call.
	 */
	private Context context;

	/**
	 * Linear search of the cached list that ignores case, so "Gem_100" matches "gem_100"; it
	 * returns null when the list is not loaded or has no match, and any exception is printed and
	 * also gives null.
	 */
	private SkuDetails findSkuDetails(String productId) {
		try {
            if (skuDetailsList != null) {
                for (SkuDetails details : skuDetailsList) {
                    if (details.getSku().equalsIgnoreCase(productId)) {
                        return details;
                    }
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Sends the completed Google Play purchase to the server for verification.
	private void verifyOnServer(Context context) {
		try {
			HttpListener listener = new HttpListener() {
				@Override
				public void onStart(int id) {
				}

				@Override
				public void onSuccess(int id, String content) {
					// Both Code and Msg must be present, since a missing key, like malformed JSON,
					// ends in the -99 branch. On Code 1 the server's Msg is replaced by the
					// localized success text; any other code is passed through, e.g.
					// {"Code":3,"Msg":"x"} reports (3, "x", "").
					try {
						JSONObject obj = new JSONObject(content);
						int iCode = obj.getInt("Code");
						String sMessage = obj.getString("Msg");
						if (iCode == 1) {
							sMessage = LocalizedStrings.iapSuccessMsg0;
							resultCallback.onPurchaseSuccess(sMessage);
						} else {
							resultCallback.onPurchaseFailed(iCode, sMessage, "");
						}
					} catch (JSONException e1) {
						String sMessage = LocalizedStrings.connectFailMsg0;
						resultCallback.onPurchaseFailed(-99, sMessage, "");
					}
				}

				@Override
				public void onError(int id, String content) {
					// Any error reported by the listener is mapped to code 404 with the localized
					// connection message.
					String sMessage = LocalizedStrings.connectFailMsg0;
					resultCallback.onPurchaseFailed(404, sMessage, "");
				}

			};
			ApiService service = new ApiService();
			service.verifyPurchase(context, request, listener);
		} catch (Exception e) {
			// Failures while sending report -1008 and pass the request's purchase info as the
			// third callback argument.
			String sMessage = LocalizedStrings.iapFailMsg5 + e.getLocalizedMessage();
			resultCallback.onPurchaseFailed(-1008, sMessage, request.getPurchaseInfo());
		}
	}

	/**
	 * Only a PURCHASED purchase whose SKU equals the requested product id exactly (case matters
	 * here, unlike in findSkuDetails) is consumed and verified; PENDING reports -7, and any other
	 * state or SKU reports -1003 with iapFailMsg2.
	 */
	private void handlePurchase(Purchase purchase) {
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSku().equals(request.getProductId())) {
			String sOrderId = purchase.getOrderId();
			String purchaseToken = purchase.getPurchaseToken();
			ConsumeParams params = ConsumeParams.newBuilder()
					.setPurchaseToken(purchaseToken)
					.build();

			// Consumption runs asynchronously and is only logged; verification below starts
			// without waiting for it.
			this.billingClient.consumeAsync(params, consumeListener);

			// Token and order id must be set before verifyOnServer, which hands this request to
			// the service; the Play order id replaces the order id the caller passed to
			// startPurchase.
			request.setPurchaseToken(purchaseToken);
			request.setOrderId(sOrderId);

			verifyOnServer(this.context);
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			if (resultCallback != null) resultCallback.onPurchaseFailed(-7, "Your transaction is pending.", "");
		} else {
			String sMessage = LocalizedStrings.iapFailMsg2;
			if (resultCallback != null) resultCallback.onPurchaseFailed(-1003, sMessage, "");
		}
	}

	/**
	 * Shared by handlePurchase and consumeUnconsumedPurchases; the outcome is only logged and
	 * never reaches the purchase callback.
	 */
	private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				Log.d("IAP_Tag", "renew item success!");
			} else {
				Log.d("IAP_Tag", "renew item fail!");
			}
		}
	};

	/**
	 * Asks Play for in-app product details and caches the answer; an empty or null id list is only
	 * logged and the query is still sent.
	 */
	private void querySkuDetails(List<String> productIds) {
		if (productIds == null || productIds.size() == 0) {
			Log.d("IAP_Tag", "List product_ids is empty!");
		}
		SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
		skuDetailsParamsBuilder.setSkusList(productIds).setType(BillingClient.SkuType.INAPP);

		if (this.billingClient != null) {
			this.billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
					new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(
								BillingResult billingResult,
								List<SkuDetails> skuDetailsList) {

							// Overwrites the cache with whatever list arrives, without checking
							// billingResult.
							BillingManager.this.skuDetailsList = skuDetailsList;
						}
					});
		} else {
			Log.d("IAP_Tag", "BillingClient is null");
		}
	}
	
	/**
	 * Receives Play's result for a launched billing flow: on OK each purchase goes through
	 * handlePurchase, and each other response code is mapped to an SDK code with English text,
	 * e.g. USER_CANCELED becomes 1 and FEATURE_NOT_SUPPORTED becomes -2. Error branches return
	 * silently when no callback is registered.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
					&& purchases != null) {
				for (Purchase purchase : purchases) {
					handlePurchase(purchase);
				}
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
				// Handle an error caused by a user cancelling the purchase flow.
				if (resultCallback == null) return;
				resultCallback.onPurchaseFailed(1, "You have cancelled the transaction.", "");
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
				if (resultCallback == null) return;
				resultCallback.onPurchaseFailed(2, "Error 2, SERVICE UNAVAILABLE on your device.", "");
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
				if (resultCallback == null) return;
				resultCallback.onPurchaseFailed(3, "Error 3, BILLING_UNAVAILABLE on your device.", "");
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
				if (resultCallback == null) return;
				resultCallback.onPurchaseFailed(4, "Error 4, ITEM_UNAVAILABLE on your product.", "");
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
				if (resultCallback == null) return;
				resultCallback.onPurchaseFailed(5, "Error 5, DEVELOPER_ERROR.", "");
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				if (resultCallback == null) return;
				resultCallback.onPurchaseFailed(7, "Error 7, ITEM_ALREADY_OWNED on your product.", "");
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
				if (resultCallback == null) return;
				resultCallback.onPurchaseFailed(8, "Error 8, ITEM_NOT_OWNED on your product.", "");
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
				if (resultCallback == null) return;
				resultCallback.onPurchaseFailed(-1, "Error -1, SERVICE DISCONNECTED on your device.", "");
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
				if (resultCallback == null) return;
				resultCallback.onPurchaseFailed(-2, "Error -2, FEATURE_NOT_SUPPORTED on your device.", "");
			} else {
				// Handle any other error codes.
				if (resultCallback == null) return;
				// Also reached by OK with a null purchase list, which therefore reports -6 too.
				resultCallback.onPurchaseFailed(-6, "Error -6, ProductID invalid on Google Play.", "");
			}
		}
	};

	/**
	 * Ends the connection only when it is ready; the client object is kept, so a later connect
	 * reuses it and calls startConnection again.
	 */
	public void disconnect() {
		if (this.billingClient != null) {
			if (this.billingClient.isReady()) {
				this.billingClient.endConnection();
			}
		}
	}

	// Registers the purchase on the server, then launches the Google Play billing flow.
	public void startPurchase(final Activity activity, PurchaseRequest request, PurchaseRequest.PurchaseCallback callback) {
		try {
			// Stored first so that the catch block and the asynchronous listeners below report
			// through this callback.
			this.request = request;
			this.resultCallback = callback;
			this.context = activity;

			String sIapId = this.request.getProductId();
			String sToken = this.request.getToken();
			String sOrderID = this.request.getOrderId();
			String sRoleID = this.request.getRoleId();
			String sCPDefined = this.request.getCpDefined();
			String sRemarks = this.request.getRemarks();
			String sCouponCode = this.request.getCouponCode();
			// Only the order id and coupon code are URL-encoded, e.g. "A B&C" becomes "A+B%26C";
			// null or empty values go through unchanged.
			if(sOrderID != null && sOrderID.length() > 0)
				sOrderID = URLEncoder.encode(sOrderID, "UTF-8");
			if(sCouponCode != null && sCouponCode.length() > 0)
				sCouponCode = URLEncoder.encode(sCouponCode, "UTF-8");

			HttpListener listener = new HttpListener() {
				@Override
				public void onStart(int id) {
				}

				@Override
				public void onSuccess(int id, String content) {
					try {
						JSONObject obj = new JSONObject(content);
						int iCode = obj.getInt("Code");
						String sMessage;
						if (iCode == 1) {
							// Success requires Data.Id; it is stored on the request so the later
							// verification call carries it.
							JSONObject objData = obj.getJSONObject("Data");
							String sPurchaseId = objData.getString("Id");
							BillingManager.this.request.setPurchaseId(sPurchaseId);

							// Relies on details cached by connect; if that query has not answered
							// yet, this yields null and the -1003 branch below is taken.
							SkuDetails skuDetails = findSkuDetails(BillingManager.this.request.getProductId());
							// The client is null only when connect has not built one.
							if (billingClient == null) {
								sMessage = LocalizedStrings.iapFailMsg0;
								resultCallback.onPurchaseFailed(-1002, sMessage, "");
							} else if (skuDetails != null) {
								BillingFlowParams flowParams = BillingFlowParams.newBuilder()
										.setSkuDetails(skuDetails)
										.build();

								// The payment result arrives later in purchasesUpdatedListener,
								// not here.
								BillingManager.this.billingClient.launchBillingFlow(activity, flowParams);
							} else {
								sMessage = LocalizedStrings.iapFailMsg1;
								resultCallback.onPurchaseFailed(-1003, sMessage, "");
							}
						} else {
							sMessage = obj.getString("Msg");
							resultCallback.onPurchaseFailed(iCode, sMessage, "");
						}
					} catch (JSONException e1) {
						String sMessage = LocalizedStrings.connectFailMsg0;
						resultCallback.onPurchaseFailed(-99, sMessage, "");
					}
				}

				@Override
				public void onError(int id, String content) {
					String sMessage = LocalizedStrings.connectFailMsg0;
					resultCallback.onPurchaseFailed(404, sMessage, "");
				}

			};
			ApiService service = new ApiService();
			service.createPurchase(activity, sIapId, sToken, sOrderID, sRoleID, sCPDefined, sRemarks, sCouponCode, listener);
		} catch (Exception e) {
			// Exceptions while preparing the call, such as a null request or an encoding failure,
			// report -1004.
			String sMessage = LocalizedStrings.iapFailMsg4 + e.getLocalizedMessage();
			resultCallback.onPurchaseFailed(-1004, sMessage, "");
		}
	}

	public BillingManager() {

	}

	/**
	 * Returns the cached list itself, which is null until a query has answered.
	 */
	public List<SkuDetails> getSkuDetailsList() {
		return skuDetailsList;
	}

	/**
	 * Builds the client only once and starts a connection only when it is not ready, so repeated
	 * calls do no duplicate work.
	 */
	public void connect(final Context context) {

		try {
			if (this.billingClient == null) {
				this.billingClient = BillingClient.newBuilder(context)
						.setListener(purchasesUpdatedListener)
						.enablePendingPurchases()
						.build();

			}
			if (!this.billingClient.isReady()) {
				this.billingClient.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
							// Details are cached only after a successful setup; on failure the
							// debug message is logged and startPurchase later reports -1003.
							querySkuDetails(SDKUtil.iap_product_ids);
						} else {
							Log.d("IAP_Tag", billingResult.getDebugMessage());
						}
						// Runs whatever the setup result was, though consumeUnconsumedPurchases
						// consumes only when its own purchase query answers OK.
						consumeUnconsumedPurchases();
					}
					@Override
					public void onBillingServiceDisconnected() {
						// Reconnects with the same context and client each time the service drops,
						// with no delay or retry limit.
						connect(context);
					}
				});
			}

		} catch (Exception e) {
			// Exceptions are only logged, with fallback text when they carry no message; if
			// building failed, billingClient stays null.
			String sMsg = e.getMessage();
			if(sMsg == null) sMsg="BillingClient does not available on your device.";

			Log.d("IAP_Tag", sMsg);
		}
	}

	/**
	 * Synchronously queries owned in-app purchases and consumes every one returned, whatever its
	 * SKU; results are only logged through consumeListener.
	 */
	public void consumeUnconsumedPurchases() {
		if (billingClient == null) {
			return;
		}
		Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if (purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
			for (Purchase purchase : purchasesResult.getPurchasesList()) {
				ConsumeParams params = ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
				this.billingClient.consumeAsync(params, consumeListener);
			}
		}
	}
}
