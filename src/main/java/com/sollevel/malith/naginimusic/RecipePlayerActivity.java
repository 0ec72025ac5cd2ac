/*
 * Builds a play queue from a saved recipe and hands it to the music player service. onCreate reads
 * the recipe name from the launching intent and, if the player is already active, asks before
 * going on; startWork then runs an AssemblerThread that filters and samples the song library using
 * the recipe's SharedPreferences file. The thread posts one Message to ThreadHandler on the main
 * thread: either a wait flag, or the paths, titles, shuffle flag and start position. The handler
 * starts MusicPlayerService with those values and finishes the activity. onDestroy sets the
 * thread's cancel flag, which the thread checks before it posts.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Recipe Player Activity
 */

public class RecipePlayerActivity extends AppCompatActivity{

    /**
     * Stays null until startWork runs, so the dialog's dismiss listener can tell an accepted
     * dialog from one that was backed out of.
     */
    private ThreadHandler handler;
    private AssemblerThread assemblerThread;

    /**
     * True once the user has accepted replacing the queue; it is saved in the instance state so a
     * recreated activity does not ask again.
     */
    private boolean confirmed=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The loading screen stays up for the activity's whole life, because the activity finishes
        // as soon as the handler acts on the result.
        setContentView(new LoadScreenView(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final String recipeName=getIntent().getStringExtra("recipeName");
        // Without a recipe name there is nothing to assemble, so no thread is started.
        if(recipeName==null){
            LoadStaticFields.getToast(getApplicationContext(), 2,"Error Occurred", false).show();
            finish();
            return;

        }

        if(savedInstanceState!=null) {
            confirmed=savedInstanceState.getBoolean("confirmed", false);
        }

        // A non-zero playerStatus means playback is active. The early return after show() means
        // startWork runs only from the OK button on this path.
        if(MusicPlayerService.playerStatus!=0 && !confirmed){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage("Player is active. Do you want to replace the current queue?");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmed=true;
                    startWork(recipeName);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Dismiss also fires after OK or Cancel. After OK, handler is already set, so the
            // activity stays; after Cancel, finish() was already called. A back press or outside
            // tap leaves handler null, so the activity finishes instead of sitting on the loading
            // screen.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(handler==null){
                        finish();
                    }
                }
            });
            builder.show();
            return;

        }

        startWork(recipeName);

    }

    /**
     * The Handler is created here on the main thread, so the worker's message is handled there.
     * The thread gets the application context rather than the activity.
     */
    private void startWork(String recipeName){
        handler=new ThreadHandler(this);

        assemblerThread=new AssemblerThread(handler, getApplicationContext(), recipeName);
        assemblerThread.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores confirmed so onCreate can restore it and skip the dialog.
        outState.putBoolean("confirmed",confirmed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The thread is null when the recipe name was missing or the dialog was not accepted.
        if(assemblerThread!=null){
            assemblerThread.cancel();
        }
    }

    /**
     * Holds the activity only weakly, so a message still queued does not keep a destroyed activity
     * alive; any Throwable while handling it is logged.
     */
    private static class ThreadHandler extends Handler {
        private WeakReference<RecipePlayerActivity> activityWeakReference;

        ThreadHandler(RecipePlayerActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle data = msg.getData();

                // The wait flag means another asynchronous job was active when the thread ran;
                // only a toast is shown and the activity is not finished on this path.
                if(data.getBoolean("wait")){
                    LoadStaticFields.getToast(activityWeakReference.get().getApplicationContext(), 1, "Wait till current process is over",true).show();
                }
                else {

                    ArrayList<String> list=data.getStringArrayList("paths");
                    ArrayList<String> titlesList=data.getStringArrayList("titles");

                    if(list==null || titlesList==null){
                        LoadStaticFields.getToast(activityWeakReference.get().getApplicationContext(), 1, "Error Occurred",false).show();
                        activityWeakReference.get().finish();
                        return;
                    }

                    // The list is empty when the library was not loaded or every song was filtered
                    // out or sampled at zero percent.
                    if (list.size() == 0) {
                        LoadStaticFields.getToast(activityWeakReference.get().getApplicationContext(), 1, "No tracks matching the criteria",true).show();
                        activityWeakReference.get().finish();
                        return;
                    }

                    Intent serviceIntent;

                    serviceIntent = new Intent(activityWeakReference.get().getApplicationContext(), MusicPlayerService.class);
                    Bundle input = new Bundle();
                    input.putBoolean("playNow", true);
                    input.putStringArrayList("playList", list);
                    input.putStringArrayList("playListTitles", titlesList);
                    // Falls back to the first track when startPosition is absent.
                    input.putInt("startPosition",data.getInt("startPosition",0));


                    // Shuffle defaults to true, although the thread always writes the flag.
                    if(data.getBoolean("shuffle",true)){
                        input.putBoolean("forceShuffle",true);
                    }
                    serviceIntent.putExtra("args", input);

                    activityWeakReference.get().startService(serviceIntent);

                    // A size of 0 never reaches here, so "song" is used only for exactly one
                    // track.
                    String trackOrTracks=(list.size()<=1)?" song":" songs";

                    LoadStaticFields.getToast(activityWeakReference.get().getApplicationContext(), 0, "Playing "+list.size()+trackOrTracks,true).show();

                    activityWeakReference.get().finish();
                }

            } catch (Throwable e) {
                Log.e("handler", "" + e);
            }
        }
    }

    /**
     * Worker that reads the recipe preferences and builds parallel path and title lists off the
     * main thread, then reports through the handler.
     */
    private static class AssemblerThread extends Thread{

        private Handler handler;
        private Context context;
        private String recipeName;
        /**
         * volatile, so the main thread's write in cancel() is seen by this thread's checks.
         */
        private volatile boolean isCancelled=false;

        AssemblerThread(Handler handler, Context context,String recipeName){
            this.handler=handler;
            this.context=context;
            this.recipeName=recipeName;
        }

        private void cancel(){
            isCancelled=true;
        }

        @Override
        public void run() {
            ArrayList<String> list=new ArrayList<>();
            ArrayList<String> titles=new ArrayList<>();

            // Each recipe has its own preferences file, named package name + "recipe_" + recipe
            // name.
            SharedPreferences prefs=context.getSharedPreferences(context.getPackageName()+"recipe_" + recipeName, Context.MODE_PRIVATE);

            Map<String,?> prefsMap=prefs.getAll();

            boolean shouldShuffle;

            // When another async job is active, the library is not read; only a wait message is
            // sent.
            if(!LoadStaticFields.isAsyncActive) {
                getPlaylist(list,titles, prefsMap);

                if(isCancelled){
                    return;
                }

                // A recipe without a shuffle key is treated as shuffled.
                if(prefsMap.containsKey("shuffle")) shouldShuffle=(Boolean)prefsMap.get("shuffle");
                else shouldShuffle=true;

                Message message = new Message();
                message.setTarget(handler);

                Bundle data = new Bundle();
                data.putBoolean("wait",false);
                data.putBoolean("shuffle",shouldShuffle);

                // A shuffled list of two or more starts at a random index from 0 to size-1, taken
                // as the one value from getRandomNumbers(size,1). Unshuffled and single-track
                // lists start at 0.
                if(shouldShuffle && list.size()>1){
                    data.putInt("startPosition",getRandomNumbers(list.size(),1).get(0));
                }
                else{
                    data.putInt("startPosition",0);
                }


                data.putStringArrayList("paths",list);
                data.putStringArrayList("titles",titles);
                message.setData(data);
                // Cancellation is checked again just before sending, since assembling can take
                // long enough for the activity to be destroyed.
                if(isCancelled){
                    return;
                }
                message.sendToTarget();
            } else{
                Message message=new Message();
                message.setTarget(handler);
                Bundle data = new Bundle();
                data.putBoolean("wait", true);
                message.setData(data);
                if(isCancelled){
                    return;
                }
                message.sendToTarget();
            }
        }

        /**
         * Works in three passes. First, the library is filtered by the blacklists into
         * allowableSongs. Then, for each artist, album and genre, a percentage of that group's
         * allowable songs is picked at random into temp lists. Finally, the combined picks are
         * shuffled into playList, dropping repeated paths and, unless duplicates are allowed,
         * repeated titles. playList and titlesList are kept index-parallel throughout.
         */
        private void getPlaylist(ArrayList<String> playList, ArrayList<String> titlesList, Map<String,?> prefsMap){
            // With no library loaded, both output lists stay empty and the handler reports that no
            // tracks match.
            if(LoadStaticFields.songs==null){
                return;
            }

            List<String> allowableSongs=new ArrayList<>();
            List<String> allowableSongTitles=new ArrayList<>();

            List<String> tempList=new ArrayList<>();
            List<String> tempTitlesList=new ArrayList<>();

            // Expects the recipe file to hold the four blacklist string sets and the
            // allowDuplicates boolean.
            Set<String> blacklistedDirectories=(Set<String>)prefsMap.get("blacklistedFolders");
            List<String> blacklistedDirectoriesArray=new ArrayList<>(blacklistedDirectories);

            Set<String> blacklistedArtists=(Set<String>)prefsMap.get("blacklistedArtists");
            Set<String> blacklistedAlbums=(Set<String>)prefsMap.get("blacklistedAlbums");
            Set<String> blacklistedGenres=(Set<String>)prefsMap.get("blacklistedGenres");

            boolean allowDuplicates=(Boolean)prefsMap.get("allowDuplicates");

            // songs and songsTitles are read as parallel lists by index.
            for(int i=0;i< LoadStaticFields.songs.size();i++){
                String song=LoadStaticFields.songs.get(i);
                String title=LoadStaticFields.songsTitles.get(i);
                boolean isFileAllowed=true;

                // A song whose path starts with any blacklisted folder prefix is skipped before
                // the tag checks.
                if(isInBlacklistedDirectory(blacklistedDirectoriesArray,song)){
                    continue;
                }

                // A song is rejected if it appears in the song list of any blacklisted artist that
                // is still in the library's artist list; album and genre use the same rule.
                for (String artist : blacklistedArtists) {
                    if (LoadStaticFields.artists != null && LoadStaticFields.songArtistMap != null) {
                        if (LoadStaticFields.artists.contains(artist) && LoadStaticFields.songArtistMap.get(artist) != null) {
                            if (LoadStaticFields.songArtistMap.get(artist).contains(song)) isFileAllowed = false;
                        }
                    }
                }

                if(!isFileAllowed) continue;

                for (String album : blacklistedAlbums) {
                    if (LoadStaticFields.albums != null && LoadStaticFields.songAlbumMap != null) {
                        if (LoadStaticFields.albums.contains(album) && LoadStaticFields.songAlbumMap.get(album) != null) {
                            if (LoadStaticFields.songAlbumMap.get(album).contains(song)) isFileAllowed = false;
                        }
                    }
                }

                if(!isFileAllowed) continue;

                for (String genre : blacklistedGenres) {
                    if (LoadStaticFields.genres != null && LoadStaticFields.songGenreMap != null) {
                        if (LoadStaticFields.genres.contains(genre) && LoadStaticFields.songGenreMap.containsKey(genre) && LoadStaticFields.songGenreMap.get(genre) != null) {
                            if (LoadStaticFields.songGenreMap.get(genre).contains(song)) isFileAllowed = false;
                        }
                    }
                }

                if(!isFileAllowed) continue;
                allowableSongs.add(song);
                allowableSongTitles.add(title);

            }

            if(LoadStaticFields.artists!=null && LoadStaticFields.songArtistMap!=null) {
                for (String artist : LoadStaticFields.artists) {
                    ArrayList<String> allowableArtistSongsTemp=new ArrayList<>();
                    ArrayList<String> allowableArtistTitlesTemp=new ArrayList<>();

                    if (LoadStaticFields.songArtistMap.get(artist) != null) {
                        for (int j = 0; j < LoadStaticFields.songArtistMap.get(artist).size(); j++) {
                            if (allowableSongs.contains(LoadStaticFields.songArtistMap.get(artist).get(j))) {
                                allowableArtistSongsTemp.add(LoadStaticFields.songArtistMap.get(artist).get(j));
                                // songArtistMapTitles is indexed with the same j, so the title
                                // list stays aligned with the song list.
                                allowableArtistTitlesTemp.add(LoadStaticFields.songArtistMapTitles.get(artist).get(j));
                            }
                        }
                    }


                    // Example: an artist with 7 allowable songs at 50% gives 3.5, rounded down to
                    // 3 songs chosen at random. At 100% or more, all 7 are taken. With no artist
                    // key and no ArtistDefault, the percentage stays 0 and nothing is taken.
                    int totalNumberOfSongs = allowableArtistSongsTemp.size();
                    float percentage=0f;

                    // A per-artist "Artist_<name>" float overrides "ArtistDefault".
                    if (prefsMap.containsKey("Artist_" + artist)) percentage = (float) prefsMap.get("Artist_" + artist);
                    else if (prefsMap.containsKey("ArtistDefault")) percentage = (float) prefsMap.get("ArtistDefault");

                    double noOfTracks = (totalNumberOfSongs * (double)percentage) / 100;

                    int noOfTracksInt = roundToLower(noOfTracks);

                    // The >= test also covers an empty group, where 0 >= 0 adds nothing.
                    if (noOfTracksInt >= totalNumberOfSongs) {
                        tempList.addAll(allowableArtistSongsTemp);
                        tempTitlesList.addAll(allowableArtistTitlesTemp);
                    }else{
                        // Distinct random indices into this artist's allowable songs, so no song
                        // is picked twice within one group.
                        List<Integer> randomNumbers=getRandomNumbers(totalNumberOfSongs,noOfTracksInt);

                        for(int a:randomNumbers){
                            tempList.add(allowableArtistSongsTemp.get(a));
                            tempTitlesList.add(allowableArtistTitlesTemp.get(a));
                        }
                    }

                }
            }

            // Same sampling for albums, using "Album_<name>" or "AlbumDefault" percentages.
            if(LoadStaticFields.albums!=null && LoadStaticFields.songAlbumMap!=null) {
                for (String album : LoadStaticFields.albums) {
                    ArrayList<String> allowableAlbumSongsTemp=new ArrayList<>();
                    ArrayList<String> allowableAlbumTitlesTemp=new ArrayList<>();

                    if (LoadStaticFields.songAlbumMap.get(album) != null) {
                        for (int j = 0; j < LoadStaticFields.songAlbumMap.get(album).size(); j++) {
                            if (allowableSongs.contains(LoadStaticFields.songAlbumMap.get(album).get(j))) {
                                allowableAlbumSongsTemp.add(LoadStaticFields.songAlbumMap.get(album).get(j));
                                allowableAlbumTitlesTemp.add(LoadStaticFields.songAlbumMapTitles.get(album).get(j));
                            }
                        }
                    }

                    int totalNumberOfSongs = allowableAlbumSongsTemp.size();
                    float percentage=0f;

                    if (prefsMap.containsKey("Album_" + album)) percentage = (float) prefsMap.get("Album_" + album);
                    else if (prefsMap.containsKey("AlbumDefault")) percentage = (float) prefsMap.get("AlbumDefault");

                    double noOfTracks = (totalNumberOfSongs * (double)percentage) / 100;

                    int noOfTracksInt = roundToLower(noOfTracks);

                    if (noOfTracksInt >= totalNumberOfSongs) {
                        tempList.addAll(allowableAlbumSongsTemp);
                        tempTitlesList.addAll(allowableAlbumTitlesTemp);
                    }else{
                        List<Integer> randomNumbers=getRandomNumbers(totalNumberOfSongs,noOfTracksInt);

                        for(int a:randomNumbers){
                            tempList.add(allowableAlbumSongsTemp.get(a));
                            tempTitlesList.add(allowableAlbumTitlesTemp.get(a));
                        }
                    }
                }
            }

            // Same sampling for genres, using "Genre_<name>" or "GenreDefault" percentages.
            if(LoadStaticFields.genres!=null && LoadStaticFields.songGenreMap!=null) {
                for (String genre : LoadStaticFields.genres) {
                    ArrayList<String> allowableGenreSongsTemp=new ArrayList<>();
                    ArrayList<String> allowableGenreTitlesTemp=new ArrayList<>();

                    if (LoadStaticFields.songGenreMap.get(genre) != null) {
                        for (int j = 0; j < LoadStaticFields.songGenreMap.get(genre).size(); j++) {
                            if (allowableSongs.contains(LoadStaticFields.songGenreMap.get(genre).get(j))) {
                                allowableGenreSongsTemp.add(LoadStaticFields.songGenreMap.get(genre).get(j));
                                allowableGenreTitlesTemp.add(LoadStaticFields.songGenreMapTitles.get(genre).get(j));
                            }
                        }
                    }

                    int totalNumberOfSongs = allowableGenreSongsTemp.size();
                    float percentage=0f;

                    if (prefsMap.containsKey("Genre_" + genre)) percentage = (float) prefsMap.get("Genre_" + genre);
                    else if (prefsMap.containsKey("GenreDefault")) percentage = (float) prefsMap.get("GenreDefault");

                    double noOfTracks = (totalNumberOfSongs * (double)percentage) / 100;

                    int noOfTracksInt = roundToLower(noOfTracks);

                    if (noOfTracksInt >= totalNumberOfSongs) {
                        tempList.addAll(allowableGenreSongsTemp);
                        tempTitlesList.addAll(allowableGenreTitlesTemp);
                    }else{
                        List<Integer> randomNumbers=getRandomNumbers(totalNumberOfSongs,noOfTracksInt);

                        for(int a:randomNumbers){
                            tempList.add(allowableGenreSongsTemp.get(a));
                            tempTitlesList.add(allowableGenreTitlesTemp.get(a));
                        }
                    }
                }
            }

            // Asking for n distinct indices out of n gives a random permutation, which shuffles
            // the combined picks; an empty temp list yields an empty permutation.
            List<Integer> randomNumbers=getRandomNumbers(tempList.size(),tempList.size());

            for(int j: randomNumbers){
                String song=tempList.get(j);
                String title=tempTitlesList.get(j);
                // A song picked through both its artist and its album appears twice in tempList
                // but is added once. With allowDuplicates false, a different file with an
                // already-used title is skipped too.
                if (playList.contains(song) || (!allowDuplicates && titlesList.contains(title))) {
                    continue;
                }
                playList.add(song);
                titlesList.add(title);
            }
        }

        /**
         * Plain string-prefix test against each blacklisted folder.
         */
        private boolean isInBlacklistedDirectory(List<String> blacklistedDirectoriesArray,String song){
            for(String blacklistedDirectory:blacklistedDirectoriesArray){
                if(song.startsWith(blacklistedDirectory)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns e distinct integers from 0 to s-1 in random order, drawn by retrying until an
         * unused value comes up. Example: s=5, e=2 might give [3,0].
         */
        private List<Integer> getRandomNumbers(int s,int e){
            List<Integer> in=new ArrayList<>();
            // When e exceeds s there are not enough distinct values for the retry loop to finish,
            // so an empty list is returned; e=0 also yields an empty list.
            if(s<=e-1) {
                return in;
            }
            Random rnd = new Random();
            while (in.size() < e) {
                int next = rnd.nextInt(s);
                while(in.contains(next)){
                    next = rnd.nextInt(s);
                }
                in.add(next);
            }
            return in;
        }

        /**
         * Drops the fraction toward zero, which for the non-negative track counts here equals
         * flooring: 3.5 becomes 3.
         */
        private int roundToLower(double value){
            BigDecimal bd=new BigDecimal(value);
            bd = bd.setScale( 0 , BigDecimal.ROUND_DOWN);
            return bd.intValue();
        }
    }
}
