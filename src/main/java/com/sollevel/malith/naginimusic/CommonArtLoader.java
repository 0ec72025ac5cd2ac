/*
 * Loads artist, album or genre art from the songLists database on a background thread into the art
 * maps of LoadStaticFields, then refreshes the adapter showing it. execute reuses one ArtHandler
 * per adapter, matched through a weak reference, and starts a WorkerThread. Each successful worker
 * posts an empty message to that handler. The handler runs a 100 ms timer that notifies the
 * adapter once no worker message has arrived for about 300 ms, so a burst of loads causes a single
 * refresh; clearHandlers stops every timer and forgets all handlers.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class CommonArtLoader {

    /**
     * Shared across all loaders; created on first execute and set to null by clearHandlers.
     */
    static List<ArtHandler> handlerList;


    void execute(byte type, String headingName, Context context, BaseAdapter adapter) {

        if (handlerList == null)
            handlerList = new ArrayList<>();
        ArtHandler handler = null;
        for (ArtHandler h : handlerList) {
            if (h.isSameAdapter(adapter)) {
                handler = h;
                break;
            }
        }
        if (handler == null) {
            // Handler() binds to the calling thread's Looper, so a new handler must be created on
            // a thread with a looper, and its messages run there.
            handler = new ArtHandler(adapter);
            handlerList.add(handler);
        }

        // The worker gets the application context, so it holds no reference to the caller's
        // context.
        new WorkerThread(type, headingName, context.getApplicationContext(), handler).start();
    }


    private static class ArtHandler extends Handler {
        private WeakReference<BaseAdapter> adapterWeakReference;
        private TimeKeepingTask timeKeepingTask;
        private Timer t;
        private long lastCalled = 0;


        ArtHandler(BaseAdapter adapter) {
            super();
            adapterWeakReference = new WeakReference<>(adapter);
        }

        boolean isSameAdapter(BaseAdapter adapter) {
            // Returns false once the adapter is collected, so execute then creates a new handler
            // and the stale one stays in the list.
            return adapterWeakReference.get() != null && adapterWeakReference.get().equals(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the timer's message carries fromTimerTask; worker messages have no data and
            // take the else branch.
            if (msg.getData().getBoolean("fromTimerTask", false)) {
                try {
                    Log.e("notifying", "dataset");
                    adapterWeakReference.get().notifyDataSetChanged();
                } catch (Throwable e) {
                    Log.e("art handler", "" + e);
                }
            } else {
                // Each worker message resets the countdown; a timer is created only if none is
                // running.
                lastCalled = 0;
                if (timeKeepingTask == null) {
                    t = new Timer();
                    timeKeepingTask = new TimeKeepingTask(this);
                    // First run is immediate, then every 100 ms.
                    t.scheduleAtFixedRate(timeKeepingTask, 0, 100);
                }
            }
        }

        /**
         * Clearing both fields lets the next worker message start a fresh timer.
         */
        synchronized void cancelTimers() {
            if (timeKeepingTask != null)
                timeKeepingTask.cancel();
            if (t != null)
                t.cancel();
            t = null;
            timeKeepingTask = null;
        }

        private static class TimeKeepingTask extends TimerTask {
            private WeakReference<ArtHandler> handlerWeakReference;
            private Message message;

            TimeKeepingTask(ArtHandler handler) {
                handlerWeakReference = new WeakReference<>(handler);
                // One message is built and reused; it is sent at most once because the timer is
                // cancelled right after sending.
                message = new Message();
                message.setTarget(handler);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromTimerTask", true);
                message.setData(bundle);
            }


            @Override
            public void run() {
                try {
                    // Adds 90 per 100 ms tick after a reset: ticks see 0, 90, 180 and then 270, so
                    // the notify goes out on the fourth tick, about 300 ms after the last worker
                    // message.
                    if (handlerWeakReference.get().lastCalled >= 200) {
                        message.sendToTarget();
                        handlerWeakReference.get().cancelTimers();
                    } else
                        handlerWeakReference.get().lastCalled = handlerWeakReference.get().lastCalled + 90;
                } catch (Throwable e) {
                    // Any failure stops the timer when the handler is still reachable.
                    if (handlerWeakReference.get() != null)
                        handlerWeakReference.get().cancelTimers();
                }
            }
        }
    }


    private static class WorkerThread extends Thread {

        private Handler handler;
        private Context context;
        private String headingName;
        private byte type;

        /*
         * type values=0 for artist ,1 for album ,other for genre
         * */

        WorkerThread(byte type, String headingName, Context context, Handler handler) {
            this.type = type;
            this.headingName = headingName;
            this.context = context;
            this.handler = handler;
        }

        @Override
        public void run() {
            long s = System.currentTimeMillis();
            Cursor cursor = null;
            try {
                Message m = new Message();
                m.setTarget(handler);
                SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context.getApplicationContext(), "songLists").getReadableDatabase();
                if (type == 0) {
                    // Each query is limited to one row, keyed by the heading name.
                    cursor = db.query("artistArts", new String[]{"artistArt"}, "artist =?", new String[]{headingName}, null, null, null, "1");
                    if (cursor.moveToFirst()) {
                        byte[] b = cursor.getBlob(cursor.getColumnIndex("artistArt"));
                        Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
                        LoadStaticFields.artistArtMap.put(headingName, bm);
                    }
                } else {
                    if (type == 1) {
                        cursor = db.query("albumArts", new String[]{"albumArt"}, "album =?", new String[]{headingName}, null, null, null, "1");
                        if (cursor.moveToFirst()) {
                            byte[] b = cursor.getBlob(cursor.getColumnIndex("albumArt"));
                            Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
                            LoadStaticFields.artMap.put(headingName, bm);
                        }
                    } else {
                        cursor = db.query("genreArts", new String[]{"genreArt"}, "genre =?", new String[]{headingName}, null, null, null, "1");
                        if (cursor.moveToFirst()) {
                            byte[] b = cursor.getBlob(cursor.getColumnIndex("genreArt"));
                            Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
                            LoadStaticFields.genreArtMap.put(headingName, bm);
                        }
                    }
                }
                // Any exception before this point, such as a missing blob, skips sendToTarget, so
                // that load triggers no refresh.
                cursor.close();
                m.sendToTarget();
            } catch (Throwable e) {
                Log.e("worker thread", "" + e);
                if (cursor != null)
                    cursor.close();
            }
            Log.e("time span", "" + (System.currentTimeMillis() - s));
        }
    }


    /*
     * Cancels the timers and pending messages of all handlers and drops them
     * */

    static void clearHandlers() {

        if (handlerList != null) {

            for (ArtHandler h : handlerList) {
                try {
                    h.cancelTimers();
                    // Passing null removes every pending message and callback of this handler.
                    h.removeCallbacksAndMessages(null);
                } catch (Throwable e) {
                    Log.e("clear", "" + e);
                }
            }
            handlerList.clear();
            handlerList = null;
        }

    }
}
