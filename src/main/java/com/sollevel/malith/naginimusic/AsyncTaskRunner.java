/*
 * Loads the app's data on an AsyncTask background thread and then hands a new MainFragment to the
 * main activity. Each constructor stores its argument and records it in LoadStaticFields. It also
 * resets the shared status and async flags and cancels the preload, artist-art and genre-art
 * runners. doInBackground clears the shared fields and calls the matching loadAllUp overload, and
 * onPostExecute passes the fragment to the activity. Loading text reaches the activity through
 * publishProgress and onProgressUpdate.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.sollevel.malith.naginimusic.Log.Log;

public class AsyncTaskRunner extends AsyncTask<String, String, Fragment> {

    /**
     * Captured once at construction; onProgressUpdate uses this instance, while onPostExecute
     * reads LoadStaticFields.mainActivity again when it finishes.
     */
    MainActivity activity = LoadStaticFields.mainActivity;
    String[] locations = null;
    String view = null;
    private Context context;
    Fragment f;
    long start;
    long end;
    /**
     * Set to this runner by each constructor and cleared once doInBackground finishes loading.
     */
    static AsyncTaskRunner asyncTaskRunner;


   public AsyncTaskRunner(String views, Context c) {
        context = c;
        view = views;
        asyncTaskRunner = this;
        LoadStaticFields.lastCalledAsyncConstructorView = view;
        LoadStaticFields.lastCalledAsyncConstructorLocations = null;
        LoadStaticFields.status = 0;
        LoadStaticFields.isAsyncActive = true;
        LoadStaticFields.isAsyncDone = false;
        try {
            // Catching Throwable also covers a runner field that is still null, so a missing
            // earlier runner does not stop construction.
            LoadStaticFields.runnerForPreload.cancel(true);
        } catch (Throwable e) {
            Log.e("Kill thread", e + "");
        }
        try {
            LoadStaticFields.runnerForArtistArt.cancel(true);
        } catch (Throwable e) {
            Log.e("Kill thread", e + "");
        }
        try {
            LoadStaticFields.runnerForGenreArt.cancel(true);
        } catch (Throwable e) {
            Log.e("Kill thread", e + "");
        }
    }

    public AsyncTaskRunner(String[] s, Context c) {
        context = c;
        locations = s;
        view = null;
        asyncTaskRunner = this;
        LoadStaticFields.lastCalledAsyncConstructorView = null;
        LoadStaticFields.lastCalledAsyncConstructorLocations = locations;
        LoadStaticFields.status = 0;
        LoadStaticFields.isAsyncActive = true;
        LoadStaticFields.isAsyncDone = false;
        try {
            LoadStaticFields.runnerForPreload.cancel(true);
        } catch (Throwable e) {
            Log.e("Kill thread", e + "");
        }
        try {
            LoadStaticFields.runnerForArtistArt.cancel(true);
        } catch (Throwable e) {
            Log.e("Kill thread", e + "");
        }
        try {
            LoadStaticFields.runnerForGenreArt.cancel(true);
        } catch (Throwable e) {
            Log.e("Kill thread", e + "");
        }
    }


    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
        try {
            activity.setLoadingText(text[0]);
        } catch (Throwable e) {
            Log.e("", e + "");
        }
    }

    @Override
    public Fragment doInBackground(String... p) {
        start = System.currentTimeMillis();
        LoadStaticFields.nullifyFields();
        // Raises this worker thread's scheduling priority; on Android a lower value means a higher
        // priority.
        android.os.Process.setThreadPriority(-19);
        Log.e("Async", "Started");
        f = new MainFragment();
        // Only the constructor taking an array sets locations, so null selects the view-based
        // load.
        if (locations == null)
            LoadStaticFields.loadAllUp(view, context);
        else
            LoadStaticFields.loadAllUp(locations, context);
        asyncTaskRunner = null;
        return f;
    }

    @Override
    public void onPostExecute(Fragment f) {
        super.onPostExecute(f);
        Log.e("Async done", "Finished");
        end = System.currentTimeMillis();
        Log.e("Duration", "err " + (end - start));
        LoadStaticFields.isAsyncActive = false;
        try {
            Log.e("async check", "isDes :" + LoadStaticFields.isMainActivityDestroyed);
            LoadStaticFields.mainActivity.setFragment(f);
        } catch (Throwable e) {
            // Set only when handing the fragment over throws; on success it stays false as the
            // constructor left it.
            LoadStaticFields.isAsyncDone = true;
        }
    }

    public void manualProgressUpdate(String s) {
        // Exposes the protected publishProgress so code holding this runner can push a message
        // that onProgressUpdate shows as loading text.
        publishProgress(s);
    }


    @Override
    public void onCancelled() {
        Log.e("async task runner", "cancelled");
    }


}
