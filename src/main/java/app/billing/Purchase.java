/*
 * Parses the purchase JSON once, in the constructor, into final fields, and keeps the raw JSON and
 * the signature beside them. Only productId is required: a missing one throws JSONException, while
 * the other fields fall back to defaults.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase as the store signed it: the purchase JSON (productId, purchaseTime,
 * purchaseState, orderId, purchaseToken, autoRenewing) and its signature, which PurchaseStore
 * keeps so the purchase can be checked and restored later.
 */
public class Purchase {
    /** purchaseState in the store's JSON: 0 purchased, 1 cancelled, 2 pending. */
    public static final int STATE_PURCHASED = 0;

    private final String json;
    private final String signature;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String orderId;
    private final String token;
    private final boolean autoRenewing;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        this.json = originalJson;
        this.signature = signature;
        this.sku = o.getString("productId");
        // An absent purchaseTime reads as 0.
        this.purchaseTime = o.optLong("purchaseTime");
        // An absent purchaseState counts as purchased, so such a purchase is active.
        this.purchaseState = o.optInt("purchaseState", STATE_PURCHASED);
        this.orderId = o.optString("orderId", null);
        // Falls back to a "token" key when purchaseToken is absent, and to null when neither key
        // is present.
        this.token = o.optString("purchaseToken", o.optString("token", null));
        this.autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getSku() {
        return sku;
    }

    public String getJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    /** Paid for: the store lists only subscriptions that have not lapsed. */
    public boolean isActive() {
        // Any other state, such as 2 for pending, makes the purchase inactive.
        return purchaseState == STATE_PURCHASED;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        // The order id, token, JSON and signature are left out.
        return "Purchase(" + sku + ", state=" + purchaseState + ", autoRenewing=" + autoRenewing + ")";
    }
}
