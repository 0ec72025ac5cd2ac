/*
 * Rechecks the user's purchase status off the UI thread and tells the main activity when a
 * subscription newly makes the user pro. If the private preferences flag "ica" is set, the cached
 * purchase JSON and signature go to OnlineVerificationClient and the task returns 0. Otherwise the
 * purchases passed in are verified, matched against the subscription product id and written
 * through StatusInteractor. The static isRunning flag is raised in doInBackground and lowered in
 * onPostExecute.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sollevel.malith.naginimusic.Log.Log;

import java.util.List;

public class PurchaseFinder extends AsyncTask<Object, Object, Integer> {

    /**
     * Set true when the background work starts and false in onPostExecute, so callers can see
     * whether a check is under way.
     */
    static boolean isRunning = false;
    @Override
    protected Integer doInBackground(Object... objects) {
        isRunning = true;
        // Arguments by position: 0 is a Context, 1 is a BillingClient, and 2 is a Boolean saying
        // whether index 3 holds a Purchase.PurchasesResult.
        Context c = (Context) objects[0];
        BillingClient client = (BillingClient) objects[1];
        // 0 means no change, 1 means the subscription was found and the user was not pro before,
        // and 2 means it was found and the user was already pro.
        int returnVaule = 0;
        Log.e("async ", "called");
        SharedPreferences sharedPreferences = c.getSharedPreferences(c.getPackageName()+"pc", Context.MODE_PRIVATE);
        if(sharedPreferences.getBoolean("ica", false)){
            String object = sharedPreferences.getString("json", null);
            String sig = sharedPreferences.getString("sig",null);
            // Without both cached values there is nothing to verify.
            if(object == null || sig == null) return 0;
            OnlineVerificationClient.verify(object,sig, c.getApplicationContext());
        } else {
            // Pro status before this check decides between result 1 and 2 and whether the status
            // is written.
            boolean b = StatusInteractor.isPro(c);
            if((boolean)objects[2]){
                try {

                    Purchase.PurchasesResult result = (Purchase.PurchasesResult) objects[3];
                    List<Purchase> purchases = result.getPurchasesList();
                    for(Purchase purchase : purchases){
                        // Any nonzero code from verifyPurchase stops the whole check with 0 and
                        // leaves the stored status unchanged.
                        if(BillHandler.verifyPurchase(purchase)!= 0) {
                            Log.e("purchase finder","not verified");
                            return 0;
                        }
                        Log.e("purchase finder","verified");
                        String productId = purchase.getSku();
                        if(productId.equals(c.getResources().getString(R.string.sub_product_id))){
                            if(!b) {
                                StatusInteractor.setStatus(c, 1);
                                StatusInteractor.storePurchaseInfoInCache(purchase,c);
                            }
                            // For example, a user who was not pro gets status 1 and cached
                            // purchase info, and the task returns 1.
                            returnVaule = (b)?2:1;
                            return returnVaule;
                        }
                    }
                    Log.e("purchase finder","escaped for "+purchases.size());
                    // Reached when no purchase matches the subscription id, including an empty
                    // list, so the status is reset to 0.
                    StatusInteractor.setStatus(c,0);
                } catch (Throwable w){
                }
            }
            return returnVaule;
        }
        return returnVaule;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        isRunning = false;
        try {
            // Only result 1, a newly detected subscription, triggers onPurchase; any error, such
            // as a missing mainActivity, is logged.
            if (integer.intValue() == 1) {
                Log.e("calling", "onPurchase from purchase finder");
                LoadStaticFields.mainActivity.onPurchase();
            }
        } catch (Throwable w){
            Log.e("error", w+"");
        }
    }
}
