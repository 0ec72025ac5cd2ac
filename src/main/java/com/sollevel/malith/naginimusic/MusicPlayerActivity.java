/*
 * Drives the full-screen "now playing" screen for a playback service whose state lives mostly in
 * static fields of MusicPlayerService and LoadStaticFields. onCreate checks that the service
 * exists, registers this activity and the list adapter there, wires every control through
 * setPlayerControls and setStaticPlayerControls, and attaches drag and swipe gestures that edit
 * playList, playListTitles and playingPosition in place. While a song plays, a Timer posts one
 * message a second to SeekBarHandler, which redraws the seek bar and the time labels on the UI
 * thread. Album art is loaded on an ArtLoader thread, kept in the static albumArtBitmap and
 * applied through HandlerToSetArt. onDestroy undoes the registrations and clears the static view
 * references.
 */
package com.sollevel.malith.naginimusic;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayerActivity extends AppCompatActivity implements MusicPlayerApplier {
    /**
     * Written by ArtLoader on its worker thread and read by HandlerToSetArt on the UI thread; null
     * means the current song has no art, so the default icon and background are drawn instead.
     */
    static Bitmap albumArtBitmap;
    /**
     * These views are static so the static nested handler and loader classes can reach them
     * without holding the activity; onDestroy sets each back to null.
     */
    static ImageView looper;
    static ImageView shuffler;
    static RecyclerView rv;
    static ImageView albumArtTitle;
    /**
     * Created in setPlayerControls on the UI thread, so messages posted to it from ArtLoader or
     * setAlbumArtBitmap are handled on that thread.
     */
    static HandlerToSetArt setAlbumArt;
    static ImageView setSleep;
    CoordinatorLayout coordinatorLayout;
    AppCompatTextView nowPlayingTime;
    SeekBar seekBar;
    TextView totalTime;
    MusicPlayerActivityStartUpListener musicPlayerActivityStartUpListener;
    private SeekBarHandler seekBarHandler;
    private CommonStaticHandler handlerToShowFAB;
    private CommonStaticHandler handlerToHideFAB;
    private SeekBarTimerTask seekBarTimerTask;
    /**
     * Only non-null while the player is PLAYING; setPlayerControls and onDestroy cancel it, and it
     * is replaced each time setPlayerControls runs.
     */
    Timer t = null;
    /**
     * Repeat count picked in the swipe-left dialog, from 1 to 10; the seek bar listener and the OK
     * button share it.
     */
    private int repeatUserSelected = 1;
    /**
     * Static so the floating button's shown or hidden state carries over to the next instance of
     * this activity.
     */
    static boolean shouldShowFAB = false;
    private FloatingActionButton floatingActionButton;
    /**
     * Read from the "mainSettings" preferences in onCreate and onResume; when true, the right-hand
     * label shows time left with a leading minus instead of the full length.
     */
    boolean showRemainingTime;
    /**
     * Becomes true in onStop and onDestroy and false again in onCreate and onResume.
     */
    boolean isDestroyed = true;

    /**
     * Sets up the screen only when the playback service is running; otherwise it shows a toast and
     * finishes. Any exception during setup is logged and also ends the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;
        // The theme is loaded before setContentView so the inflated views pick it up.
        Themes.loadTheme(getApplicationContext());
        Log.e("Activity","Created");
        // Without the service there is no playlist or position to show, so the activity closes
        // before inflating anything.
        if (LoadStaticFields.musicPlayerService==null){
            LoadStaticFields.getToast(getApplicationContext(),2,"Music player is not active",true).show();
            finish();
            return;
        }
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            // Registers this instance so the service and other screens can call back into it;
            // onDestroy clears the reference.
            LoadStaticFields.musicPlayerActivity=this;
            setTitle("Now Playing");
            setContentView(R.layout.music_player_activity);
            coordinatorLayout=(CoordinatorLayout) findViewById(R.id.CoordinatorLayout);
            showRemainingTime=getSharedPreferences(getPackageName() + "mainSettings", MODE_PRIVATE).getBoolean("showRemainingTime",false);
            try{
                // The start-up callback is wrapped on its own so a failure inside the service
                // still lets the controls be built.
                musicPlayerActivityStartUpListener = LoadStaticFields.musicPlayerService;
                musicPlayerActivityStartUpListener.onMusicPlayerActivityStartUp();
            }catch (Throwable e){
                Log.e("error",""+e);
            }
            // setPlayerControls reads playListTitles at playingPosition, so the service lists must
            // already hold the current song here.
            setPlayerControls();
            setStaticPlayerControls();
            rv = (RecyclerView) findViewById(R.id.myTitlesListRecyclerView);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            rv.setLayoutManager(llm);
            // The adapter gets the service's own title list, so the gesture handlers below change
            // both the data and what the rows show; it is also published through LoadStaticFields.
            MyRVAdapter adapter = new MyRVAdapter(MusicPlayerService.playListTitles, this);
            LoadStaticFields.myRVAdapter=adapter;
            rv.setAdapter(adapter);
            // Scrolls to one row above the playing song so it is not pinned to the top edge; at
            // position 0 the list stays at the top.
            int scrollToIndex = 0;
            if (MusicPlayerService.playingPosition != 0)
                scrollToIndex = MusicPlayerService.playingPosition - 1;
            rv.scrollToPosition(scrollToIndex);
            // Rows can be dragged up or down to reorder, swiped left to set a repeat count, or
            // swiped right to remove.
            new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Left and right swipe flags are combined into one mask so both directions
                    // reach onSwiped, which tells them apart by direction.
                    int dragFlags = makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                    int swipeFlags = makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT);
                    return dragFlags | swipeFlags | makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE,ItemTouchHelper.RIGHT);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    // Moves the path and its title by the same remove-then-insert so the two
                    // parallel lists keep the same order.
                    MusicPlayerService.playList.add(target.getAdapterPosition(),MusicPlayerService.playList.remove(source.getAdapterPosition()));
                    MusicPlayerService.playListTitles.add(target.getAdapterPosition(),MusicPlayerService.playListTitles.remove(source.getAdapterPosition()));

                    // Keeps playingPosition on the same song after the move; the adapter positions
                    // still hold the old indices because notifyItemMoved runs only afterwards.
                    if(source.getAdapterPosition()==MusicPlayerService.playingPosition){
                        MusicPlayerService.playingPosition=target.getAdapterPosition();
                    }
                    else if(source.getAdapterPosition()>MusicPlayerService.playingPosition){
                        // A row moved from after the playing song to at or before it pushes the
                        // playing song down one; e.g. playing 2, moving 4 to 1 makes playing 3.
                        if(target.getAdapterPosition()<=MusicPlayerService.playingPosition)
                            ++MusicPlayerService.playingPosition;
                    }
                    else{
                        // A row moved from before the playing song to at or after it pulls the
                        // playing song up one; e.g. playing 2, moving 0 to 3 makes playing 1.
                        if(target.getAdapterPosition()>=MusicPlayerService.playingPosition)
                            --MusicPlayerService.playingPosition;
                    }
                    // The new order is saved on every single-step move, so a long drag writes the
                    // playlist several times.
                    LoadStaticFields.savePlayList(getApplicationContext());
                    rv.getAdapter().notifyItemMoved(source.getAdapterPosition(),target.getAdapterPosition());
                    return true;
                }

                @Override
                public void onSwiped(final RecyclerView.ViewHolder holder, int direction) {
                    // The index is captured in a final local because the dialog's OK callback runs
                    // later, after the row may have been rebound.
                    final int itemId=holder.getAdapterPosition();
                    switch (direction){
                        case ItemTouchHelper.LEFT:
                            // Refreshing the list brings the swiped row back into view, since a
                            // left swipe only opens a dialog and removes nothing.
                            rv.getAdapter().notifyDataSetChanged();
                            if (LoadStaticFields.musicPlayerService==null){
                                finish();
                                return;
                            }
                            // Reads the stored repeat count for this path; anything below 1 is
                            // shown as 1 so the dialog always starts at x1 or more.
                            repeatUserSelected=LoadStaticFields.musicPlayerService.getRepeatCount(MusicPlayerService.playList.get(itemId));
                            if (repeatUserSelected<1)
                                repeatUserSelected=1;
                            // The dialog is themed through Themes.ALERT_DIALOG_STYLE and uses the
                            // row's own context.
                            AlertDialog.Builder repeatBuilder=new AlertDialog.Builder(new ContextThemeWrapper(holder.itemView.getContext(),Themes.ALERT_DIALOG_STYLE));
                            View dialogView = View.inflate(holder.itemView.getContext(),R.layout.seek_bar_for_repeat_dialog,null);
                            final TextView selectedRepeatTimes=(TextView)dialogView.findViewById(R.id.selectedRepeatTimes);
                            selectedRepeatTimes.setText("x"+repeatUserSelected);
                            final SeekBar seekBarRepeat=(SeekBar)dialogView.findViewById(R.id.seekBarForRepeat);
                            // A maximum of 9 gives progress 0 to 9, which maps to repeat counts 1
                            // to 10 by adding one; e.g. a stored count of 3 sets progress 2.
                            seekBarRepeat.setMax(9);
                            seekBarRepeat.setProgress(repeatUserSelected - 1);
                            seekBarRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                                    // Only user drags update the label and the chosen count, so
                                    // the initial setProgress call does not overwrite
                                    // repeatUserSelected.
                                    if (b){
                                        selectedRepeatTimes.setText("x"+(progress+1));
                                        repeatUserSelected=progress+1;
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });
                            repeatBuilder.setView(dialogView);
                            repeatBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // For a song other than the playing one, a choice of 1 is
                                    // stored as 0, while the playing song keeps 1.
                                    if (MusicPlayerService.playingPosition!=itemId){
                                        if (repeatUserSelected==1)
                                            repeatUserSelected=0;
                                    }
                                    // The map is created on first use and keyed by the song's
                                    // path, so each path holds one count and a later choice
                                    // replaces it.
                                    if (LoadStaticFields.musicPlayerService.repeatMap==null)
                                        LoadStaticFields.musicPlayerService.repeatMap=new HashMap<>();
                                    // Redraws every row so the new repeat count is reflected in
                                    // the list.
                                    LoadStaticFields.musicPlayerService.repeatMap.put(MusicPlayerService.playList.get(itemId),repeatUserSelected);
                                    rv.getAdapter().notifyDataSetChanged();
                                }
                            });
                            repeatBuilder.setNegativeButton("Cancel",null);
                            repeatBuilder.show();
                            break;
                        case ItemTouchHelper.RIGHT:
                            if (LoadStaticFields.musicPlayerService==null){
                                finish();
                                return;
                            }
                            // Removing the only remaining song stops the player, shows a toast and
                            // closes this screen instead of leaving an empty list.
                            if (MusicPlayerService.playList==null || MusicPlayerService.playList.size()-1==0){
                                LoadStaticFields.musicPlayerService.stopPlayer();
                                LoadStaticFields.getToast(getApplicationContext(),1,"All Music Removed !",true).show();
                                finish();
                                return;
                            }
                            // The path is kept before removal so it can also be taken out of the
                            // shuffle list further down.
                            String path=MusicPlayerService.playList.get(holder.getAdapterPosition());
                            // Removing the last row needs its own branch because no song follows
                            // it at the same index.
                            if (holder.getAdapterPosition()==MusicPlayerService.playList.size()-1 ){
                                // When the last row is the playing song, playback wraps to index
                                // 0; if it is playing, playPosition is called before the row is
                                // removed.
                                if (holder.getAdapterPosition()==MusicPlayerService.playingPosition){
                                    MusicPlayerService.playingPosition=0;
                                    if (MusicPlayerService.playerStatus== MusicPlayerService.PLAYING)
                                        LoadStaticFields.musicPlayerService.playPosition(MusicPlayerService.playingPosition);
                                    // The path and its title are removed at the same index in both
                                    // lists so they stay aligned.
                                    MusicPlayerService.playList.remove(holder.getAdapterPosition());
                                    MusicPlayerService.playListTitles.remove(holder.getAdapterPosition());
                                    rv.getAdapter().notifyDataSetChanged();
                                }
                                else{
                                    MusicPlayerService.playList.remove(holder.getAdapterPosition());
                                    MusicPlayerService.playListTitles.remove(holder.getAdapterPosition());
                                    rv.getAdapter().notifyDataSetChanged();
                                }
                            }
                            else{
                                // Removing the playing song from the middle lets the next song
                                // slide into the same index, so playingPosition stays unchanged
                                // and playback, if active, restarts at that index.
                                if (MusicPlayerService.playingPosition==holder.getAdapterPosition()){
                                    MusicPlayerService.playList.remove(holder.getAdapterPosition());
                                    MusicPlayerService.playListTitles.remove(holder.getAdapterPosition());
                                    if (MusicPlayerService.playerStatus== MusicPlayerService.PLAYING)
                                        LoadStaticFields.musicPlayerService.playPosition(holder.getAdapterPosition());
                                }
                                else{
                                    // A removed row before the playing song shifts it up one; e.g.
                                    // playing 4, removing 1 makes playing 3. A row after it
                                    // changes nothing.
                                    if (MusicPlayerService.playingPosition>holder.getAdapterPosition()){
                                        MusicPlayerService.playList.remove(holder.getAdapterPosition());
                                        MusicPlayerService.playListTitles.remove(holder.getAdapterPosition());
                                        --MusicPlayerService.playingPosition;
                                    }
                                    else{
                                        MusicPlayerService.playList.remove(holder.getAdapterPosition());
                                        MusicPlayerService.playListTitles.remove(holder.getAdapterPosition());
                                    }
                                }
                                rv.getAdapter().notifyDataSetChanged();
                            }
                            // The same path is also removed from the shuffle order when one
                            // exists.
                            if (MusicPlayerService.shuffledPaths!=null && MusicPlayerService.shuffledPaths.contains(path))
                                MusicPlayerService.shuffledPaths.remove(path);
                            // The edited playlist is saved after every removal that leaves songs
                            // behind.
                            LoadStaticFields.savePlayList(getApplicationContext());
                            break;
                    }
                }
            }).attachToRecyclerView(rv);
        }catch (Throwable e){
            // Any failure while building the screen ends the activity rather than leaving it half
            // set up.
            Log.e("Error",""+e);
            finish();
        }
    }

    /**
     * Rereads the remaining-time preference each time the screen returns, so a change made on
     * another screen takes effect.
     */
    @Override
    protected void onResume() {
        isDestroyed=false;
        showRemainingTime=getSharedPreferences(getPackageName() + "mainSettings", MODE_PRIVATE).getBoolean("showRemainingTime",false);
        super.onResume();
    }

    /**
     * Binds every control to the current song and player state. It is rerun through
     * setMusicPlayer, so it first cancels any running seek bar timer to avoid two timers updating
     * the same views.
     */
    public void setPlayerControls(){
        if (t != null) {
            t.cancel();
            t = null;
        }
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_click);
        TextView titleName=(TextView) findViewById(R.id.nowPlayingTitleName);
        titleName.setTextColor(Color.BLACK);
        // The title comes from the title list at the current playingPosition.
        titleName.setText(MusicPlayerService.playListTitles.get(MusicPlayerService.playingPosition));
        titleName.setSelected(true);
        final ImageView imageViewFavorite=(ImageView)findViewById(R.id.addToFavoriteButton);
        // A value of 0 means no favourite image resource is set, so the layout's own icon is kept.
        if (LoadStaticFields.favoriteImage!=0){
            imageViewFavorite.setImageResource(LoadStaticFields.favoriteImage);
        }
        // The favourite icon refresh is wrapped in a handler published through LoadStaticFields,
        // so a message posted to it redraws the icon from favoriteImage; onDestroy removes its
        // messages and clears it.
        CommonStaticHandler handlerForFavoritesInPlayerActivity=new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {
                imageViewFavorite.setImageResource(LoadStaticFields.favoriteImage);
            }
        });
        imageViewFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadStaticFields.toggleFavorite(getApplicationContext());
            }
        });
        LoadStaticFields.handlerForFavoritesInPlayerActivity =handlerForFavoritesInPlayerActivity;
        looper = (ImageView) findViewById(R.id.playerRepeat);
        // Loop status 0, 1 and 2 select the no-loop, single-loop and loop-all icons; any other
        // value leaves the layout's icon.
        switch (MusicPlayerService.loopStatus){
            case 0:
                looper.setImageResource(R.drawable.no_loop_icon);
                break;
            case 1:
                looper.setImageResource(R.drawable.loop_single);
                break;
            case 2:
                looper.setImageResource(R.drawable.loop_all);
                break;
        }
        looper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap advances the loop status in a cycle 0 to 1 to 2 to 0, saves it through
                // setLoopStatus and swaps the icon to match.
                switch (MusicPlayerService.loopStatus){
                    case 0:
                        MusicPlayerService.setLoopStatus(1,view.getContext());
                        looper.setImageResource(R.drawable.loop_single);
                        break;
                    case 1:
                        MusicPlayerService.setLoopStatus(2,view.getContext());
                        looper.setImageResource(R.drawable.loop_all);
                        break;
                    case 2:
                        MusicPlayerService.setLoopStatus(0,view.getContext());
                        looper.setImageResource(R.drawable.no_loop_icon);
                        break;
                }
                // The main activity, when it exists, is told to refresh its own loop control so
                // both screens agree.
                if (LoadStaticFields.mainActivity!=null){
                    LoadStaticFields.mainActivity.syncLooper();
                }
            }
        });
        ImageView equalizerButton=(ImageView)findViewById(R.id.equalizedButton);
        equalizerButton.setImageResource(R.drawable.custom_equalizer);
        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),MyEqualizerActivity.class).putExtra("flag",0));
            }
        });
        albumArtTitle = (ImageView) findViewById(R.id.albumArtTitle);
        setAlbumArt = new HandlerToSetArt(this);
        albumArtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Looks up the album of the playing path; a null album shows a "not found"
                    // toast instead of opening a list.
                    String albumName=LoadStaticFields.getAlbumFromLists(MusicPlayerService.playList.get(MusicPlayerService.playingPosition));
                    Log.e("album",""+albumName);
                    if (albumName!=null){
                        int index=LoadStaticFields.albums.indexOf(albumName);
                        // Any album list already open at the same index is finished first, so only
                        // the newly started one remains.
                        if (SongListDisplayActivity.activityList!=null && SongListDisplayActivity.activityList.size()>0){
                            for (SongListDisplayActivity activity :SongListDisplayActivity.activityList){
                                if (activity.view.equals("albums") && activity.groupPosition==index)
                                    activity.finish();
                            }
                        }
                        // The index passed is the album's position in LoadStaticFields.albums;
                        // indexOf gives -1 if the name is not in that list.
                        startActivity(new Intent(getApplicationContext(),SongListDisplayActivity.class).putExtra("view","albums").putExtra("groupPosition",index));
                    }
                    else{
                        LoadStaticFields.getToast(getApplicationContext(),1,"Album not found !",false).show();
                    }
                }catch (Throwable e){
                    Log.e("album on click",""+e);
                }
            }
        });
        // Art is read off the UI thread; ArtLoader passes the result back through setAlbumArt.
        ArtLoader artLoader = new ArtLoader();
        artLoader.start();
        shuffler = (ImageView) findViewById(R.id.playerShuffle);
        ImageView share = (ImageView) findViewById(R.id.playerShare);
        ImageView addToPlayList = (ImageView)findViewById(R.id.playerAddToList);
        ImageView mainAppActivity=(ImageView)findViewById(R.id.musicPlayerMainActivityButton);
        ImageView shouldUseBookmarksImageView=(ImageView)findViewById(R.id.shouldUseBookmarksButton);
        setSleep = (ImageView)findViewById(R.id.playerSleeping);
        // The shuffle icon is set from the service flag, and each tap flips the flag through
        // setShuffle and swaps the icon.
        if (MusicPlayerService.shuffle) {
            shuffler.setImageResource(R.drawable.shuffle_on);
        } else {
            shuffler.setImageResource(R.drawable.shuffle_off);
        }
        shuffler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                if (MusicPlayerService.shuffle) {
                    MusicPlayerService.setShuffle(false,getApplicationContext());
                    shuffler.setImageResource(R.drawable.shuffle_off);
                } else {
                    MusicPlayerService.setShuffle(true,getApplicationContext());
                    shuffler.setImageResource(R.drawable.shuffle_on);
                }
            }
        });
        share.setImageResource(R.drawable.share_icon);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                // Shares every path in the current playlist, not only the playing song.
                LoadStaticFields.shareSongs(MusicPlayerService.playList,view.getContext());
            }
        });
        addToPlayList.setImageResource(R.drawable.add_to_palylist_selected);
        addToPlayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                // Copies the playlist into an array so the whole queue can be saved as a playlist
                // in the database.
                String[]toAdd=new String[MusicPlayerService.playList.size()];
                for (int i=0;i<MusicPlayerService.playList.size();i++){
                    toAdd[i]=MusicPlayerService.playList.get(i);
                }
                LoadStaticFields.addToPlayListInDatabase(toAdd,view.getContext());
            }
        });
        if (MusicPlayerService.playerSleep)
            setSleep.setImageResource(R.drawable.player_sleeping_selected);
        else
            setSleep.setImageResource(R.drawable.player_sleeping);
        setSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                // When a sleep timer is already set, a dialog offers to switch it off or to pick a
                // new time.
                if (MusicPlayerService.playerSleep){
                    AlertDialog.Builder customSleepTimer=new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(),Themes.ALERT_DIALOG_STYLE));
                    customSleepTimer.setMessage("Player is already set to sleep");
                    customSleepTimer.setNegativeButton("Switch Off", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Passing -1 to togglePlayerSleep is how the switch-off choice is sent
                            // to the service.
                            MusicPlayerService.togglePlayerSleep(-1,getApplicationContext(),null);
                        }
                    });
                    customSleepTimer.setPositiveButton("Change Time", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(getApplicationContext(),SleepSelectionActivity.class));
                        }
                    });
                    customSleepTimer.show();
                }
                else if (MusicPlayerService.playerStatus!=0){
                    // A new sleep time can be chosen only when playerStatus is not 0; a status of
                    // 0 shows a "Player not active" toast instead.
                    startActivity(new Intent(getApplicationContext(),SleepSelectionActivity.class));
                }
                else{
                    LoadStaticFields.getToast(getApplicationContext(),1,"Player not active",true).show();
                }
            }
        });
        mainAppActivity.setImageResource(R.drawable.app_icon_image);
        mainAppActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
            }
        });
        if (MusicPlayerService.shouldUseBookmarks){
            shouldUseBookmarksImageView.setImageResource(R.drawable.should_use_bookmarks_selected);
        }
        else
            shouldUseBookmarksImageView.setImageResource(R.drawable.should_use_bookmark_not_selected);
        shouldUseBookmarksImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                // Turning bookmarks off cancels the media player's timers if a player exists,
                // while turning them on starts them only when a song is PLAYING; either way the
                // choice is saved to "mainSettings".
                if (MusicPlayerService.shouldUseBookmarks)
                {
                    MusicPlayerService.shouldUseBookmarks=false;
                    if(MusicPlayerService.mediaPlayer!=null)
                        MusicPlayerService.mediaPlayer.cancelTimers();
                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "mainSettings", MODE_PRIVATE).edit();
                    editor.putBoolean("shouldUseBookmarks", false);
                    editor.apply();
                    shouldUseBookmarksImageView.setImageResource(R.drawable.should_use_bookmark_not_selected);
                }
                else
                {
                    MusicPlayerService.shouldUseBookmarks=true;
                    if (MusicPlayerService.playerStatus== MusicPlayerService.PLAYING)
                        MusicPlayerService.mediaPlayer.activateTimerIntelligent();
                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "mainSettings", MODE_PRIVATE).edit();
                    editor.putBoolean("shouldUseBookmarks", true);
                    editor.apply();
                    shouldUseBookmarksImageView.setImageResource(R.drawable.should_use_bookmarks_selected);
                }
            }
        });
        // Captured once here; the seek bar listener and the total-time click listener below keep
        // using this value, which is why setPlayerControls must be rerun when the song changes.
        long totalDuration = MusicPlayerService.nowPlayingTotalLength;
        nowPlayingTime = (AppCompatTextView) findViewById(R.id.nowPlayingTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        ImageView playPauseHandle = (ImageView) findViewById(R.id.pausePlayIconHandler);
        playPauseHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting sets playerStatus to PLAYING before startPlaying is called.
                if (LoadStaticFields.musicPlayerService != null) {
                    if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                        LoadStaticFields.musicPlayerService.pausePlayer();
                    } else {
                        MusicPlayerService.playerStatus = MusicPlayerService.PLAYING;
                        LoadStaticFields.musicPlayerService.startPlaying();
                    }
                }
            }
        });
        // The bar runs from 0 to 1000, so progress is the position in thousandths of the track;
        // e.g. 90000 ms into a 180000 ms track gives 500.
        seekBar.setMax(1000);
        totalTime = (TextView) findViewById(R.id.totalTime);
        Log.e("stat",""+MusicPlayerService.playerStatus+" "+showRemainingTime);
        // While playing, a timer refreshes the seek bar once a second through seekBarHandler. Otherwise
        // the bar and labels are drawn once from the stored position.
        if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
            playPauseHandle.setImageResource(R.drawable.pause_icon);
            // The handler is built here on the UI thread, so timer messages sent from the Timer's
            // own thread are handled where the views may be touched.
            seekBarHandler = new SeekBarHandler(seekBar, nowPlayingTime, this);
            t = new Timer();
            seekBarTimerTask = new SeekBarTimerTask(this);
            // The first tick runs at once and then every 1000 ms, so the labels are filled without
            // waiting a second.
            t.scheduleAtFixedRate(seekBarTimerTask, 0, 1000);
        }
        else{
            // When paused, any running timer is cancelled and its pending messages dropped so a
            // late tick cannot redraw over the static values set below.
            if (t != null) {
                t.cancel();
                try {
                    seekBarHandler.removeCallbacksAndMessages(null);
                    seekBarHandler = null;
                }catch (Throwable e){
                    Log.e("",""+e);
                }
                t = null;
            }
            playPauseHandle.setImageResource(R.drawable.play_icon);
            long playingPosition=MusicPlayerService.getNowPlayingPosition();
            // Same thousandths mapping as the timer: position times 1000, divided by the captured
            // total length.
            long present = (1000 * playingPosition) / totalDuration;
            seekBar.setProgress((int) present);
            nowPlayingTime.setText(MusicPlayerService.getTimeAsString((int) playingPosition));
            // In remaining-time mode the label reads "-" plus total minus position; otherwise it
            // shows the full length.
            totalTime.setText(showRemainingTime?("-"+MusicPlayerService.getTimeAsString((int) (totalDuration - playingPosition))):MusicPlayerService.getTimeAsString((int) totalDuration));
        }
        // Only drags made by the user act here; setProgress calls from code pass false and are
        // ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    // Turns thousandths back into milliseconds; i is widened to long first so a
                    // large track length cannot overflow int, e.g. 1000 times 3600000 ms is above
                    // the int range.
                    long actualTime = ((long) i * MusicPlayerService.nowPlayingTotalLength) / 1000;
                    nowPlayingTime.setText(MusicPlayerService.getTimeAsString((int) actualTime));
                    // While playing, the media player seeks directly; when not playing, the target
                    // is stored in seekPosition and the labels and main activity drawer are
                    // refreshed by hand, since no timer is running.
                    if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                        MusicPlayerService.mediaPlayer.seekTo((int) actualTime);
                        try {
                            // seekBarChanged is called in both branches, and any exception it
                            // throws is ignored.
                            MusicPlayerService.mediaPlayer.seekBarChanged(actualTime);
                        } catch (Throwable e) {
                        }
                    } else {
                        try {
                            MusicPlayerService.mediaPlayer.seekBarChanged(actualTime);
                        } catch (Throwable e) {
                        }
                        MusicPlayerService.seekPosition = (int) actualTime;
                        nowPlayingTime.setText(MusicPlayerService.getTimeAsString((int) actualTime));
                        totalTime.setText(showRemainingTime?("-"+MusicPlayerService.getTimeAsString((int) (totalDuration - actualTime))):MusicPlayerService.getTimeAsString((int) totalDuration));
                        if(LoadStaticFields.mainActivity!=null)
                            try{
                                LoadStaticFields.mainActivity.setNavigationDrawer();
                            }catch (Throwable e){}
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Tapping the right-hand label flips between full length and time remaining, saves the
        // choice and copies it to the main activity.
        totalTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "mainSettings", MODE_PRIVATE).edit();
                editor.putBoolean("showRemainingTime",!showRemainingTime);
                editor.apply();
                // The field is flipped after the old value has been used to write the opposite one
                // to preferences.
                showRemainingTime=!showRemainingTime;
                if (showRemainingTime){
                    long nowPlayingPosition=MusicPlayerService.getNowPlayingPosition();
                    totalTime.setText(("-"+MusicPlayerService.getTimeAsString((int) (totalDuration-nowPlayingPosition))));
                }
                else{
                    totalTime.setText(MusicPlayerService.getTimeAsString((int)totalDuration));
                }
                // The main activity's drawer is redrawn only when not playing, as in the seek bar
                // listener.
                if (LoadStaticFields.mainActivity!=null) {
                    try {
                        LoadStaticFields.mainActivity.showRemainingTime=showRemainingTime;
                        if (MusicPlayerService.playerStatus !=MusicPlayerService.PLAYING)
                            LoadStaticFields.mainActivity.setNavigationDrawer();
                    } catch (Throwable e) {
                    }
                }
            }
        });
    }

    /**
     * Binds the previous, next, skip-by-5-and-10-seconds and floating favourite controls, none of
     * which depend on the current song, and creates the handlers toggleFAB posts to.
     */
    public void setStaticPlayerControls() {
        ImageView playPrevious = (ImageView) findViewById(R.id.prevSong);
        ImageView rewind10 = (ImageView) findViewById(R.id.rewind10secs);
        ImageView rewind5 = (ImageView) findViewById(R.id.rewind5secs);
        ImageView move5 = (ImageView) findViewById(R.id.fast5secs);
        ImageView move10 = (ImageView) findViewById(R.id.fast10secs);
        ImageView playNext = (ImageView) findViewById(R.id.nextSong);
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_click);
        playPrevious.setImageResource(R.drawable.previous_track);
        rewind10.setImageResource(R.drawable.rewind10_icon);
        rewind5.setImageResource(R.drawable.rewind5_icon);
        move5.setImageResource(R.drawable.fastfwd5_icon);
        move10.setImageResource(R.drawable.fastfwd10_icon);
        playNext.setImageResource(R.drawable.next_track);
        playPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                // Calls the service directly without a null check, unlike the next-song button.
                LoadStaticFields.musicPlayerService.playFormerSong();
            }
        });
        rewind10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                // Positions are in milliseconds, so this steps back 10 seconds; a result below 0
                // is clamped to 0, e.g. 3000 ms minus 10000 becomes 0.
                long position = MusicPlayerService.getNowPlayingPosition() - 10*1000;
                if(position<0) {
                    LoadStaticFields.musicPlayerService.playerSeekTo(0);
                    position=0;
                } else LoadStaticFields.musicPlayerService.playerSeekTo((int) position);
                // Redraws the bar and labels at once from the live track length instead of waiting
                // for the next timer tick.
                long present = (1000 * position)/ MusicPlayerService.nowPlayingTotalLength;
                seekBar.setProgress((int) present);
                nowPlayingTime.setText(MusicPlayerService.getTimeAsString((int)position));
                totalTime.setText(showRemainingTime?("-"+MusicPlayerService.getTimeAsString((int) (MusicPlayerService.nowPlayingTotalLength - position))) : MusicPlayerService.getTimeAsString(MusicPlayerService.nowPlayingTotalLength));
                // When nothing is playing no timer refreshes the main activity, so its drawer is
                // redrawn here.
                if (MusicPlayerService.playerStatus!=MusicPlayerService.PLAYING)
                    try {
                        if (LoadStaticFields.mainActivity!=null)
                            LoadStaticFields.mainActivity.setNavigationDrawer();
                    } catch (Throwable e) {
                    }
            }
        });
        rewind5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                long position = MusicPlayerService.getNowPlayingPosition() - 5*1000;
                if(position<0){
                    LoadStaticFields.musicPlayerService.playerSeekTo(0);
                    position=0;
                }
                else
                    LoadStaticFields.musicPlayerService.playerSeekTo((int) position);
                long present = ((1000 * position))/ MusicPlayerService.nowPlayingTotalLength;
                seekBar.setProgress((int) present);
                nowPlayingTime.setText(MusicPlayerService.getTimeAsString((int)position));
                totalTime.setText(showRemainingTime?("-"+MusicPlayerService.getTimeAsString((int) (MusicPlayerService.nowPlayingTotalLength - position))) : MusicPlayerService.getTimeAsString(MusicPlayerService.nowPlayingTotalLength));
                if (MusicPlayerService.playerStatus!=MusicPlayerService.PLAYING)
                    try {
                        if (LoadStaticFields.mainActivity!=null)
                            LoadStaticFields.mainActivity.setNavigationDrawer();
                    } catch (Throwable e) {
                    }
            }
        });
        move5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                // Steps forward 5 seconds; a result past the track length is clamped to that
                // length, e.g. 178000 plus 5000 in a 180000 ms track seeks to 180000.
                long position = MusicPlayerService.getNowPlayingPosition() + 5*1000;
                if(position<= MusicPlayerService.nowPlayingTotalLength) {
                    LoadStaticFields.musicPlayerService.playerSeekTo((int) position);
                }
                else {
                    LoadStaticFields.musicPlayerService.playerSeekTo((int)MusicPlayerService.nowPlayingTotalLength);
                    position=MusicPlayerService.nowPlayingTotalLength;
                }
                long present = ((1000 * position))/ MusicPlayerService.nowPlayingTotalLength;
                seekBar.setProgress((int) present);
                nowPlayingTime.setText(MusicPlayerService.getTimeAsString((int)position));
                totalTime.setText(showRemainingTime?("-"+MusicPlayerService.getTimeAsString((int) (MusicPlayerService.nowPlayingTotalLength - position))) : MusicPlayerService.getTimeAsString(MusicPlayerService.nowPlayingTotalLength));
                if (MusicPlayerService.playerStatus!=MusicPlayerService.PLAYING)
                    try {
                        if (LoadStaticFields.mainActivity!=null)
                            LoadStaticFields.mainActivity.setNavigationDrawer();
                    } catch (Throwable e) {
                    }
            }
        });
        move10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                long position = MusicPlayerService.getNowPlayingPosition() + 10*1000;
                if(position<= MusicPlayerService.nowPlayingTotalLength) {
                    LoadStaticFields.musicPlayerService.playerSeekTo((int) position);
                }
                else{
                    // Same clamp as the 5-second button: a target past the end seeks to the track
                    // length itself.
                    LoadStaticFields.musicPlayerService.playerSeekTo(MusicPlayerService.nowPlayingTotalLength);
                    position= MusicPlayerService.nowPlayingTotalLength;
                }
                long present = ((1000 * position))/ MusicPlayerService.nowPlayingTotalLength;
                seekBar.setProgress((int) present);
                nowPlayingTime.setText(MusicPlayerService.getTimeAsString((int)position));
                totalTime.setText(showRemainingTime?("-"+MusicPlayerService.getTimeAsString((int) (MusicPlayerService.nowPlayingTotalLength - position))) : MusicPlayerService.getTimeAsString(MusicPlayerService.nowPlayingTotalLength));
                if (MusicPlayerService.playerStatus!=MusicPlayerService.PLAYING)
                    try {
                        if (LoadStaticFields.mainActivity!=null)
                            LoadStaticFields.mainActivity.setNavigationDrawer();
                    } catch (Throwable e) {
                    }
            }
        });
        playNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animation);
                // The service is checked for null first, so a tap after the service is gone does
                // nothing.
                if (LoadStaticFields.musicPlayerService != null)
                    LoadStaticFields.musicPlayerService.playNextSong();
            }
        });
        floatingActionButton= (FloatingActionButton) findViewById(R.id.floatingActionButton);
        floatingActionButton.setImageResource(R.drawable.favorite_image);
        // The button starts in the state kept in the static shouldShowFAB from earlier instances.
        if(shouldShowFAB)floatingActionButton.show();
        else floatingActionButton.hide();
        // Showing and hiding go through handlers created on the UI thread, so toggleFAB may be
        // called from another thread; each also records the new state in shouldShowFAB.
        handlerToShowFAB =new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {
                shouldShowFAB=true;
                floatingActionButton.show();
            }
        });
        handlerToHideFAB =new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {
                shouldShowFAB=false;
                floatingActionButton.hide();
            }
        });
    }

    /**
     * Posts to setAlbumArt so the art in albumArtBitmap is applied on the UI thread.
     */
    public void setAlbumArtBitmap() {
        setAlbumArt.obtainMessage().sendToTarget();
    }
    /**
     * Picks the show or hide handler and posts an empty message; the button changes when the UI
     * thread handles it.
     */
    public void toggleFAB(boolean show){
        Log.e("toggleFAB","Called :"+show);
        if (show)
            handlerToShowFAB.obtainMessage().sendToTarget();
        else
            handlerToHideFAB.obtainMessage().sendToTarget();
    }
    /**
     * Called through MusicPlayerApplier to rebind every control to the service's current song and
     * state.
     */
    @Override
    public void setMusicPlayer(){
        setPlayerControls();
    }

    /**
     * Marks the screen as stopped and closes the shared database connections.
     */
    @Override
    protected void onStop() {
        isDestroyed=true;
        super.onStop();
        MyDataBaseHelper.closeConnections();
    }

    /**
     * Drops every static reference to this instance and its views, stops the timer and clears
     * pending handler messages so nothing runs against a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        isDestroyed=true;
        super.onDestroy();
        // Clearing these lets other code see that no player screen or list adapter is active.
        LoadStaticFields.musicPlayerActivity=null;
        LoadStaticFields.myRVAdapter=null;
        rv=null;
        // The timer is cancelled before the task and handler are cleared, so no further tick is
        // scheduled.
        if (t != null) {
            t.cancel();
            t = null;
        }
        try {
            seekBarTimerTask.cancel();
        }catch (Throwable e){
            Log.e("",""+e);
        }
        seekBarTimerTask=null;
        // Each cleanup step is wrapped on its own so a null handler or task does not skip the
        // steps after it.
        try {
            seekBarHandler.removeCallbacksAndMessages(null);
        }catch (Throwable e){
            Log.e("",""+e);
        }
        try {
            LoadStaticFields.handlerForFavoritesInPlayerActivity.removeCallbacksAndMessages(null);
        }catch (Throwable e){
            Log.e("",""+e);
        }
        try {
            setAlbumArt.removeCallbacksAndMessages(null);
        }catch (Throwable e){
            Log.e("",""+e);
        }
        LoadStaticFields.handlerForFavoritesInPlayerActivity=null;
        seekBarHandler = null;
        // The static fields would otherwise keep this instance's views and bitmap reachable after
        // it is gone.
        albumArtBitmap = null;
        looper = null;
        shuffler = null;
        rv=null;
        albumArtTitle = null;
        setAlbumArt = null;
        setSleep=null;
        // A dialog recorded in LoadStaticFields is dismissed and the reference cleared.
        if (LoadStaticFields.currentDisplayingDialog!=null){
            try{
                LoadStaticFields.currentDisplayingDialog.dismiss();
            }catch (Throwable e){
                Log.e("",""+e);
            }
            LoadStaticFields.currentDisplayingDialog=null;
        }
        MyDataBaseHelper.closeConnections();
    }
    /**
     * Holds the activity only weakly. Once the activity is collected or seekBarHandler is null, the
     * resulting exception cancels the task instead of letting it keep firing.
     */
    static class SeekBarTimerTask extends TimerTask{
        /**
         * Weak, so a pending timer does not keep a closed activity in memory.
         */
        private WeakReference<MusicPlayerActivity> activity;
        public SeekBarTimerTask(MusicPlayerActivity activity){
            this.activity=new WeakReference<>(activity);
        }

        @Override
        public void run() {
            try {
                // The message code 1 is not checked by SeekBarHandler; any message triggers a full
                // redraw.
                activity.get().seekBarHandler.obtainMessage(1).sendToTarget();
            }catch (Throwable e){
                try {
                    cancel();
                }catch (Throwable e1){

                }
            }
        }
    }
    /**
     * Redraws the seek bar, elapsed time and right-hand label from the service's current position
     * on each timer message. It holds only weak references, and any exception, such as a collected
     * view, is swallowed so one failed tick does nothing.
     */
    static class SeekBarHandler extends Handler {
        private WeakReference<SeekBar>seekBar;
        private WeakReference<AppCompatTextView>textView;
        private WeakReference<MusicPlayerActivity>activity;
        /**
         * Makes the full-length label be written once after leaving remaining-time mode rather
         * than on every tick; it is reset to 0 whenever remaining time is shown.
         */
        private int toggle=0;
        public SeekBarHandler(SeekBar seekBar,AppCompatTextView nowPlayingTime,MusicPlayerActivity activity){
            this.seekBar=new WeakReference<>(seekBar);
            this.textView=new WeakReference<>(nowPlayingTime);
            this.activity=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                long totalDuration = MusicPlayerService.nowPlayingTotalLength;
                textView.get().setText(MusicPlayerService.getNowPlayingPositionAsString());
                long playingPosition=MusicPlayerService.getNowPlayingPosition();
                // Thousandths of the track, as in setPlayerControls; e.g. 45000 ms of 180000 ms
                // gives progress 250.
                long present = (1000 * playingPosition) / totalDuration;
                seekBar.get().setProgress((int) present);
                // Remaining time changes every second, so it is rewritten on each tick, while the
                // full length is constant and written only once.
                if (activity.get().showRemainingTime){
                    activity.get().totalTime.setText(("-"+MusicPlayerService.getTimeAsString((int) (totalDuration-playingPosition))));
                    toggle=0;
                }
                else if (toggle==0){
                    activity.get().totalTime.setText(MusicPlayerService.getTimeAsString((int)totalDuration));
                    ++toggle;
                }
            }catch (Throwable e){}
        }
    }
    /**
     * Applies albumArtBitmap to the art view and builds the screen background from it, falling
     * back to the default icon and page background when no art is loaded.
     */
    static class HandlerToSetArt extends Handler {
        private WeakReference<MusicPlayerActivity> activity;
        public HandlerToSetArt(MusicPlayerActivity activity){
            this.activity=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            try {
                if (albumArtBitmap!= null) {
                    albumArtTitle.setImageBitmap(albumArtBitmap);
                    // Shrinking the art to 10 by 10 pixels and stretching it over the layout gives
                    // a soft colour wash instead of a sharp copy of the cover.
                    BitmapDrawable background = new BitmapDrawable(activity.get().getResources(), Bitmap.createScaledBitmap(albumArtBitmap, 10, 10, true));
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(activity.get().getApplicationContext(),R.color.backgroundImageFilter));
                    // The filter colour is laid over the art at alpha 150 of 255, so the art
                    // colours still show through.
                    colorDrawable.setAlpha(150);
                    final Drawable[] layers = {background, colorDrawable};
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    activity.get().coordinatorLayout.setBackground(layerDrawable);
                } else {
                    // Without art the default song icon is shown, and the filter layer is denser,
                    // at alpha 200.
                    albumArtTitle.setImageResource(R.drawable.song_icon);
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(activity.get().getApplication(),R.color.backgroundImageFilter));
                    colorDrawable.setAlpha(200);
                    // The page background is decoded at full size and scaled to 5 by 5 without
                    // filtering, giving a few flat colour blocks.
                    Bitmap bitmap = BitmapFactory.decodeResource(activity.get().getResources(), R.drawable.page_background);
                    final Drawable[] layers = {new BitmapDrawable(activity.get().getResources(), Bitmap.createScaledBitmap(bitmap, 5, 5, false)), colorDrawable};
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    activity.get().coordinatorLayout.setBackground(layerDrawable);
                    // Only the small scaled copy is kept in the background, so the full-size
                    // decoded bitmap is recycled right away.
                    bitmap.recycle();
                }
            }catch (Throwable e){}
        }
    }
    /**
     * Reads the playing song's album art on a background thread and posts it to setAlbumArt; all
     * errors are swallowed, so a failed load leaves the current art in place.
     */
    static class ArtLoader extends Thread {
        @Override
        public void run() {
            try {
                // The path is read before the slow art lookup so the result can later be checked
                // against the song that is playing by then.
                String path = MusicPlayerService.playList.get(MusicPlayerService.playingPosition);
                Bitmap art = LoadStaticFields.getAlbumArt(path);
                // Locking on the class makes the check and the write one step, so two loaders
                // started close together cannot interleave them.
                synchronized (ArtLoader.class) {
                    // If the song changed during the load, this result is dropped so art for an
                    // older song never replaces the newer one.
                    if (!path.equals(MusicPlayerService.playList.get(MusicPlayerService.playingPosition)))
                        return;
                    albumArtBitmap = art;
                }
                try{
                    // Posts to the handler to draw the art on the UI thread; if the activity has
                    // been destroyed, setAlbumArt is null and the failure is only logged.
                    setAlbumArt.obtainMessage().sendToTarget();
                }catch (Throwable e){
                    Log.e("",""+e);
                }
            }catch (Throwable e){}
        }
    }
}
