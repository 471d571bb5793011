// Stands in for the Play Store behind the Play Billing library: the library reaches no store here,
// so this client answers at the BillingClient API. It lists the products the app asks for, with
// prices from store_products.json beside this file, and answers unpaid: the purchase sheet closes
// without a purchase. Only a test's own call (addPurchase, payNextFlow) makes a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LocalBillingClient extends BillingClient {
    private static final List<Purchase> owned = new ArrayList<>();
    private static Purchase nextFlowPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private LocalBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** What BillingClient.newBuilder(context).enablePendingPurchases().setListener(l).build() gives on a device. */
    public static BillingClient create(Context context, PurchasesUpdatedListener listener) {
        return new LocalBillingClient(listener);
    }

    /** A test's call: the store account owns this signed subscription purchase from now on. */
    public static void addPurchase(String originalJson, String signature) throws JSONException {
        owned.add(new Purchase(originalJson, signature));
    }

    /** A test's call: the next purchase sheet is paid with this signed purchase. */
    public static void payNextFlow(String originalJson, String signature) throws JSONException {
        nextFlowPurchase = new Purchase(originalJson, signature);
    }

    /** Forgets every purchase, as a fresh store account. */
    public static void reset() {
        owned.clear();
        nextFlowPurchase = null;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static List<SkuDetails> readProducts() {
        List<SkuDetails> list = new ArrayList<>();
        try (InputStream in = LocalBillingClient.class.getResourceAsStream("store_products.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                list.add(new SkuDetails(array.getJSONObject(i).toString()));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("store_products.json unreadable", e);
        }
        return list;
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature counts as supported, even before connecting; the library answers
        // SERVICE_DISCONNECTED while not ready and FEATURE_NOT_SUPPORTED for a feature the store
        // lacks.
        return result(BillingResponseCode.OK);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // No sheet is shown and params and activity are never read, so the waiting purchase is
        // paid whatever product was asked for; the library shows the Play purchase sheet for the
        // product in params.
        final Purchase paid = nextFlowPurchase;
        nextFlowPurchase = null;
        handler.post(() -> {
            if (paid == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            owned.add(paid);
            List<Purchase> list = new ArrayList<>();
            list.add(paid);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), list);
        });
        return result(BillingResponseCode.OK);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        // The app sells subscriptions only, so every owned purchase is a subscription.
        List<Purchase> list = "subs".equals(skuType) ? new ArrayList<>(owned) : new ArrayList<>();
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        // Always OK, with no readiness or token check, and the owned purchase keeps the JSON it
        // was added with, so it never turns acknowledged as it would in the store.
        handler.post(() -> l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        // Every consume fails as ITEM_NOT_OWNED and nothing leaves owned, where the library
        // consumes an owned in-app item.
        handler.post(() -> l.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener l) {
        handler.post(() -> l.onPriceChangeConfirmationResult(result(BillingResponseCode.OK)));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        // Always an empty history, even while owned holds purchases that the store would list.
        handler.post(() -> l.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>()));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        Purchase.PurchasesResult r = queryPurchases(skuType);
        handler.post(() -> l.onQueryPurchasesResponse(r.getBillingResult(), r.getPurchasesList() == null ? new ArrayList<>() : r.getPurchasesList()));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails d : readProducts()) {
            if (params.getSkusList().contains(d.getSku()) && d.getType().equals(params.getSkuType())) {
                found.add(d);
            }
        }
        handler.post(() -> l.onSkuDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found));
    }

    @Override
    public void startConnection(BillingClientStateListener l) {
        handler.post(() -> {
            ready = true;
            l.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    @Override
    public boolean isReady() {
        return ready;
    }
}
