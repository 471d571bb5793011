package yo.host.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.LocalBillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.billing.BillingService;
import app.billing.ProductInfo;
import rs.lib.mp.event.Signal;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.Task;
import rs.lib.mp.ContextHolder;

/**
 * Adapts a Play Billing client to BillingService. getPurchases and getSkuDetails hand out the same
 * mutable lists this class fills, so callers see later changes.
 */
public final class GoogleBillingManager implements PurchasesUpdatedListener, BillingService {
   public static final GoogleBillingManager.Companion Companion = new GoogleBillingManager.Companion((DefaultConstructorMarker)null);
   /**
    * The base64 licence key of the app's store listing, which signs every purchase. The build
    * replaces the placeholder; until then any purchase stops at the check in verifySignature.
    */
   public static String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
   private final BillingClient billingClient;
   private final Signal<Event> listeners = new Signal<>();
   private ArrayList<ResponseCallback> pendingCallbacks = new ArrayList<>();
   private final List<app.billing.Purchase> purchases;
   private final BillingClientStateListener setupListener;
   private final List<ProductInfo> skuDetailsList;
   /**
    * Stays -1 until the first setup finishes. After that it holds the code of the most recent
    * setup.
    */
   private int setupResponseCode = -1;
   /**
    * Prevents a second startConnection while one is in flight. Callbacks queued meanwhile are all
    * answered when that single setup finishes.
    */
   private boolean setupInProgress;

   public GoogleBillingManager() {
      this.purchases = new ArrayList<>();
      this.skuDetailsList = new ArrayList<>();
      Log.d("GoogleBillingManager", "Creating Billing client.");
      // The Play store stand-in (stubs/) answers at the client API, in place of
      // BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build().
      this.billingClient = LocalBillingClient.create(ContextHolder.getContext(), this);
      this.setupListener = new BillingClientStateListener() {
         @Override
         public void onBillingSetupFinished(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            // Cleared before the callbacks run, so a later startSetup can open a fresh connection.
            GoogleBillingManager.this.setupInProgress = false;
            Log.d("GoogleBillingManager", "Setup finished. Response code: " + responseCode + ", debugMessage: " + debugMessage);
            GoogleBillingManager.this.setupResponseCode = responseCode;
            // Every queued callback gets the same code, in the order it was queued, whether setup
            // succeeded or failed.
            int lastIndex = GoogleBillingManager.this.pendingCallbacks.size() - 1;
            if(lastIndex >= 0) {
               for(int index = 0; index <= lastIndex; ++index) {
                  ResponseCallback callback = GoogleBillingManager.this.pendingCallbacks.get(index);
                  if(callback == null) {
                     throw new IllegalStateException("Required value was null.");
                  }

                  callback.onResult(responseCode);
               }
            }

            // A new list, so the next setup starts with an empty queue.
            GoogleBillingManager.this.pendingCallbacks = new ArrayList<>();
         }

         @Override
         public void onBillingServiceDisconnected() {
         }
      };
   }

   private static void onAcknowledged(BillingResult result) {
      // The acknowledgement result is not used
   }

   /**
    * Returns false when verification throws IOException, so the purchase is handled like one with
    * a bad signature.
    */
   private final boolean verifySignature(String signedData, String signature) {
      String publicKey = GoogleBillingManager.publicKey;
      boolean verified = false;
      if(publicKey.contains("YOUR_BASE64")) {
         throw new RuntimeException("Please update your app\'s public key at: BASE_64_ENCODED_PUBLIC_KEY");
      } else {
         try {
            verified = SignatureVerifier.Companion.verifyPurchase(publicKey, signedData, signature);
         } catch (IOException e) {
            Log.e("GoogleBillingManager", "Got an exception trying to validate a purchase: " + e);
         }

         return verified;
      }
   }

   /**
    * Linear search returning the first index whose SKU equals skuId, or -1. Objects.equals lets a
    * null skuId match an entry with a null SKU.
    */
   private final int indexOfSku(List<? extends ProductInfo> list, String skuId) {
      Iterator<? extends ProductInfo> iterator = list.iterator();
      int index = 0;

      while(iterator.hasNext()) {
         if(Objects.equals(skuId, iterator.next().getSku())) {
            return index;
         }

         ++index;
      }

      return -1;
   }

   /**
    * Only SKUs already loaded by querySkuDetails can be bought. An unknown SKU throws after its id
    * and the loaded list are recorded in diagnostics.
    */
   private static final void startPurchaseFlow(GoogleBillingManager manager, String skuId, ArrayList<String> oldSkus, Activity activity) {
      Log.d("GoogleBillingManager", "Launching in-app purchase flow. Replace old SKU? ");
      int index = manager.indexOfSku(manager.skuDetailsList, skuId);
      if(index == -1) {
         Diagnostics.DiagnosticsScope diagnostics = Diagnostics.INSTANCE;
         diagnostics.putString("skuId", skuId);
         diagnostics.putString("mySkuDetailsList", manager.skuDetailsList.toString());
         throw new IllegalStateException("skuId not found in mySkuDetailsList");
      } else {
         // The cast holds because applySkuDetails is the only code that adds entries, and it
         // always adds GoogleSkuDetails.
         ProductInfo skuDetails = manager.skuDetailsList.get(index);
         // SkuDetails must be provided
         BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams.newBuilder()
            .setSkuDetails(((GoogleSkuDetails)skuDetails).getNativeDetails());
         // A plan change replaces the owned subscription instead of buying a second one.
         String oldToken = manager.findPurchaseToken(oldSkus);
         if(oldToken != null) {
            purchaseParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
               .setOldSkuPurchaseToken(oldToken)
               .build());
         }
         BillingFlowParams purchaseParams = purchaseParamsBuilder.build();

         BillingResult result = manager.billingClient.launchBillingFlow(activity, purchaseParams);
         int responseCode = result.getResponseCode();
         // A failed launch is reported but not thrown; code 7 is also tagged as already owned. The
         // outcome of a launched flow arrives later through onPurchasesUpdated.
         if(responseCode != 0) {
            Diagnostics.DiagnosticsScope diagnostics = Diagnostics.INSTANCE;
            diagnostics.putInt("responseCode", responseCode);
            if(responseCode == 7) {
               diagnostics.putString("cause", "item already owned");
            }

            diagnostics.logException(new IllegalStateException("launchBillingFlow failed"));
         }

      }
   }

   /**
    * The token of the owned purchase of one of skus, or null.
    */
   private String findPurchaseToken(List<String> skus) {
      if(skus == null) {
         return null;
      }
      for(app.billing.Purchase purchase : this.purchases) {
         if(skus.contains(purchase.getSku())) {
            return purchase.getToken();
         }
      }
      return null;
   }

   /**
    * Blocking query of owned in-app items, plus subscriptions when supported, merged into one
    * list.
    */
   private final void queryPurchases() {
      long startTime = System.currentTimeMillis();
      Purchase.PurchasesResult purchasesResult = this.billingClient.queryPurchases("inapp");
      Log.i("GoogleBillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
      List<Purchase> purchaseList = purchasesResult.getPurchasesList();
      // A null list is treated as empty so that subscriptions can be appended to it.
      if(purchaseList == null) {
         purchaseList = new ArrayList<>();
      }

      if(this.areSubscriptionsSupported()) {
         Purchase.PurchasesResult subscriptionsResult = this.billingClient.queryPurchases("subs");
         List<Purchase> subscriptions = subscriptionsResult.getPurchasesList();
         Log.i("GoogleBillingManager", "Querying subscriptions result code: " + subscriptionsResult.getResponseCode());
         // A -1 (service disconnected) from the subscription query is not reported.
         if(subscriptionsResult.getResponseCode() == 0 && subscriptions != null) {
            purchaseList.addAll(subscriptions);
         } else if(subscriptionsResult.getResponseCode() != -1) {
            Log.e("GoogleBillingManager", "Got an error response trying to query subscription purchases");
            Diagnostics.DiagnosticsScope diagnostics = Diagnostics.INSTANCE;
            diagnostics.putInt("responseCode", subscriptionsResult.getResponseCode());
            diagnostics.putString("Purchases and subscriptions elapsed time", System.currentTimeMillis() - startTime + "ms");
            diagnostics.logException(new RuntimeException("Got an error response trying to query subscription purchases"));
         }
      } else if(purchasesResult.getResponseCode() == 0) {
         Log.i("GoogleBillingManager", "Skipped subscription purchases query since they are not supported");
      } else {
         Log.w("GoogleBillingManager", "requestPurchases() got an error response, code=" + purchasesResult.getResponseCode());
         Diagnostics.DiagnosticsScope diagnostics = Diagnostics.INSTANCE;
         diagnostics.putInt("responseCode", purchasesResult.getResponseCode());
         diagnostics.logException(new RuntimeException("requestPurchases() got an error response"));
      }

      // The cache is rebuilt only when the in-app query succeeded; a failed subscription query
      // still lets in-app purchases through. Clearing first stops onPurchasesUpdated from
      // appending duplicates.
      if(purchasesResult.getResponseCode() == 0) {
         Log.d("GoogleBillingManager", "Query inventory was successful.");
         this.purchases.clear();
         onPurchasesUpdated(
            BillingResult.newBuilder()
               .setResponseCode(BillingClient.BillingResponseCode.OK)
               .build(),
            purchaseList
         );
      }

   }

   /**
    * When already connected the callback runs at once with OK; otherwise it waits for setup.
    */
   private final void startSetup(ResponseCallback callback) {
      Log.d("GoogleBillingManager", "Starting setup.");
      if(this.billingClient.isReady()) {
         callback.onResult(BillingClient.BillingResponseCode.OK);
      } else {
         this.pendingCallbacks.add(callback);
         if(!this.setupInProgress) {
            this.setupInProgress = true;
            this.billingClient.startConnection(this.setupListener);
         }
      }

   }

   /**
    * Merges by SKU: an existing entry is replaced in place, keeping its position, and a new SKU is
    * appended. A null list changes nothing.
    */
   private final void applySkuDetails(List<? extends SkuDetails> list) {
      if(list == null) {
         return;
      }

      Iterator<? extends SkuDetails> iterator = list.iterator();

      while(iterator.hasNext()) {
         ProductInfo skuDetails = new GoogleSkuDetails(iterator.next());
         String sku = skuDetails.getSku();
         int index = this.indexOfSku(this.skuDetailsList, sku);
         if(index != -1) {
            this.skuDetailsList.set(index, skuDetails);
         } else {
            this.skuDetailsList.add(skuDetails);
         }
      }

   }

   /**
    * If setup fails, the runnable is dropped without any report.
    */
   private final void runWhenReady(Runnable runnable) {
      if(this.billingClient.isReady()) {
         runnable.run();
      } else {
         this.startSetup(new ResponseCallback() {
            @Override
            public void onResult(int resultCode) {
               if (resultCode == BillingClient.BillingResponseCode.OK) {
                  runnable.run();
               }
            }
         });
      }

   }

   @Override
   public void dispose() {
      this.billingClient.endConnection();
   }

   @Override
   public void restorePurchases() {
      connect();
   }

   @Override
   public void refreshPurchases() {
      connect();
   }

   @Override
   public void connect() {
      this.startSetup(new ResponseCallback() {
         @Override
         public void onResult(int resultCode) {
            // Check if the BillingClient setup was successful
            if (resultCode == BillingClient.BillingResponseCode.OK) {
               queryPurchases();
            }
         }
      });
   }

   @Override
   public Signal<Event> getPurchaseObservable() {
      return this.listeners;
   }

   @Override
   public List<app.billing.Purchase> getPurchases() {
      return this.purchases;
   }

   @Override
   public List<ProductInfo> getSkuDetails() {
      return this.skuDetailsList;
   }

   @Override
   public void handleActivityResult(Intent intent) {
   }

   public boolean areSubscriptionsSupported() {
      BillingResult result = billingClient.isFeatureSupported("subscriptions");
      int responseCode = result.getResponseCode();
      if(responseCode != 0) {
         Log.w("GoogleBillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
      }

      return responseCode == 0;
   }

   /**
    * requestCode and billingType are not read. The flow buys skuId, replacing the owned one of
    * oldSkus if any, once a
    * connection is ready.
    */
   @Override
   public void launchPurchaseFlow(Activity activity, int requestCode, String skuId, ArrayList<String> oldSkus, String billingType) {
      this.runWhenReady(() -> startPurchaseFlow(this, skuId, oldSkus, activity));
   }

   /**
    * Always queries the "subs" type, whatever the SKUs are.
    */
   @Override
   public Task querySkuDetails(ArrayList<String> subSkus) {
      return new GoogleBillingManager.SkuDetailsQuery(this, "subs", subSkus);
   }

   @Override
   public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
      int responseCode = billingResult.getResponseCode();
      if(responseCode != 0) {
         if(responseCode == 1) {
            Log.i("GoogleBillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            return;
         }

         Log.w("GoogleBillingManager", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
         return;
      } else if(purchaseList != null) {
         Iterator<Purchase> iterator = purchaseList.iterator();

         while(iterator.hasNext()) {
            Purchase nativePurchase = iterator.next();
            String originalJson = nativePurchase.getOriginalJson();
            String signature = nativePurchase.getSignature();
            // Purchases failing signature verification are logged and never added.
            if(this.verifySignature(originalJson, signature)) {
               Log.d("GoogleBillingManager", "Got a verified purchase: " + nativePurchase);
               // Only state 1 (purchased) is kept. Pending purchases are skipped and not
               // acknowledged.
               if(nativePurchase.getPurchaseState() != 1) {
                  continue;
               }

               // Play Billing requires new purchases to be acknowledged. The acknowledgement
               // result is ignored.
               if(!nativePurchase.isAcknowledged()) {
                  AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                     .setPurchaseToken(nativePurchase.getPurchaseToken())
                     .build();
                  billingClient.acknowledgePurchase(acknowledgeParams, result -> onAcknowledged(result));
               }

               // A JSON parse failure drops only this purchase; the loop goes on.
               try {
                  String json = nativePurchase.getOriginalJson();
                  signature = nativePurchase.getSignature();
                  app.billing.Purchase record = new app.billing.Purchase(json, signature);
                  this.purchases.add(record);
               } catch (JSONException e) {
                  Diagnostics.INSTANCE.logException(e);
               }
            } else {
               Log.i("GoogleBillingManager", "Got a nativePurchase: " + nativePurchase + "; but signature is bad. Skipped.");
               Diagnostics.DiagnosticsScope diagnostics = Diagnostics.INSTANCE;
               diagnostics.putString("sku", String.valueOf(nativePurchase.getSkus()));
               diagnostics.putString("orderId", nativePurchase.getOrderId());
               diagnostics.logException(new SecurityException("Signature is bad"));
            }
         }
      }

      // Also sent for a null list, so listeners re-read getPurchases after every OK update.
      this.getPurchaseObservable().dispatch(new Event("purchases"));
   }

   /**
    * Task that ensures a connection, then queries details for one item type and merges them into
    * the manager's list.
    */
   private static final class SkuDetailsQuery extends Task {
      private final ResponseCallback callback;
      private final String itemType;
      private GoogleBillingManager manager;
      private int responseCode;
      private final List<String> skuIds;
      private List<? extends SkuDetails> skuDetailsList;

      public SkuDetailsQuery(GoogleBillingManager manager, String itemType, List<String> skuList) {
         super();
         this.manager = manager;
         this.itemType = itemType;
         this.skuIds = skuList;
         // A failed connection ends the task with a translated "No connection" error. A result
         // arriving after cancellation is ignored.
         this.callback = new ResponseCallback() {
            @Override
            public void onResult(int code) {
               if(!SkuDetailsQuery.this.isCancelled()) {
                  if(code != 0) {
                     String message = Localization.translate("No connection");
                     RsError error = new RsError("noConnection", message);
                     error.setInternalMessage("responseCode=" + code + ", connection error");
                     SkuDetailsQuery.this.errorFinish(error);
                  } else {
                     SkuDetailsQuery.this.querySkuDetails();
                  }
               }

            }
         };
      }

      private static final void handleSkuDetailsResponse(GoogleBillingManager.SkuDetailsQuery query, BillingResult billingResult, List<SkuDetails> list) {
         int code = billingResult.getResponseCode();
         // Results arriving after cancellation are dropped and not merged.
         if(!query.isCancelled()) {
            query.responseCode = code;
            query.skuDetailsList = list;
            Log2.log("requestSkuDetails(), responseCode=" + code);
            if(code != 0) {
               String message = Localization.translate("error");
               RsError error = new RsError("error", message);
               error.setInternalMessage("responseCode=" + code);
               query.errorFinish(error);
            } else {
               // Merged before done(), so code reacting to completion already sees them in
               // getSkuDetails.
               query.manager.applySkuDetails(list);
               query.done();
            }

         }
      }

      @Override
      protected void doStart() {
         this.manager.startSetup(this.callback);
      }

      private final void querySkuDetails() {
         Log2.log("requestSkuDetails()");
         SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
         params.setSkusList(this.skuIds).setType(this.itemType);
         BillingClient client = this.manager.billingClient;
         client.querySkuDetailsAsync(params.build(), (result, list) -> handleSkuDetailsResponse(this, result, list));
      }
   }

   interface ResponseCallback {
      void onResult(int responseCode);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
