/*
 * Stand-in for Google Play Billing 1.x (com.android.billingclient.api), which no registry here serves.
 * It answers unpaid: the connection reports the billing service unavailable, no purchase is listed
 * and no purchase flow can be launched. Only the members the app calls are present.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new UnpaidBillingClient(listener);
        }
    }

    /** The client of a device whose billing service cannot be reached: never ready, nothing owned. */
    private static final class UnpaidBillingClient extends BillingClient {
        private final PurchasesUpdatedListener listener;

        UnpaidBillingClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void startConnection(final BillingClientStateListener stateListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onBillingSetupFinished(BillingResponse.BILLING_UNAVAILABLE);
                }
            });
        }

        @Override
        public void endConnection() {
        }

        @Override
        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (listener != null)
                listener.onPurchasesUpdated(BillingResponse.SERVICE_UNAVAILABLE, null);
            return BillingResponse.SERVICE_UNAVAILABLE;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_UNAVAILABLE, new ArrayList<Purchase>());
        }
    }
}
