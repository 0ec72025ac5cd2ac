/*
 * Lets the user choose a cover image for the genre or artist group named in the launching intent,
 * preview it, and save it. For artists it first offers a choice between picking from storage and
 * an online lookup; for any other view it opens an image chooser straight away. A picked file is
 * resized and PNG-encoded on a ResultThread, and an online image is fetched and decoded by an
 * OTARunner task. Both leave their result in the static artBitmap and artBytes and post to a
 * Handler, which calls setSuccessfulHandle on the main thread. Saving writes the bytes to the
 * genreArts or artistArts table, puts the bitmap in the shared cache and refreshes the shared
 * adapters, while static fields and weak references let a result reach an instance created after
 * the one that started the work.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class IconAddingActivity extends AppCompatActivity {
    /**
     * The "view" extra: "artists" selects the artist flow and any other value goes straight to the
     * chooser, but on save only "genre" and "artists" write anything.
     */
    private String view;
    /**
     * Static so a new instance can cancel a lookup started by an earlier one before starting its
     * own; onDestroy cancels it and clears it.
     */
    private static OTARunner runnerToRetrieve;
    private String groupName;
    /**
     * Set only by the Retry button of the lookup failure dialog; onDestroy then relaunches the
     * same intent, so the finish that follows the dismissal becomes a fresh start.
     */
    private boolean shouldRestart = false;
    /**
     * Self reference used inside the anonymous click listener to build the handlers and the task;
     * cleared in onDestroy.
     */
    private IconAddingActivity activity;
    /**
     * Online lookup handlers: handler shows the preview and errorHandler shows the failure dialog.
     * They exist only after "Retrieve From Internet" is tapped, so they can be null in onDestroy.
     */
    private OTAResultHandler handler, errorHandler;
    /**
     * Picked-file handlers, built in onActivityResult or in onCreate while an earlier pick is
     * still being decoded.
     */
    private ResultHandler handlerForResult, errorHandlerForResult;
    /**
     * Shared result of either path: artBitmap is previewed and cached, and artBytes is what goes
     * into the database. For a picked file the bytes are PNG; for a lookup they are the downloaded
     * bytes as received.
     */
    private static Bitmap artBitmap;
    private static byte[] artBytes;
    /**
     * Set by ResultThread and cleared by ResultHandler, or by ResultThread when no instance takes
     * its result. While it is true, onCreate neither shows the choices nor opens the picker again,
     * so a recreated instance does not start a second pick but waits for the running one.
     */
    private static boolean inProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        // Both extras are required; if either is missing the activity closes before showing
        // anything.
        view = getIntent().getStringExtra("view");
        groupName = getIntent().getStringExtra("groupName");
        if (view == null || groupName == null) {
            finish();
            return;
        }
        // A pick that an earlier instance started is still being decoded; its result comes here.
        if (inProgress) {
            handlerForResult = new ResultHandler(this, false);
            errorHandlerForResult = new ResultHandler(this, true);
            // The handlers are created before the static reference is repointed, because the
            // running thread reaches them through that reference the moment it finishes.
            ResultThread.activity = new WeakReference<>(this);
        }
        if (view.equals("artists")) {
            if(!inProgress) {
                // An artist named "Unknown" gets no art, so the activity shows a toast and closes
                // before any choice is shown.
                if (groupName.equals("Unknown")) {
                    LoadStaticFields.getToast(getApplicationContext(), 2, "Unknown Artist", true).show();
                    finish();
                    return;
                }
                setContentView(R.layout.prompt_artwork_options);
                ListView listView = findViewById(R.id.listView);
                List<String> choices = new ArrayList<>();
                choices.add("Select From Storage");
                choices.add("Retrieve From Internet");
                // The list order matters: position 0 is storage and position 1 is the online
                // lookup in the switch below.
                SimpleListViewAdapter adapter = new SimpleListViewAdapter(choices, this, true, false, false);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Replacing the content with the loading screen removes the list, so a
                        // choice can only be tapped once per instance.
                        setContentView(R.layout.loading_screen);
                        ((TextView) findViewById(R.id.loadTxt)).setText("Preparing");
                        switch (position) {
                            case 0:
                                // ACTION_GET_CONTENT is the chooser's main target and the gallery
                                // ACTION_PICK is offered as an extra entry; request code 36 is the
                                // only one onActivityResult acts on.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                Intent gallery = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                gallery.setType("image/*");
                                Intent chooser = Intent.createChooser(intent, "Select Image");
                                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{gallery});
                                startActivityForResult(chooser, 36);
                                break;
                            case 1:
                                // The handlers must exist before the task starts, since
                                // doInBackground posts through them.
                                handler = new OTAResultHandler(activity, false);
                                errorHandler = new OTAResultHandler(activity, true);
                                // Cancelling any earlier lookup keeps a single task writing
                                // artBitmap and artBytes.
                                if (runnerToRetrieve != null)
                                    runnerToRetrieve.cancel(true);
                                if (!groupName.equals("Unknown")) {
                                    runnerToRetrieve = new OTARunner(activity);
                                    runnerToRetrieve.execute();
                                } else {
                                    LoadStaticFields.getToast(getApplicationContext(), 2, "Unknown Artist", true).show();
                                }
                                break;
                        }
                    }
                });
            }
        } else {
            // Non-artist groups skip the choice list and go straight to the chooser.
            if (groupName.equals("Unknown")) {
                LoadStaticFields.getToast(getApplicationContext(), 2, "Unknown Parameter", true).show();
                finish();
                return;
            }
            setContentView(R.layout.loading_screen);
            ((TextView) findViewById(R.id.loadTxt)).setText("Preparing");
            // While a pick is in progress only the loading screen is shown; the running thread's
            // result will replace it.
            if(!inProgress) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                Intent gallery = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                gallery.setType("image/*");
                Intent chooser = Intent.createChooser(intent, "Select Image");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{gallery});
                startActivityForResult(chooser, 36);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handlers are rebuilt on every result, so the thread always posts to handlers owned
        // by this instance.
        handlerForResult = new ResultHandler(this, false);
        errorHandlerForResult = new ResultHandler(this, true);
        // A cancelled chooser, or any other non-OK result, closes the activity without saving
        // anything.
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            switch (requestCode) {
                case 36:
                    // Decoding runs off the main thread. A request code other than 36 leaves the
                    // loading screen in place.
                    new ResultThread(this, uri).start();
                    break;
            }
        } else {
            finish();
        }
    }

    /**
     * Runs on the main thread from a handler once artBitmap and artBytes are filled, and swaps the
     * loading screen for a preview with cancel, retry and save actions.
     */
    private void setSuccessfulHandle() {
        setContentView(R.layout.set_coverartwork);
        AppCompatTextView title = findViewById(R.id.title);
        ImageView image = findViewById(R.id.image);
        AppCompatTextView cancel = findViewById(R.id.cancel);
        AppCompatTextView retry = findViewById(R.id.retry);
        AppCompatTextView save = findViewById(R.id.save);

        title.setText(groupName);
        image.setImageBitmap(artBitmap);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Retry closes this instance and relaunches the same intent, so the user starts the choice
        // or pick again from the beginning.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                startActivity(getIntent());
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Art for both kinds of group lives in the database opened through the
                    // "songLists" helper.
                    SQLiteDatabase db = MyDataBaseHelper.getDBHelper(getApplicationContext(), "songLists").getWritableDatabase();
                    ContentValues values = new ContentValues();
                    // Update the existing art row for this group, or insert a new one
                    switch (view) {
                        case "genre":
                            // The query only checks whether a row for this genre exists: a match
                            // updates genreArt in place, otherwise a row with the name and the
                            // bytes is inserted. The "false" null-column argument matters only for
                            // empty values, and values is never empty here.
                            Cursor cursor = db.query("genreArts", new String[]{"_id"}, "genre =?", new String[]{groupName}, null, null, null);
                            if (cursor.moveToFirst()) {
                                values.put("genreArt", artBytes);
                                db.update("genreArts", values, "genre =?", new String[]{groupName});
                                cursor.close();
                            } else {
                                values.clear();
                                values.put("genre", groupName);
                                values.put("genreArt", artBytes);
                                db.insert("genreArts", "false", values);
                            }
                            // The cache is created on first use when nothing has set it up yet, so
                            // the saved bitmap is still cached.
                            if (LoadStaticFields.genreArtMap == null) {
                                LoadStaticFields.genreArtMap = LoadStaticFields.getLruCache();
                            }
                            LoadStaticFields.genreArtMap.put(groupName, artBitmap);
                            // Removing the name from the no-art set stops other screens from
                            // treating this genre as having no art.
                            if (LoadStaticFields.noArtGenres != null && LoadStaticFields.noArtGenres.contains(groupName)) {
                                LoadStaticFields.noArtGenres.remove(groupName);
                            }
                            // Each adapter refresh is wrapped on its own, so a grid adapter that
                            // was never built does not stop the list adapter from being notified.
                            try {
                                LoadStaticFields.genreGridAdapter.notifyDataSetChanged();
                            } catch (Throwable e) {
                                Log.e("notify", "" + e);
                            }
                            try {
                                LoadStaticFields.genreListAdapter.notifyDataSetChanged();
                            } catch (Throwable e) {
                                Log.e("notify", "" + e);
                            }
                            break;
                        case "artists":
                            // Same update-or-insert as for genres, keyed by artist name in the
                            // artistArts table.
                            cursor = db.query("artistArts", new String[]{"_id"}, "artist =?", new String[]{groupName}, null, null, null);
                            if (cursor.moveToFirst()) {
                                values.put("artistArt", artBytes);
                                db.update("artistArts", values, "artist =?", new String[]{groupName});
                                values.clear();
                                cursor.close();
                            } else {
                                values.put("artist", groupName);
                                values.put("artistArt", artBytes);
                                db.insert("artistArts", "false", values);
                                values.clear();
                            }
                            if (LoadStaticFields.artistArtMap == null) {
                                LoadStaticFields.artistArtMap = LoadStaticFields.getLruCache();
                            }
                            LoadStaticFields.artistArtMap.put(groupName, artBitmap);
                            if (LoadStaticFields.noArtArtists != null && LoadStaticFields.noArtArtists.contains(groupName)) {
                                LoadStaticFields.noArtArtists.remove(groupName);
                            }
                            try {
                                LoadStaticFields.artistGridAdapter.notifyDataSetChanged();
                            } catch (Throwable e) {
                                Log.e("notify", "" + e);
                            }
                            try {
                                LoadStaticFields.artistListAdapter.notifyDataSetChanged();
                            } catch (Throwable e) {
                                Log.e("notify", "" + e);
                            }
                            break;
                    }
                } catch (Throwable e) {
                    Log.e("Error", "" + e);
                }
                finish();
            }
        });
    }

    /**
     * Clears the shared results and cancels any lookup so the next instance starts clean. Each
     * handler removal is wrapped because any of the four may never have been created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        artBitmap = null;
        artBytes = null;
        if (runnerToRetrieve != null)
            runnerToRetrieve.cancel(true);
        runnerToRetrieve = null;
        activity = null;
        try {
            handlerForResult.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        try {
            errorHandlerForResult.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        try {
            errorHandler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        handler = null;
        errorHandler = null;
        handlerForResult = null;
        errorHandlerForResult = null;
        // Relaunches only after Retry in the lookup failure dialog.
        if (shouldRestart) {
            startActivity(getIntent());
        }
    }

    /**
     * Decodes a picked image off the main thread and hands the result to whichever instance the
     * static reference points at.
     */
    static class ResultThread extends Thread {

        /** The instance that gets the result: the one that started the pick or the one that replaced it. */
        private static WeakReference<IconAddingActivity> activity;

        public ResultThread(IconAddingActivity activity, Uri uri) {
            // The reference is static and shared, so the last constructor call or recreated
            // onCreate decides which instance gets the result.
            ResultThread.activity = new WeakReference<>(activity);
            this.uri = uri;
        }

        private Uri uri;

        @Override
        public void run() {
            try {
                // Set when the thread runs, not when it is built, so onCreate sees it only once
                // decoding has begun.
                inProgress = true;
                try {
                    // The image is resized through getResizedBitmap with 192 as its size argument,
                    // then encoded as PNG; PNG is lossless, so the quality value 100 has no
                    // effect.
                    artBitmap = LoadStaticFields.getResizedBitmap(uri, activity.get().getApplicationContext(), 192);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    artBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    artBytes = os.toByteArray();
                    // If the activity has been collected, get() returns null. The outer catch then
                    // ends the pick quietly, without reporting a result.
                    activity.get().handlerForResult.obtainMessage().sendToTarget();
                } catch (Throwable e) {
                    // A decode or encode failure posts to the error handler, which clears
                    // inProgress, shows a toast and closes the activity.
                    Log.e("Error", "" + e);
                    activity.get().errorHandlerForResult.obtainMessage().sendToTarget();
                }
            } catch (Throwable e) {
                // Only reached when the reference is empty or the error post itself fails; no
                // handler will run, so the flag is cleared here.
                inProgress = false;
            }
        }
    }

    /**
     * Main-thread end of a pick: clears inProgress, then shows the preview or reports the error.
     * It is built on the main thread, so its messages run on the main looper.
     */
    static class ResultHandler extends Handler {
        private WeakReference<IconAddingActivity> activity;

        public ResultHandler(IconAddingActivity activity, boolean error) {
            this.activity = new WeakReference<>(activity);
            this.error = error;
        }

        private boolean error;

        @Override
        public void handleMessage(Message msg) {
            try {
                if (error) {
                    inProgress = false;
                    LoadStaticFields.getToast(activity.get().getApplicationContext(), 2, "Error Occurred", false).show();
                    activity.get().finish();
                } else {
                    inProgress = false;
                    activity.get().setSuccessfulHandle();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Main-thread end of an online lookup; unlike ResultHandler it never touches inProgress.
     */
    static class OTAResultHandler extends Handler {
        public OTAResultHandler(IconAddingActivity activity, boolean error) {
            this.activity = new WeakReference<>(activity);
            this.error = error;
        }

        private WeakReference<IconAddingActivity> activity;
        private boolean error;

        @Override
        public void handleMessage(Message msg) {
            try {
                if (error) {
                    // The failure dialog offers a web image search, cancel, or retry; every way it
                    // closes ends in finish through the dismiss listener.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity.get());
                    dialog.setMessage("Couldn't retrieve artist image. Search on Google ? ");
                    dialog.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url;
                            try {
                                // The group name is URL-encoded as UTF-8 and passed as the search
                                // query, with tbm=isch appended; an encoding failure just closes
                                // the activity.
                                url = "http://google.com/search?q=" + URLEncoder.encode(activity.get().groupName, "UTF-8") + "&tbm=isch";
                            } catch (Throwable e) {
                                activity.get().finish();
                                return;
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                            activity.get().startActivity(i);
                            activity.get().finish();
                        }
                    });
                    // Cancel has no listener of its own; the dismiss listener does the closing.
                    dialog.setNegativeButton("cancel", null);
                    dialog.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry only sets the flag; the dismissal that follows finishes the
                            // activity, and onDestroy then relaunches it.
                            activity.get().shouldRestart = true;
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                activity.get().finish();
                            } catch (Throwable e) {
                                Log.e("", "" + e);
                            }
                        }
                    });
                    dialog.show();
                } else {
                    activity.get().setSuccessfulHandle();
                }
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Fetches artist art on an AsyncTask for the current groupName and reports through the
     * instance's handler or errorHandler.
     */
    static class OTARunner extends AsyncTask<Void, Void, Void> {

        private WeakReference<IconAddingActivity> activity;

        public OTARunner(IconAddingActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        private PreloadThreads.GetArtistArt artistRetriever;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Cancellation is checked between building the retriever, fetching, decoding and
                // posting, so a cancelled lookup stops before it posts a result.
                artistRetriever = new PreloadThreads.GetArtistArt(activity.get().groupName, activity.get().getApplicationContext());
                if (isCancelled())
                    return null;
                artBytes = artistRetriever.getArtistArt();
                // A null or empty byte array counts as a failed lookup and shows the failure
                // dialog.
                if (artBytes != null && artBytes.length > 0) {
                    if (isCancelled())
                        return null;
                    artBitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length);
                    // decodeByteArray returns null for bytes it cannot decode, which is also
                    // reported as a failure.
                    if (artBitmap == null) {
                        activity.get().errorHandler.obtainMessage().sendToTarget();
                        return null;
                    }
                    if (isCancelled())
                        return null;
                    activity.get().handler.obtainMessage().sendToTarget();
                } else {
                    activity.get().errorHandler.obtainMessage().sendToTarget();
                    return null;
                }
            } catch (Throwable e) {
                try {
                    // After an exception the retriever is closed and no message is posted on this
                    // path.
                    artistRetriever.close();
                } catch (Throwable e1) {
                    Log.e("", "" + e1);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                artistRetriever.close();
            } catch (Throwable e1) {
                Log.e("", "" + e1);
            }
        }
    }
}
