/*
 * Keeps track of whether the in-app purchase is unlocked, using one process-wide instance whose
 * status is loaded once from shared preferences and written back on each change. The stored "key"
 * is Base64 of UTF-8 text, and status becomes 1 only when it decodes to "unlocked" followed by the
 * package name. setStatus and isPro create the instance on first use. storePurchaseInfoInCache
 * caches the purchase's JSON and signature in a separate preferences file and then passes them to
 * OnlineVerificationClient.verify.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.sollevel.malith.naginimusic.Log.Log;

class StatusInteractor {
    private static StatusInteractor interactor; //singleton
    /**
     * 0 means locked and 1 means unlocked; isPro is true only for 1.
     */
    private int status = 0; //current status of in-app purchase

    private StatusInteractor(Context con) {
        //getting in-app purchase status from local storage from previous run
        SharedPreferences pref = con.getSharedPreferences(con.getPackageName() + "InAppStatus", Context.MODE_PRIVATE);

        String encryptedKey = pref.getString("key", null);
        // A missing key leaves the purchase locked.
        if (encryptedKey == null) {  //no key is stored
            status = 0;
        } else {

            try {

                final String SECRETLY_ENCODED_STRING = "unlocked" + con.getPackageName();
                byte[] keyByte = Base64.decode(encryptedKey, Base64.DEFAULT);
                String checkKey = new String(keyByte, "UTF-8");

                // Any other decoded text, including the plain "unlocked" written for status 0,
                // leaves status at 0; a decode failure is caught and also gives 0.
                if (checkKey.equals(SECRETLY_ENCODED_STRING)) {  //confirmed
                    status = 1;
                }
            } catch (Throwable t) {
                status = 0;
            }
        }
    }

    private boolean isProPrivate() {
        return status == 1;
    }

    //setting status and storing in local storage
    private void setStatusPrivate(Context con, int pStatus) {
        // The in-memory status changes before storing, so if encoding fails it is updated for this
        // run but not saved for the next one.
        status = pStatus;
        SharedPreferences pref = con.getSharedPreferences(con.getPackageName() + "InAppStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Any nonzero status stores the unlocked text, so a value such as 2 reads back as 1 on the
        // next run.
        String secretKeyToStore = pStatus != 0 ? "unlocked" + con.getPackageName() : "unlocked";

        try {
            secretKeyToStore = Base64.encodeToString(secretKeyToStore.getBytes("UTF-8"), Base64.DEFAULT);
            editor.putString("key", secretKeyToStore);
            editor.apply();
        } catch (Throwable t) {
            Log.e("error charset", "" + t);
        }
    }

    /**
     * The first call loads the status with the context it is given; later contexts are not used
     * for loading.
     */
    private static StatusInteractor getInteractor(Context con) {
        if (interactor == null) {
            interactor = new StatusInteractor(con);
        }
        return interactor;
    }

    //sync static method
    static synchronized void storePurchaseInfoInCache(Purchase purchase, Context con) {

        SharedPreferences.Editor spe = con.getSharedPreferences(con.getPackageName() + "pc", Context.MODE_PRIVATE).edit();
        spe.putBoolean("ica", true);
        spe.putString("json", purchase.getOriginalJson());
        spe.putString("sig", purchase.getSignature());
        spe.apply();

        OnlineVerificationClient.verify(purchase.getOriginalJson(), purchase.getSignature(), con);
    }

    //sync static method
    static synchronized void setStatus(Context con, int pStatus) {
        getInteractor(con).setStatusPrivate(con, pStatus);
    }

    static boolean isPro(Context con) {
        return getInteractor(con).isProPrivate();
    }

}
