/*
 * Sends a cached JSON record and its signature to a Firebase callable function and applies the
 * answer. A verified record sets status 1, while a rejected one sets status 0 and turns off the
 * pro settings. After that, an open main activity is switched to match. The static isActive flag
 * drops new requests while one call is waiting for its result.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.sollevel.malith.naginimusic.Log.Log;

import java.util.HashMap;
import java.util.Map;

class OnlineVerificationClient {

    /**
     * Returns at once while an earlier call has not yet reached its continuation.
     */
    static void verify(String json, String sign, Context context){
        if(isActive){
            return;
        }

        FireBaseVerifyClient client = new FireBaseVerifyClient(context);
        client.verify(json, sign);

    }

    /**
     * Sends only when the "ica" flag in the "pc" preferences is set and both the json and sig
     * strings are stored.
     */
    static void verify(Context context){

        SharedPreferences pCache = context.getSharedPreferences(context.getPackageName() + "pc", Context.MODE_PRIVATE);

        if (pCache.getBoolean("ica", false)){
            String json = pCache.getString("json", null);
            String sign = pCache.getString("sig", null);
            if(json!=null && sign!=null) {
                OnlineVerificationClient.verify(json, sign, context.getApplicationContext());
            }
        }
    }

    /**
     * Turns off the headset fourth-click option and folder whitelisting, sets the duration limits
     * to 0 and -1, and disables the .mp4 and .mkv formats.
     */
    private static void clearAllProFeatures(Context context){

        SharedPreferences mainSettings = context.getSharedPreferences(context.getPackageName() + "mainSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mainSettings.edit();
        editor.putBoolean("detectHeadsetFourthClick", false);
        editor.putBoolean("whiteListFolders", false);
        editor.putInt("minDuration", 0);
        editor.putInt("maxDuration", -1);
        editor.apply();

        SharedPreferences allowedFormats = context.getSharedPreferences(context.getPackageName() + "allowedFormats", Context.MODE_PRIVATE);
        SharedPreferences.Editor formatsEditor = allowedFormats.edit();
        formatsEditor.putBoolean(".mp4", false);
        formatsEditor.putBoolean(".mkv", false);
        formatsEditor.apply();

    }

    /**
     * Set when a call starts and cleared in its continuation. continueWith runs for failed calls
     * too, so the flag is cleared either way.
     */
    private static boolean isActive = false;

    private static class FireBaseVerifyClient {

        private FirebaseFunctions firebaseFunctions;
        private Context context;


        FireBaseVerifyClient(Context context){
            firebaseFunctions = FirebaseFunctions.getInstance();
            this.context = context.getApplicationContext();
        }

        void verify(String json, String sign){
            isActive = true;
            Map<String, String> data = new HashMap<>();
            data.put("msg", json);
            data.put("sig", sign);

            firebaseFunctions
                    .getHttpsCallable("myCustomFunc")
                    .call(data)
                    .continueWith(new Continuation<HttpsCallableResult, Integer>() {
                        @Override
                        public Integer then(Task<HttpsCallableResult> task) throws Exception {
                            isActive = false;
                            try {
                                // A failed call makes getResult throw. A missing "verified" key
                                // fails the unboxing. Both are caught and give -1.
                                HashMap result = (HashMap) task.getResult().getData();
                                boolean verified = (boolean) result.get("verified");
                                Log.e("result fb", "" + verified);
                                SharedPreferences pCache = context.getSharedPreferences(context.getPackageName() + "pc", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pCache.edit();

                                if (verified) {
                                    // Clearing all of "pc" removes json and sig as well, so
                                    // verify(Context) sends nothing more.
                                    editor.clear();
                                    editor.putBoolean("ica", false);
                                    editor.apply();

                                    StatusInteractor.setStatus(context, 1);
                                } else {
                                    // On rejection json and sig stay stored and only "ica" is
                                    // turned off.
                                    editor.apply();
                                    editor.putBoolean("ica", false);
                                    editor.apply();
                                    StatusInteractor.setStatus(context, 0);
                                    clearAllProFeatures(context);
                                }
                                return verified?1:0;
                            } catch (Throwable t){
                                Log.e("error on result", "" + t);
                            }
                            return -1;
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer val) {
                            if(LoadStaticFields.mainActivity!=null){
                                try {
                                    if(val == 0) {
                                        LoadStaticFields.mainActivity.returnToBasic();
                                    } else if(val == 1){
                                        LoadStaticFields.mainActivity.gotoProSilently();
                                    }
                                } catch (Throwable t){
                                    Log.e("error on revert", "" + t);
                                }

                            }
                        }
                    });

        }
    }
}
