/*
 * Shows a dialog-styled list of an artist's albums, fetched from the Spotify Web API, for the name
 * passed in the "artist" intent extra. onCreate checks the extra and connectivity, shows a loading
 * layout and starts MainThread. MainThread gets an access token, looks up the artist id, then
 * fills three parallel lists of album names, links and art URLs. Results reach the UI thread
 * through two MainHandler instances: one builds the list via setView, the other shows an error
 * toast and finishes. ListAdapter renders rows from those lists and starts an ImageThread for each
 * cover not yet in artMap.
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LruCache;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopAlbumsByArtistActivity extends AppCompatActivity {

    /**
     * Used as the search query and in the header, and forwarded to AlbumDiscoveryActivity on a row
     * click.
     */
    private String artist;
    /**
     * Assigned by MainThread from the search result and read by loadLists to build the albums URL,
     * so it must be set before loadLists runs.
     */
    private String artistId;
    /**
     * Action 0; MainThread messages it once loading has finished, and it then calls setView.
     */
    private MainHandler handler;
    /**
     * Action 1; the message's data bundle may carry an errorCode that chooses the toast text.
     */
    private MainHandler errorHandler;
    /**
     * The three lists are parallel: one index names the same album in each. loadLists only adds to
     * them together, and the adapter and ImageThread read them by row position. albumNames also
     * backs the adapter.
     */
    private List<String> albumNames;
    private List<String> albumLinks;
    private List<String> albumArtLinks;
    /**
     * Cover bitmaps keyed by album name; ImageThread writes them from background threads, getView
     * reads them, and onDestroy evicts them.
     */
    private LruCache<String, Bitmap> artMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and the no-title feature are applied before any setContentView call, since window
        // features must be requested before content is added.
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        artist = getIntent().getStringExtra("artist");
        // A missing extra or the "Unknown" placeholder ends the activity at once, with no network
        // call.
        if (artist == null || artist.equals("Unknown")) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "Invalid Artist", true).show();
            finish();
            return;
        }
        if (!LoadStaticFields.checkInternet(getApplicationContext())) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "No Internet", true).show();
            finish();
            return;
        }
        // The loading layout stays up while MainThread does the network work off the UI thread.
        setContentView(R.layout.progress_bar_circle);
        findViewById(R.id.mainLayout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        ((TextView) findViewById(R.id.message)).setText("Loading");
        // Both handlers are built on the UI thread, so their messages run on the main looper. They
        // must exist before MainThread starts, because run() uses them.
        handler = new MainHandler(TopAlbumsByArtistActivity.this, 0);
        errorHandler = new MainHandler(TopAlbumsByArtistActivity.this, 1);
        new MainThread(TopAlbumsByArtistActivity.this)
                .start();
    }

    private void setView() {
        // A null list means loadLists returned before allocating them, for example when the token
        // was null.
        if (albumNames == null || albumArtLinks == null || albumLinks == null) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "Something went wrong !", true).show();
            finish();
            return;
        }
        setContentView(R.layout.artist_layout);
        findViewById(R.id.mainLayout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        findViewById(R.id.artistLayoutTitleBar).setBackground(Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND);
        TextView titleText = (TextView) findViewById(R.id.artistName);
        String header = "Top Albums by " + artist;
        titleText.setText(header);
        titleText.setTextColor(Themes.APP_BAR_TITLE_TEXT_COLOR);
        ListView lv = (ListView) findViewById(R.id.content);
        ListAdapter adapter = new ListAdapter(TopAlbumsByArtistActivity.this);
        lv.setAdapter(adapter);
        // position indexes albumNames, the same list the adapter renders, so the clicked row's
        // album name is the one forwarded.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Intent intent = new Intent(getApplicationContext(), AlbumDiscoveryActivity.class);
                intent.putExtra("artist", artist);
                intent.putExtra("album", albumNames.get(position));
                startActivity(intent);
            }
        });
    }


    /**
     * Returns the id of the single best match (limit=1). On a null token, an empty result or any
     * exception it sends an error message and returns null.
     */
    private String getArtistSpotifyId(String accessToken) {
        if (accessToken == null) {
            Message message = new Message();
            Bundle b = new Bundle();
            b.putInt("errorCode", 0);
            message.setData(b);
            errorHandler.sendMessage(message);
            return null;
        }
        try {
            // Encoding keeps spaces and symbols valid in the query, e.g. "Guns N' Roses" becomes
            // "Guns+N%27+Roses".
            String input = URLEncoder.encode(artist, "UTF-8");
            String url = "https://api.spotify.com/v1/search?q="
                    + input
                    + "&type=artist&limit=1";
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.connect();
            StringBuilder buffer = new StringBuilder();
            // Lines are joined with no separator, which leaves the JSON meaning unchanged because
            // its line breaks are only whitespace.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    buffer.append(temp);
                }
            }
            String json = buffer.toString();
            JSONObject mainObject = new JSONObject(json);
            // A response without artists.items makes these calls throw, and that lands in the
            // catch below.
            JSONObject object = mainObject.getJSONObject("artists");
            JSONArray items = object.getJSONArray("items");
            if (items.length() < 1) {
                Message message = new Message();
                Bundle b = new Bundle();
                b.putInt("errorCode", 0);
                message.setData(b);
                errorHandler.sendMessage(message);
                return null;
            }
            JSONObject o = items.getJSONObject(0);
            return o.getString("id");
        } catch (Throwable e) {
            Log.e("artist id", "" + e);
            Message message = new Message();
            Bundle b = new Bundle();
            b.putInt("errorCode", 0);
            errorHandler.sendMessage(message);
            return null;
        }
    }

    /**
     * Allocates fresh lists, requests the artist's albums filtered to album_type=album, and keeps
     * one entry per distinct name. It sends errorCode 1 when nothing is left, and errorCode 0 on a
     * null token.
     */
    private void loadLists(String accessToken) {
        if (accessToken == null) {
            Message message = new Message();
            Bundle b = new Bundle();
            b.putInt("errorCode", 0);
            message.setData(b);
            errorHandler.sendMessage(message);
            return;
        }
        try {
            albumNames = new ArrayList<>();
            albumLinks = new ArrayList<>();
            albumArtLinks = new ArrayList<>();
            // The cache is taken here so it exists before setView's adapter reads it.
            artMap = LoadStaticFields.getLruCache();
            String url = "https://api.spotify.com/v1/artists/" + artistId + "/albums?album_type=album";
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.connect();
            StringBuilder buffer = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String temp;
                while ((temp = bufferedReader.readLine()) != null)
                    buffer.append(temp);
            }
            String json = buffer.toString();
            JSONObject mainObject = new JSONObject(json);
            JSONArray items = mainObject.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                JSONArray images = o.getJSONArray("images");
                String albumLink = "https://open.spotify.com/album/" + o.getString("id");
                String albumName = o.getString("name");
                // the last image in the list is the smallest one
                String albumArtLink = images.getJSONObject(images.length() - 1).getString("url");
                // Duplicates by name are skipped and the first occurrence's link and art are kept.
                // For example, items A, A, B give names [A, B]. This keeps the three lists aligned
                // and gives each name-keyed cache entry one album.
                if (!albumNames.contains(albumName)) {
                    albumNames.add(albumName);
                    albumLinks.add(albumLink);
                    albumArtLinks.add(albumArtLink);
                }
            }
            // errorCode 1 makes the error handler show "No Albums Found".
            if (albumNames.size() == 0) {
                Message message = new Message();
                Bundle b = new Bundle();
                b.putInt("errorCode", 1);
                message.setData(b);
                errorHandler.sendMessage(message);
            }
        } catch (Throwable e) {
            Log.e("lists", "" + e);
            Message message = new Message();
            Bundle b = new Bundle();
            b.putInt("errorCode", 0);
            errorHandler.sendMessage(message);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        try{
            // Dropping queued messages keeps setView or finish from running against a destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
        }
        catch(Throwable e){
            Log.e("", ""+e);
        }
        try{
            errorHandler.removeCallbacksAndMessages(null);
        }
        catch(Throwable e){
            Log.e("", ""+e);
        }
        handler = null;
        errorHandler = null;
        try{
            // Frees the cached covers along with the activity.
            artMap.evictAll();
        }
        catch(Throwable e){
            Log.e("", ""+e);
        }
        artMap = null;
    }

    // action 0 shows the album list, action 1 reports an error and closes the activity
    static class MainHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the activity alive. get() may return
         * null afterwards, and any exception that follows is caught in handleMessage.
         */
        private WeakReference<TopAlbumsByArtistActivity> activity;
        private int action;
        /**
         * Overwritten by each message. A bundle without the key reads as 0, which means the
         * generic error.
         */
        private int errorCode;

        public MainHandler(TopAlbumsByArtistActivity activity, int a) {
            this.activity = new WeakReference<TopAlbumsByArtistActivity>(activity);
            this.action = a;
        }
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (action) {
                    case 0:
                        activity.get().setView();
                        break;
                    case 1:
                        if (msg != null && msg.getData() != null)
                            errorCode = msg.getData().getInt("errorCode", 0);
                        else
                            errorCode = 0;
                        // Codes other than 0 and 1 fall through without a toast or finish.
                        switch (errorCode) {
                            case 0:
                                LoadStaticFields.getToast(activity.get().getApplicationContext(), 2, "Error occurred", false).show();
                                activity.get().finish();
                                break;
                            case 1:
                                LoadStaticFields.getToast(activity.get().getApplicationContext(), 2, "No Albums Found", false).show();
                                activity.get().finish();
                                break;
                        }
                        break;
                }
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Runs the token, artist id and album steps in that order off the UI thread, then messages the
     * activity's handlers.
     */
    static class MainThread extends Thread {
        private WeakReference<TopAlbumsByArtistActivity> activity;

        public MainThread(TopAlbumsByArtistActivity activity) {
            this.activity = new WeakReference<TopAlbumsByArtistActivity>(activity);
        }

        @Override
        public void run() {
            try {
                String accessToken = LoadStaticFields.getAccessToken();
                if (accessToken == null) {
                    // A message with no data reaches the error handler as errorCode 0.
                    activity.get().errorHandler.obtainMessage().sendToTarget();
                    return;
                }
                // The id must be stored before loadLists builds its URL. The success message is
                // sent only after the lists are filled, so setView sees them.
                activity.get().artistId = activity.get().getArtistSpotifyId(accessToken);
                activity.get().loadLists(accessToken);
                activity.get().handler.obtainMessage().sendToTarget();
            } catch(Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Downloads, resizes and caches the cover for one row, then hands it to that row's ImageView.
     */
    static class ImageThread extends Thread {
        private WeakReference<ImageView> img;
        private WeakReference<TopAlbumsByArtistActivity> activity;
        private int position;

        public ImageThread(ImageView img, int position, TopAlbumsByArtistActivity activity) {
            this.img = new WeakReference<ImageView>(img);
            this.activity = new WeakReference<TopAlbumsByArtistActivity>(activity);
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // Reads the link by the row position it was started for, from the parallel list
                // filled in loadLists.
                String link = activity.get().albumArtLinks.get(position);
                InputStream artStream = new URL(link).openStream();
                Bitmap albumArt = BitmapFactory.decodeStream(artStream);
                artStream.close();
                // Resized through LoadStaticFields before caching, so cached bitmaps are the size
                // the rows display.
                albumArt = LoadStaticFields.getResizedBitmap(albumArt, activity.get().getApplicationContext());
                final String albumName = activity.get().albumNames.get(position);
                // Cached under the album name, so when the row is bound again getView finds it and
                // starts no new download.
                activity.get().artMap.put(albumName, albumArt);
                // The view is set on the UI thread, and only while its row still shows this album.
                final ImageView view = img.get();
                // A final copy lets the anonymous Runnable capture the decoded bitmap.
                final Bitmap art = albumArt;
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // If a recycled row moved from album "A" to "B", its tag is now "B", so a
                        // late bitmap for "A" is dropped.
                        if (albumName.equals(view.getTag())) view.setImageBitmap(art);
                    }
                });
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
        }
    }

    /**
     * Holds a row's child views so a recycled row skips repeated findViewById calls; it is stored
     * as the row's tag.
     */
    static class ViewHolder {
        ImageView img;
        TextView titleText;
        ImageView playerButton;
        public ViewHolder(View parent) {
            img = (ImageView) parent.findViewById(R.id.image);
            titleText = (TextView) parent.findViewById(R.id.title);
            playerButton = (ImageView) parent.findViewById(R.id.button);
        }
    }

    /**
     * An inner class, so it reads the activity's lists and artMap directly.
     */
    private class ListAdapter extends ArrayAdapter<String> {
        private Context context;

        public ListAdapter(Context context) {
            // -1 is passed as the resource id because getView inflates its own layout.
            super(context, -1, albumNames);
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count comes from albumNames, the list every position lookup indexes.
            return albumNames.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View row;

            // A recycled row reuses its stored ViewHolder; a new row is inflated and gets one.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.small_list_item, parent,
                        false);
                viewHolder = new ViewHolder(row);
                row.setTag(viewHolder);
            } else {
                row = convertView;
                viewHolder = (ViewHolder) row.getTag();
            }
            ImageView img = viewHolder.img;
            // The tag is set before any ImageThread starts, and that thread compares against it
            // before setting the image.
            img.setTag(albumNames.get(position));
            TextView titleText = viewHolder.titleText;
            titleText.setText(albumNames.get(position));
            titleText.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
            // A cache hit is shown at once. A miss shows the placeholder icon and starts a
            // download.
            if (artMap.get(albumNames.get(position)) != null)
                img.setImageBitmap(artMap.get(albumNames.get(position)));
            else {
                img.setImageResource(R.mipmap.album_icon_grid);
                // The cast holds because setView builds the adapter with the activity as its
                // context.
                new ImageThread(img, position, (TopAlbumsByArtistActivity) context).start();
            }
            ImageView playerButton = viewHolder.playerButton;
            playerButton.setImageResource(R.mipmap.spotify_icon);
            // The listener is set again on each bind, so a recycled row's button uses its current
            // position.
            playerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_click_fade));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the album link with any app that handles ACTION_VIEW. If none can,
                    // startActivity throws and a toast is shown.
                    intent.setData(Uri.parse(albumLinks.get(position)));
                    try {
                        startActivity(intent);
                    } catch (Throwable e) {
                        LoadStaticFields.getToast(getContext(), 2, "Couldn't open link", true).show();
                    }
                }
            });
            return row;
        }
    }

}
