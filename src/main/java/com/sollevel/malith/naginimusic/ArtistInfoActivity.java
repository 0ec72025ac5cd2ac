/*
 * Shows online details and a library summary for the artist named in the intent. onCreate rejects
 * a missing or "Unknown" artist, shows a progress layout and starts InfoThread with the result of
 * the connectivity check. The thread first computes the library line, then runs loadOnlineInfo if
 * online to fill name, details and image, and posts a result code through InfoHandler. setView on
 * the main thread shows a toast for any code other than FOUND, but still builds the info layout,
 * falling back to the passed artist name and a default picture.
 */
package com.sollevel.malith.naginimusic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shows what Spotify knows about the artist (name, genres, followers, popularity, picture) and
 * what the library holds for it. Without the online part, the library part is still shown.
 */
public class ArtistInfoActivity extends AppCompatActivity {

    /**
     * Result codes posted as Message.what; NO_INTERNET comes from InfoThread, not from
     * loadOnlineInfo.
     */
    private static final int FOUND = 0;
    private static final int NO_INTERNET = 1;
    private static final int NOT_FOUND = 2;
    private static final int ERROR = 3;
    private String artist;
    /**
     * Filled on the worker thread by loadOnlineInfo and read by setView after the handler message.
     * Any of these may stay null when the online part fails or is skipped.
     */
    private String name;
    private String details;
    /**
     * The library summary; InfoThread sets it before the online lookup starts.
     */
    private String library;
    private Bitmap image;
    private InfoHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The widget can open this before any other screen has loaded the theme.
        Themes.loadTheme(getApplicationContext());
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        artist = getIntent().getStringExtra("artist");
        // Only null or the exact string "Unknown" is rejected.
        if (artist == null || artist.equals("Unknown")) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "Invalid Artist", true).show();
            finish();
            return;
        }
        setContentView(R.layout.progress_bar_circle);
        findViewById(R.id.mainLayout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        ((TextView) findViewById(R.id.message)).setText("Loading");
        handler = new InfoHandler(this);
        // Connectivity is checked on the main thread and passed in, so the worker only reads a
        // flag.
        new InfoThread(this, LoadStaticFields.checkInternet(getApplicationContext())).start();
    }

    /**
     * Songs of the artist, and the albums holding any of them.
     */
    private String getLibraryInfo() {
        // A null map counts the same as an artist with no songs.
        List<String> paths = LoadStaticFields.songArtistMap == null ? null : LoadStaticFields.songArtistMap.get(artist);
        if (paths == null || paths.size() == 0) {
            return "No songs by this artist in your library";
        }
        // Copied into a set for the membership tests done by Collections.disjoint.
        Set<String> pathSet = new HashSet<>(paths);
        int albums = 0;
        if (LoadStaticFields.songAlbumMap != null) {
            for (List<String> albumPaths : LoadStaticFields.songAlbumMap.values()) {
                // An album counts once if any of its paths belongs to the artist. For example, a
                // 12-song album sharing 2 songs with the artist adds 1.
                if (!Collections.disjoint(albumPaths, pathSet)) {
                    albums++;
                }
            }
        }
        // For example, 3 paths found in 2 albums give "In your library: 3 songs in 2 albums"; the
        // singular form is used for exactly 1.
        return "In your library: " + paths.size() + (paths.size() == 1 ? " song" : " songs") + " in " + albums + (albums == 1 ? " album" : " albums");
    }

    /**
     * Runs on the worker thread. The best match of the artist search is taken.
     */
    private int loadOnlineInfo() {
        try {
            String accessToken = LoadStaticFields.getAccessToken();
            if (accessToken == null) {
                return ERROR;
            }
            // Only the top match is requested, using the artist name as a free-text query with no
            // field filter.
            String url = "https://api.spotify.com/v1/search?q=" + URLEncoder.encode(artist, "UTF-8") + "&type=artist&limit=1";
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.connect();
            StringBuilder buffer = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    buffer.append(temp);
                }
            }
            JSONArray items = new JSONObject(buffer.toString()).getJSONObject("artists").getJSONArray("items");
            // An empty result list is NOT_FOUND, kept apart from network or parse errors.
            if (items.length() < 1) {
                return NOT_FOUND;
            }
            JSONObject o = items.getJSONObject(0);
            name = o.getString("name");
            JSONArray genres = o.optJSONArray("genres");
            StringBuilder genreText = new StringBuilder();
            // Joins genres with commas, e.g. [rock, pop] gives "rock, pop"; an absent or empty
            // array shows "-".
            for (int i = 0; genres != null && i < genres.length(); i++) {
                genreText.append(i == 0 ? "" : ", ").append(genres.getString(i));
            }
            // followers.total and popularity are read as required fields: if either is missing,
            // the lookup ends as ERROR with name already set. Followers use locale grouping, e.g.
            // 1234567 becomes 1,234,567.
            details = "Genres: " + (genreText.length() == 0 ? "-" : genreText.toString())
                    + "\nFollowers: " + String.format("%,d", o.getJSONObject("followers").getLong("total"))
                    + "\nPopularity: " + o.getInt("popularity") + "/100";
            JSONArray images = o.optJSONArray("images");
            if (images != null && images.length() > 0) {
                // The images come largest first; the second smallest suits the dialog.
                String link = images.getJSONObject(images.length() > 1 ? images.length() - 2 : 0).getString("url");
                // An image failure is logged and leaves image null without changing the FOUND
                // result.
                try (InputStream imageStream = new URL(link).openStream()) {
                    image = LoadStaticFields.getResizedBitmap(BitmapFactory.decodeStream(imageStream), getApplicationContext());
                } catch (Throwable e) {
                    Log.e("artist image", "" + e);
                }
            }
            return FOUND;
        } catch (Throwable e) {
            Log.e("artist info", "" + e);
            return ERROR;
        }
    }

    private void setView(int result) {
        // Codes other than FOUND only add a toast. The layout below is built in every case, so the
        // library line still shows.
        switch (result) {
            case NO_INTERNET:
                LoadStaticFields.getToast(getApplicationContext(), 2, "No Internet", true).show();
                break;
            case NOT_FOUND:
                LoadStaticFields.getToast(getApplicationContext(), 1, "Artist Not Found Online", true).show();
                break;
            case ERROR:
                LoadStaticFields.getToast(getApplicationContext(), 2, "Error occurred", false).show();
                break;
        }
        setContentView(R.layout.activity_artist_info);
        findViewById(R.id.artistInfoMain).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        TextView title = findViewById(R.id.artistInfoName);
        title.setBackground(Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND);
        title.setTextColor(Themes.APP_BAR_TITLE_TEXT_COLOR);
        // Uses the name returned online when there is one; otherwise the artist passed in.
        title.setText(name == null ? artist : name);
        ImageView img = findViewById(R.id.artistInfoImage);
        if (image != null) {
            img.setImageBitmap(image);
        } else {
            img.setImageResource(R.drawable.default_artist_art);
        }
        TextView detailsText = findViewById(R.id.artistInfoDetails);
        detailsText.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
        detailsText.setText(details == null ? "" : details);
        TextView libraryText = findViewById(R.id.artistInfoLibrary);
        libraryText.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
        libraryText.setText(library);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so setView does not run on a destroyed activity. A later send
        // from InfoThread then fails inside its catch.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Delivers the result code to setView on the main thread, holding the activity weakly. If the
     * activity is gone, the failure is caught and logged.
     */
    static class InfoHandler extends Handler {
        private WeakReference<ArtistInfoActivity> activity;

        InfoHandler(ArtistInfoActivity activity) {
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
     * Computes the library line, then the online part when online is true, and posts the code.
     * Each step dereferences the weakly held activity, so a collected activity ends the run in the
     * catch.
     */
    static class InfoThread extends Thread {
        private WeakReference<ArtistInfoActivity> activity;
        private boolean online;

        InfoThread(ArtistInfoActivity activity, boolean online) {
            this.activity = new WeakReference<>(activity);
            this.online = online;
        }

        @Override
        public void run() {
            try {
                // Set before the online call, so the library line is ready even when that call
                // fails.
                activity.get().library = activity.get().getLibraryInfo();
                int result = online ? activity.get().loadOnlineInfo() : NO_INTERNET;
                activity.get().handler.obtainMessage(result).sendToTarget();
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }
}
