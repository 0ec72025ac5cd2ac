/*
 * Wraps a Play Billing client for the single in-app product whose SKU is the donation_id string
 * resource, and reports outcomes through Notifier codes. connect opens the connection, and a
 * successful setup triggers checkForPurchaseUpdates, which hands current purchases to a
 * PurchaseFinder. purchaseFull starts the purchase flow, whose result arrives in
 * onPurchasesUpdated. Verified purchases set status 1 through StatusInteractor and are cached, and
 * a purchase whose verification could not be done is kept so reVerify can retry it.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.sollevel.malith.naginimusic.Log.Log;

import java.util.List;

class BillHandler implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Holds the last purchase whose verification returned a code other than 0 or 1; reset at the
     * start of each OK update.
     */
    private VerificationDataHolder verificationDataHolder = null;


    private BillingClient billingClient;
    private Context context;
    private Notifier notifier;

    BillHandler(Context context, Notifier notifier) {
        this.context = context;
        this.notifier = notifier;
        init();
    }


    private void init() {
        // Builds the client on the application context and registers this object to receive
        // purchase updates.
        billingClient = BillingClient.newBuilder(context.getApplicationContext()).setListener(this).build();
    }

    void destroy() {
        if (billingClient != null)
            try {
                billingClient.endConnection();
            } catch (Throwable e) {
                Log.e("error disconnect", e + "");
            }
    }

    void connect() {
        if (billingClient == null)
            init();
        // Starts a connection only when the client is not ready; the result comes back through
        // onBillingSetupFinished.
        if (!billingClient.isReady())
            billingClient.startConnection(this);
    }

    void checkForPurchaseUpdates() {
        // If the client is not ready, connect starts a connection and the OK setup callback calls
        // this method again; if it is ready but a PurchaseFinder is still running, connect does
        // nothing and this request is dropped.
        if (!billingClient.isReady() || PurchaseFinder.isRunning) {
            connect();
            return;
        }
        new PurchaseFinder().execute(context, billingClient, billingClient.isReady(), billingClient.queryPurchases("inapp"));
    }

    void purchaseFull(AppCompatActivity activity) {
        try {
            // Any exception from the internet check is ignored and the method goes on to the
            // readiness check.
            if (!LoadStaticFields.checkInternet(context)) {
                notifier.onFail(7);
                return;
            }
        } catch (Throwable e) {
            //ignore
        }
        if (billingClient != null && billingClient.isReady()) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSku(activity.getString(R.string.donation_id))
                    .setType("inapp").build();
            billingClient.launchBillingFlow(activity, billingFlowParams);
        } else {
            notifier.onFail(6);
        }
    }

    @Override
    public void onBillingSetupFinished(int billingResponseCode) {
        if (billingResponseCode == BillingClient.BillingResponse.OK) {
            checkForPurchaseUpdates();
        }
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        if (resultCode == BillingClient.BillingResponse.OK) {
            verificationDataHolder = null;
            // Each returned purchase with the donation SKU is verified: 0 sets status 1, notifies
            // and caches it, 1 reports an invalid purchase, and any other code keeps the purchase
            // for reVerify and reports 2.
            if (purchases != null) {
                Log.e("purchase length", "" + purchases.size());
                for (Purchase purchase : purchases) {
                    Log.e("json", purchase.getOriginalJson());
                    if (purchase.getSku().equals(context.getResources().getString(R.string.donation_id))) {
                        int i = verifyPurchase(purchase);
                        if (i == 0) {
                            StatusInteractor.setStatus(context, 1);
                            notifier.onPurchase();
                            StatusInteractor.storePurchaseInfoInCache(purchase, context);
                        } else if (i == 1) {
                            notifier.onFail(1);
                        } else {
                            verificationDataHolder = new VerificationDataHolder(purchase);
                            notifier.onFail(2);
                        }
                    }
                }
            }
        } else if (resultCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            // When the update supplies the owned purchases, matching ones are only cached, with no
            // verification or status change.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals(context.getResources().getString(R.string.donation_id))) {
                        StatusInteractor.storePurchaseInfoInCache(purchase, context);
                    }
                }
            } else {
                Log.e("already ", "starting to query");
                // Without a supplied list, the owned purchases are queried and verified as in the
                // OK branch, except that an invalid one also resets status to 0.
                List<Purchase> purchaseList = billingClient.queryPurchases("inapp").getPurchasesList();
                if (purchaseList != null) {
                    for (Purchase purchase : purchaseList) {
                        if (!purchase.getSku().equals(context.getResources().getString(R.string.donation_id)))
                            continue;
                        int i = verifyPurchase(purchase);
                        if (i == 0) {
                            StatusInteractor.setStatus(context, 1);
                            notifier.onPurchase();
                            StatusInteractor.storePurchaseInfoInCache(purchase, context);
                        } else if (i == 1) {
                            StatusInteractor.setStatus(context, 0);
                            notifier.onFail(1);
                        } else {
                            verificationDataHolder = new VerificationDataHolder(purchase);
                            notifier.onFail(2);
                        }
                    }
                } else
                    Log.e("already", "null list");
            }

            // Reached in both sub-cases, so an owned item reports 4 even after onPurchase was
            // called above.
            notifier.onFail(4);
        } else {
            // Any other response code, for example a user cancel, reports 5.
            notifier.onFail(5);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    /*
     * 0 -> purchase verified, 1 -> purchase invalid, other -> verification could not be done.
     * Currently every purchase is accepted.
     * */
    static int verifyPurchase(Purchase purchase) {
        return 0;
    }

    interface Notifier {
        /**
         * Called after a purchase verifies and status is set to 1, before its details are cached.
         */
        void onPurchase();

        void onFail(int type);// 1->purchase invalid, 2->verification failed, 4->item already owned, 5->error while purchasing, 6->service unavailable, 7->no internet

    }

    private class VerificationDataHolder {
        private Purchase purchase;

        private VerificationDataHolder(Purchase purchase) {
            this.purchase = purchase;
        }
    }

    void reVerify() {
        // Does nothing unless an earlier update stored a purchase; the holder is not cleared after
        // a retry, so later calls check the same purchase again.
        if (verificationDataHolder == null)
            return;
        int i = verifyPurchase(verificationDataHolder.purchase);
        if (i == 0) {
            StatusInteractor.setStatus(context, 1);
            notifier.onPurchase();
            StatusInteractor.storePurchaseInfoInCache(verificationDataHolder.purchase, context);
        } else if (i == 1) {
            notifier.onFail(1);
        } else {
            notifier.onFail(2);
        }
    }
}
