/*
 * Turns a voice request into music playback or a library search while a full-screen load view is
 * shown. With the isCustom extra, the activity starts the platform speech recognizer and passes
 * the returned phrases to a VoiceCommandDealer thread. Otherwise a Worker thread reads the media
 * focus and search extras of the launching intent. Both threads query the song and playlist
 * databases and then start MusicPlayerService with a queue or a command, or open MainActivity with
 * a search. They report back only by posting to the two FinalHandle handlers built in onCreate:
 * one shows toasts, the other calls the load view's destroy when a run completes.
 */
package com.sollevel.malith.naginimusic;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Owns the load view and the two handlers that the background threads post to. The static flags
 * below are set from the lifecycle callbacks so other code can read them without a reference to an
 * instance.
 */
public class VoiceCommandReceiverActivity extends AppCompatActivity
{

    /**
     * Load view shown for the whole request. It is also reached from FinalHandle type 0 through a
     * weak reference, so it must be assigned before either thread can post.
     */
    private LoadScreenView view;
    /**
     * Handler of type 0: any message sent to it ends the request by calling the load view's
     * destroy. The message carries no data.
     */
    private FinalHandle finalHandle;
    /**
     * Handler of type 1: each message must carry a Bundle with a "message" string and an
     * "errorLevel" int, which become a toast.
     */
    private FinalHandle toastHandle;
    /**
     * Starts true so it reads as destroyed before any instance exists. It is cleared in onCreate
     * and set again in onStop, so it tracks stopped rather than truly destroyed.
     */
    static boolean isDestroyed = true;
    /**
     * Set true in onCreate and onResume and false only in onDestroy, so it stays true while the
     * activity is stopped but not yet destroyed.
     */
    static boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Cleared before super.onCreate so the flag already reads as live while the rest of
        // creation runs.
        isDestroyed = false;
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView below. Requesting window
        // features after content is set throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view=new LoadScreenView(this);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(view,params);
        // Both handlers are built on the main thread here, so they are bound to the main looper.
        // Work posted from the background threads therefore runs on the UI thread.
        finalHandle=new FinalHandle(this,0);
        toastHandle=new FinalHandle(this,1);
        isActive=true;

        // The isCustom extra chooses between live speech recognition and the play-from-search
        // extras. Without it, the Worker reads the focus and query that came with the launching
        // intent.
        if(getIntent().getBooleanExtra("isCustom",false))
        {
            Log.e("voice","custom");
            // Free-form model in the device's default language. The prompt text is shown by the
            // recognizer while it listens.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,  "Listening...");
            try
            {
                // Request code 243 must match the only case handled in onActivityResult. Any other
                // code would leave the load view in place.
                startActivityForResult(intent, 243);
            }
            catch (Throwable e)
            {
                // If no activity can handle ACTION_RECOGNIZE_SPEECH, startActivityForResult
                // throws. The user gets a toast and the activity closes without waiting for a
                // result.
                LoadStaticFields.getToast(getApplicationContext(),2,"Voice actions are not supported",true).show();
                finish();
            }
        }
        else
        {
            // The Worker only holds a weak reference, so the thread does not keep this activity
            // alive after it finishes.
            new Worker(this).start();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restores the flag on every return to the foreground, not only at creation.
        isActive=true;
    }

    @Override
    protected void onStop()
    {
        // Marked before super.onStop so the flag already reads true while the stop runs.
        isDestroyed=true;
        super.onStop();
        // Runs every time the activity stops, while a worker thread may still be running against
        // the same helper.
        MyDataBaseHelper.closeConnections();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared after super.onDestroy. Until this point the flag stays true even while the
        // activity is stopped.
        isActive=false;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e("result code", "" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, or no data, counts as cancelled and only tears down
        // the load view.
        if (resultCode != RESULT_OK || data == null)
        {
            LoadStaticFields.getToast(getApplicationContext(),1,"Cancelled",false).show();
            finalHandle.obtainMessage().sendToTarget();
        }
        else
        {
            // Only request code 243 is acted on. With any other code and a successful result,
            // neither handler is messaged.
            switch (requestCode)
            {
                case 243:
                    // Each alternative transcription is tried in list order by VoiceCommandDealer.
                    // The loop below only logs them.
                    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if(matches!=null)
                    {

                        Log.e("matches", "" + matches.size());
                        for (String currMatch : matches)
                        {
                            Log.e("match", "" + currMatch);
                        }
                        // The database lookups and service start happen off the main thread. The
                        // dealer reports back through the two handlers.
                        new VoiceCommandDealer(this,matches).start();
                    }
                    else
                    {
                        Log.e("matches", "null");
                        // A successful result without a results list still ends the request, so
                        // the load view does not stay on screen.
                        finalHandle.obtainMessage().sendToTarget();
                    }
                    break;
            }
        }
    }

    /**
     * Background thread that walks the recognizer's alternatives in order and acts on the first
     * one that starts with "play ", "next" or "previous". It either starts MusicPlayerService with
     * a queue or a command, or posts a toast. At the end it always posts to finalHandle unless an
     * exception escapes first.
     */
    private static class VoiceCommandDealer extends Thread
    {
        /**
         * Alternatives from the recognizer, in the order it returned them. The list is only read,
         * never changed here.
         */
        private ArrayList<String> matches;
        /**
         * Weak so the thread does not pin the activity. If the activity has been collected, get()
         * returns null and the next dereference throws, ending run in its catch.
         */
        private WeakReference<VoiceCommandReceiverActivity> activity;

        VoiceCommandDealer(VoiceCommandReceiverActivity activity,ArrayList<String> matches)
        {
            this.activity=new WeakReference<>(activity);
            this.matches=matches;
        }

        /**
         * Appends every row of last_play_list to the two lists in cursor order, keeping paths and
         * titles index-aligned. Any error is logged and the lists keep whatever rows were appended
         * before it.
         */
        private void setLastSongPathsAndTitles(Context context,ArrayList<String> songPaths,ArrayList<String> songTitles)
        {
            try
            {
                SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context,"songLists").getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT songPath,songTitle FROM [last_play_list]", null);
                if (cursor.moveToFirst())
                {
                    while (!cursor.isAfterLast())
                    {
                        songPaths.add(cursor.getString(cursor.getColumnIndex("songPath")));
                        songTitles.add(cursor.getString(cursor.getColumnIndex("songTitle")));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            catch (Throwable e)
            {
                Log.e("db", "" + e);
            }
        }

        /**
         * Runs a filtered query on allSongs and appends matching paths and titles, index-aligned,
         * in the given sort order. A null sortOrder leaves the order to SQLite. The selection must
         * contain one ? per entry of selectionArgs. On error the lists keep whatever rows were
         * added first.
         */
        private void getSongDataWithSelection(Context context,ArrayList<String> songPaths,ArrayList<String> songTitles,String selection ,String[] selectionArgs,String sortOrder)
        {
            try
            {
                SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context,"songLists").getReadableDatabase();
                Cursor cursor = db.query("allSongs",new String[]{"songPath", "songTitle"},selection,selectionArgs,null,null,sortOrder);
                Log.e("cursor",""+cursor.getCount());
                if (cursor.moveToFirst())
                {
                    while (!cursor.isAfterLast())
                    {
                        songPaths.add(cursor.getString(cursor.getColumnIndex("songPath")));
                        songTitles.add(cursor.getString(cursor.getColumnIndex("songTitle")));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            catch (Throwable e)
            {
                Log.e("db", "" + e);
            }
        }

        /**
         * Resolves a spoken playlist name to its stored display name, then loads that playlist's
         * paths and titles. If no stored name matches, both lists stay empty.
         */
        private void getSongsInPlaylist(String name,ArrayList<String> songPaths,ArrayList<String> titles,Context context)
        {
            try
            {
                // No wildcards are added, so the LIKE must match the whole display name, ignoring
                // case. The last argument is the query's order-by clause, and only the first row
                // is read.
                Cursor cursor = MyDataBaseHelper.getDBHelper(context,"playLists").getReadableDatabase().query("table_names",new String[]{"displayName"},"displayName LIKE ? COLLATE NOCASE",new String[]{name},null,null,"1");
                if(cursor.moveToFirst())
                {
                    // The stored display name is used for the lookup, so its exact case is
                    // preserved even though the spoken text was lowercased.
                    String playListName = cursor.getString(cursor.getColumnIndex("displayName"));
                    cursor.close();
                    HashMap<String, List<Object>> songsMap = new HashMap<>();
                    // Fills songsMap keyed by song path and appends the paths to songPaths. The
                    // title for each path is read from element 0 of its map value.
                    LoadStaticFields.getSongsInPlaylistWithData(playListName,songsMap,songPaths,context);
                    if(songPaths.size()>0)
                    {
                        for (String currPath : songPaths)
                        {
                            // Assumes every path added to songPaths also has an entry in songsMap.
                            // A missing key would throw and be caught below, leaving titles
                            // shorter than songPaths.
                            titles.add((String)songsMap.get(currPath).get(0));
                        }
                    }
                }
                cursor.close();
            }
            catch (Throwable e)
            {
                Log.e("db error",""+e);
            }
        }

        /**
         * Fills the lists for a bare "play music" request by trying sources in a fixed order: the
         * saved last play list, then the "Most Played" playlist, then "Recently Played", then
         * every song in allSongs. The first source that yields any path wins. pos is a one-slot
         * output array and is written only when the saved list is used.
         */
        private void getIntelligentMusic(Context context,ArrayList<String> songPaths,ArrayList<String> songTitles,int[] pos)
        {
            SharedPreferences isSavedPref=context.getSharedPreferences(context.getPackageName() + "lastSaveStatus", Context.MODE_PRIVATE);
            // The isSaved flag says whether last_play_list holds a list worth resuming. Without it
            // the saved table is not read at all.
            if(isSavedPref.getBoolean("isSaved",false))
            {
                setLastSongPathsAndTitles(context,songPaths,songTitles);
                if(songPaths.size()>0)
                {
                    // Restores the saved position in the resumed list. It falls back to 0 when
                    // none is stored, and the caller then randomises a position of 0.
                    SharedPreferences positionPref=activity.get().getSharedPreferences(activity.get().getPackageName() + "lastPlayListPosition", Context.MODE_PRIVATE);
                    pos[0]=positionPref.getInt("position",0);
                    return;
                }
                // The flag was set but the saved table came back empty, so it is cleared. Later
                // requests skip straight to the playlist fallbacks.
                SharedPreferences.Editor editor=isSavedPref.edit();
                editor.putBoolean("isSaved",false);
                editor.apply();
            }
            // The same map is reused for the second playlist. songPaths is still empty at that
            // point, because a non-empty result from "Most Played" returns first.
            HashMap<String, List<Object>> songsMap = new HashMap<>();
            LoadStaticFields.getSongsInPlaylistWithData("Most Played",songsMap,songPaths,context);
            if(songPaths.size()>0)
            {
                for (String currPath : songPaths)
                {
                    songTitles.add((String)songsMap.get(currPath).get(0));
                }
                return;
            }
            // Reached only when "Most Played" produced no paths, so the lists fill from "Recently
            // Played" alone.
            LoadStaticFields.getSongsInPlaylistWithData("Recently Played",songsMap,songPaths,context);
            if(songPaths.size()>0)
            {
                for (String currPath : songPaths)
                {
                    songTitles.add((String)songsMap.get(currPath).get(0));
                }
                return;
            }
            // Last resort: the whole library in the table's own order. Unlike the helpers above,
            // this query has no catch of its own, so an error goes up to run's catch.
            Cursor cursor = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(),"songLists").getReadableDatabase().query("allSongs", new String[]{"songPath", "songTitle"}, null, null, null, null, null);
            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    songPaths.add(cursor.getString(cursor.getColumnIndex("songPath")));
                    songTitles.add(cursor.getString(cursor.getColumnIndex("songTitle")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        @Override
        public void run()
        {
            // Wraps the whole run: a null weak reference or a database error is logged. In that
            // case finalHandle is not messaged and the load view stays.
            try
            {
                String currMatch;
                // isExecuted records that some alternative was acted on. isAfterPlay marks "play
                // next" and "play previous", which send a command instead of a queue.
                boolean isExecuted=false;
                boolean isAfterPlay=false;
                // Stops at the first alternative that matches a known form. Later alternatives are
                // ignored even if the chosen one finds no songs.
                for(Iterator<String> i=matches.iterator();i.hasNext();)
                {
                    // Lowercasing makes the prefix and keyword tests case-insensitive. The
                    // database side also matches with COLLATE NOCASE.
                    currMatch = i.next().toLowerCase();
                    ArrayList<String> selectedSongPaths = new ArrayList<>();
                    ArrayList<String> selectedSongTitles = new ArrayList<>();
                    if (currMatch.startsWith("play "))
                    {
                        // 0 means no start position was chosen. Only the saved-list path of
                        // getIntelligentMusic sets another value.
                        int startPos=0;
                        // The branch order sets priority. " by " is tested first with contains, so
                        // "play music by x" is an artist search. "play next" and "play previous"
                        // are only reached when none of " by ", "album ", "genre " or "playlist "
                        // occur in the phrase.
                        if (currMatch.contains(" by "))
                        {
                            String selection;
                            String args;
                            // "play " is a prefix here, so the song name starts at index 5 and
                            // runs to the last " by ". Worked example: "play baby by justin" has
                            // " by " only at 9, so songName is "baby" and
                            // artistName is "justin".
                            String songName = currMatch.substring(currMatch.indexOf("play ") + 5, currMatch.lastIndexOf(" by ") + 1).trim();
                            // Everything after the last " by " is the artist. In "play music by
                            // the beatles" the artist is "the beatles", and it is matched with
                            // "%the beatles%" anywhere in the artist column.
                            String artistName = currMatch.substring(currMatch.lastIndexOf(" by ") + 4);
                            args = "%"+ artistName + "%";
                            // Generic words in the title slot mean any song by the artist, so only
                            // the artist filter is used.
                            if(songName.equals("")||songName.equals("music")||songName.equals("tracks")||songName.equals("songs")||songName.equals("some music"))
                            {
                                selection="artist LIKE ? COLLATE NOCASE";
                            }
                            else
                            {
                                // The arguments are comma-joined and split back apart, so their
                                // order must follow the ? marks. The title gets no wildcards, so
                                // LIKE must match the whole title, ignoring case.
                                args+=","+songName;
                                selection="artist LIKE ? COLLATE NOCASE AND songTitle LIKE ? COLLATE NOCASE";
                            }
                            // Results are sorted by title. When the song name is generic, a single
                            // argument goes with a single placeholder.
                            getSongDataWithSelection(activity.get().getApplicationContext(), selectedSongPaths, selectedSongTitles,selection,args.split(","),"songTitle");
                        }
                        else if (currMatch.contains("album ")) {
                            String album;
                            // Everything after the last "album " is the album name. "play the
                            // album abbey road" gives "abbey road", matched as "%abbey road%" and
                            // ordered by disc, then track.
                            album = currMatch.substring(currMatch.lastIndexOf("album ") + 6);
                            getSongDataWithSelection(activity.get().getApplicationContext(), selectedSongPaths, selectedSongTitles,"album LIKE ? COLLATE NOCASE" ,new String[]{"%"+album+"%"},"discNumber ASC, trackNo ASC");
                        }
                        else if (currMatch.contains("genre "))
                        {
                            String genre = currMatch.substring(currMatch.lastIndexOf("genre ") + 6);
                            // The genre has no wildcards added, so "play genre jazz" matches songs
                            // whose genre is exactly "jazz", ignoring case.
                            getSongDataWithSelection(activity.get().getApplicationContext(), selectedSongPaths, selectedSongTitles,"genre LIKE ? COLLATE NOCASE" ,new String[]{genre},"songTitle");
                        }
                        else if (currMatch.contains("playlist "))
                        {
                            // Everything after the last "playlist " is the playlist name, so "play
                            // my playlist road trip" looks up "road trip".
                            String playListName=currMatch.substring(currMatch.lastIndexOf("playlist ") + 9).trim();
                            getSongsInPlaylist(playListName,selectedSongPaths,selectedSongTitles,activity.get().getApplicationContext());
                        }
                        else if (currMatch.equals("play music")||currMatch.equals("play some music"))
                        {
                            // Only these two exact phrases reach the fallback chain. Any other
                            // "play ..." text without a keyword becomes a title search below.
                            int[] posArray=new int[1];
                            getIntelligentMusic(activity.get().getApplication(),selectedSongPaths,selectedSongTitles,posArray);
                            // The one-slot array carries back the saved position. It stays 0 when
                            // a playlist or the whole library was used.
                            startPos=posArray[0];
                        }
                        else if(currMatch.contains("play next"))
                        {
                            // Setting this before the status check keeps both the queue start and
                            // the "No music" toast from firing for this command.
                            isAfterPlay=true;
                            // A playerStatus of 0 is reported to the user as an inactive player,
                            // so no command is sent then.
                            if (MusicPlayerService.playerStatus != 0)
                            {
                                Intent intent = new Intent(activity.get().getApplication(), MusicPlayerService.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isCommand", true);
                                bundle.putString("command", "nextSong");
                                intent.putExtra("args", bundle);
                                activity.get().startService(intent);
                            }
                            else{
                                // The toast must be shown on the main thread, so the text and
                                // level travel in the message data to the type-1 handler.
                                Message message=activity.get().toastHandle.obtainMessage();
                                Bundle data=new Bundle();
                                data.putString("message","Player is inactive !");
                                data.putInt("errorLevel",1);
                                message.setData(data);
                                message.sendToTarget();
                            }
                        }
                        else if(currMatch.contains("play previous"))
                        {
                            isAfterPlay=true;
                            if (MusicPlayerService.playerStatus != 0)
                            {
                                Intent intent = new Intent(activity.get().getApplication(), MusicPlayerService.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isCommand", true);
                                bundle.putString("command", "formerSong");
                                intent.putExtra("args", bundle);
                                activity.get().startService(intent);
                            }
                            else
                            {
                                Message message=activity.get().toastHandle.obtainMessage();
                                Bundle data=new Bundle();
                                data.putString("message","Player is inactive !");
                                data.putInt("errorLevel",1);
                                message.setData(data);
                                message.sendToTarget();
                            }
                        }
                        else
                        {
                            // The fallback takes the text after "play" as a title fragment. "play
                            // yesterday" is searched as "%yesterday%" anywhere in the title.
                            String songTitle = currMatch.substring(currMatch.indexOf("play") + 4).trim();
                            getSongDataWithSelection(activity.get().getApplicationContext(), selectedSongPaths, selectedSongTitles, "songTitle LIKE ? COLLATE NOCASE", new String[]{"%" + songTitle + "%"},null);
                        }
                        // A queue is only started when songs were found and the request was not a
                        // next/previous command.
                        if (selectedSongPaths.size()> 0&&!isAfterPlay)
                        {
                            Intent intent=new Intent(activity.get(), MusicPlayerService.class);
                            Bundle bundle=new Bundle();
                            bundle.putBoolean("isCommand",false);
                            bundle.putBoolean("playNow",true);
                            bundle.putStringArrayList("playList",selectedSongPaths);
                            bundle.putStringArrayList("playListTitles",selectedSongTitles);
                            // A start position of 0 is replaced by a random index from 0 to
                            // size-1. With 10 songs the range is 0 to 9, so a saved position of
                            // exactly 0 is also randomised.
                            if(startPos==0)
                            {
                                startPos=LoadStaticFields.getRandomNumber(0,selectedSongPaths.size()-1);
                            }
                            bundle.putInt("startPosition",startPos);
                            intent.putExtra("args",bundle);
                            activity.get().startService(intent);
                            isExecuted=true;
                            // Ends the loop once a queue has been handed to the service.
                            break;
                        }
                        else
                        {
                            // A search with no matches still counts as executed, so the user sees
                            // "No music" rather than "Command unrecognized".
                            if(!isAfterPlay)
                            {
                                Message message=activity.get().toastHandle.obtainMessage();
                                Bundle data=new Bundle();
                                data.putString("message","No music for criteria requested.");
                                data.putInt("errorLevel",1);
                                message.setData(data);
                                message.sendToTarget();
                            }
                        }
                        // Any alternative starting with "play " ends the loop here, whether or not
                        // it found songs.
                        isExecuted=true;
                        break;
                    }
                    else if(currMatch.startsWith("next"))
                    {
                        // Matches any alternative starting with "next", for example "next song",
                        // and asks the service for the next song when the player status is
                        // non-zero.
                        if(MusicPlayerService.playerStatus!=0)
                        {
                            Intent intent = new Intent(activity.get().getApplication(), MusicPlayerService.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isCommand", true);
                            bundle.putString("command", "nextSong");
                            intent.putExtra("args", bundle);
                            activity.get().startService(intent);
                        }
                        else
                        {
                            Message message=activity.get().toastHandle.obtainMessage();
                            Bundle data=new Bundle();
                            data.putString("message","Player is inactive !");
                            data.putInt("errorLevel",1);
                            message.setData(data);
                            message.sendToTarget();
                        }
                        // Marked executed even when only the inactive-player toast was shown.
                        isExecuted=true;
                        break;
                    }
                    else if(currMatch.startsWith("previous"))
                    {
                        // Same as the "next" branch but sends "formerSong" for alternatives
                        // starting with "previous".
                        if(MusicPlayerService.playerStatus!=0)
                        {
                            Intent intent = new Intent(activity.get().getApplication(), MusicPlayerService.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isCommand", true);
                            bundle.putString("command", "formerSong");
                            intent.putExtra("args", bundle);
                            activity.get().startService(intent);
                        }
                        else
                        {
                            Message message=activity.get().toastHandle.obtainMessage();
                            Bundle data=new Bundle();
                            data.putString("message","Player is inactive !");
                            data.putInt("errorLevel",1);
                            message.setData(data);
                            message.sendToTarget();
                        }
                        isExecuted=true;
                        break;
                    }
                }
                // Reached only when no alternative started with "play ", "next" or "previous". It
                // uses a higher error level than the other toasts.
                if(!isExecuted)
                {
                    Message message=activity.get().toastHandle.obtainMessage();
                    Bundle data=new Bundle();
                    data.putString("message","Command unrecognized !");
                    data.putInt("errorLevel",2);
                    message.setData(data);
                    message.sendToTarget();
                }
                // Always posted after a completed loop, so the load view is destroyed whether or
                // not anything played.
                activity.get().finalHandle.obtainMessage().sendToTarget();
            }
            catch (Throwable e)
            {
                Log.e("voice error",""+e);
            }
        }
    }

    /**
     * Background thread for the play-from-search case. It reads the media focus MIME type and the
     * search query from the launching intent, and tries to build a queue from the matching extras.
     * If the library has no match, it opens MainActivity with the search view expanded instead. It
     * also records indexTitle and indexDescription, and publishes them as a completed listen
     * action after the load view is released.
     */
    private static class Worker extends Thread
    {
        /**
         * Weak so the thread does not keep the activity alive. A collected activity makes get()
         * return null, and the resulting exception ends run in its outer catch.
         */
        private WeakReference<VoiceCommandReceiverActivity> activity;
        /**
         * Set by every focus case as soon as it is entered. It is only used if indexDescription is
         * also set.
         */
        private String indexTitle;
        /**
         * Stays null when a case falls through to the plain search-query path, which suppresses
         * indexing for that request.
         */
        private String indexDescription;

        Worker(VoiceCommandReceiverActivity activity)
        {
            this.activity=new WeakReference<>(activity);
        }

        /**
         * Same as the dealer's version, but takes List so the caller can pass an ArrayList
         * declared as List. Rows are appended index-aligned, and errors are logged.
         */
        private void setLastSongPathsAndTitles(Context context,List<String> songPaths,List<String> songTitles)
        {
            try
            {
                SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context,"songLists").getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT songPath,songTitle FROM [last_play_list]", null);
                if (cursor.moveToFirst())
                {
                    while (!cursor.isAfterLast())
                    {
                        songPaths.add(cursor.getString(cursor.getColumnIndex("songPath")));
                        songTitles.add(cursor.getString(cursor.getColumnIndex("songTitle")));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            catch (Throwable e)
            {
                Log.e("db", "" + e);
            }
        }

        /**
         * Same as the dealer's helper. The caller must supply one selection argument per ? in the
         * selection.
         */
        private void getSongDataWithSelection(Context context,ArrayList<String> songPaths,ArrayList<String> songTitles,String selection ,String[] selectionArgs,String sortOrder)
        {
            try
            {
                SQLiteDatabase db = MyDataBaseHelper.getDBHelper(context,"songLists").getReadableDatabase();
                Cursor cursor = db.query("allSongs",new String[]{"songPath", "songTitle"},selection,selectionArgs,null,null,sortOrder);
                Log.e("cursor",""+cursor.getCount());
                if (cursor.moveToFirst())
                {
                    while (!cursor.isAfterLast())
                    {
                        songPaths.add(cursor.getString(cursor.getColumnIndex("songPath")));
                        songTitles.add(cursor.getString(cursor.getColumnIndex("songTitle")));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            catch (Throwable e)
            {
                Log.e("db", "" + e);
            }
        }

        public void run()
        {
            try
            {
                // The extras are read from the intent that started the activity. The local
                // variable is later reused for the MainActivity intents.
                Intent intent=activity.get().getIntent();
                String mime_type=intent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS);
                String searchQuery=intent.getStringExtra(SearchManager.QUERY);
                // Without a focus type or a query extra there is nothing to act on, so only the
                // load view is released. An empty query is still accepted and handled per case.
                if (mime_type==null||mime_type.equals("")||searchQuery==null)
                {
                    activity.get().finalHandle.obtainMessage().sendToTarget();
                    return;
                }
                // Dispatches on the focus MIME type. Each structured case tries its most specific
                // field first and falls back to the free-text query.
                switch (mime_type)
                {
                    // Album focus: the album title is required, and artist and genre only narrow
                    // the match when present.
                    case MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE:
                        indexTitle="Playing album";
                        String albumTitle=intent.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
                        String artistName=intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
                        String genre=intent.getStringExtra(MediaStore.EXTRA_MEDIA_GENRE);
                        Log.e("album",albumTitle+" "+artistName);
                        if(albumTitle!=null&&!albumTitle.equals(""))
                        {
                            ArrayList<String> songPaths=new ArrayList<>();
                            ArrayList<String> songTitles=new ArrayList<>();
                            String selection;
                            // Arguments go in a list rather than a comma-joined string, so an
                            // album or artist name with a comma stays one argument.
                            ArrayList<String> args=new ArrayList<>();
                            args.add("%"+albumTitle+"%");
                            // The open parenthesis starts an OR group of optional filters. The
                            // three checks below close or remove it depending on which filters
                            // were added.
                            selection ="album LIKE ? COLLATE NOCASE AND (";
                            indexDescription="Playing album "+albumTitle;
                            if(artistName!=null&&!artistName.equals(""))
                            {
                                args.add("%"+artistName+"%");
                                selection+=" artist LIKE ? COLLATE NOCASE OR";
                                indexDescription+=" by "+artistName;
                            }
                            if(genre!=null&&!genre.equals(""))
                            {
                                args.add(genre);
                                selection+=" genre LIKE ? COLLATE NOCASE";
                                indexDescription+=" of genre "+genre;
                            }
                            // Neither artist nor genre was given. Cutting the last 6 characters
                            // removes " AND (", which leaves "album LIKE ? COLLATE NOCASE".
                            if(selection.endsWith("("))
                            {
                                selection=selection.substring(0,selection.length()-6);
                            }
                            else if(selection.endsWith("OR"))
                            {
                                // Only the artist was added, so the trailing "OR" is replaced by
                                // ")". The result is "album LIKE ? COLLATE NOCASE AND ( artist
                                // LIKE ? COLLATE NOCASE )".
                                selection=selection.substring(0,selection.length()-2)+")";
                            }
                            else
                            {
                                // The genre clause was last, so the group just needs closing. With
                                // artist and genre both present, either one may match.
                                selection+=")";
                            }
                            // Album queues are ordered by disc, then track, and always start at
                            // position 0.
                            getSongDataWithSelection(activity.get().getApplicationContext(),songPaths,songTitles,selection,args.toArray(new String[0]),"discNumber ASC, trackNo ASC");
                            if(songPaths.size()>0)
                            {
                                Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",songPaths);
                                bundle.putStringArrayList("playListTitles",songTitles);
                                bundle.putInt("startPosition",0);
                                serviceIntent.putExtra("args",bundle);
                                activity.get().startService(serviceIntent);
                                break;
                            }
                            // songPaths is still empty here, because a match returns first. This
                            // pass drops the artist and genre filters and uses no wildcards, so
                            // the album name must match whole, ignoring case.
                            getSongDataWithSelection(activity.get().getApplicationContext(),songPaths,songTitles,"album LIKE ? COLLATE NOCASE",new String[]{albumTitle},"discNumber ASC, trackNo ASC");
                            if(songPaths.size()>0)
                            {
                                Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",songPaths);
                                bundle.putStringArrayList("playListTitles",songTitles);
                                bundle.putInt("startPosition",0);
                                serviceIntent.putExtra("args",bundle);
                                activity.get().startService(serviceIntent);
                                indexDescription="Playing album "+albumTitle;
                                break;
                            }
                            // No songs for the album either way, so the app opens with its search
                            // view expanded and pre-filled with the album title.
                            intent=new Intent(activity.get(),MainActivity.class);
                            intent.putExtra("expandSearchView",true);
                            intent.putExtra("searchItems",albumTitle);
                            activity.get().startActivity(intent);
                            indexDescription="Search music library for album "+albumTitle;
                            break;
                        }
                        // Without an album title the free-text query drives a search. An empty
                        // query leaves the app unopened, and no index description is set.
                        if(!searchQuery.equals(""))
                        {
                            intent=new Intent(activity.get(),MainActivity.class);
                            intent.putExtra("expandSearchView",true);
                            intent.putExtra("searchItems",searchQuery);
                            activity.get().startActivity(intent);
                        }
                        break;
                    // Artist focus: the artist is required and an optional genre narrows the
                    // match. Both filters are ANDed, unlike the OR group in the album and track
                    // cases.
                    case MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE:
                        indexTitle="Playing music by artist";
                        artistName=intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
                        String embeddedGenre=intent.getStringExtra(MediaStore.EXTRA_MEDIA_GENRE);
                        if(artistName!=null&&!artistName.equals(""))
                        {
                            ArrayList<String> songPaths=new ArrayList<>();
                            ArrayList<String> songTitles=new ArrayList<>();
                            String selection;
                            // Comma-joined and split at the query, so the genre argument follows
                            // the artist in the same order as the ? marks.
                            String args="%"+artistName+"%";
                            selection ="artist LIKE ? COLLATE NOCASE";
                            indexDescription="Playing tracks by "+artistName;
                            if(embeddedGenre!=null&&!embeddedGenre.equals(""))
                            {
                                args+=","+embeddedGenre;
                                selection+=" AND genre LIKE ? COLLATE NOCASE";
                                indexDescription+=" of genre "+embeddedGenre;
                            }
                            // Tracks by the artist play in title order from the first song.
                            getSongDataWithSelection(activity.get().getApplication(), songPaths, songTitles, selection, args.split(","), "songTitle ASC");
                            if(songPaths.size()>0)
                            {
                                Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",songPaths);
                                bundle.putStringArrayList("playListTitles",songTitles);
                                bundle.putInt("startPosition",0);
                                serviceIntent.putExtra("args",bundle);
                                activity.get().startService(serviceIntent);
                                break;
                            }
                            // No tracks matched, so the app is opened on a library search for the
                            // artist name.
                            intent=new Intent(activity.get(),MainActivity.class);
                            intent.putExtra("expandSearchView",true);
                            intent.putExtra("searchItems",artistName);
                            activity.get().startActivity(intent);
                            indexDescription="Search music library for artist "+artistName;
                            break;
                        }
                        if(!searchQuery.equals(""))
                        {
                            intent=new Intent(activity.get(),MainActivity.class);
                            intent.putExtra("expandSearchView",true);
                            intent.putExtra("searchItems",searchQuery);
                            activity.get().startActivity(intent);
                        }
                        break;
                    // Genre focus: a single filter with no wildcards, so the genre must match
                    // whole, ignoring case. The first song plays first.
                    case MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE:
                        indexTitle="Playing genre";
                        String selectedGenre=intent.getStringExtra(MediaStore.EXTRA_MEDIA_GENRE);
                        if(selectedGenre!=null&&!selectedGenre.equals(""))
                        {
                            ArrayList<String> songPaths=new ArrayList<>();
                            ArrayList<String> songTitles=new ArrayList<>();
                            getSongDataWithSelection(activity.get().getApplicationContext(), songPaths, songTitles, "genre LIKE ? COLLATE NOCASE", new String[]{selectedGenre}, "songTitle");
                            if(songPaths.size()>0)
                            {
                                Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",songPaths);
                                bundle.putStringArrayList("playListTitles",songTitles);
                                bundle.putInt("startPosition",0);
                                serviceIntent.putExtra("args",bundle);
                                activity.get().startService(serviceIntent);
                                indexDescription="Playing music for genre "+selectedGenre;
                                break;
                            }
                            // With no songs in that genre, the genre name is used as the search
                            // text.
                            intent=new Intent(activity.get(),MainActivity.class);
                            intent.putExtra("expandSearchView",true);
                            intent.putExtra("searchItems",selectedGenre);
                            activity.get().startActivity(intent);
                            indexDescription="Search music library for genre "+selectedGenre;
                            break;
                        }
                        if(!searchQuery.equals(""))
                        {
                            intent=new Intent(activity.get(),MainActivity.class);
                            intent.putExtra("expandSearchView",true);
                            intent.putExtra("searchItems",searchQuery);
                            activity.get().startActivity(intent);
                        }
                        break;
                    // Track focus: the title is required and matched as a fragment. Artist, album
                    // and genre form an optional OR group after it.
                    case MediaStore.Audio.Media.ENTRY_CONTENT_TYPE:
                        indexTitle="Playing track";
                        String trackTitle=intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE);
                        String trackArtist=intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
                        String trackAlbum=intent.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
                        String trackGenre=intent.getStringExtra(MediaStore.EXTRA_MEDIA_GENRE);
                        if(trackTitle!=null&&!trackTitle.equals(""))
                        {
                            ArrayList<String> songPaths=new ArrayList<>();
                            ArrayList<String> songTitles=new ArrayList<>();
                            String selection;
                            // The values are comma-joined and split back at the query, so the
                            // appends below must follow the order of the ? marks they fill.
                            String args="%"+trackTitle+"%";
                            selection ="songTitle LIKE ? COLLATE NOCASE AND (";
                            indexDescription="Playing "+trackTitle;
                            if(trackArtist!=null&&!trackArtist.equals(""))
                            {
                                args+=","+"%"+trackArtist+"%";
                                selection+=" artist LIKE ? COLLATE NOCASE OR";
                                indexDescription+=" by "+trackArtist;
                            }
                            if(trackAlbum!=null&&!trackAlbum.equals(""))
                            {
                                args+=","+"%"+trackAlbum+"%";
                                selection+=" album LIKE ? COLLATE NOCASE OR";
                                indexDescription+=" in album "+trackAlbum;
                            }
                            if(trackGenre!=null&&!trackGenre.equals(""))
                            {
                                args+=","+trackGenre;
                                // This clause ends with a space rather than "OR", so when the
                                // genre is present the else branch below simply appends ")".
                                selection+=" genre LIKE ? COLLATE NOCASE ";
                            }
                            if(selection.endsWith("("))
                            {
                                selection=selection.substring(0,selection.length()-6);
                            }
                            else if(selection.endsWith("OR"))
                            {
                                selection=selection.substring(0,selection.length()-2)+")";
                            }
                            else
                            {
                                selection+=")";
                            }
                            // Any song whose title contains the fragment and that matches at least
                            // one given extra is queued in title order.
                            getSongDataWithSelection(activity.get().getApplicationContext(),songPaths,songTitles,selection,args.split(","),"songTitle ASC");
                            if(songPaths.size()>0)
                            {
                                Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",songPaths);
                                bundle.putStringArrayList("playListTitles",songTitles);
                                bundle.putInt("startPosition",0);
                                serviceIntent.putExtra("args",bundle);
                                activity.get().startService(serviceIntent);
                                break;
                            }
                            // No matching track, so the app opens with the search pre-filled with
                            // the title.
                            intent=new Intent(activity.get(),MainActivity.class);
                            intent.putExtra("expandSearchView",true);
                            intent.putExtra("searchItems",trackTitle);
                            activity.get().startActivity(intent);
                            indexDescription="Search music library for "+trackTitle;
                            break;
                        }
                        if(!searchQuery.equals(""))
                        {
                            intent=new Intent(activity.get(),MainActivity.class);
                            intent.putExtra("expandSearchView",true);
                            intent.putExtra("searchItems",searchQuery);
                            activity.get().startActivity(intent);
                        }
                        break;
                    // Playlist focus: only the playlist name extra is used for the lookup.
                    case MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE:
                        indexTitle="Playing playlist";
                        intent.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
                        intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
                        intent.getStringExtra(MediaStore.EXTRA_MEDIA_GENRE);
                        String playListName=intent.getStringExtra(MediaStore.EXTRA_MEDIA_PLAYLIST);
                        if(playListName!=null&&!playListName.equals(""))
                        {
                            HashMap<String, List<Object>> songsMap = new HashMap<>();
                            List<String> songPaths=new ArrayList<>();
                            // The name goes straight to the playlist loader with no
                            // case-insensitive lookup first, unlike the dealer's playlist path.
                            LoadStaticFields.getSongsInPlaylistWithData(playListName,songsMap,songPaths,activity.get().getApplicationContext());
                            if(songPaths.size()>0)
                            {
                                ArrayList<String> titles=new ArrayList<>();
                                for (String currPath : songPaths)
                                {
                                    // The title for each path is element 0 of its map entry, which
                                    // keeps titles aligned with paths.
                                    titles.add((String)songsMap.get(currPath).get(0));
                                }
                                Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",(ArrayList)songPaths);
                                bundle.putStringArrayList("playListTitles",titles);
                                bundle.putInt("startPosition",0);
                                serviceIntent.putExtra("args",bundle);
                                activity.get().startService(serviceIntent);
                                indexDescription="Playing playlist "+playListName;
                                break;
                            }
                        }
                        // Reached when the name was missing or the playlist held no songs, in
                        // which case the free-text query is searched instead.
                        if(!searchQuery.equals(""))
                        {
                            intent=new Intent(activity.get(),MainActivity.class);
                            intent.putExtra("expandSearchView",true);
                            intent.putExtra("searchItems",searchQuery);
                            activity.get().startActivity(intent);
                        }
                        break;
                    // The wildcard item type is the unstructured focus. An empty query means "play
                    // some music", and any other query becomes a library search.
                    case "vnd.android.cursor.item/*":
                        indexTitle="Play Music";
                        indexDescription="Player started to play music.";
                        // Same fallback order as getIntelligentMusic: saved list, then "Most
                        // Played", then "Recently Played", then the whole library. Here each stage
                        // starts the service itself.
                        if(searchQuery.equals(""))
                        {
                            SharedPreferences isSavedPref=activity.get().getSharedPreferences(activity.get().getPackageName() + "lastSaveStatus", Context.MODE_PRIVATE);
                            if(isSavedPref.getBoolean("isSaved",false))
                            {
                                List<String> songPaths = new ArrayList<>();
                                ArrayList<String> songTitles = new ArrayList<>();
                                // The List-declared paths are cast back to ArrayList when they are
                                // put into the bundle below.
                                setLastSongPathsAndTitles(activity.get().getApplicationContext(),songPaths,songTitles);
                                if(songPaths.size()>0)
                                {
                                    SharedPreferences positionPref=activity.get().getSharedPreferences(activity.get().getPackageName() + "lastPlayListPosition", Context.MODE_PRIVATE);
                                    Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                    Bundle bundle=new Bundle();
                                    bundle.putBoolean("isCommand",false);
                                    bundle.putBoolean("playNow",true);
                                    bundle.putStringArrayList("playList",(ArrayList<String>)songPaths);
                                    bundle.putStringArrayList("playListTitles",songTitles);
                                    // Unlike the dealer, the saved position is passed as is, with
                                    // no randomising when it is 0.
                                    bundle.putInt("startPosition",positionPref.getInt("position",0));
                                    serviceIntent.putExtra("args",bundle);
                                    activity.get().startService(serviceIntent);
                                    break;
                                }
                                // The flag was set but the saved table was empty, so it is cleared
                                // so later requests skip this stage.
                                SharedPreferences.Editor editor=isSavedPref.edit();
                                editor.putBoolean("isSaved",false);
                                editor.apply();
                            }
                            // These lists are shared by the later stages. Each stage only runs
                            // when the earlier ones left them empty.
                            HashMap<String, List<Object>> songsMap = new HashMap<>();
                            List<String> songPaths=new ArrayList<>();
                            List<String> songTitles = new ArrayList<>();
                            LoadStaticFields.getSongsInPlaylistWithData("Most Played",songsMap,songPaths,activity.get().getApplicationContext());
                            if(songPaths.size()>0)
                            {
                                for (String currPath : songPaths)
                                {
                                    songTitles.add((String)songsMap.get(currPath).get(0));
                                }
                                Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",(ArrayList)songPaths);
                                bundle.putStringArrayList("playListTitles",(ArrayList<String>)songTitles);
                                bundle.putInt("startPosition",0);
                                serviceIntent.putExtra("args",bundle);
                                activity.get().startService(serviceIntent);
                                break;
                            }
                            // The map from "Most Played" is reused. songPaths is still empty
                            // because a non-empty first result breaks out earlier.
                            LoadStaticFields.getSongsInPlaylistWithData("Recently Played",songsMap,songPaths,activity.get().getApplicationContext());
                            if(songPaths.size()>0)
                            {
                                for (String currPath : songPaths)
                                {
                                    songTitles.add((String)songsMap.get(currPath).get(0));
                                }
                                Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",(ArrayList)songPaths);
                                bundle.putStringArrayList("playListTitles",(ArrayList<String>)songTitles);
                                bundle.putInt("startPosition",0);
                                serviceIntent.putExtra("args",bundle);
                                activity.get().startService(serviceIntent);
                                break;
                            }
                            // Whole-library fallback in the table's own order. Errors here go to
                            // the outer catch, which skips the finalHandle message.
                            Cursor cursor = MyDataBaseHelper.getDBHelper(activity.get().getApplicationContext(),"songLists").getReadableDatabase().query("allSongs", new String[]{"songPath", "songTitle"}, null, null, null, null, null);
                            if (cursor.moveToFirst())
                            {
                                while (!cursor.isAfterLast())
                                {
                                    songPaths.add(cursor.getString(cursor.getColumnIndex("songPath")));
                                    songTitles.add(cursor.getString(cursor.getColumnIndex("songTitle")));
                                    cursor.moveToNext();
                                }
                            }
                            cursor.close();
                            if(songPaths.size()>0)
                            {
                                Intent serviceIntent=new Intent(activity.get(),MusicPlayerService.class);
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",(ArrayList)songPaths);
                                bundle.putStringArrayList("playListTitles",(ArrayList<String>)songTitles);
                                bundle.putInt("startPosition",0);
                                serviceIntent.putExtra("args",bundle);
                                activity.get().startService(serviceIntent);
                                break;
                            }
                            // An empty library just opens the main screen without a search.
                            intent=new Intent(activity.get(),MainActivity.class);
                            activity.get().startActivity(intent);
                            break;
                        }
                        // Any non-empty unstructured query is shown as a library search. This is
                        // the last case, so there is no break.
                        intent=new Intent(activity.get(),MainActivity.class);
                        intent.putExtra("expandSearchView",true);
                        intent.putExtra("searchItems",searchQuery);
                        activity.get().startActivity(intent);
                }
                // Releases the load view before indexing, so the blocking network call below does
                // not keep it on screen.
                activity.get().finalHandle.obtainMessage().sendToTarget();
                // Indexing runs only when a case set a description, which happens on its play or
                // specific-search paths.
                if(indexTitle!=null&&indexDescription!=null)
                {
                    try
                    {
                        Thing thing=new Thing.Builder().setName(indexTitle).setDescription(indexDescription).setUrl(Uri.parse("android-app://com.sollevel.malith.naginimusic/android/voice_play")).build();
                        final Action action=new Action.Builder("http://schema.org/ListenAction").setObject(thing).setActionStatus("http://schema.org/CompletedActionStatus").build();
                        GoogleApiClient client=new GoogleApiClient.Builder(activity.get().getApplicationContext()).addApi(AppIndex.API).build();
                        // blockingConnect blocks the calling thread until the client connects,
                        // which is why this step stays on the worker thread.
                        client.blockingConnect();
                        // Start and end are called back to back, so the action is recorded as
                        // already completed, which matches the completed status set on it.
                        AppIndex.AppIndexApi.start(client, action);
                        AppIndex.AppIndexApi.end(client,action);
                        client.disconnect();
                    }
                    catch (Throwable e)
                    {
                        // Indexing failures are only logged. The request has already been handled
                        // and the load view released.
                        Log.e("index error",""+e);
                    }
                }
            }
            catch (Throwable e)
            {
                Log.e("error",""+e);
            }
        }
    }

    /**
     * Runs posted work on the looper it was created on, which is the main thread because onCreate
     * builds both instances. The type chosen at construction fixes what every message does.
     */
    private static class FinalHandle extends Handler
    {
        private WeakReference<VoiceCommandReceiverActivity> activity;
        /**
         * 0 ends the request and 1 shows a toast. Any other value makes handleMessage do nothing.
         */
        int type=0;
        FinalHandle(VoiceCommandReceiverActivity activity,int type)
        {
            this.activity=new WeakReference<>(activity);
            this.type=type;
        }

        @Override
        public void handleMessage(Message message)
        {
            try
            {
                // Switches on the handler's own type, not on message.what, so callers only need to
                // pick the right handler.
                switch (type)
                {
                    case 0:
                        // If the activity has already been collected, get() returns null and the
                        // exception is logged by the catch below.
                        activity.get().view.destroy(activity.get());
                        break;
                    case 1:
                        // The sender must put "message" and "errorLevel" in the data. A missing
                        // level reads as 0 from getInt.
                        Bundle data=message.getData();
                        String messageText=data.getString("message");
                        int errorLevel=data.getInt("errorLevel");
                        LoadStaticFields.getToast(activity.get().getApplicationContext(),errorLevel,messageText,true).show();
                        break;
                }
            }
            catch (Throwable e)
            {
                Log.e("final handle",""+e);
            }
        }
    }
}
