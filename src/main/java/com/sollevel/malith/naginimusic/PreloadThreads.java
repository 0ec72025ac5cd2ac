/*
 * Fetches cover art for one album or one artist on a background thread, stores it as PNG bytes in
 * the local database and signals a UI handler once a row is added. run() chooses the album path or
 * the artist path from the "action" int in the Bundle, then hands the network work to a
 * GetAlbumArt or GetArtistArt helper. The helper searches the web API with a bearer token,
 * downloads one image and resizes it. Shared state lives in LoadStaticFields: the lists of names
 * still without art, the token issuer, the handlers and the album thread slot. Cancellation is
 * cooperative: close() clears a volatile flag here and in the running helper, and both check it
 * between slow steps.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreloadThreads extends Thread {
    private String item;
    private Context context;
    private int action;
    /**
     * Set only while the matching helper's fetch runs and nulled right after, so close() can reach
     * the helper in flight; volatile because close() is called from another thread.
     */
    private volatile GetArtistArt getArtistArt;
    private volatile GetAlbumArt getAlbumArt;
    /**
     * Cancellation flag, cleared by close() from another thread and checked between each slow step
     * of run().
     */
    private volatile boolean open;
    Bundle info;
    //take action 0 for album art 1 for artist art;
    public PreloadThreads(String item, Context context, Bundle info) {
        this.item = item;
        this.context = context;
        this.info =info;
        // info must be non-null; a missing "action" key defaults to 0, the album path, and any
        // value other than 0 or 1 makes run() do nothing.
        this.action = info.getInt("action", 0);
        open = true;
    }

    @Override
    public void run() {
        // The helper is obtained up front, but a writable database is opened only once art has
        // actually been fetched.
        MyDataBaseHelper myDBHelper = MyDataBaseHelper.getDBHelper(context,"songLists");
        SQLiteDatabase db;
        switch (action) {
            case 0: {
                // For albums, item is the album name and the artist comes from the Bundle to
                // narrow the search.
                String artist =  info.getString("artist");
                String album = item;
                if (!open){
                    // Every exit from the album path clears threadForAlbumArt, so another album
                    // thread can be started afterwards.
                    LoadStaticFields.threadForAlbumArt = null;
                    break;
                }
                // The album is marked as having no art before the fetch and is removed only after
                // a successful store, so a failed or cancelled fetch leaves it marked; contains()
                // keeps duplicates out of the list.
                if(LoadStaticFields.noArtAlbums == null){
                    LoadStaticFields.noArtAlbums = new ArrayList<>();
                }
                if(!LoadStaticFields.noArtAlbums.contains(album)){
                    LoadStaticFields.noArtAlbums.add(album);
                }
                // The blocking fetch runs through a field so close() can cancel it mid-way; the
                // field is nulled as soon as the fetch returns.
                getAlbumArt = new GetAlbumArt(album, artist, context);
                Bitmap art = getAlbumArt.getAlbumArt();
                getAlbumArt = null;
                // Checked again after the network call, since close() may have been called while
                // it blocked.
                if (!open){
                    LoadStaticFields.threadForAlbumArt = null;
                    break;
                }

                if (art != null) {
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument does not change the stored
                        // bytes.
                        art.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        db = myDBHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        // The row is keyed by album name, with the image bytes in the albumArts
                        // column.
                        values.put("album", album);
                        values.put("albumArt", byteArray);
                        db.insert("albumArts", "false", values);
                        if (!open){
                            LoadStaticFields.threadForAlbumArt = null;
                            break;
                        }
                        LoadStaticFields.threadForAlbumArt = null;
                        LoadStaticFields.noArtAlbums.remove(album);
                        // An empty message tells the UI handler that new album art is in the
                        // database.
                        LoadStaticFields.handlerForAlbumArts.obtainMessage().sendToTarget();
                    } catch (Throwable w){
                        LoadStaticFields.threadForAlbumArt = null;
                        Log.e("on entry album art", w+"");
                    }
                }
                // Reached when art is null as well as after a store, so the slot is released on
                // this path too.
                LoadStaticFields.threadForAlbumArt = null;
                break;
            }
            case 1: {
                // For artists, item is the artist name and forms the whole search query.
                String artist = item;
                if(LoadStaticFields.noArtArtists == null){
                    LoadStaticFields.noArtArtists = new ArrayList<>();
                }
                if(!LoadStaticFields.noArtArtists.contains(artist)){
                    LoadStaticFields.noArtArtists.add(artist);
                }
                // The artist path never touches threadForAlbumArt, and it marks the artist before
                // it checks the flag.
                if (!open) {
                    break;
                }
                getArtistArt = new GetArtistArt(artist, context);
                // The helper returns null on no network, cancellation, no images or any error.
                byte[] byteArray = getArtistArt.getArtistArt(); // returns resized byte[]
                getArtistArt = null;
                if (!open) {
                    break;
                } else if (byteArray != null) {
                    try {
                        db = myDBHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("artist", artist);
                        values.put("artistArt", byteArray);
                        // Checked again just before the insert, so a cancel that arrived while the
                        // database opened skips the write.
                        if (!open) {
                            break;
                        } else {
                            db.insert("artistArts", "false", values);
                            values.clear();
                        }
                        if (!open) {
                            break;
                        }
                        // The artist is removed only after the store, and then the artist handler
                        // is signalled to reload.
                        LoadStaticFields.noArtArtists.remove(artist);
                        LoadStaticFields.handlerForArtistArts.obtainMessage().sendToTarget();
                    } catch (Throwable w) {
                        Log.e("Error on artist", w +"");
                    }
                }
                break;
            }
        }
    }

    /**
     * Requests cancellation by clearing this thread's flag and then each helper's flag. When no
     * fetch is in progress a helper field is null; the resulting exception is caught and logged,
     * so close() can be called at any time.
     */
    public void close(){
        open =false;
        try {
            getAlbumArt.close();
        } catch (Throwable w){
            Log.e("",w + "");
        }
        try {
            getArtistArt.close();
        } catch (Throwable w){
            Log.e("",w + "");
        }
        // does not set the references to null
    }

    /**
     * Searches for one album and returns its resized cover Bitmap, or null on no network,
     * cancellation, an empty result or any error; on a cancel it drops its Context reference
     * before returning.
     */
    static class GetAlbumArt {

        private String album;
        private String artist;
        private Context context;
        private volatile boolean open;

        public GetAlbumArt(String album, String artist, Context context) {
            this.album = album;
            this.artist = artist;
            this.context = context;
            open = true;
        }

        /**
         * Steps are: check connectivity, make sure the shared access token is valid, run an album
         * search with limit=1, read the whole JSON body, take the first item's images, then
         * download the chosen image and resize it. The open flag is checked after each slow step.
         */
        public Bitmap getAlbumArt() {
            try {
                Log.e("thread", "started");
                if (LoadStaticFields.checkInternet(context)) {
                    if (!open) {
                        context = null;
                        return null;
                    } else {
                        // The query uses the album: and artist: field filters; for example album
                        // "Blue" by "Joni" becomes album:Blue artist:Joni before URL encoding.
                        String seed = "album:"+album+" artist:"+artist;
                        // A missing or expired token triggers a refresh through LoadStaticFields,
                        // and the request is made only if the token is valid afterwards.
                        if (LoadStaticFields.tokenIssuer == null || !LoadStaticFields.tokenIssuer.isValid) {
                            LoadStaticFields.getAccessToken();
                        }
                        if (LoadStaticFields.tokenIssuer.isValid) {
                            seed = URLEncoder.encode(seed, "UTF-8");
                            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.spotify.com/v1/search?q=" + seed + "&type=album&limit=1").openConnection();
                            if (!open) {
                                context = null;
                                return null;
                            }
                            connection.setRequestProperty("Authorization", "Bearer "+LoadStaticFields.tokenIssuer.getAccessToken());
                            connection.connect();

                            StringBuilder builder = new StringBuilder();
                            // The whole response is read line by line into one string before it is
                            // parsed.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String jsonString;
                            if (!open) {
                                reader.close();
                                context = null;
                                return null;
                            } else {
                                while((jsonString = reader.readLine()) != null){
                                    builder.append(jsonString);
                                }
                                reader.close();
                                if (!open) {
                                    context = null;
                                    return null;
                                }
                                jsonString = builder.toString();
                                JSONObject object = new JSONObject(jsonString);
                                // Copies only the "albums" key into a new object before descending
                                // to albums.items. An empty items array makes get(0) throw, and
                                // the outer catch turns that into a null result.
                                object = new JSONObject(object, new String[]{"albums"});
                                object = object.getJSONObject("albums");
                                JSONArray imageArray = object.getJSONArray("items");
                                object = (JSONObject) imageArray.get(0);
                                imageArray = object.getJSONArray("images");
                                if (!open) {
                                    context = null;
                                    return null;
                                } else {
                                    // With one image, index 0 is used; with more, the second to
                                    // last is used, so three images give index 1.
                                    if (imageArray.length() > 0) {
                                        if(imageArray.length() == 1){
                                            object = (JSONObject) imageArray.get(imageArray.length() - 1);
                                        } else {
                                            object = (JSONObject) imageArray.get(imageArray.length() - 2);
                                        }
                                        String imageUrl = object.getString("url");
                                        Log.e("image url",imageUrl);
                                        InputStream in = new URL(imageUrl).openStream();
                                        Bitmap bitmap;
                                        try {
                                            bitmap = BitmapFactory.decodeStream(in);
                                        } finally {
                                            in.close();
                                        }
                                        // The decoded image is scaled by
                                        // LoadStaticFields.getResizedBitmap before it is returned.
                                        return LoadStaticFields.getResizedBitmap(bitmap, context);
                                    } else {
                                        Log.e("json", "image length :" + imageArray.length());
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable w) {
                // Network, JSON and decode errors all end here and fall through to return null.
                Log.e("Artist error", w+"");
            }
            return null;
        }

        /**
         * Only sets the flag; a blocking read already under way is not interrupted, so the cancel
         * takes effect at the next check.
         */
        public void close(){
            open = false;
        }
    }

    /**
     * Uses the same search and image choice as GetAlbumArt but with type=artist, and returns the
     * resized image already compressed to PNG bytes, or null.
     */
    static class GetArtistArt {

        private String artist;
        private Context context;
        private volatile boolean open;

        public GetArtistArt(String artist, Context context) {
            this.artist = artist;
            this.context = context;
            open = true;
        }

        public byte[] getArtistArt(){
            // Connectivity is checked outside the try block; when offline, no request is made and
            // null is returned.
            if (LoadStaticFields.checkInternet(context)) {
                try {
                    if (LoadStaticFields.tokenIssuer == null || !LoadStaticFields.tokenIssuer.isValid) {
                        LoadStaticFields.getAccessToken();
                    }
                    if (LoadStaticFields.tokenIssuer.isValid) {
                        // The raw artist name is the whole query, with no field filter.
                        String encodedArtist = URLEncoder.encode(artist, "UTF-8");
                        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.spotify.com/v1/search?q=" + encodedArtist + "&type=artist&limit=1").openConnection();
                        if (!open) {
                            context = null;
                            return null;
                        }
                        connection.setRequestProperty("Authorization", "Bearer "+LoadStaticFields.tokenIssuer.getAccessToken());
                        connection.connect();

                        StringBuilder builder = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String jsonString;
                        if (!open) {
                            reader.close();
                            context = null;
                            return null;
                        } else {
                            while((jsonString = reader.readLine()) != null){
                                builder.append(jsonString);
                            }
                            reader.close();
                            jsonString = builder.toString();
                            JSONObject object = new JSONObject(jsonString);
                            // Keeps only the "artists" key; an empty items array throws at get(0),
                            // and the catch below turns that into null.
                            object = new JSONObject(object, new String[]{"artists"});
                            object = object.getJSONObject("artists");
                            JSONArray imageArray = object.getJSONArray("items");
                            object = (JSONObject) imageArray.get(0);
                            imageArray = object.getJSONArray("images");
                            if (!open) {
                                context = null;
                                return null;
                            } else {
                                // The image is chosen by the same rule as for albums: index 0 for
                                // a single image, otherwise the second to last.
                                if (imageArray.length() > 0) {
                                    if(imageArray.length() == 1){
                                        object = (JSONObject) imageArray.get(imageArray.length() - 1);
                                    } else {
                                        object = (JSONObject) imageArray.get(imageArray.length() - 2);
                                    }
                                    String imageUrl = object.getString("url");
                                    InputStream in = new URL(imageUrl).openStream();
                                    Bitmap bitmap;
                                    try {
                                        bitmap = BitmapFactory.decodeStream(in);
                                    } finally {
                                        in.close();
                                    }
                                    // The image is resized before compressing, so the PNG holds
                                    // the smaller image.
                                    bitmap = LoadStaticFields.getResizedBitmap(bitmap,context);
                                    if (!open) {
                                        context = null;
                                        return null;
                                    } else {
                                        //compressing to PNG as it is lossless
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                                        return stream.toByteArray();
                                    }
                                } else {
                                    Log.e("json", "image length :" + imageArray.length());
                                    return null;
                                }
                            }
                        }
                    }
                } catch (Throwable w) {
                    Log.e("Artist error", w+"");
                }
            }
            return null;
        }

        public void close(){
            open = false;
        }
    }
}
