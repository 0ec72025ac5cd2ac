/* Stand-in for Google Play Billing 1.x: see BillingClient. A purchase as the store reports it. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        try {
            // Bad JSON gives "" here; the library's constructor throws JSONException instead.
            return new JSONObject(originalJson).optString("productId");
        } catch (JSONException e) {
            return "";
        }
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        /**
         * responseCode is dropped; the library's PurchasesResult returns it from
         * getResponseCode().
         */
        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
