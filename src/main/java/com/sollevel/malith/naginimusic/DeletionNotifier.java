/*
 * Removes deleted files' rows from the MediaStore audio and video tables on a background thread,
 * then notifies observers of the media provider once. The caller's list is copied and the
 * application context is kept, so the caller may change the list or be destroyed while this runs.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.List;

class DeletionNotifier extends Thread {

    private Context context;
    private List<String> paths;

    /**
     * Returns at once; every call starts its own thread.
     */
    static void notifyDeletion(Context context, List<String> paths) {
        new DeletionNotifier(context, paths).start();

    }

    private DeletionNotifier(Context context, List<String> paths) {

        this.context = context.getApplicationContext();
        this.paths = new ArrayList<>(paths);
    }

    @Override
    public void run() {
        try {
            // An empty list does nothing, not even the change notification.
            if (paths.size() > 0) {
                ContentResolver contentResolver = context.getContentResolver();

                String args[] = new String[paths.size()];
                for (int i = 0; i < paths.size(); i++) {
                    args[i] = paths.get(i);
                }
                // The selection has a single placeholder, so each path is removed separately
                for (String arg : args) {
                    contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data =?", new String[]{arg});
                    contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data =?", new String[]{arg});
                }
                // Sent once after all deletes. An exception in any delete skips the remaining
                // paths and this notification, and is only logged.
                contentResolver.notifyChange(Uri.parse("content://media"), null);

            }
        } catch (Throwable e) {
            Log.e("Deletion Notifier", "" + e);
        }
    }
}
