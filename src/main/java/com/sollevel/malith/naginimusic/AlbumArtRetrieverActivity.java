/*
 * Looks up album covers online for the album (and, if given, the artist) passed in the intent,
 * then lets the user pick one. onCreate checks the input and the connection, shows a progress
 * layout and starts SearchThread. SearchThread runs search() off the main thread, which fills the
 * parallel lists titles, imageLinks and thumbnails. The result code travels through ResultHandler
 * to setView on the main thread. setView either shows a toast and finishes, or lists the
 * candidates with CandidateAdapter, where tapping a row returns that candidate's image URL.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Searches Spotify for the album typed in the tag editor and lists the covers found. The chosen
 * cover's image URL is returned as the result's data (request 35), and the editor downloads it.
 */
public class AlbumArtRetrieverActivity extends AppCompatActivity {

    /**
     * Result codes of search(), carried as Message.what and read back by setView.
     */
    private static final int FOUND = 0;
    private static final int NOT_FOUND = 1;
    private static final int ERROR = 2;
    private String artist;
    private String album;
    /**
     * Parallel lists: index i in titles, imageLinks and thumbnails describes the same candidate.
     * The worker thread fills them before the handler message is sent, and the main thread reads
     * them only after it.
     */
    private List<String> titles = new ArrayList<>();
    private List<String> imageLinks = new ArrayList<>();
    /**
     * An entry is null when the thumbnail download or decode failed; the adapter then shows a
     * default icon.
     */
    private List<Bitmap> thumbnails = new ArrayList<>();
    /**
     * Created before the worker starts, because SearchThread posts its result through it; cleared
     * in onDestroy.
     */
    private ResultHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        artist = getIntent().getStringExtra("artistFromEditText");
        album = getIntent().getStringExtra("albumFromEditText");
        // A blank or missing album ends the screen before any layout is set; a blank artist is
        // allowed.
        if (album == null || album.trim().length() == 0) {
            LoadStaticFields.getToast(getApplicationContext(), 1, "Enter the album name first", true).show();
            finish();
            return;
        }
        // Checked here so no worker thread is started without a connection.
        if (!LoadStaticFields.checkInternet(getApplicationContext())) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "No Internet", true).show();
            finish();
            return;
        }
        setContentView(R.layout.progress_bar_circle);
        findViewById(R.id.mainLayout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        ((TextView) findViewById(R.id.message)).setText("Searching");
        // The handler must exist before start(), since the worker reads it to post its result.
        handler = new ResultHandler(this);
        new SearchThread(this).start();
    }

    /**
     * Runs on the worker thread. Each candidate keeps its largest image as the result and its
     * smallest as the thumbnail.
     */
    private int search() {
        try {
            String accessToken = LoadStaticFields.getAccessToken();
            // Without a token no request is made, and the screen reports an error.
            if (accessToken == null) {
                return ERROR;
            }
            // Builds a field-filtered query. For example, album "Blue" and artist "Joni" give
            // album:Blue artist:Joni, which is URL-encoded as a whole. The artist filter is left
            // out when blank.
            String query = "album:" + album.trim() + (artist == null || artist.trim().length() == 0 ? "" : " artist:" + artist.trim());
            // At most ten album matches are asked for, so at most ten candidates can be listed.
            String url = "https://api.spotify.com/v1/search?q=" + URLEncoder.encode(query, "UTF-8") + "&type=album&limit=10";
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.connect();
            StringBuilder buffer = new StringBuilder();
            BufferedReader bufferedReader = null;
            // The reader and connection are closed in finally even when reading fails. An HTTP
            // error status makes getInputStream throw, which the outer catch turns into ERROR.
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    buffer.append(temp);
                }
            } finally {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                connection.disconnect();
            }
            // A response without albums or items throws here and ends as ERROR.
            JSONArray items = new JSONObject(buffer.toString()).getJSONObject("albums").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                JSONArray images = o.getJSONArray("images");
                // Albums without any image are skipped and never appear in the list.
                if (images.length() == 0) {
                    continue;
                }
                JSONArray artists = o.optJSONArray("artists");
                // The first listed artist goes on a second line of the row title, e.g.
                // "Blue\nJoni"; with no artists the title is the album name alone.
                String by = artists != null && artists.length() > 0 ? "\n" + artists.getJSONObject(0).getString("name") : "";
                Bitmap thumbnail = null;
                InputStream thumbnailStream = null;
                // A failed thumbnail is logged and leaves thumbnail null instead of dropping the
                // candidate.
                try {
                    // Downloaded synchronously on this worker thread, one request per candidate.
                    thumbnailStream = new URL(images.getJSONObject(images.length() - 1).getString("url")).openStream();
                    thumbnail = BitmapFactory.decodeStream(thumbnailStream);
                } catch (Throwable e) {
                    Log.e("thumbnail", "" + e);
                } finally {
                    if (thumbnailStream != null) {
                        try {
                            thumbnailStream.close();
                        } catch (Throwable e) {
                            Log.e("thumbnail", "" + e);
                        }
                    }
                }
                // The three lists are appended together. If one of these lookups throws, the whole
                // search ends as ERROR, so a partly filled row is never shown.
                titles.add(o.getString("name") + by);
                imageLinks.add(images.getJSONObject(0).getString("url"));
                thumbnails.add(thumbnail);
            }
            // NOT_FOUND covers an empty items array as well as one where no album had an image.
            return imageLinks.size() == 0 ? NOT_FOUND : FOUND;
        } catch (Throwable e) {
            Log.e("album art search", "" + e);
            return ERROR;
        }
    }

    private void setView(int result) {
        // Runs on the main thread. NOT_FOUND and ERROR both end the screen after a toast, with no
        // result set.
        if (result != FOUND) {
            LoadStaticFields.getToast(getApplicationContext(), 2, result == NOT_FOUND ? "No Album Art Found" : "Error occurred", false).show();
            finish();
            return;
        }
        // Replaces the progress layout with the candidate list.
        setContentView(R.layout.activity_album_art_retriever);
        findViewById(R.id.albumArtRetrieverMain).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        TextView titleText = findViewById(R.id.albumArtRetrieverTitle);
        titleText.setBackground(Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND);
        titleText.setTextColor(Themes.APP_BAR_TITLE_TEXT_COLOR);
        titleText.setText("Select the album art");
        ListView lv = findViewById(R.id.albumArtRetrieverList);
        // The adapter wraps titles itself, so row positions match indices in imageLinks and
        // thumbnails.
        lv.setAdapter(new CandidateAdapter(this));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The callers read the URL back with LoadStaticFields.getPathFromUri.
                setResult(RESULT_OK, new Intent().setData(Uri.parse(imageLinks.get(position))));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending result messages so setView does not run on a destroyed activity. The
        // handler is nulled, so a late send from SearchThread throws inside its own catch.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Delivers the worker's result code to setView on the thread that created it, which is the
     * main thread here. The activity is held weakly; if it has been collected, get() returns null
     * and the resulting exception is caught and logged.
     */
    static class ResultHandler extends Handler {
        private WeakReference<AlbumArtRetrieverActivity> activity;

        ResultHandler(AlbumArtRetrieverActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                activity.get().setView(msg.what);
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Runs search() off the main thread and posts the returned code as Message.what. It holds the
     * activity weakly, the same way ResultHandler does.
     */
    static class SearchThread extends Thread {
        private WeakReference<AlbumArtRetrieverActivity> activity;

        SearchThread(AlbumArtRetrieverActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            try {
                int result = activity.get().search();
                activity.get().handler.obtainMessage(result).sendToTarget();
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * An inner class, so it reads the activity's lists directly. The -1 resource id is never used,
     * because getView inflates its own row.
     */
    private class CandidateAdapter extends ArrayAdapter<String> {

        CandidateAdapter(Context context) {
            super(context, -1, titles);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row may be passed in, so every field is reset; this is why the image is
            // set in both branches below.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.small_list_item, parent, false);
            }
            TextView titleText = row.findViewById(R.id.title);
            titleText.setText(titles.get(position));
            titleText.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
            ImageView img = row.findViewById(R.id.image);
            if (thumbnails.get(position) != null) {
                img.setImageBitmap(thumbnails.get(position));
            } else {
                img.setImageResource(R.mipmap.album_icon_grid);
            }
            return row;
        }
    }
}
