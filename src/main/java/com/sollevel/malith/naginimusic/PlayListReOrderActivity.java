/*
 * Lets the user drag the tracks of one named playlist into a new order and swipe tracks out of it,
 * then writes the result back to storage. onCreate does one of three things. It refuses the four
 * fixed automatic playlists. It forwards to AdNotifyActivity when the showAd extra is absent or
 * true. Otherwise it shows a progress view and starts a MainThread in load mode, which fills the
 * parallel paths and titles lists and posts to continueHandler. That handler builds the
 * RecyclerView editor, and the editor's touch callbacks change the same three lists in place. Done
 * starts a MainThread in save mode, which deletes removed rows and rewrites the play order, then
 * posts to doneHandler.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class PlayListReOrderActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);

        // supportRequestWindowFeature must run before any content view is set, so it comes before
        // every setContentView below.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // The three handlers differ only by action code: 0 builds the editor, 1 shows an error
        // dialog, 2 toasts and finishes. They are built here without a Looper argument, so they
        // bind to the main thread and their work runs there even when a worker thread posts to
        // them.
        continueHandler = new MainHandler(this, 0);
        errorHandler = new MainHandler(this, 1);
        doneHandler = new MainHandler(this, 2);

        playListDisplayName = getIntent().getStringExtra("playListDisplayName");

        // The saved lists are used only if the previous instance had finished loading. Done clears
        // loadCompleted, so an instance recreated during a save goes down the fresh-start path
        // below instead of restoring.
        if( savedInstanceState != null ){
            loadCompleted = savedInstanceState.getBoolean("loadCompleted", false);
            if( loadCompleted == true ){
                paths = savedInstanceState.getStringArrayList("paths");
                titles = savedInstanceState.getStringArrayList("titles");
                removedPaths = savedInstanceState.getStringArrayList("removedPaths");
                playListDisplayName = getIntent().getStringExtra("playListDisplayName");
            }
        }

        // A missing playlist name ends the activity before any handler message or thread is
        // started.
        if( playListDisplayName == null ){
            LoadStaticFields.getToast(getApplicationContext(), 2, "Error occurred", false).show();
            finish();
            return;
        }

        // Taken on a fresh start and on a recreation whose saved state has loadCompleted false;
        // the else branch reuses the restored lists without reloading.
        if( (savedInstanceState == null) ||
                (savedInstanceState != null && loadCompleted == false) ){

            Log.e("activity", "inside");

            if( playListDisplayName == null ){
                finish();
                return;
            }
            else if(  playListDisplayName.equals("Recently Added") ||
                    playListDisplayName.equals("Recently Played") ||
                    playListDisplayName.equals("Most Played") ||
                    playListDisplayName.equals("Last Play List")){

                // These four names are matched exactly, case included, and only they are refused;
                // the activity finishes without loading anything.
                LoadStaticFields.getToast(getApplicationContext(), 1, "The order of this playlist cannot be changed",
                        true).show();
                finish();

            }

            else if( getIntent().getBooleanExtra("showAd", true) ){
                // Nothing is loaded on this path: the playlist name is handed on with action
                // "rearrangePlaylist" and this instance closes at once.
                Intent intent = new Intent(PlayListReOrderActivity.this, AdNotifyActivity.class);
                intent.putExtra("action", "rearrangePlaylist");
                intent.putExtra("playListDisplayName",  playListDisplayName);
                startActivity( intent );
                finish();
            }
            else{
                // The progress layout stays up until the load thread posts either to
                // continueHandler or to errorHandler.
                setContentView( R.layout.progress_bar );
                findViewById( R.id.container ).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                ((TextView)findViewById(R.id.drawer_group_textView)).setText( "Preparing" );
                // Action 0 is the load; it runs off the main thread because it reads the playlist
                // and a title for every path.
                new MainThread(PlayListReOrderActivity.this, 0).start();
            }
        }
        else{
            // restored after loading, show the list again
            continueHandler.obtainMessage().sendToTarget();
        }


    }


    /**
     * Worker thread. Action 0 loads the paths and titles, and action 1 saves the edits. The
     * activity is held weakly, so get() returns null once it is gone. Other exceptions are sent to
     * errorHandler; if the activity is gone, that send throws and is swallowed.
     */
    static class MainThread extends Thread{

        private WeakReference<PlayListReOrderActivity> activity;
        private int action;

        public  MainThread(PlayListReOrderActivity activity, int a){
            this.activity = new WeakReference<>( activity );
            this.action = a;
        }


        @Override
        public void run() {

            try{

                if( action == 0 ) { // preparing

                    // The flag is cleared and all three lists are replaced, so earlier edits are
                    // discarded. The lists are filled on this thread and read on the main thread
                    // only after the continue message is posted.
                    activity.get().loadCompleted = false;

                    activity.get().paths = new ArrayList<>();
                    activity.get().titles = new ArrayList<>();
                    activity.get().removedPaths = new ArrayList<>();

                    Context context = activity.get().getApplicationContext();

                    String[] paths = LoadStaticFields.getSongsInPlayList(context, activity.get().playListDisplayName, false);

                    // A null or empty playlist sends error code 1, which errorHandler turns into
                    // the "No tracks in playlist" dialog; return skips setting loadCompleted.
                    if( paths == null || paths.length == 0 ){
                        Bundle errorBundle = new Bundle();
                        errorBundle.putInt("error", 1);
                        Message message = activity.get().errorHandler.obtainMessage();
                        message.setData(errorBundle);
                        message.sendToTarget();
                        return;
                    }

                    // Each path and its title share an index. The touch callbacks keep that
                    // pairing by swapping and removing at the same positions in both lists.
                    for( String path : paths ){

                        activity.get().paths.add( path );
                        activity.get().titles.add( LoadStaticFields.getTitle( path ));

                    }

                    // Set before the continue message, so a state save from here on keeps the
                    // loaded lists.
                    activity.get().loadCompleted = true;

                    activity.get().continueHandler.obtainMessage().sendToTarget();

                }
                else if( action == 1 ){   // saving

                    try {

                        // Read from the weak reference once, so the whole save works on a single
                        // instance's lists and handlers.
                        PlayListReOrderActivity act = activity.get();

                        String tableName = LoadStaticFields.getTableName( act.playListDisplayName );
                        MyDataBaseHelper dbHelperPL = MyDataBaseHelper.getDBHelper(act.getApplicationContext(), "playLists");
                        SQLiteDatabase sqLiteDatabase = dbHelperPL.getWritableDatabase();


                        String[] removedPaths = null;

                        // Swiped-out songs are deleted from the playlist table by songPath before
                        // the reorder. Their paths are also copied into an array for the
                        // MediaStore removal further down.
                        if( act.removedPaths != null && act.removedPaths.size() > 0 ){
                            removedPaths = new String[act.removedPaths.size()];

                            for (int i = 0; i < act.removedPaths.size(); i++) {
                                removedPaths[i] = act.removedPaths.get(i);
                                sqLiteDatabase.delete(tableName, "songPath =?", new String[]{removedPaths[i]});
                            }
                        }

                        String[] selectionArgsForPL = new String[1];
                        selectionArgsForPL[0] = tableName;

                        // Looks up the table's row in table_names for its sync flag and MediaStore
                        // playlist id. With no row, moveToFirst is false and only the app database
                        // is reordered.
                        Cursor cursorForLoadPL = sqLiteDatabase.query("table_names", new String[]{"mediaStoreSync", "playListId"},
                                "tableName =?", selectionArgsForPL, null, null, null);

                        if( cursorForLoadPL.moveToFirst() ){
                            int mediaStoreSyncStatus = cursorForLoadPL.getInt(cursorForLoadPL.getColumnIndex( "mediaStoreSync" ));
                            // The MediaStore copy is touched only when mediaStoreSync is 1 and the
                            // stored playlist id is positive.
                            if( mediaStoreSyncStatus == 1 ){

                                int playListId = cursorForLoadPL.getInt( cursorForLoadPL.getColumnIndex( "playListId" ));

                                if( playListId > 0 ){

                                    // The static flag stays false while the MediaStore members are
                                    // rewritten and is set back to true after notifyChange.
                                    LoadStaticFields.shouldMediaStoreSync = false;

                                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListId);
                                    ContentValues values = new ContentValues();
                                    ContentResolver resolver = act.getContentResolver();

                                    // Each remaining path's list index becomes its PLAY_ORDER; a
                                    // track dragged to the top gets 0. Paths with no audio id
                                    // above 0 are skipped, and a failed update is only logged, so
                                    // later tracks are still written.
                                    for (int i = 0; i < act.paths.size(); i++) {
                                        String path = act.paths.get(i);
                                        int audioId = LoadStaticFields.getAudioIdFromMediaStore( path, act.getApplicationContext() );
                                        if( audioId > 0 ){
                                            try {
                                                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
                                                resolver.update(uri, values, MediaStore.Audio.Playlists.Members.AUDIO_ID + " =?", new String[]{""+audioId});
                                            }
                                            catch ( Throwable th ){
                                                Log.e("adding song to ms pl", ""+th);
                                            }
                                        }
                                        // One ContentValues is reused for every row, so it is
                                        // cleared after each iteration, including iterations that
                                        // wrote nothing.
                                        values.clear();
                                    }

                                    // Removed tracks are deleted from the MediaStore playlist
                                    // members by audio id, each failure logged on its own.
                                    if( removedPaths != null && removedPaths.length > 0 ) {
                                        for (String path : removedPaths) {
                                            int audioId = LoadStaticFields.getAudioIdFromMediaStore(path, act.getApplicationContext());
                                            if (audioId > 0) {
                                                try {
                                                    resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " =?", new String[]{"" + audioId});
                                                } catch (Throwable th) {
                                                    Log.e("adding song to ms pl", "" + th);
                                                }
                                            }
                                        }
                                    }
                                    // Notifying the media root tells observers of any media URI
                                    // that the playlist changed.
                                    resolver.notifyChange(Uri.parse("content://media"), null);

                                    LoadStaticFields.shouldMediaStoreSync = true;

                                }

                            }
                        }

                        // Closed after both branches, whether or not the MediaStore step ran.
                        cursorForLoadPL.close();

                        // In the app table, every kept row is matched by songPath and its
                        // playOrder set to its list index. The removed rows were deleted above, so
                        // the orders run from 0 without gaps.
                        ContentValues values = new ContentValues();

                        for (int i = 0; i < act.paths.size(); i++) {
                            String path = act.paths.get(i);
                            values.put( "playOrder", i );
                            sqLiteDatabase.update( tableName, values, "songPath =?", new String[]{ path });
                            values.clear();
                        }

                        act.doneHandler.obtainMessage().sendToTarget();
                    }
                    catch ( Throwable th ){
                        // A save failure posts without a bundle, so the dialog shows the generic
                        // "Error Occurred" message.
                        Log.e("re order error", "" + th );
                        activity.get().errorHandler.obtainMessage().sendToTarget();
                    }

                }

            }
            catch ( Throwable th ){
                // Catches load failures and failures of the inner save catch. The inner try
                // discards the error when the activity or its handler is already gone.
                Log.e("re order load error", "" + th );
                try{
                    activity.get().errorHandler.obtainMessage().sendToTarget();
                }
                catch ( Throwable t ){
                }
            }

        }

    }


    /**
     * Handles messages by a fixed action code. Code 0 builds the editor over the loaded lists,
     * code 1 shows an error dialog that finishes the activity when dismissed, and code 2 toasts
     * and finishes. The activity is held weakly, and any exception, including one from a cleared
     * reference, is dropped.
     */
    static class MainHandler extends Handler{

        private WeakReference<PlayListReOrderActivity> activity;
        private int action;

        public MainHandler(PlayListReOrderActivity act, int a){
            this.activity = new WeakReference<>( act );
            this.action = a;

        }

        @Override
        public void handleMessage(Message msg) {

            try{

                if( action == 0 ) { // continue

                    // Captured strongly by the callbacks and listeners below, so drags and swipes
                    // always edit this instance's lists.
                    final PlayListReOrderActivity act = activity.get();

                    // Replaces the progress layout with the editor.
                    activity.get().setContentView(R.layout.reorder_layout);
                    activity.get().findViewById(R.id.container).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);

                    RecyclerView recyclerView = act.findViewById(R.id.listView);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(act);
                    linearLayoutManager.setOrientation( LinearLayoutManager.VERTICAL );
                    recyclerView.setLayoutManager( linearLayoutManager );
                    final RVAdapter adapter = new RVAdapter(act);
                    recyclerView.setAdapter( adapter );

                    // Vertical drags reorder rows and a swipe to the right removes one; no other
                    // direction is enabled.
                    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                        @Override
                        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                            int flagDrag = makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                            int flagSwipe = makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.RIGHT);
                            return flagDrag | flagSwipe;
                        }

                        @Override
                        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {

                            // Both lists are swapped at the same two positions so each title stays
                            // with its path. For example, a move from position 2 to 1 swaps
                            // entries 2 and 1 in paths and in titles.
                            int from = viewHolder.getAdapterPosition();
                            Collections.swap( act.paths, from, target.getAdapterPosition() );
                            Collections.swap( act.titles, from, target.getAdapterPosition() );
                            recyclerView.getAdapter().notifyItemMoved( from, target.getAdapterPosition() );
                            return true;
                        }

                        @Override
                        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                            // The row is removed from both lists at its position, and its path is
                            // kept in removedPaths so the save can delete it. notifyDataSetChanged
                            // then rebinds every row.
                            int position = viewHolder.getAdapterPosition();
                            String path = act.paths.get( position );
                            act.paths.remove( position );
                            act.titles.remove( position );
                            act.removedPaths.add( path );
                            recyclerView.getAdapter().notifyDataSetChanged();
                            return;
                        }

                    });

                    itemTouchHelper.attachToRecyclerView( recyclerView );

                    final AppCompatButton doneButton = activity.get().findViewById(R.id.doneButton);
                    AppCompatButton cancelButton = activity.get().findViewById(R.id.cancelButton);
                    AppCompatImageView helpButton = activity.get().findViewById(R.id.help_button);

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel finishes without starting a save, so the edits, held only in
                            // memory, are dropped.
                            activity.get().finish();
                        }
                    });


                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PlayListReOrderActivity act = activity.get();

                            // loadCompleted is cleared and the progress view shown before the save
                            // thread starts. The thread then posts to doneHandler on success or to
                            // errorHandler on failure.
                            act.loadCompleted = false;
                            act.setContentView(R.layout.progress_bar);
                            ((TextView)act.findViewById(R.id.drawer_group_textView)).setText("Saving");
                            act.saveChanges();
                        }
                    });

                    helpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Built in code. The margins are in pixels, the text size is in dp,
                            // and the OK button only closes the dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder( act );
                            LinearLayout linearLayout = new LinearLayout(view.getContext());
                            LinearLayout.LayoutParams llPrams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            llPrams.setMargins(10,10,10,0);
                            TextView textView = new TextView(view.getContext());
                            textView.setText( "\u2022 Press and hold on a track to move it up or down.\n\n" +
                                    "\u2022 Swipe right to remove a track.\n\n" +
                                    "\u2022 Click \"Done\" to save the changes." );
                            textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 15 );
                            textView.setLayoutParams( llPrams );
                            linearLayout.addView( textView );
                            builder.setView( linearLayout );
                            builder.setPositiveButton("OK", null );
                            builder.show();
                        }
                    });

                }
                else if( action == 1 ){

                    // Reads the error code from the message bundle. A missing bundle or key leaves
                    // 0, which keeps the generic message; only code 1 has its own text.
                    int error = 0;
                    Bundle bundle = msg.getData();
                    if( bundle != null ){
                        error = bundle.getInt("error", 0 );
                    }

                    String errorMessage = "Error Occurred";

                    if( error == 1 ){
                        errorMessage = "No tracks in playlist";
                    }

                    // Dismissing the dialog, by OK or in any other way, finishes the activity. The
                    // try in the listener covers an activity already gone.
                    AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(activity.get(), Themes.ALERT_DIALOG_STYLE));
                    alert.setTitle( "Error" );
                    alert.setIcon( R.drawable.icon_infobar_emptyqueue );
                    alert.setMessage( errorMessage );
                    alert.setPositiveButton("OK", null );
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            try{
                                activity.get().finish();
                            }
                            catch ( Throwable th ){
                            }
                        }
                    });
                    alert.show();

                }
                else if( action == 2 )  { // done

                    // Shown with the application context, so the toast outlives the finished
                    // activity.
                    LoadStaticFields.getToast( activity.get().getApplicationContext(), 0, "Re ordered", false ).show();
                    activity.get().finish();

                }

            }
            catch ( Throwable th ){
            }

        }

        /**
         * Reads the activity's lists through a weak reference on every call, so drags and swipes
         * show without copying data. getItemCount returns 0 once the activity is gone.
         */
        static class RVAdapter extends RecyclerView.Adapter<Holder>{

            private WeakReference<PlayListReOrderActivity> activity;

            private RVAdapter(PlayListReOrderActivity act){
                activity = new WeakReference<>( act );
            }

            @Override
            public int getItemCount() {
                try {
                    PlayListReOrderActivity act = activity.get();
                    return act.paths.size();
                }
                catch ( Throwable th ){
                    return 0;
                }

            }

            @NonNull
            @Override
            public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                try {
                    // Inflates one move_list_row per view holder. If the activity is gone the
                    // exception is caught and null is returned.
                    LayoutInflater inflater = (LayoutInflater) activity.get().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    View view = inflater.inflate(R.layout.move_list_row, viewGroup, false);
                    return new Holder( view );

                }
                catch ( Throwable th ){
                }
                return null;
            }

            @Override
            public void onBindViewHolder(@NonNull Holder holder, int i) {
                try {
                    PlayListReOrderActivity act = activity.get();
                    // Binds the title at the same index as the path, using the theme's row title
                    // colour.
                    holder.title.setText( act.titles.get( i ));
                    holder.title.setTextColor( Themes.SONG_LIST_ROW_TITLE_COLOR );
                }
                catch ( Throwable th ){
                }
            }

        }

        /**
         * Caches the row's title view so binding avoids a lookup for each row.
         */
        static class Holder extends RecyclerView.ViewHolder{

            TextView title;

            public Holder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
            }

        }

    }


    /**
     * Action 1 of the worker thread is the only step that writes the edits to storage.
     */
    private void saveChanges(){
        new MainThread( this, 1 ).start();
    }


    /**
     * paths and titles are parallel lists, while removedPaths gathers swiped-out paths until the
     * save; all three are null until a load or a restore.
     */
    private ArrayList<String> paths;
    private ArrayList<String> titles;
    private ArrayList<String> removedPaths;
    private String playListDisplayName;
    /**
     * Created in onCreate, cleared in onDestroy. A worker thread still running then gets a null
     * handler, and its catch blocks absorb the resulting exception.
     */
    private MainHandler continueHandler;
    private MainHandler errorHandler;
    private MainHandler doneHandler;
    /**
     * Stays true from the end of a load until Done is pressed; onCreate reuses the saved lists
     * only while it is true.
     */
    private boolean loadCompleted = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared first, so only these four entries are added before super stores its own state.
        outState.clear();
        // Before loading ends these lists may be null or partly filled; onCreate ignores them then
        // because loadCompleted is false.
        outState.putStringArrayList("paths", paths );
        outState.putStringArrayList("titles", titles );
        outState.putStringArrayList("removedPaths", removedPaths);
        outState.putBoolean("loadCompleted", loadCompleted);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Pending messages are dropped so no handler acts for a destroyed instance. Each
            // removal has its own try, so one failure does not block the others.
            continueHandler.removeCallbacksAndMessages(null);
        }
        catch ( Throwable e ){
            Log.e("", ""+e);
        }
        try{
            errorHandler.removeCallbacksAndMessages(null);
        }
        catch ( Throwable e ){
            Log.e("", ""+e);
        }
        try{
            doneHandler.removeCallbacksAndMessages(null);
        }
        catch ( Throwable e ){
            Log.e("", ""+e);
        }

        continueHandler = null;
        errorHandler = null;
        doneHandler = null;

    }

}
