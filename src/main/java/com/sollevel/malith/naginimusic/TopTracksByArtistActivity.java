/*
 * Shows an artist's top tracks in a dialog-styled screen. onCreate checks the "artist" extra and
 * the connection, shows a loading layout and starts MainThread. MainThread calls prepareLists,
 * which makes two HTTPS requests and fills five parallel static lists: title, album, track link,
 * preview link and album link. MainThread then posts either to MainHandler, which calls
 * displayItems to bind ListAdapter, or to ErrorHandler, which closes the screen. In the list, a
 * tap opens the track link, a long tap offers a Google or YouTube search, the album text opens
 * AlbumDiscoveryActivity, and each row's button starts or stops a preview through
 * playOrPausePreview. The lists and isLoading are static, so a recreated screen can reuse results
 * fetched by an earlier instance.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopTracksByArtistActivity extends AppCompatActivity
{
    /**
     * Artist name from the "artist" intent extra. It is used for the search request, the title bar
     * and the web search queries, and is passed on to AlbumDiscoveryActivity.
     */
    private String artist;
    /**
     * Kept so MainHandler can tell a first launch (null) from a recreation, and show the
     * long-click hint only on a first launch.
     */
    private Bundle savedInstanceState;
    /**
     * Static, so it survives recreation. It is true while a fetch may still be running, which
     * makes a recreated screen start a new fetch instead of reading lists that are not ready.
     * displayItems and ErrorHandler set it to false.
     */
    private static boolean isLoading=true;
    private ErrorHandler errorHandler;
    private MainHandler handler;
    /**
     * These five static lists are indexed alike: entry i of each describes the same track, in the
     * order of the top-tracks response. Each prepareLists call replaces them with new lists.
     */
    private static List<String> titlesOTA;
    private static List<String> albumsOTA;
    private static List<String> trackLinksOTA;
    private static List<String> trackPreviewLinksOTA;
    private static List<String> albumLinksOTA;
    /**
     * Non-null only while a preview is preparing or playing. Every stop path releases it and sets
     * it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Row index of the preview in progress, or -1 when there is none. getView compares it with
     * each row to choose the play or pause icon.
     */
    private int playingPosition;
    private ListAdapter adapter;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * Stays true from the focus request until abandonAudioFocus, so back-to-back previews request
     * audio focus only once.
     */
    private boolean isAudioFocusGained=false;
    /**
     * One animation shared by row clicks and album-text clicks.
     */
    private Animation animation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        artist=getIntent().getStringExtra("artist");
        this.savedInstanceState=savedInstanceState;
        // A missing extra or the literal "Unknown" ends the screen with a toast and no request.
        if(artist==null||artist.equals("Unknown"))
        {
            LoadStaticFields.getToast(this,2,"Invalid Artist",true).show();
            finish();
        }
        else if(!LoadStaticFields.checkInternet(this))
        {
            LoadStaticFields.getToast(this,2,"No Internet",false).show();
            finish();
        }
        else
        {
            animation= AnimationUtils.loadAnimation(this, R.anim.cellanim3);
            // Fetches on first creation, or on recreation while isLoading says an earlier fetch
            // had not finished. Otherwise the static lists from the earlier fetch are shown at
            // once.
            if(savedInstanceState==null||isLoading)
            {
                setContentView(R.layout.activity_loading_small);
                findViewById(R.id.loadingLayoutSmall).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                ((TextView) findViewById(R.id.loadingTextSmall)).setText("Loading");
                // Both handlers are created here on the main thread, so their handleMessage runs
                // on the UI thread and may touch views.
                errorHandler=new ErrorHandler(this);
                handler=new MainHandler(this);
                new MainThread(this).start();
            }
            else
            {
                displayItems();
            }
        }
    }
    private void displayItems()
    {
        // Clearing isLoading here marks the static lists as complete, so a later recreation skips
        // the fetch.
        isLoading=false;
        // An empty result still shows the list screen, with only this toast and no rows.
        if(titlesOTA.size()==0)
        {
            LoadStaticFields.getToast(this,2,"No tracks found",false).show();
        }
        setContentView(R.layout.list_view_with_title);
        findViewById(R.id.cover).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        findViewById(R.id.listViewWithTitleTitleBar).setBackground(Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND);
        TextView trackName=(TextView)findViewById(R.id.listViewWithTitleTitleText);
        trackName.setText("Top 10 by "+artist);
        trackName.setTextColor(Themes.APP_BAR_TITLE_TEXT_COLOR);
        ListView lv=(ListView) findViewById(R.id.selectedNameTitlesList_);
        adapter=new ListAdapter(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
                arg1.startAnimation(animation);
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // position indexes trackLinksOTA directly, because list rows map one to one
                    // onto the static lists.
                    intent.setData(Uri.parse(trackLinksOTA.get(position)));
                    startActivity(intent);
                }
                catch(Throwable t)
                {
                    com.sollevel.malith.naginimusic.Log.Log.e("web open", ""+t);
                    LoadStaticFields.getToast(getApplicationContext(),2,"Couldn't open link",false).show();
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                final Dialog dialog =new Dialog(view.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Stored so onPause can dismiss this dialog.
                LoadStaticFields.currentDisplayingDialog=dialog;
                dialog.setContentView(R.layout.play_lists_options);
                GridView gv=(GridView)dialog.findViewById(R.id.GridViewOptions);
                List<Integer> list=new ArrayList<>();
                list.add(R.drawable.google_search_icon_50);
                list.add(R.drawable.youtube_icon_50);
                gv.setAdapter(new MyGridViewAdapterForPlayListOptions(view.getContext(),list));
                // includeArtistName defaults to true. For example, title "Song" by artist "X"
                // encodes to "Song+X"; with the setting false the query is just "Song".
                SharedPreferences preferences = getSharedPreferences(getPackageName()+"mainSettings", 0);
                final boolean includeArtistName=preferences.getBoolean("includeArtistNameInSearch",true);
                gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position1, long id)
                    {
                        // position is the long-clicked track row, while position1 is the chosen
                        // grid option: 0 is the first icon added (Google), 1 the second (YouTube).
                        String encoded = "";
                        try
                        {
                            if(includeArtistName)
                            {
                                encoded = URLEncoder.encode(titlesOTA.get(position) + " " + artist, "UTF-8");
                            }
                            else
                            {
                                encoded = URLEncoder.encode(titlesOTA.get(position) , "UTF-8");
                            }
                        }
                        catch(Throwable e)
                        {
                            Log.e("UrlEncoder", ""+e);
                            LoadStaticFields.getToast(getApplicationContext(),2,"Something went wrong...",false).show();
                            // If encoding fails, nothing is opened.
                            return;
                        }
                        switch(position1)
                        {
                            case 0:
                                try
                                {
                                    String url="http://www.google.com/search?q="+encoded;
                                    Intent web=new Intent(Intent.ACTION_VIEW);
                                    web.setData(Uri.parse(url));
                                    startActivity(web);
                                }
                                catch(Throwable t)
                                {
                                    Log.e("Make google",""+t);
                                    LoadStaticFields.getToast(getApplicationContext(),2,"Couldn't open link",false).show();
                                }
                                break;
                            case 1:
                                try
                                {
                                    String url="http://www.youtube.com/results?search_query="+encoded;
                                    Intent youtube=new Intent(Intent.ACTION_VIEW);
                                    youtube.setData(Uri.parse(url));
                                    startActivity(youtube);
                                }
                                catch(Throwable t)
                                {
                                    Log.e("Make youtube",""+t);
                                    LoadStaticFields.getToast(getApplicationContext(),2,"Couldn't open link",false).show();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
                return true;
            }
        });
    }
    /**
     * With playOrPause true, it starts the preview for row position. With false, it stops any
     * preview, resets playingPosition to -1 and gives up audio focus. Both branches refresh the
     * adapter so the row icons follow the new state.
     */
    private void playOrPausePreview(int position,boolean playOrPause)
    {
        if(playOrPause)
        {
            playingPosition=position;
            try
            {
                if(!isAudioFocusGained)
                {
                    // Any focus change, a loss included, stops the preview.
                    audioFocusChangeListener=new AudioManager.OnAudioFocusChangeListener()
                    {
                        @Override
                        public void onAudioFocusChange(int focusChange)
                        {
                            playingPosition=-1;
                            playOrPausePreview(playingPosition,false);
                        }
                    };
                    audioManager=(AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    isAudioFocusGained=true;
                }
                // Only one preview plays at a time: any existing player is stopped and released
                // before a new one is built for the new row.
                if(mediaPlayer!=null)
                {
                    if(mediaPlayer.isPlaying())
                    {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer=null;
                }
                mediaPlayer=new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Any failure from here on drops to the catch, which stops and cleans up through
                // the false branch.
                mediaPlayer.setDataSource(this,Uri.parse(trackPreviewLinksOTA.get(position)));
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        TopTracksByArtistActivity.this.mediaPlayer.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        LoadStaticFields.getToast(getApplicationContext(),0,"Preview ended",false).show();
                        playOrPausePreview(-1,false);
                    }
                });
                // Preparation is asynchronous and playback starts in onPrepared, so the pause icon
                // appears while the stream is still loading.
                mediaPlayer.prepareAsync();
                adapter.notifyDataSetChanged();
                LoadStaticFields.getToast(this,0,"Preparing preview",true).show();
            }
            catch(Throwable t)
            {
                Log.e("play preview",""+t);
                LoadStaticFields.getToast(this,2,"Error Occurred",false).show();
                // Calling itself with false releases the half-built player and abandons focus.
                playOrPausePreview(-1,false);
            }
        }
        else
        {
            if(mediaPlayer!=null)
            {
                if(mediaPlayer.isPlaying())
                {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer=null;
            }
            playingPosition=-1;
            if(adapter!=null)
            {
                adapter.notifyDataSetChanged();
            }
            // audioManager is set in the same step as the listener, so it is non-null whenever
            // this check passes.
            if(audioFocusChangeListener!=null)
            {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
                isAudioFocusGained=false;
            }
        }
    }
    /**
     * Runs on MainThread, not the UI thread. An artist search limited to one result gives the
     * artist id, then that id's top tracks for country US fill the lists. It throws on a null
     * token, a network failure or unexpected JSON, and MainThread turns any throw into an
     * ErrorHandler message.
     */
    private void prepareLists() throws Throwable
    {
        String access_token=LoadStaticFields.getAccessToken();
        if(access_token==null)
        {
            throw new IllegalStateException("Null token");
        }
        // The lists are replaced before the requests, so after a failure they can be empty or
        // partly filled.
        titlesOTA=new ArrayList<>();
        albumsOTA=new ArrayList<>();
        trackLinksOTA=new ArrayList<>();
        trackPreviewLinksOTA=new ArrayList<>();
        albumLinksOTA=new ArrayList<>();
        String encoded = URLEncoder.encode(artist, "UTF-8");
        URL requestUrl = new URL("https://api.spotify.com/v1/search?q="+encoded+"&type=artist&limit=1");
        HttpsURLConnection searchConnection = (HttpsURLConnection) requestUrl.openConnection();
        BufferedReader reader = null;
        try
        {
        searchConnection.setRequestProperty("Authorization", ("Bearer " + access_token));
        searchConnection.connect();
        com.sollevel.malith.naginimusic.Log.Log.e("net", "connected");
        StringBuilder jsonBuilder = new StringBuilder();
        reader = new BufferedReader(new InputStreamReader(searchConnection.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null)
        {
            jsonBuilder.append(line);
        }
        String json = jsonBuilder.toString();
        com.sollevel.malith.naginimusic.Log.Log.e("net", "json created "+json);
        JSONObject overAll = new JSONObject(json);
        JSONObject artists = overAll.getJSONObject("artists");
        JSONArray items = artists.getJSONArray("items");
        // An empty items array throws here, so an artist with no match ends in ErrorHandler rather
        // than in an empty list.
        JSONObject item = items.getJSONObject(0);
        String artistId = item.getString("id");
        // The first connection and reader are closed before their variables are reused, because
        // the finally block only sees whichever pair the variables hold at the end.
        searchConnection.disconnect();
        reader.close();
        encoded = URLEncoder.encode(artistId, "UTF-8");
        requestUrl = new URL("https://api.spotify.com/v1/artists/" + encoded + "/top-tracks?country=US");
        searchConnection = (HttpsURLConnection) requestUrl.openConnection();
        searchConnection.setRequestProperty("Authorization", ("Bearer " + access_token));
        searchConnection.connect();
        jsonBuilder = new StringBuilder();
        reader = new BufferedReader(new InputStreamReader(searchConnection.getInputStream()));
        while ((line = reader.readLine()) != null)
        {
            jsonBuilder.append(line);
        }
        json = jsonBuilder.toString();
        JSONObject json_object = new JSONObject(json);
        JSONArray tracks = json_object.getJSONArray("tracks");
        // All fields of a track are read before any list grows, so a missing key throws before
        // anything is added and the five lists stay the same length.
        for(int trackIndex = 0; trackIndex < tracks.length(); trackIndex++)
        {
            JSONObject track = tracks.getJSONObject(trackIndex);
            JSONObject album = track.getJSONObject("album");
            String album_name = album.getString("name");
            String album_link = "https://open.spotify.com/album/" + album.getString("id");
            String title = track.getString("name");
            String preview_link = track.getString("preview_url");
            String link = "https://open.spotify.com/track/" + track.getString("id");
            com.sollevel.malith.naginimusic.Log.Log.e("net", title + " " + link);
            titlesOTA.add(title);
            albumsOTA.add(album_name);
            trackLinksOTA.add(link);
            albumLinksOTA.add(album_link);
            trackPreviewLinksOTA.add(preview_link);
        }
        }
        finally
        {
            // Closes the second reader and connection, or the first pair if the search request
            // failed.
            if(reader!=null)
            {
                reader.close();
            }
            searchConnection.disconnect();
        }
    }
    /**
     * Backed by the static titlesOTA; getCount reads its current size on each call.
     */
    private class ListAdapter extends ArrayAdapter<String>
    {
        public ListAdapter(Context context)
        {
            // The -1 resource id is never used for inflation, because getView inflates its own row
            // layout.
            super(context,-1, titlesOTA);
        }
        @Override
        public int getCount()
        {
            return titlesOTA.size();
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.search_result_entry_yt, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else
            {
                // A recycled row carries its ViewHolder as the tag, so the child views are not
                // looked up again.
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImageView img = viewHolder.img;
            TextView title = viewHolder.titleText;
            TextView album = viewHolder.albumText;
            ImageView player= viewHolder.playerButton;
            title.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
            img.setImageResource(R.drawable.music_note_56);
            title.setText(titlesOTA.get(position));
            album.setText("Album :"+albumsOTA.get(position));
            // Listeners are set on every bind because a recycled row can show a different
            // position.
            album.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    arg0.startAnimation(animation);
                    try
                    {
                        Intent intent=new Intent(getContext(), AlbumDiscoveryActivity.class);
                        // Passes the album name together with the artist; albumLinksOTA is not
                        // used here.
                        intent.putExtra("album", albumsOTA.get(position));
                        intent.putExtra("artist", artist);
                        startActivity(intent);
                    }
                    catch(Throwable t)
                    {
                        LoadStaticFields.getToast(getContext(),2,"Couldn't open link",false).show();
                        Log.e("web error",""+t);
                    }
                }
            });
            // A row shows pause only when a player exists and this row is the playing one;
            // otherwise it shows play, and a tap starts this row's preview.
            if(mediaPlayer==null||playingPosition!=position)
            {
                player.setImageResource(R.drawable.play_icon_32);
                player.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        playOrPausePreview(position,true);
                    }
                });
            }
            else
            {
                player.setImageResource(R.drawable.pause_icon_32);
                player.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        playOrPausePreview(-1,false);
                    }
                });
            }
            return convertView;
        }
    }
    /**
     * Holds the four child views of one inflated row, so each is found once per inflation.
     */
    static class ViewHolder
    {
        ImageView img;
        TextView titleText;
        TextView albumText;
        ImageView playerButton;
        public ViewHolder(View rootView)
        {
            this.img = rootView.findViewById(androidx.appcompat.R.id.image);
            this.titleText = rootView.findViewById(androidx.media.R.id.title);
            this.albumText=rootView.findViewById(R.id.aLisT);
            this.playerButton=rootView.findViewById(R.id.playerBBB);
        }
    }

    /**
     * Does the fetch off the UI thread. The WeakReference lets a destroyed activity be collected
     * during the fetch; activity.get() then returns null, and the outer catch silently drops the
     * resulting exception.
     */
    static class MainThread extends Thread
    {
        private WeakReference<TopTracksByArtistActivity> activity;
        public MainThread(TopTracksByArtistActivity activity)
        {
            this.activity=new WeakReference<>(activity);
        }
        @Override
        public void run()
        {
            try
            {
                isLoading=true;
                try
                {
                    // Fetches from recreated screens take turns, so the shared lists are
                    // filled by one thread at a time.
                    synchronized (TopTracksByArtistActivity.class)
                    {
                        activity.get().prepareLists();
                    }
                    // An empty message; its arrival at MainHandler is the only signal that the
                    // lists are ready.
                    activity.get().handler.obtainMessage().sendToTarget();
                }
                catch(Throwable tt)
                {
                    com.sollevel.malith.naginimusic.Log.Log.e("Error top tracks",""+tt);
                    activity.get().errorHandler.obtainMessage().sendToTarget();
                }
            }
            catch(Throwable ttt)
            {

            }
        }
    }
    /**
     * Runs on the main thread: it shows the lists, then on a first launch shows the long-click
     * hint. A "mainCounter" preference counts the hints, so counter values 0 to 5 each show it
     * once and store 1 to 6, after which it stops.
     */
    static class MainHandler extends Handler
    {
        private WeakReference<TopTracksByArtistActivity> activity;
        public MainHandler(TopTracksByArtistActivity activity)
        {
            this.activity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                activity.get().displayItems();
                if(activity.get().savedInstanceState==null)
                {
                    SharedPreferences sharedPreferences=activity.get().getSharedPreferences(activity.get().getPackageName()+"mainCounter",0);
                    int counter=sharedPreferences.getInt("longClickToSearchOnArtistTopTracks", 0);
                    if(counter<6)
                    {
                        LoadStaticFields.getToast(activity.get().getApplicationContext(),0,"Long click on a track to search on Google or Youtube",true).show();
                        SharedPreferences.Editor editor=sharedPreferences.edit();
                        editor.putInt("longClickToSearchOnArtistTopTracks",counter+1);
                        editor.apply();
                    }
                }
            }
            catch(Throwable t)
            {

            }
        }
    }
    /**
     * Runs on the main thread after a failed fetch: it clears isLoading, shows an error toast and
     * finishes the screen.
     */
    static class ErrorHandler extends Handler
    {
        private WeakReference<TopTracksByArtistActivity> activity;
        public ErrorHandler(TopTracksByArtistActivity activity)
        {
            this.activity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                isLoading=false;
                LoadStaticFields.getToast(activity.get().getApplicationContext(),2,"Error Occurred",true).show();
                activity.get().finish();
            }
            catch(Throwable t)
            {

            }
        }
    }
    /**
     * Dismisses the last long-click dialog. If none was shown yet, the call throws and the error
     * is only logged.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            LoadStaticFields.currentDisplayingDialog.dismiss();
        }
        catch (Throwable t)
        {
            com.sollevel.malith.naginimusic.Log.Log.e("", ""+t);
        }
    }
    /**
     * Stops any preview and releases focus, then drops pending messages so a late fetch result
     * cannot call displayItems or finish on a destroyed screen.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        playOrPausePreview(-1,false);
        adapter=null;
        try
        {
            // The handlers stay null when onCreate finished early or showed cached lists, so each
            // call is wrapped in a try.
            errorHandler.removeCallbacksAndMessages(null);
        }
        catch(Throwable t)
        {
            com.sollevel.malith.naginimusic.Log.Log.e("",""+t);
        }
        try
        {
            handler.removeCallbacksAndMessages(null);
        }
        catch(Throwable t)
        {
            Log.e("",""+t);
        }
        errorHandler=null;
        handler=null;
    }
}
