/*
 * Takes an album name, and optionally an artist, from the intent. It reads that album's local
 * songs, settles on one artist, then downloads the album's cover and track list from the Spotify
 * Web API. It lists the tracks and marks those already on the device. Slow work runs on background
 * threads that hand back to the main thread by posting to four Handler subclasses: onCreate's
 * thread goes to ArtistSelector or ContinueHandler, whose worker ends in DisplayHandler or
 * ErrorHandler. All of them share the activity's fields, including index-aligned lists and a
 * static error code. Local tracks play through MusicPlayerService; the others open links, web
 * searches or a streamed preview.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns all shared state. The nested handlers are static and reach it only through
 * WeakReference, so a pending message does not keep a finished activity alive. If that reference
 * has been cleared, their code throws into its own catch block.
 */
public class AlbumDiscoveryActivity extends AppCompatActivity {
    /**
     * Starts true and becomes false in onCreate. Each background step returns early when it reads
     * true, and onDestroy sets it back.
     */
    private boolean isDestroyed = true;
    private DisplayHandler displayHandler;
    private ContinueHandler continueHandler;
    private ErrorHandler errorHandler;
    private ArtistSelector artistSelector;
    /**
     * Created by DisplayHandler. playOrPausePreview calls notifyDataSetChanged on it so the
     * previewing row switches to its pause icon. It is null until the list is shown and again
     * after onDestroy.
     */
    private DisplayHandler.DisplayListAdapter adapter;

    private String album;
    private String selectedArtist;
    /**
     * Candidate artists from loadArtists. One entry skips the selection dialog; two or more open
     * ArtistSelector.
     */
    private List<String> artists;
    /**
     * Three parallel lists of track name, track web link and preview URL, where index i describes
     * the same track in each. ContinueHandler creates them fresh before the worker thread runs
     * loadTracksOTA, which fills them.
     */
    private List<String> tracksFromOTA;
    private List<String> trackLinksFromOTA;
    private List<String> trackPreviewUrlsFromOTA;
    private Context contextForInnerClasses;

    private String artLink;
    /**
     * artOriginal holds the resized cover shown in the image view, and albumArt ends as a 10x10
     * copy used as the stretched layout background. Both are recycled in onDestroy.
     */
    private Bitmap artOriginal;
    private Bitmap albumArt;
    /**
     * Filled together by loadArtists. titles is used to tell whether a downloaded track name is
     * already on the device, and paths supplies the file to play for a match.
     */
    private List<String> titles;
    private List<String> paths;

    private String spotifyAlbumLink=null;

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * Set once focus has been requested, so later previews reuse the same request and listener. It
     * is cleared when focus is abandoned.
     */
    private boolean isAudioFocusGained=false;

    /**
     * Row index whose preview is preparing or playing, or -1 for none. getView compares it to each
     * position to choose the pause icon, so it is set before notifyDataSetChanged.
     */
    private int playingPosition=-1;

    /**
     * Validates the intent and connectivity first; each failure shows a toast, finishes and
     * returns before any layout or handler exists. Otherwise it shows the loading layout, builds
     * the handlers and lists, and starts a thread that resolves the artist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied and the no-title feature requested before any content view is set,
        // which requestWindowFeature needs.
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cleared here, before the early returns. If one of them finishes the activity, onDestroy
        // sets it back to true.
        isDestroyed=false;
        contextForInnerClasses=this;

        album=getIntent().getStringExtra("album");
        if(album==null){
            LoadStaticFields.getToast(this, 2, "Something went wrong...",true).show();
            finish();
            return;
        }

        // An album literally named "Unknown" is treated as having no album tag and is not looked
        // up.
        if(album.equals("Unknown")){
            LoadStaticFields.getToast(this, 1, "Unknown Album",true).show();
            finish();
            return;

        }

        // The check runs before any layout is set, so without a connection the activity closes
        // straight away.
        if (!LoadStaticFields.checkInternet(this)) {
            LoadStaticFields.getToast(this, 2, "No Internet", true).show();
            finish();
            return;
        }

        setContentView(R.layout.loading_layout);
        findViewById(R.id.idCardDialog).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        TextView loadingTextView = findViewById(R.id.message);
        // This text becomes "Loading" once ContinueHandler takes over, so the artist lookup and
        // the network stage look different to the user.
        loadingTextView.setText("Please Wait");
        // Handlers built without a Looper bind to the current thread, here the main thread, so
        // their handleMessage runs where views may be touched. They must exist before the thread
        // below starts, because it posts to them.
        errorHandler=new ErrorHandler(this);
        displayHandler=new DisplayHandler(this,savedInstanceState);
        continueHandler=new ContinueHandler(this,loadingTextView);
        artistSelector=new ArtistSelector(this);
        // The lists are created before the thread starts because loadArtists only appends to them.
        artists = new ArrayList<>();
        titles = new ArrayList<>();
        paths = new ArrayList<>();

        // The local database query runs off the main thread. Its result is reported only by
        // posting a message, never by touching views here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadArtists();
                // No artist means nothing to search for. The static error field is set to 0 so
                // the generic error toast is shown.
                if(artists.size()==0){
                    error=0;
                    errorHandler.obtainMessage().sendToTarget();
                    return;
                }
                // A destroyed activity gets no further message. The zero-artist error above is
                // posted before this check.
                if(isDestroyed)return;
                // With exactly one candidate the dialog is skipped. The artist is stored before
                // the message is posted so ContinueHandler and the worker see it. Example: artists
                // ["A"] gives selectedArtist "A" and goes straight to loading.
                if(artists.size()==1){
                    selectedArtist =artists.get(0);
                    continueHandler.obtainMessage().sendToTarget();
                }else{
                    artistSelector.obtainMessage().sendToTarget();
                }



            }
        }).start();



    }

    /**
     * If the intent carries an "artist" extra, that name is the only candidate and no artists are
     * collected from the database, but every matching row still adds to paths and titles.
     * Otherwise the distinct artists of matching rows are gathered in a TreeSet, which sorts them
     * and drops duplicates, and "Unknown" is skipped. Example: rows with artists "B", "A", "B",
     * "Unknown" give ["A", "B"]. Any failure is logged, and the lists stay as far as they got.
     */
    private void loadArtists(){
        String tempArtist="";
        boolean artistSent=false;
        Cursor cursor=null;
        if(getIntent().getStringExtra("artist")!=null){
            artistSent=true;
            artists.add(getIntent().getStringExtra("artist"));
        }

        try {
            Set<String> set = new TreeSet<>();
            MyDataBaseHelper dbHelper = MyDataBaseHelper.getDBHelper(getApplicationContext(),"songLists");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // COLLATE NOCASE lets "abbey road" match a stored "Abbey Road"; SQLite's NOCASE folds
            // ASCII letters only.
            cursor=db.query("allSongs",new String[]{"artist","songPath","songTitle"},"album COLLATE NOCASE =?",new String[]{album},null,null,null);
            if(cursor.moveToFirst()) {
                while (!cursor.isAfterLast()){
                    if(!artistSent) {
                        tempArtist=cursor.getString(cursor.getColumnIndex("artist"));
                        // The comparison is exact and case-sensitive, so a lowercase "unknown" is
                        // kept as an artist.
                        if(!tempArtist.equals("Unknown"))set.add(tempArtist);
                    }
                    String songPath=cursor.getString(cursor.getColumnIndex("songPath"));
                    // paths gets file paths and titles gets normalized titles, index for
                    // index, so titles.indexOf(...) gives the matching entry in paths. A title is
                    // trimmed, lowercased and stripped of spaces, so " My Song " becomes "mysong".
                    String normalizedTitle=cursor.getString(cursor.getColumnIndex("songTitle")).trim().toLowerCase().replace(" ","");
                    paths.add(songPath);
                    titles.add(normalizedTitle);
                    cursor.moveToNext();
                }
            }
            // The set is copied only after the loop. An exception midway leaves artists without
            // database names, while paths and titles keep the rows read so far.
            artists.addAll(set);
        }catch (Throwable tr){
            Log.e("artist for album",tr+"");
        }finally {
            // Closed in finally so the cursor is released on both success and failure.
            if(cursor!=null)cursor.close();
        }

    }

    /**
     * Static code that ErrorHandler reads to pick its toast; it starts at 0. This class sets 1
     * when there is no access token and 2 when loading fails, and 0 when no artist is found. It is
     * shared across instances.
     */
    private static int error=0;
    /**
     * Runs on ThreadInsideContinueHandler's thread and makes two authenticated HTTPS GET requests:
     * a search returning at most one album for the chosen album and artist, then that album's
     * track listing. On the way it downloads the cover, stores the album page link and appends to
     * the three track lists. A null token sets error 1 and any exception sets error 2, each
     * posting to ErrorHandler. An isDestroyed check returns quietly without posting. The caller
     * then chooses display or error by the size of tracksFromOTA.
     */
    private void loadTracksOTA(String accessToken) {
        if(isDestroyed)return;
        HttpsURLConnection con = null;
        BufferedReader bufferedReader = null;
        try {
            // The return still passes through finally, where both resources are still null.
            if (accessToken == null) {
                error=1;
                errorHandler.obtainMessage().sendToTarget();
                return;
            }


            // Field filters narrow the search. Example: album "Abbey Road" with artist "The
            // Beatles" gives album:Abbey Road artist:The Beatles, which URLEncoder turns into
            // album%3AAbbey+Road+artist%3AThe+Beatles.
            String query = "album:" + album + " artist:" + selectedArtist;


            String searchString = URLEncoder.encode(query, "UTF-8");

            // limit=1 asks for the single best match, which is why only items[0] is read below.
            String urlString = "https://api.spotify.com/v1/search?q=" + searchString + "&type=album&limit=1";
            URL url = new URL(urlString);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestProperty("Authorization", "Bearer " + accessToken);
            if(isDestroyed)return;
            con.connect();

            StringBuilder builder = new StringBuilder();
            String inputString;
            // getInputStream throws for an error status such as a rejected token, which lands in
            // the catch block as error 2.
            InputStream inputStream = con.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            if(isDestroyed)return;
            // Lines are joined without separators, which JSON parsing does not need.
            while ((inputString = bufferedReader.readLine()) != null) {
                builder.append(inputString);
            }
            String strJSON = builder.toString();

            JSONObject jsonObj = new JSONObject(strJSON);

             // This org.json constructor copies only the listed keys, so the new object holds just
             // "albums".
             jsonObj = new JSONObject(jsonObj, new String[]{"albums"});

            JSONArray array = jsonObj.getJSONObject("albums").getJSONArray("items");
            // An empty items array makes get(0) throw, so "no matching album" ends as error 2.
            jsonObj = (JSONObject) array.get(0);


            JSONObject jsonObject1;
            JSONArray arr = jsonObj.getJSONArray("images");

            // A single image is used as is. With more than one, the second-to-last is taken; for
            // example, three images give index 1. With none, the cover stays null and
            // DisplayHandler hides the image view.
            if (arr.length() == 1) jsonObject1 = arr.getJSONObject(0);
            else if (arr.length() > 0) {
                jsonObject1 = arr.getJSONObject(arr.length() - 2);
            } else {
                jsonObject1 = null;
            }

            if (jsonObject1 != null) {
                artLink = jsonObject1.getString("url");
                // Cover failures are caught here so a missing or bad image does not stop the track
                // download; both bitmaps are then null.
                try {
                    URL url1 = new URL(artLink);
                    InputStream artStream = url1.openStream();
                    Bitmap tempBitmap = BitmapFactory.decodeStream(artStream);
                    artStream.close();
                    albumArt= LoadStaticFields.getResizedBitmap(tempBitmap,getApplicationContext());
                    if(isDestroyed)return;
                    // artOriginal keeps the resized bitmap for the image view, and albumArt is
                    // replaced by a 10x10 copy scaled with filtering.
                    artOriginal=albumArt;
                    albumArt=Bitmap.createScaledBitmap(albumArt, 10, 10, true);
                } catch (Throwable e) {
                    Log.e("bitmap error", e + "");
                    artOriginal=null;
                    albumArt = null;

                }
                Log.e("art link", "" + artLink);
            }
            if(isDestroyed)return;

            // The same album id builds both the public album link and the tracks request.
            String id = jsonObj.getString("id");
            Log.e("id",""+id);
            // spotifyAlbumLink stays null if loading stops before this point, and the link button then
            // does nothing.
            spotifyAlbumLink="https://open.spotify.com/album/"+id;

            urlString = "https://api.spotify.com/v1/albums/" +id+ "/tracks";


            // The first reader and connection are closed before the variables are reused, because
            // finally can only close whatever they hold at the end.
            bufferedReader.close();
            con.disconnect();
            url = new URL(urlString);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestProperty("Authorization", "Bearer " + accessToken);
            if(isDestroyed)return;
            con.connect();


            builder = new StringBuilder();
            inputStream = con.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            if(isDestroyed)return;
            while ((inputString = bufferedReader.readLine()) != null) {
                builder.append(inputString);
            }
            strJSON = builder.toString();
            JSONObject jsonObject;

             jsonObject = new JSONObject(strJSON);
             array = jsonObject.getJSONArray("items");
             Log.e("array",""+array.length());
            // Each item adds its name and preview URL, then its link, so index a lines up across
            // all three lists. The loop stops early if the activity is destroyed.
            for (int a = 0; a < array.length(); a++) {
                if(isDestroyed)return;
                jsonObject = array.getJSONObject(a);
                String item=jsonObject.getString("name");
                String previewUrl=jsonObject.getString("preview_url");
                tracksFromOTA.add(item);
                trackPreviewUrlsFromOTA.add(previewUrl);

                String trackLink = jsonObject.getJSONObject("external_urls").getString("spotify");
                trackLinksFromOTA.add(trackLink);
            }

            // Closing again in finally is harmless, since closing an already closed BufferedReader
            // has no effect.
            bufferedReader.close();

        } catch (Throwable tx) {
            Log.e("Error", "" + tx);
            error=2;
            errorHandler.obtainMessage().sendToTarget();
        } finally {
            // Errors from close are ignored so that disconnect still runs.
            try { if (bufferedReader != null) bufferedReader.close(); } catch (Throwable ignored) {}
            if (con != null) con.disconnect();
        }

    }

    /**
     * With play true, it releases any current player and requests transient audio focus once. It
     * then streams trackPreviewUrlsFromOTA.get(position) in a new MediaPlayer that starts when
     * prepared and tears itself down on completion. With play false, position is ignored: it
     * resets playingPosition, releases the player and abandons focus, and callers pass -1. Any
     * exception in the play path runs the stop path and shows a toast.
     */
    private void playOrPausePreview(int position, boolean play){
        if(play){
            try {
                if (mediaPlayer != null){
                    // An existing preview is released first, so one player exists at a time and
                    // choosing another row replaces the old preview.
                    if(mediaPlayer.isPlaying())mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (!isAudioFocusGained) {
                    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // Any focus change, whether loss or gain, stops the preview and clears the
                    // playing row.
                    audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int i) {
                            playOrPausePreview(-1,false);
                            playingPosition=-1;
                        }
                    };
                    // The request result is not checked; the flag is set either way, so the next
                    // preview does not request again until focus is abandoned.
                    audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    isAudioFocusGained = true;
                }

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(getApplication(), Uri.parse(trackPreviewUrlsFromOTA.get(position)));
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Starts the field rather than the callback argument; they are the same
                        // object while this player is current.
                        AlbumDiscoveryActivity.this.mediaPlayer.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // On a natural end the player is released and the row reverts to its
                        // normal icons. Focus is abandoned so the next preview requests it again.
                        AlbumDiscoveryActivity.this.mediaPlayer.release();
                        AlbumDiscoveryActivity.this.mediaPlayer = null;
                        playingPosition=-1;
                        adapter.notifyDataSetChanged();
                        LoadStaticFields.getToast(getApplicationContext(),0,"Preview ended",true).show();
                        audioManager.abandonAudioFocus(audioFocusChangeListener);
                        isAudioFocusGained=false;
                    }
                });
                // Preparation runs asynchronously so streaming does not block the main thread.
                // playingPosition is set right away, so the row shows the pause icon while the
                // preview loads.
                mediaPlayer.prepareAsync();
                playingPosition = position;
                adapter.notifyDataSetChanged();
                LoadStaticFields.getToast(this, 0, "Preparing preview", true).show();
            }catch (Throwable t){
                Log.e("Error on preview",t+"");
                // The stop path releases the half-built player and the focus before the toast
                // appears.
                playOrPausePreview(-1,false);
                LoadStaticFields.getToast(this, 2, "Couldn't play preview", true).show();
            }
        }else{
            // Cleared first so the row redraw below no longer shows the pause icon.
            playingPosition=-1;
            if (mediaPlayer != null) {
                if(mediaPlayer.isPlaying())mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                adapter.notifyDataSetChanged();

            }

            // Guarded by the listener, so repeated stop calls, like the one from onDestroy, do
            // nothing once focus is gone.
            if (audioFocusChangeListener != null) {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
                audioFocusChangeListener = null;
                isAudioFocusGained = false;
            }
        }
    }
    /**
     * Preview playback is not stopped on pause. It ends in onDestroy, on completion or on an audio
     * focus change.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops any preview, recycles both bitmaps, and empties each handler's queue so pending
     * messages don't run. It then drops the handler references and marks the activity destroyed.
     * Each removal has its own try block because the handlers are null when onCreate returned
     * early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        playOrPausePreview(-1,false);
        if (albumArt != null) albumArt.recycle();
        if (artOriginal != null) artOriginal.recycle();
        contextForInnerClasses=null;
        adapter=null;
        try{continueHandler.removeCallbacksAndMessages(null);}
        catch (Throwable tr){Log.e("", "" + tr);}
        try{errorHandler.removeCallbacksAndMessages(null);}
        catch (Throwable tr){Log.e("", "" + tr);}
        try{displayHandler.removeCallbacksAndMessages(null);}
        catch (Throwable tr){Log.e("", "" + tr);}
        try{artistSelector.removeCallbacksAndMessages(null);}
        catch (Throwable tr){Log.e("", "" + tr);}
        artistSelector = null;
        errorHandler=null;
        displayHandler =null;
        continueHandler = null;
        // This flag belongs to this instance of the activity. The background threads poll it to
        // stop work after destroy.
        isDestroyed=true;
    }
    /**
     * Caches the row views so recycled rows skip findViewById. img is the leading icon; img1 and
     * img2 are the two action icons, whose image and listener getView sets for each row state.
     */
    static class ViewHolder {
        ImageView img;
        ImageView img1;
        ImageView img2;
        TextView mainText;
        public ViewHolder(View convertView) {
            img = convertView.findViewById(R.id.avatar);
            img1 = convertView.findViewById(R.id.play);
            img2 = convertView.findViewById(R.id.push);
            mainText = convertView.findViewById(androidx.media.R.id.text);
        }
    }
    /////////////////////////////////////////////////////Ui Handler/////////////////////////////////////////////////////
    static class DisplayHandler extends Handler {
        private WeakReference<AlbumDiscoveryActivity> activity;
        private WeakReference<Bundle> savedInstanceState;
        public DisplayHandler(AlbumDiscoveryActivity activity, Bundle savedInstanceState){
            this.activity=new WeakReference<>(activity);
            this.savedInstanceState=new WeakReference<>(savedInstanceState);
        }


        @Override
        public void handleMessage(Message msg) {
            Log.e("display handler", "called");
            try {
                try {
                    // If inflating the layout runs out of memory, the activity shows a toast and
                    // closes instead of crashing.
                    activity.get().setContentView(R.layout.activity_display_album);
                    activity.get().findViewById(R.id.main).setBackgroundColor(Themes.DIALOG_BACKGROUND);
                } catch (OutOfMemoryError tr) {
                    LoadStaticFields.getToast(activity.get().getApplicationContext(), 2, "Out of memory", false).show();
                    activity.get().finish();
                    return;
                }
                LinearLayout mainLayout = activity.get().findViewById(R.id.idCardDialog);
                ImageView artView = activity.get().findViewById(R.id.albumArt);

                // With a cover, the background has two layers: the 10x10 copy stretched across the
                // layout, with a semi-transparent colour at alpha 150 of 255 on top. The image
                // view shows artOriginal. Without a cover, the image view is removed and the
                // colour layer is used alone.
                if (activity.get().albumArt != null) {
                    Log.e("bitmap", "not null");
                    BitmapDrawable drawable = new BitmapDrawable(activity.get().getResources(), activity.get().albumArt);
                    Drawable[] bgs = new Drawable[2];
                    bgs[0] = drawable;
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(activity.get().getApplicationContext(), R.color.black50AlphaLvl3));
                    colorDrawable.setAlpha(150);
                    bgs[1] = colorDrawable;
                    mainLayout.setBackground(new LayerDrawable(bgs));
                    artView.setImageBitmap(activity.get().artOriginal);
                } else {
                    Log.e("Bitmap", "null");
                    artView.setVisibility(View.GONE);
                    ColorDrawable drawable = new ColorDrawable(ContextCompat.getColor(activity.get().getApplicationContext(), R.color.black50AlphaLvl3));
                    drawable.setAlpha(150);

                    mainLayout.setBackground(drawable);

                }
                ListView trackList = activity.get().findViewById(R.id.list);

                for (String a : activity.get().tracksFromOTA) {
                    Log.e("items sending", a);
                }

                // Counts downloaded names whose normalized form (lowercased, trimmed, spaces
                // removed, as in loadArtists) is a local title. Example: 12 tracks of which 5
                // match gives "You already have : 5/12". A name listed twice counts twice.
                int count = 0;
                for (String a : activity.get().tracksFromOTA) {
                    if (activity.get().titles.contains(a.toLowerCase().trim().replace(" ", "")))
                        count++;
                }

                Log.e("Display handler", "creating adapter");
                // Stored on the activity so playOrPausePreview can redraw the rows.
                activity.get().adapter = new DisplayListAdapter(activity.get(), activity.get());
                Log.e("display handler", "adapter created");
                trackList.setAdapter(activity.get().adapter);
                TextView artist = activity.get().findViewById(R.id.artist);
                TextView album = activity.get().findViewById(R.id.album);
                TextView count_album = activity.get().findViewById(R.id.count);
                artist.setText(activity.get().selectedArtist);
                album.setText(activity.get().album);
                count_album.setText("You already have : " + count + "/" + activity.get().tracksFromOTA.size());

                ImageView lastFm=activity.get().findViewById(R.id.lastFm);
                lastFm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Does nothing until loadTracksOTA has built the link. NEW_TASK is set
                        // because the start is made from the application context rather than the
                        // activity.
                        if(activity.get().spotifyAlbumLink!=null) {
                            view.startAnimation(AnimationUtils.loadAnimation(activity.get().getApplicationContext(), R.anim.main_activity_item_click_anim));
                            Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(activity.get().spotifyAlbumLink));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.get().getApplicationContext().startActivity(i);
                        }
                    }
                });

                // The hint shows only on a fresh start, not after recreation, and at most six
                // times in all. The counter in the "<package>mainCounter" preferences goes from 0
                // through 5 with a toast each time; at 6 the hint stops.
                if (savedInstanceState.get() == null) {
                    SharedPreferences preferences = activity.get().getSharedPreferences(activity.get().getPackageName() + "mainCounter", Context.MODE_PRIVATE);
                    int showCount = preferences.getInt("longClickToPreview", 0);
                    if (showCount < 6) {
                        LoadStaticFields.getToast(activity.get().getApplicationContext(), 0, "Long click on a track to play a preview", true).show();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("longClickToPreview", showCount + 1);
                        editor.apply();
                    }
                }
            }catch (Throwable t){
                Log.e("display handler error:",""+t);
            }
        }


        /**
         * Backed by the activity's tracksFromOTA list. In getView each row takes one of three
         * states: already on the device, not on the device, or the row whose preview is playing.
         */
        static class DisplayListAdapter extends ArrayAdapter<String> {
            private WeakReference<AlbumDiscoveryActivity> activity;
            private Context context;
            private boolean includeArtistNameInSearch;
            public DisplayListAdapter(@NonNull Context context, AlbumDiscoveryActivity activity) {
                // The resource id -1 is never used because getView inflates its own layout.
                super(context, -1, activity.tracksFromOTA);
                this.activity = new WeakReference<>(activity);
                this.context = this.activity.get();
                // Read once when the adapter is built, so a settings change takes effect only in a
                // new adapter; the default is true.
                includeArtistNameInSearch=context.getSharedPreferences(context.getPackageName()+"mainSettings", Context.MODE_PRIVATE).getBoolean("includeArtistNameInSearch", true);
            }

            @Override
            public int getCount() {
                try {
                    return activity.get().tracksFromOTA.size();
                }catch (Throwable tr){
                    return 0;
                }
            }

            @Override
            public View getView(int position, View convertView, final ViewGroup parent) {
                try {
                    ViewHolder holder;
                    View rowView;
                    // When the list recycles a view, the holder stored in its tag is reused.
                    if (null == convertView) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(R.layout.simple_list_view_layout_view_album, parent, false);
                        holder = new ViewHolder(rowView);
                        rowView.setTag(holder);
                    } else {
                        rowView = convertView;
                        holder = (ViewHolder) rowView.getTag();
                    }
                    ImageView bImg = holder.img;
                    TextView txtTitle = holder.mainText;
                    ImageView playImg = holder.img1;
                    ImageView pushImg = holder.img2;
                    bImg.setImageResource(R.drawable.ic_queue_music_light_alpha87);


                    final String title = activity.get().tracksFromOTA.get(position);
                    txtTitle.setText(title);
                    txtTitle.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.black));


                    // A local title match takes priority. Otherwise a row gets the pause button
                    // only when a player exists and playingPosition equals this position. Setting
                    // listeners per state matters because a recycled row still carries those of
                    // the row it last showed.
                    if (activity.get().titles.contains(title.trim().toLowerCase().replace(" ", ""))) {
                        playImg.setImageBitmap(null);
                        pushImg.setImageResource(R.drawable.ic_play_arrow_light_accent);
                        playImg.setOnClickListener(null);
                        pushImg.setOnClickListener(null);
                    } else if (activity.get().mediaPlayer==null||activity.get().playingPosition!=position){
                        playImg.setImageResource(R.drawable.ic_google_plus_alpha_96);
                        pushImg.setImageResource(R.drawable.ic_youtube_red_alpha_112);
                        playImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.main_activity_item_click_anim));
                                try {

                                    String link;
                                    // Example: title "Song A" with artist "X" searches for
                                    // Song+A+X; with the setting off, the search is just Song+A.
                                    if(includeArtistNameInSearch) {
                                        link = "http://www.google.com/search?q=" + URLEncoder.encode((title + " " + activity.get().selectedArtist), "UTF-8");
                                    }else {
                                        link = "http://www.google.com/search?q=" + URLEncoder.encode(title, "UTF-8");
                                    }
                                    Intent i= new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
                                    activity.get().startActivity(i);
                                }catch (Throwable e){
                                    Log.e("ota google","" +e);
                                }
                            }
                        });

                        pushImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.main_activity_item_click_anim));
                                try {

                                    String link;
                                    if(includeArtistNameInSearch) {
                                        link = "http://youtube.com/results?search_query=" + URLEncoder.encode((title + " " + activity.get().selectedArtist), "UTF-8");
                                    }else {
                                        link = "http://youtube.com/results?search_query=" + URLEncoder.encode(title, "UTF-8");
                                    }
                                    Intent i= new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
                                    activity.get().startActivity(i);

                                }catch (Throwable e){
                                    Log.e("ota youtube","" +e);
                                }
                            }
                        });

                    } else {
                        playImg.setImageBitmap(null);
                        pushImg.setImageResource(R.drawable.ic_pause_circle_fill_boost_alpha87);
                        pushImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Stopping redraws the list through notifyDataSetChanged, which
                                // turns this row back to its search icons.
                                activity.get().playOrPausePreview(position,false);
                            }
                        });
                    }

                    // For local tracks, a tap looks up the same normalized title in titles and
                    // plays the path at that index; with duplicate titles, indexOf returns the
                    // first. Any nonzero MusicPlayerService.playerStatus opens a choice between
                    // playing now, pushing or queueing. Otherwise the track plays straight away.
                    if (activity.get().titles.contains(title.trim().toLowerCase().replace(" ", ""))) {

                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.main_activity_item_click_anim_end));
                                try {
                                    final int index = activity.get().titles.indexOf(title.trim().toLowerCase().replace(" ", ""));
                                    if (MusicPlayerService.playerStatus != 0) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                        builder.setMessage("Player is active. Select an action.");

                                        builder.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The play request is a one-song playlist: a single
                                                // path and title, starting at 0, with playNow true
                                                // and isCommand false.
                                                Intent in = new Intent(getContext(), MusicPlayerService.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("isCommand", false);
                                                bundle.putBoolean("playNow", true);
                                                ArrayList<String> path, titleList;
                                                path = new ArrayList<>();
                                                titleList = new ArrayList<>();
                                                path.add(activity.get().paths.get(index));
                                                titleList.add(title);
                                                bundle.putStringArrayList("playList", path);
                                                bundle.putStringArrayList("playListTitles", titleList);
                                                bundle.putInt("startPosition", 0);
                                                in.putExtra("args", bundle);
                                                activity.get().startService(in);
                                            }
                                        });

                                        builder.setNegativeButton("Push Now", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                LoadStaticFields.pushSong(activity.get().paths.get(index), view.getContext());
                                            }
                                        });

                                        builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                LoadStaticFields.addToPlayList(activity.get().getApplicationContext(), new String[]{activity.get().paths.get(index)}).show();
                                            }
                                        });

                                        builder.show();
                                    } else {
                                        Intent in = new Intent(getContext(), MusicPlayerService.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("isCommand", false);
                                        bundle.putBoolean("playNow", true);
                                        ArrayList<String> path, titleList;
                                        path = new ArrayList<>();
                                        titleList = new ArrayList<>();
                                        path.add(activity.get().paths.get(index));
                                        titleList.add(title);
                                        bundle.putStringArrayList("playList", path);
                                        bundle.putStringArrayList("playListTitles", titleList);
                                        bundle.putInt("startPosition", 0);
                                        in.putExtra("args", bundle);
                                        activity.get().getApplicationContext().startService(in);
                                    }
                                } catch (Throwable tx) {
                                    Log.e("play ota", "" + tx);
                                    LoadStaticFields.getToast(activity.get().getApplicationContext(), 2, "Error Occurred", false).show();
                                }
                            }
                        });
                        // Local rows have no preview, so any long-click listener left from a
                        // recycled row is removed.
                        rowView.setOnLongClickListener(null);
                    } else {
                        // Tracks not on the device open their track link with ACTION_VIEW; a
                        // failure shows a toast instead.
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.main_activity_item_click_anim_end));
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(activity.get().trackLinksFromOTA.get(position)));
                                    activity.get().startActivity(i);
                                } catch (Throwable tx) {
                                    Log.e("error on open", "" + tx);
                                    LoadStaticFields.getToast(getContext(), 2, "Couldn't  open link", false).show();
                                }
                            }
                        });

                        // A long click starts the preview for this row. Returning true consumes
                        // the event so the click listener does not also fire.
                        rowView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.main_activity_item_click_anim_end));
                                activity.get().playOrPausePreview(position,true);
                                return true;
                            }
                        });
                    }

                    return rowView;
                }catch (Throwable t){
                    // Any failure while building the row returns null instead of a view.
                    return null;
                }
            }
        }
    }
    /////////////////////////////////////////////////////Error Handler/////////////////////////////////////////////////////
    static class ErrorHandler extends Handler {
        private WeakReference<AlbumDiscoveryActivity> activity;
        public ErrorHandler(AlbumDiscoveryActivity activity){
            this.activity=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (error) {
                    case 0:
                        LoadStaticFields.getToast(activity.get().getApplication(), 2, "Error Occurred", true).show();
                        break;
                    case 1:
                        LoadStaticFields.getToast(activity.get().getApplication(), 2, "No Internet", true).show();
                        break;
                    case 2:
                        LoadStaticFields.getToast(activity.get().getApplication(), 2, "Error on loading", true).show();
                        break;
                    case 3:
                        LoadStaticFields.getToast(activity.get().getApplication(), 2, "Error Occurred", true).show();
                        break;
                    case 4:
                        LoadStaticFields.getToast(activity.get().getApplication(), 2, "No tracks were discovered", true).show();
                        break;
                }
                activity.get().finish();
            }catch (Throwable tr){}

        }

    }
    /////////////////////////////////////////////////////End of Error Handler/////////////////////////////////////////////////////
    /////////////////////////////////////////////////////Artist Selector Handler/////////////////////////////////////////////////////
    static class ArtistSelector extends Handler {
        private WeakReference<AlbumDiscoveryActivity> activity;
        public ArtistSelector(AlbumDiscoveryActivity activity){
            this.activity=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                final Dialog dialog = new Dialog(activity.get());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog is also published in LoadStaticFields.currentDisplayingDialog.
                LoadStaticFields.currentDisplayingDialog = dialog;
                LoadStaticFields.getToast(activity.get().getApplicationContext(), 0, "Select an artist", true).show();
                dialog.setContentView(R.layout.simple_list_view_for_dialog);
                ListView listView = dialog.findViewById(R.id.list);
                listView.setAdapter(new SimpleListViewAdapter(activity.get().artists, activity.get(), true));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        activity.get().selectedArtist=activity.get().artists.get(i);
                        activity.get().continueHandler.obtainMessage().sendToTarget();
                        dialog.cancel();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(activity.get().selectedArtist==null)activity.get().finish();
                    }
                });

                dialog.show();
            }catch (Throwable tr){}
        }

    }
    /////////////////////////////////////////////////////End of Artist Selector/////////////////////////////////////////////////////
    /////////////////////////////////////////////////////Continue Handler/////////////////////////////////////////////////////
    static class ContinueHandler extends Handler {
        private WeakReference<TextView> loadingTextView;
        private WeakReference<AlbumDiscoveryActivity> activity;
        public ContinueHandler(AlbumDiscoveryActivity activity,TextView loadingTextView){
            this.activity=new WeakReference<>(activity);
            this.loadingTextView=new WeakReference<>(loadingTextView);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.e("continue Handler", "called");
            try {
                loadingTextView.get().setText("Loading");
                activity.get().tracksFromOTA = new ArrayList<>();
                activity.get().trackLinksFromOTA = new ArrayList<>();
                activity.get().trackPreviewUrlsFromOTA = new ArrayList<>();
                new ThreadInsideContinueHandler(activity).start();
            }catch (Throwable tr){
                try{activity.get().finish();}catch (Throwable tx){
                    Log.e("Error",""+tr);
                }
                Log.e("continue handler", "" + tr);
            }
        }
        /**
         * Gets the access token and runs loadTracksOTA. It then posts to ErrorHandler if no track
         * was added, and otherwise to DisplayHandler. It shares the handler's WeakReference; once
         * the activity is gone, get() returns null and the resulting exception is swallowed by the
         * outer catch.
         */
        static class ThreadInsideContinueHandler extends Thread{
            private WeakReference<AlbumDiscoveryActivity> activity;
            public ThreadInsideContinueHandler(WeakReference<AlbumDiscoveryActivity> activity){
                this.activity=activity;
            }

            @Override
            public void run() {
                try {
                    // The token is fetched on this worker thread; a null result becomes error 1
                    // inside loadTracksOTA.
                    String accessToken = LoadStaticFields.getAccessToken();
                    activity.get().loadTracksOTA(accessToken);
                    if(activity.get().tracksFromOTA.size()==0){
                        Log.e("size","0");
                        activity.get().errorHandler.obtainMessage().sendToTarget();
                    }else {
                        try {
                            activity.get().displayHandler.obtainMessage().sendToTarget();
                        }catch (Throwable tr){
                            Log.e("display handler", "" + tr);
                        }
                    }
                }catch (Throwable tr){

                }
            }
        }
    }
    /////////////////////////////////////////////////////End of Continue Handler/////////////////////////////////////////////////////
}
