/*
 * Lets the user set artist, album, genre, year and cover art for the audio file paths passed in
 * the "paths" extra. The change is applied to the app's in-memory library and database and also to
 * the files' own tags. onCreate checks the paths and restores state. On API 21 and above it then
 * asks, through request 44, for a persisted document-tree grant for each secondary-storage disk
 * node that lacks one, and calls continueAHead only once none is missing. continueAHead builds the
 * form and starts a scan for existing art; the save button starts a WorkerThread that updates the
 * shared LoadStaticFields collections and the "allSongs" and "albumArts" tables, reports success,
 * then starts a second WorkerThread that writes the tags with jaudiotagger. Background threads
 * reach the activity only through weak references and hand results back through WorkerHandler
 * instances, whose action number picks what runs on the main thread.
 */
package com.sollevel.malith.naginimusic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class GroupTagEditor extends AppCompatActivity{
    /**
     * Both are created in onCreate on the main thread, so their messages are handled there.
     * errorHandler (action 2) shows a failure toast and finishes the activity; successHandler
     * (action 3) shows a success toast and finishes it.
     */
    private WorkerHandler successHandler,errorHandler;
    /**
     * Song file paths from the "paths" extra; past the check in onCreate the list holds at least
     * one entry. The same list object is read by the art scan, the save thread and, through its
     * constructor, the tag-writing thread.
     */
    private ArrayList<String> paths;
    /**
     * The four text values are copied from the form in the save click handler just before the save
     * thread starts. imagePath is only the label shown in artText; it is filled from a picked URI
     * or the saved state and is not read when tags are written.
     */
    private String album,year,artist,genre,imagePath;
    private TextView artText,removeArtTv;
    private ImageView artIV;
    /**
     * Static so the static WorkerThread can post to it without holding the activity. It is built
     * with the no-argument constructor, so its action is 1 and it only refreshes the shared
     * adapters. Each onCreate that gets valid paths replaces it with a new instance.
     */
    static WorkerHandler notifyHandler;
    /**
     * Created in continueAHead before the art scan starts. Its message redraws the art from
     * artBitmap and imagePath as they are when the message runs, not as they were when it was
     * sent.
     */
    private WorkerHandler artHandler;
    /**
     * Set true by the save thread before any library change, and back to false just before the
     * success message. onSaveInstanceState stores it so a recreated instance can tell that a save
     * was running.
     */
    private boolean inProgress=false;
    /**
     * Cover art shown in the form. When it is non-null at save time it is compressed to PNG and
     * written to the database and the files. Null means no art change; the remove link sets it to
     * null.
     */
    private Bitmap artBitmap;
    /**
     * roots holds each distinct disk node under which some path lies on secondary storage.
     * neededPerms holds the nodes of roots that still lack a persisted tree grant; one entry is
     * removed per successful request 44.
     */
    private List<String> roots,neededPerms;
    /**
     * Decides what the activity shows: nothing for bad input, the wait screen while an earlier
     * save runs, a chain of tree-grant requests when secondary storage needs access, and otherwise
     * the editor. Each branch that does not finish ends in continueAHead, either at once or later
     * from onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the no-title feature are applied before any setContentView call, which
        // supportRequestWindowFeature requires.
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        paths=getIntent().getStringArrayListExtra("paths");
        // A missing or empty list ends the activity at once. The else branch is then skipped, so
        // no handlers or fields are set up for that instance.
        if(paths==null||paths.size()==0){
            LoadStaticFields.getToast(getApplicationContext(),2,"Invalid Context",false).show();
            finish();
        }else{
            // The handlers are made before any thread that posts to them can start.
            notifyHandler=new WorkerHandler();
            errorHandler=new WorkerHandler(this,2);
            successHandler=new WorkerHandler(this,3);
            if(savedInstanceState!=null){
                try{
                    inProgress=savedInstanceState.getBoolean("inProgress",false);
                    imagePath=savedInstanceState.getString("imagePath",null);
                    // These bytes are the PNG written by onSaveInstanceState; null or zero length
                    // means no art was set. A decode failure also leaves the art empty instead of
                    // aborting the restore. A failure reading the bundle itself resets inProgress,
                    // so the editor is shown again.
                    byte[]blob=savedInstanceState.getByteArray("artBitmap");
                    try{
                        if (blob!=null&&blob.length>0) {
                            artBitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        }else{
                            artBitmap=null;
                        }
                    }catch (Throwable e){
                        artBitmap=null;
                    }
                }catch (Throwable e){
                    inProgress=false;
                }
            }else {
                inProgress = false;
            }
            // An activity recreated during a save shows only the wait screen and then closes,
            // since the running save reports to the earlier instance. The editor and its save
            // button are not offered again.
            if(savedInstanceState!=null&&inProgress){
                setContentView(R.layout.wait_layout);
                findViewById(R.id.waitLayoutRl).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                ((TextView)findViewById(R.id.wait_layout_tv)).setText("Please Wait");
                finish();
            }else {
                // The secondary-storage check runs only on API 18 and above. On older versions
                // every path is edited directly and the editor opens at once.
                if (Build.VERSION.SDK_INT >= 18) {
                    String[] secondaries = LoadStaticFields.getSecondaryStorageLocations(getApplicationContext());
                    roots = new ArrayList<>();
                    // Each path is matched against the secondary locations in order, and only the
                    // first matching prefix is used. Its disk node is added once, so ten songs on
                    // one card give a single entry in roots.
                    for (String path : paths) {
                        for (String secondary : secondaries) {
                            if (path.startsWith(secondary)) {
                                String diskNode = MyFileTools.getDiskNodeFromPath(path, secondaries);
                                if (!roots.contains(diskNode)) {
                                    roots.add(diskNode);
                                }
                                break;
                            }
                        }
                    }
                    // When no path lies on secondary storage no grant is needed, and the editor
                    // opens directly.
                    if (roots.size() > 0) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            neededPerms = new ArrayList<>();
                            List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
                            for (String node : roots) {
                                if (!neededPerms.contains(node)) {
                                    // A persisted tree URI counts as a grant for the node only
                                    // when its text starts with this prefix and fewer than three
                                    // characters follow it. The same test is repeated for request
                                    // 44 and in the tag-writing thread, so a change here has to be
                                    // made in all three places.
                                    String comp = "content://com.android.externalstorage.documents/tree/" + node + "%";
                                    boolean breakLoop = false;
                                    for (UriPermission perm : perms) {
                                        Uri uri = perm.getUri();
                                        if (uri.toString().startsWith(comp)) {
                                            String remaining = uri.toString().replace(comp, "");
                                            if (remaining.length() < 3) {
                                                breakLoop = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!breakLoop) {
                                        neededPerms.add(node);
                                    }
                                }
                            }
                            // Only the first missing node is requested now. onActivityResult takes
                            // the grant for request 44, drops that node and asks for the next one
                            // until the list is empty.
                            if (neededPerms.size() > 0) {
                                LoadStaticFields.getToast(getApplicationContext(), 0, "Select root for " + neededPerms.get(0), true).show();
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 44);
                            }else{
                                continueAHead();
                            }
                        } else {
                            // Below API 21 there is no tree grant to ask for, so the editor opens
                            // anyway. The tag writer's secondary-storage branch also needs API 21,
                            // so such files are opened by their plain path.
                            LoadStaticFields.getToast(getApplicationContext(), 1, "Files on secondary media cannot be edited. Only the Sollevel Media library will be updated", true).show();
                            continueAHead();
                        }
                    } else {
                        continueAHead();
                    }
                } else {
                    continueAHead();
                }
            }
        }
    }
    /**
     * Builds the editor form; it is reached once per editing session, either from onCreate or
     * after the last tree grant. The imagePath and artBitmap restored in onCreate are shown first.
     * Then an art scan thread starts and the save and art-selection listeners are wired; the save
     * listener starts the library update thread created here.
     */
    private void continueAHead() {
        setContentView(R.layout.tag_editor);
        findViewById(R.id.waitLayoutRl).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        final AutoCompleteTextView artistET = (AutoCompleteTextView) findViewById(R.id.tagEditorArtistET);
        final AutoCompleteTextView albumET = (AutoCompleteTextView) findViewById(R.id.tagEditorAlbumET);
        final AutoCompleteTextView genreET = (AutoCompleteTextView) findViewById(R.id.tagEditorGenreET);
        final EditText yearET = (EditText) findViewById(R.id.tagEditorYearEt);
        removeArtTv=(TextView)findViewById(R.id.tagEditorRemoveArtTv);
        // Clearing artBitmap means the save produces no art blob, so neither the database nor the
        // files get any art change. Existing art is not removed from them.
        removeArtTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePath=null;
                artBitmap=null;
                artIV.setImageBitmap(null);
                artText.setText("Click to select an image");
                removeArtTv.setVisibility(View.GONE);
            }
        });
        artText = (TextView) findViewById(R.id.tagEditorArtTv);
        // Shows the label restored from the saved state; otherwise the layout's own text stays.
        if(imagePath!=null){
            artText.setText(imagePath);
        }
        artIV = (ImageView) findViewById(R.id.tagEditorArtIV);
        // The remove link is shown only while there is art to remove.
        if(artBitmap!=null){
            artIV.setImageBitmap(artBitmap);
            removeArtTv.setVisibility(View.VISIBLE);
        }else{
            removeArtTv.setVisibility(View.GONE);
        }
        AppCompatButton save = (AppCompatButton) findViewById(R.id.tagEditorSaveButton);
        // artHandler must exist before the scan thread starts, because the scan posts to it. The
        // scan runs on every call. When some file has embedded art, the scan replaces artBitmap
        // with it, including art restored from the saved state.
        artHandler = new WorkerHandler(this,artBitmap);
        WorkerThread artWorker = new WorkerThread(artIV, this);
        artWorker.start();
        // The save thread is made once and started from the click. A Thread can be started only
        // once, and the click replaces the layout with the wait screen, so the button cannot be
        // pressed a second time.
        final WorkerThread thread = new WorkerThread(this, 1);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form values are read into fields before thread.start(), and start() makes
                // those writes visible to the new thread.
                setContentView(R.layout.wait_layout);
                findViewById(R.id.waitLayoutRl).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                ((TextView)findViewById(R.id.wait_layout_tv)).setText("Please Wait");
                artist=artistET.getText().toString();
                album=albumET.getText().toString();
                genre=genreET.getText().toString();
                year=yearET.getText().toString();
                thread.start();
            }
        });
        artText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Item id 1 opens the online art activity with request 35, and id 0 opens an image
                // chooser with request 34. Both results arrive in onActivityResult.
                final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(view.getContext(), Themes.LIST_POPUP_STYLE), view);
                Menu menu = popupMenu.getMenu();
                menu.add(0, 0, 1, "Select a stored image");
                menu.add(0, 1, 1, "Retrieve from internet");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case 1:
                                // Passes a single space as the path, and the artist and album as
                                // currently typed rather than as last saved.
                                startActivityForResult(new Intent(getApplicationContext(), AlbumArtRetrieverActivity.class).putExtra("path", " ").putExtra("artistFromEditText", artistET.getText().toString()).putExtra("albumFromEditText", albumET.getText().toString()), 35);
                                break;
                            case 0:
                                // GET_CONTENT is the main chooser intent, and the MediaStore PICK
                                // intent is added as an extra initial choice, so both gallery apps
                                // and document providers are offered.
                                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                getContentIntent.setType("image/*");
                                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                pickIntent.setType("image/*");
                                Intent chooserIntent = Intent.createChooser(getContentIntent, "Select Image");
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
                                startActivityForResult(chooserIntent, 34);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        artIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the image opens the same popup as tapping the label.
                artText.callOnClick();
            }
        });
        // The adapters get their own copies of the shared name lists. Later changes the save makes
        // to those lists therefore do not reach the suggestions shown in this form.
        List<String> artistList = new ArrayList<String>();
        artistList.addAll(LoadStaticFields.artists);
        List<String> albumList = new ArrayList<String>();
        albumList.addAll(LoadStaticFields.albums);
        List<String> genreList = new ArrayList<String>();
        genreList.addAll(LoadStaticFields.genres);
        SuggestionsAdapter artistAdapter = new SuggestionsAdapter(this, artistList);
        SuggestionsAdapter albumAdapter = new SuggestionsAdapter(this, albumList);
        SuggestionsAdapter genreAdapter = new SuggestionsAdapter(this, genreList);
        artistET.setAdapter(artistAdapter);
        albumET.setAdapter(albumAdapter);
        genreET.setAdapter(genreAdapter);
    }

    /**
     * Stores the state that onCreate reads back: the save flag, the image label and the art as PNG
     * bytes. PNG is lossless, so the quality argument has no effect. A null array is stored when
     * there is no art, which onCreate treats as no art.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("inProgress",inProgress);
        outState.putString("imagePath",imagePath);
        if(artBitmap!=null){
            ByteArrayOutputStream bs=new ByteArrayOutputStream();
            artBitmap.compress(Bitmap.CompressFormat.PNG,100,bs);
            outState.putByteArray("artBitmap",bs.toByteArray());
        }else{
            outState.putByteArray("artBitmap",null);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the two art sources and the tree-grant loop. Only RESULT_OK and RESULT_CANCELED are
     * looked at. Cancelling an art pick changes nothing, while cancelling a tree grant closes the
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode==Activity.RESULT_OK) {
            switch (requestCode) {
                case 34:
                    // The placeholder stays until ResultThread posts to artHandler. On failure it
                    // posts to errorHandler instead, which finishes the activity.
                    artText.setText("Loading Image...");
                    artIV.setImageResource(R.drawable.ic_photo_white_36dp);
                    Uri selectedImage = data.getData();
                    ResultThread thread = new ResultThread(this, 34, selectedImage);
                    thread.start();
                    break;
                case 35:
                    artText.setText("Loading Image...");
                    // For request 35, ResultThread passes the returned URI to
                    // LoadStaticFields.getPathFromUri, then opens the result as a URL and
                    // downloads it.
                    selectedImage = data.getData();
                    artIV.setImageResource(R.drawable.ic_photo_white_36dp);
                    ResultThread thread1 = new ResultThread(this, 35, selectedImage);
                    thread1.start();
                    break;
                case 44:
                    if(Build.VERSION.SDK_INT>=21){
                        // The picked tree is checked against each still-missing node with the same
                        // prefix test as in onCreate. On a match it is persisted with read and
                        // write access and that node is dropped. The break is needed because
                        // removing from neededPerms and then continuing the for-each loop would
                        // throw ConcurrentModificationException.
                        Uri uri=data.getData();
                        for(String node:neededPerms) {
                            String comp = "content://com.android.externalstorage.documents/tree/" + node + "%";
                            if(uri.toString().startsWith(comp)){
                                String remaining = uri.toString().replace(comp, "");
                                if (remaining.length() < 3) {
                                    getContentResolver().takePersistableUriPermission(uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    neededPerms.remove(node);
                                    break;
                                }
                            }
                        }
                        // A tree that matches no missing node changes nothing, so the same node is
                        // asked for again. The editor opens only when every node has a grant.
                        if(neededPerms.size()>0){
                            LoadStaticFields.getToast(getApplicationContext(),0,"Select root for "+neededPerms.get(0),true).show();
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 44);
                        }else{
                            continueAHead();
                        }
                    }
                    break;
            }
        }else if(resultCode==Activity.RESULT_CANCELED){
            switch (requestCode){
                // Without the grant the secondary files cannot be written, so cancelling ends the
                // activity.
                case 44:
                    LoadStaticFields.getToast(getApplicationContext(),1,"Cancelled",false).show();
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads art chosen in onActivityResult off the main thread. It sets artBitmap and imagePath on
     * the activity directly, then posts to artHandler or, on failure, to errorHandler. If the
     * activity has already been collected, get() returns null and the resulting exception ends the
     * thread in the outer catch.
     */
    static class ResultThread extends Thread {
        private WeakReference<GroupTagEditor> activity;
        private int requestCode;
        private Uri uri;

        public ResultThread(GroupTagEditor activity, int requestCode, Uri uri) {
            this.activity = new WeakReference<GroupTagEditor>(activity);
            this.requestCode = requestCode;
            this.uri = uri;
        }

        @Override
        public void run() {
            try {

                switch (requestCode) {
                    case 34:
                        try {
                            // Request 34: the image is loaded through
                            // LoadStaticFields.getResizedBitmap with the value 140, and its file
                            // path is looked up for the label. Any failure sends errorHandler,
                            // which closes the editor.
                            activity.get().artBitmap = LoadStaticFields.getResizedBitmap(uri, activity.get().getApplicationContext(), 140);
                            activity.get().imagePath=LoadStaticFields.getPathFromUri(uri, activity.get().getApplication());
                            activity.get().artHandler.obtainMessage().sendToTarget();
                        } catch (Throwable e) {
                            Log.e("Error", e + "");
                            activity.get().errorHandler.obtainMessage().sendToTarget();
                        }
                        break;
                    case 35:
                        // Request 35: imagePath is set before the download starts. The stream is
                        // closed in finally even when decoding throws, and the decoded bitmap is
                        // resized before it is shown.
                        String link = LoadStaticFields.getPathFromUri(uri, activity.get().getApplicationContext());
                        activity.get().imagePath = link;
                        try {
                            Log.e("from link ", "inside try");
                            URL link_url = new URL(link);
                            InputStream linkStream = link_url.openStream();
                            Bitmap bMap;
                            try {
                                bMap = BitmapFactory.decodeStream(linkStream);
                            } finally {
                                linkStream.close();
                            }
                            activity.get().artBitmap = LoadStaticFields.getResizedBitmap(bMap, activity.get().getApplicationContext());
                            Log.e("from link", "calling handler");
                            activity.get().artHandler.obtainMessage().sendToTarget();
                        } catch (Throwable e) {
                            Log.e("Error", e + "");
                            activity.get().errorHandler.obtainMessage().sendToTarget();
                        }
                        break;
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Runs work posted by the background threads on the thread that created it, which is the main
     * thread for every instance made here. The action number chooses the work: 0 redraws the art,
     * 1 notifies the shared list adapters, 2 shows a failure toast and finishes, 3 shows the
     * success toast and finishes. The no-argument form keeps no activity reference, which only
     * action 1 can do without.
     */
    static class WorkerHandler extends Handler {
        private WeakReference<GroupTagEditor> activity;
        private int action;
        private WeakReference<Bitmap>bitmap;
        public WorkerHandler(GroupTagEditor activity, Bitmap bitmap){
            this.activity= new  WeakReference<GroupTagEditor>(activity);
            this.bitmap=new WeakReference<>(bitmap);
            action = 0;
        }
        public WorkerHandler(){
            action=1;
        }
        public WorkerHandler(GroupTagEditor activity, int action) {
            this.activity = new WeakReference<GroupTagEditor>(activity);
            this.action = action;
        }
        @Override
        public void handleMessage(Message msg) {
            // Any exception, such as a null activity after it has been collected, is caught at the
            // end of this method and logged.
            try {
                Log.e("handler","called "+action);
                switch (action) {
                    case 0:
                        // Action 0: the label is changed only when an image path is known, so art
                        // found by the scan keeps the current label.
                        if(activity.get().imagePath!=null) {
                            activity.get().artText.setText(activity.get().imagePath);
                        }
                        activity.get().artIV.setImageBitmap(activity.get().artBitmap);
                        if(activity.get().artBitmap==null){
                            activity.get().removeArtTv.setVisibility(View.GONE);
                        }else{
                            activity.get().removeArtTv.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        try {
                            // Each adapter is notified in its own try, so one that is null or
                            // fails does not stop the others from refreshing.
                            LoadStaticFields.albumGridAdapter.notifyDataSetChanged();
                        }catch (Throwable e){
                            Log.e("",""+e);
                        }
                        try {
                            LoadStaticFields.artistGridAdapter.notifyDataSetChanged();
                        }catch (Throwable e){
                            Log.e("",""+e);
                        }
                        try {
                            LoadStaticFields.genreGridAdapter.notifyDataSetChanged();
                        }catch (Throwable e){
                            Log.e("",""+e);
                        }
                        try {
                            LoadStaticFields.artistListAdapter.notifyDataSetChanged();
                        }catch (Throwable e){
                            Log.e("",""+e);
                        }
                        try {
                            LoadStaticFields.albumListAdapter.notifyDataSetChanged();
                        }catch (Throwable e){
                            Log.e("",""+e);
                        }
                        try {
                            LoadStaticFields.genreListAdapter.notifyDataSetChanged();
                        }catch (Throwable e){
                            Log.e("",""+e);
                        }
                        try {
                            LoadStaticFields.directoryListAdapter.notifyDataSetChanged();
                        }catch (Throwable e){
                            Log.e("",""+e);
                        }
                        try {
                            LoadStaticFields.listAdapter.notifyDataSetChanged();
                        }catch (Throwable e){
                            Log.e("",""+e);
                        }
                        try {
                            SongListDisplayActivity.adapter.notifyDataSetChanged();
                        }catch (Throwable e){
                            Log.e("",""+e);
                        }
                        try {
                            SongListDisplayActivity.activity.setNewIntent();
                        }catch (Throwable e){
                            Log.e("Error display",""+e);
                        }
                        break;
                    case 2:
                        // Actions 2 and 3 both close the editor; they differ only in the toast
                        // text and type.
                        LoadStaticFields.getToast(activity.get().getApplicationContext(),2,"Something Went Wrong...",true).show();
                        activity.get().finish();
                        break;
                    case 3:
                        LoadStaticFields.getToast(activity.get().getApplicationContext(),0,"Tags changed",true).show();
                        activity.get().finish();
                        break;
                }
            } catch (Throwable e) {
              Log.e("handler error",""+e);
            }
        }
    }

    /**
     * Performs the editor's background work, and the constructor chosen sets the action. The
     * ImageView form gives 0 (art scan), the activity-and-number form gives the number passed (1
     * for the save), and the value form gives 2 (file tag writing). Action 2 holds the values,
     * paths and application context rather than the activity, so it keeps running after the editor
     * has finished.
     */
    static class WorkerThread extends Thread {
        private String album,artist,genre,year,storePath;
        private Bitmap bitmap;
        private WeakReference<GroupTagEditor> activity;
        private int action;
        private Context appContext;
        private ImageView artIV;
        private ArrayList<String> paths;
        public WorkerThread(ImageView iv,GroupTagEditor activity){
            this.artIV=iv;
            this.activity=new WeakReference<>(activity);
            action=0;
        }
        public WorkerThread(GroupTagEditor activity,int action) {
            this.action=action;
            this.activity = new WeakReference<>(activity);
        }
        public WorkerThread(String album,String artist,String genre,String year,Bitmap bitmap,String storePath,ArrayList<String>paths,Context appContext){
            this.album=album;
            this.artist=artist;
            this.genre=genre;
            this.year=year;
            this.paths=paths;
            this.bitmap=bitmap;
            this.storePath=storePath;
            this.appContext=appContext;
            this.action=2;
        }
        @Override
        public void run() {
            try {
                switch (action){
                    case 0:
                        // Action 0: paths are scanned in order at background priority, and the
                        // first file with art wins. When no file has art, no message is sent and
                        // the form keeps what it shows.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        GroupTagEditor activity = this.activity.get();
                        for(String path:activity.paths) {
                            Bitmap albumArt = LoadStaticFields.getAlbumArt(path);
                            if (albumArt != null) {
                                activity.artBitmap=albumArt;
                                activity.artHandler.obtainMessage().sendToTarget();
                                break;
                            }
                        }
                        break;
                    case 1: {
                        // Action 1: the form values are taken from the activity once, before any
                        // work, so later changes to those fields do not affect this save.
                        activity = this.activity.get();
                        Context appContext=this.activity.get().getApplicationContext();
                        ArrayList<String>paths=activity.paths;
                        String artist=activity.artist;
                        String album=activity.album;
                        String genre=activity.genre;
                        String year=activity.year;
                        // inProgress is set before the long work, so a configuration change during
                        // the save makes the new instance show only the wait screen.
                        activity.inProgress=true;
                        byte[]blob=null;
                        // The art is compressed once, and the same blob is used for every path.
                        if(activity.artBitmap!=null){
                            ByteArrayOutputStream bs=new ByteArrayOutputStream();
                            activity.artBitmap.compress(Bitmap.CompressFormat.PNG,100,bs);
                            blob=bs.toByteArray();
                        }
                        // All library and art rows are written through this one writable database.
                        // If opening it fails, the outer catch reports the failure through
                        // errorHandler.
                        MyDataBaseHelper helper=MyDataBaseHelper.getDBHelper(appContext,"songLists");
                        try {
                            SQLiteDatabase sqLiteDatabase=helper.getWritableDatabase();
                            for (String path : paths) {
                                // The old artist, album and genre are read before the maps change,
                                // because they locate the song's current group entries.
                                String oldArtist = LoadStaticFields.getArtist(path);
                                String oldAlbum = LoadStaticFields.getAlbum(path);
                                String oldGenre = LoadStaticFields.getGenre(path);
                                String title=LoadStaticFields.getTitle(path);
                                ContentValues contentValues=new ContentValues();
                                // A value counts as set only if something other than space
                                // characters remains. An empty field leaves that attribute of
                                // every song as it was.
                                if (artist != null && !artist.replace(" ", "").equals("")) {
                                    contentValues.put("artist", artist);
                                    // a failure at any step skips the remaining library updates for this song
                                    try {
                                        // songArtistMap and songArtistMapTitles keep parallel
                                        // lists per artist, so the path's index is removed from
                                        // both. Example: a path at index 3 of the old artist's
                                        // paths has its title at index 3 too. If the path is
                                        // missing, indexOf gives -1 and remove throws, which the
                                        // catch below handles.
                                        int position = LoadStaticFields.songArtistMap.get(oldArtist).indexOf(path);
                                        LoadStaticFields.songArtistMap.get(oldArtist).remove(position);
                                        LoadStaticFields.songArtistMapTitles.get(oldArtist).remove(position);
                                        try {
                                            // Each change sends a refresh to the main thread, so
                                            // the shared adapters redraw against the new lists.
                                            notifyHandler.obtainMessage().sendToTarget();
                                        } catch (Throwable e) {
                                            Log.e("", ""+e);
                                        }
                                        // A new name is appended and the list is rebuilt through a
                                        // TreeSet, which gives natural String order and drops
                                        // duplicates. That order is case-sensitive: adding alpha
                                        // to [Beta, Zed] yields [Beta, Zed, alpha].
                                        if (LoadStaticFields.artists.contains(artist)) {
                                            LoadStaticFields.songArtistMap.get(artist).add(path);
                                            LoadStaticFields.songArtistMapTitles.get(artist).add(title);
                                        } else {
                                            LoadStaticFields.artists.add(artist);
                                            LoadStaticFields.songArtistMap.put(artist, new ArrayList<String>());
                                            LoadStaticFields.songArtistMapTitles.put(artist, new ArrayList<String>());
                                            LoadStaticFields.songArtistMap.get(artist).add(path);
                                            LoadStaticFields.songArtistMapTitles.get(artist).add(title);
                                            Set<String> set = new TreeSet<String>();
                                            set.addAll(LoadStaticFields.artists);
                                            LoadStaticFields.artists.clear();
                                            LoadStaticFields.artists.addAll(set);
                                            set.clear();
                                        }
                                        try {
                                            notifyHandler.obtainMessage().sendToTarget();
                                        } catch (Throwable e) {
                                            Log.e("", ""+e);
                                        }
                                        // The old artist is removed once its last song has moved.
                                        // When the new artist equals the old one, the path is
                                        // removed and then added back to the same list, so its
                                        // size is never zero at this check.
                                        if (LoadStaticFields.songArtistMap.get(oldArtist).size() == 0) {
                                            LoadStaticFields.artists.remove(oldArtist);
                                            LoadStaticFields.songArtistMap.remove(oldArtist);
                                            LoadStaticFields.songArtistMapTitles.remove(oldArtist);
                                        }
                                        try {
                                            notifyHandler.obtainMessage().sendToTarget();
                                        } catch (Throwable e) {
                                            Log.e("", ""+e);
                                        }
                                    } catch (Throwable e) {
                                        Log.e("", ""+e);
                                    }
                                }
                                if (album != null && !album.replace(" ", "").equals("")) {
                                    contentValues.put("album", album);
                                    try {
                                        // The album lists follow the same parallel-list and
                                        // sorting rules as the artist lists above.
                                        int position = LoadStaticFields.songAlbumMap.get(oldAlbum).indexOf(path);
                                        LoadStaticFields.songAlbumMap.get(oldAlbum).remove(position);
                                        LoadStaticFields.songAlbumMapTitles.get(oldAlbum).remove(position);
                                        try {
                                            notifyHandler.obtainMessage().sendToTarget();
                                        } catch (Throwable e) {
                                            Log.e("", ""+e);
                                        }
                                        if (LoadStaticFields.albums.contains(album)) {
                                            LoadStaticFields.songAlbumMap.get(album).add(path);
                                            LoadStaticFields.songAlbumMapTitles.get(album).add(title);
                                        } else {
                                            LoadStaticFields.albums.add(album);
                                            LoadStaticFields.songAlbumMap.put(album, new ArrayList<String>());
                                            LoadStaticFields.songAlbumMapTitles.put(album, new ArrayList<String>());
                                            LoadStaticFields.songAlbumMap.get(album).add(path);
                                            LoadStaticFields.songAlbumMapTitles.get(album).add(title);
                                            Set<String> set = new TreeSet<String>();
                                            set.addAll(LoadStaticFields.albums);
                                            LoadStaticFields.albums.clear();
                                            LoadStaticFields.albums.addAll(set);
                                            set.clear();
                                        }
                                        try {
                                            notifyHandler.obtainMessage().sendToTarget();
                                        } catch (Throwable e) {
                                            Log.e("", ""+e);
                                        }
                                        // An album left with no songs also loses its cached art
                                        // entry.
                                        if (LoadStaticFields.songAlbumMap.get(oldAlbum).size() == 0) {
                                            LoadStaticFields.albums.remove(oldAlbum);
                                            LoadStaticFields.songAlbumMap.remove(oldAlbum);
                                            LoadStaticFields.songAlbumMapTitles.remove(oldAlbum);
                                            try {
                                                LoadStaticFields.artMap.remove(oldAlbum);
                                            } catch (Throwable e) {
                                                Log.e("", ""+e);
                                            }
                                        }
                                        // New art goes into the in-memory cache under the new
                                        // album name, and the cache is created if needed; the name
                                        // also leaves noArtAlbums. This runs once per path, so
                                        // saving ten songs of one album updates the same cache
                                        // entry and albumArts row ten times.
                                        if (blob != null && blob.length > 0) {
                                            if (LoadStaticFields.artMap == null) {
                                                LoadStaticFields.artMap = LoadStaticFields.getLruCache();
                                            }
                                            LoadStaticFields.artMap.put(album, activity.artBitmap);
                                            if (LoadStaticFields.noArtAlbums != null && LoadStaticFields.noArtAlbums.contains(album)) {
                                                LoadStaticFields.noArtAlbums.remove(album);
                                            }
                                            try {
                                                // The albumArts row is looked up by album name, then
                                                // updated if present or inserted otherwise. The
                                                // nullColumnHack argument of insert is used only
                                                // when the values are empty, which never happens
                                                // here.
                                                Cursor cursor = sqLiteDatabase.query("albumArts", new String[]{"album"}, "album =?", new String[]{album}, null, null, null);
                                                if (cursor.moveToFirst()) {
                                                    ContentValues contentValues1 = new ContentValues();
                                                    contentValues1.put("albumArt", blob);
                                                    sqLiteDatabase.update("albumArts", contentValues1, "album =?", new String[]{album});
                                                } else {
                                                    ContentValues contentValues1 = new ContentValues();
                                                    contentValues1.put("album", album);
                                                    contentValues1.put("albumArt", blob);
                                                    sqLiteDatabase.insert("albumArts", "false", contentValues1);
                                                }
                                                cursor.close();
                                            } catch (Throwable e) {
                                                Log.e("", ""+e);
                                            }
                                        }
                                        try {
                                            notifyHandler.obtainMessage().sendToTarget();
                                        } catch (Throwable e) {
                                            Log.e("", ""+e);
                                        }
                                    } catch (Throwable e) {
                                        Log.e("", ""+e);
                                    }
                                } else if (blob != null && blob.length > 0) {
                                    // album unchanged: store the new art under the current album
                                    if (LoadStaticFields.artMap == null) {
                                        LoadStaticFields.artMap = LoadStaticFields.getLruCache();
                                    }
                                    LoadStaticFields.artMap.put(oldAlbum, activity.artBitmap);
                                    if (LoadStaticFields.noArtAlbums != null && LoadStaticFields.noArtAlbums.contains(oldAlbum)) {
                                        LoadStaticFields.noArtAlbums.remove(oldAlbum);
                                    }
                                    try {
                                        // Same lookup-then-update-or-insert as in the album
                                        // branch, but keyed by the song's current album.
                                        Cursor cursor = sqLiteDatabase.query("albumArts", new String[]{"album"}, "album =?", new String[]{oldAlbum}, null, null, null);
                                        if (cursor.moveToFirst()) {
                                            ContentValues contentValues1 = new ContentValues();
                                            contentValues1.put("albumArt", blob);
                                            sqLiteDatabase.update("albumArts", contentValues1, "album =?", new String[]{oldAlbum});
                                        } else {
                                            ContentValues contentValues1 = new ContentValues();
                                            contentValues1.put("album", oldAlbum);
                                            contentValues1.put("albumArt", blob);
                                            sqLiteDatabase.insert("albumArts", "false", contentValues1);
                                        }
                                        cursor.close();
                                    } catch (Throwable e) {
                                        Log.e("", ""+e);
                                    }
                                }
                                // The genre lists follow the artist rules; genre has no art
                                // handling.
                                if (genre != null && !genre.replace(" ", "").equals("")) {
                                    contentValues.put("genre", genre);
                                    try {
                                        int position = LoadStaticFields.songGenreMap.get(oldGenre).indexOf(path);
                                        LoadStaticFields.songGenreMap.get(oldGenre).remove(position);
                                        LoadStaticFields.songGenreMapTitles.get(oldGenre).remove(position);
                                        try {
                                            notifyHandler.obtainMessage().sendToTarget();
                                        } catch (Throwable e) {
                                            Log.e("", ""+e);
                                        }
                                        if (LoadStaticFields.genres.contains(genre)) {
                                            LoadStaticFields.songGenreMap.get(genre).add(path);
                                            LoadStaticFields.songGenreMapTitles.get(genre).add(title);
                                        } else {
                                            LoadStaticFields.genres.add(genre);
                                            LoadStaticFields.songGenreMap.put(genre, new ArrayList<String>());
                                            LoadStaticFields.songGenreMapTitles.put(genre, new ArrayList<String>());
                                            LoadStaticFields.songGenreMap.get(genre).add(path);
                                            LoadStaticFields.songGenreMapTitles.get(genre).add(title);
                                            Set<String> set = new TreeSet<String>();
                                            set.addAll(LoadStaticFields.genres);
                                            LoadStaticFields.genres.clear();
                                            LoadStaticFields.genres.addAll(set);
                                            set.clear();
                                        }
                                        try {
                                            notifyHandler.obtainMessage().sendToTarget();
                                        } catch (Throwable e) {
                                            Log.e("", ""+e);
                                        }
                                        if (LoadStaticFields.songGenreMap.get(oldGenre).size() == 0) {
                                            LoadStaticFields.genres.remove(oldGenre);
                                            LoadStaticFields.songGenreMap.remove(oldGenre);
                                            LoadStaticFields.songGenreMapTitles.remove(oldGenre);
                                        }
                                        try {
                                            notifyHandler.obtainMessage().sendToTarget();
                                        } catch (Throwable e) {
                                            Log.e("", ""+e);
                                        }
                                    } catch (Throwable e) {
                                        Log.e("", ""+e);
                                    }
                                }
                                // The art blob is also stored in each song's own allSongs row.
                                if (blob != null && blob.length > 0) {
                                    contentValues.put("albumArt", blob);
                                }

                                try {
                                    // The year is not part of these values; it reaches only the
                                    // files. When nothing was entered and there is no art,
                                    // contentValues is empty and SQLiteDatabase.update rejects it
                                    // with IllegalArgumentException. The catch logs that and moves
                                    // on to the next path.
                                    sqLiteDatabase.update("allSongs", contentValues, "songPath =?", new String[]{path});
                                } catch (Throwable e) {
                                    Log.e("update tags "+path, e + "");
                                }
                            }
                            // A final refresh runs after all paths. Then the success message
                            // finishes the editor while the file writing started below continues.
                            try {
                                notifyHandler.obtainMessage().sendToTarget();
                            } catch (Throwable e) {
                                Log.e("", ""+e);
                            }
                            try {
                                activity.inProgress=false;
                                activity.successHandler.obtainMessage().sendToTarget();
                            } catch (Throwable e) {
                                Log.e("", ""+e);
                            }
                            // the library is updated; the files themselves are tagged in the background
                            new WorkerThread(album,artist,genre,year,activity.artBitmap,activity.getFilesDir().getAbsolutePath(),paths,appContext).start();
                        } catch (Throwable e) {
                            // A failure outside the per-song catches, such as failing to open the
                            // database, ends the save with the failure toast, and no files are
                            // tagged.
                            try {
                                activity.errorHandler.obtainMessage().sendToTarget();
                            } catch (Throwable e1) {
                                Log.e("", ""+e1);
                            }
                        }
                        break;
                    }
                    // Action 2: writes the tags into the audio files, one path at a time.
                    case 2:
                        try {
                            if (paths != null && paths.size() != 0) {
                                File file = null;
                                if (Build.VERSION.SDK_INT >= 21) {
                                    // On API 21 and above, the first app-specific external
                                    // directory that exists and is readable becomes the scratch
                                    // location for copies of secondary-storage files. If there is
                                    // none, file stays null and those files are opened by their
                                    // plain path.
                                    File[] externalFileDirs = appContext.getExternalFilesDirs("external");
                                    for (File exDir : externalFileDirs) {
                                        if (exDir != null) {
                                            if (exDir.exists() && exDir.canRead()) {
                                                file = exDir;
                                                break;
                                            }
                                        }
                                    }
                                }
                                for (String path : paths) {
                                    Log.e("tag", "commencing :" + path);
                                    DocumentFile pathDf= null;
                                    // harmFile is the file jaudiotagger reads and writes. It is
                                    // the original path unless a secondary-storage copy replaces
                                    // it below.
                                    File harmFile=new File(path);
                                    boolean fileCreated = false;
                                    if(Build.VERSION.SDK_INT>=21&&file!=null){
                                        String[] allRoots = LoadStaticFields.getSecondaryStorageLocations(appContext);
                                        if (MyFileTools.isFileOnSecondaryStorage(path, allRoots)) {
                                            String diskNode = MyFileTools.getDiskNodeFromPath(path, allRoots);
                                            // relPath is the path below its storage root. If
                                            // getRootPath returns R, the path R/Music/a.mp3 gives
                                            // Music/a.mp3, which getDocumentFileFromPath then
                                            // resolves inside the granted tree.
                                            String relPath=path.replace(MyFileTools.getRootPath(path,allRoots)+"/","");
                                            String root="content://com.android.externalstorage.documents/tree/"+diskNode+"%";
                                            List<UriPermission>perms=appContext.getContentResolver().getPersistedUriPermissions();
                                            // The grant test matches the one in onCreate, and the
                                            // first matching grant is used.
                                            for(UriPermission perm:perms){
                                                Uri treeUri=perm.getUri();
                                                if(treeUri.toString().startsWith(root)){
                                                    String remaining=treeUri.toString().replace(root,"");
                                                    if(remaining.length()<3){
                                                        DocumentFile df=DocumentFile.fromTreeUri(appContext,treeUri);
                                                        pathDf=MyFileTools.getDocumentFileFromPath(relPath,df);
                                                        Log.e("uri check","path df"+(pathDf!=null?pathDf.getUri().toString():"null"));
                                                        break;
                                                    }
                                                }
                                            }
                                            // When no document could be resolved, harmFile remains
                                            // the original path.
                                            if (pathDf != null) {
                                                // secondary storage files are edited through a local copy
                                                File destFile=new File(file.getAbsolutePath() + "/" + harmFile.getName());
                                                // A scratch file of that name left from an earlier
                                                // pass is stale, so it is deleted and made anew.
                                                if (!destFile.exists() || destFile.delete()) {
                                                    // Exceptions from creating or copying the scratch
                                                    // file are not caught per song. They reach the catch
                                                    // at the end of this case and end the loop, so the
                                                    // remaining paths are not tagged.
                                                    fileCreated = destFile.createNewFile();
                                                }
                                                // The content is copied in only when this pass
                                                // created the scratch file; otherwise the later
                                                // copy-back is skipped.
                                                if (fileCreated) {
                                                    try (FileInputStream sourceStream = (FileInputStream)appContext
                                                            .getContentResolver().openInputStream(pathDf.getUri());
                                                         FileOutputStream destStream = new FileOutputStream(destFile)) {
                                                        FileChannel source = sourceStream.getChannel();
                                                        FileChannel dest = destStream.getChannel();
                                                        // transferFrom copies from position 0 up to the
                                                        // source's size in bytes.
                                                        dest.transferFrom(source, 0, source.size());
                                                    }

                                                }
                                                harmFile=destFile;
                                            }else{
                                                Log.e("pathDf","null");
                                            }
                                        }
                                    }
                                    try {
                                        // A tag that is missing or cannot be read is replaced by a
                                        // new, empty ID3 v2.4 tag.
                                        AudioFile audioFile = AudioFileIO.read(harmFile);
                                        Tag tag=null;
                                        try {
                                            tag = audioFile.getTag();
                                        } catch (Throwable e) {
                                        }
                                        if (tag == null) {
                                            Log.e("tag", "creating");
                                            audioFile.setTag(new ID3v24Tag());
                                            tag = audioFile.getTag();
                                        }
                                        if (tag != null) {
                                            Log.e("tag", "tag object created+ " + tag.getFieldCount());
                                            // Any other tag type is converted to ID3 v2.4. For
                                            // each FieldKey the first non-blank value is copied,
                                            // and for cover art the first artwork. Keys that fail
                                            // are logged and skipped, and only the first value of
                                            // a multi-value field survives.
                                            if (!(tag instanceof ID3v24Tag)) {

                                                ID3v24Tag newTag = new ID3v24Tag();
                                                for (FieldKey fieldKey : FieldKey.values()) {
                                                    try {
                                                        if (fieldKey == FieldKey.COVER_ART) {
                                                            newTag.addField(tag.getFirstArtwork());
                                                        } else {
                                                            String currentTag = tag.getFirst(fieldKey);
                                                            if (!(currentTag == null || currentTag.trim().equals(""))) {
                                                                newTag.addField(fieldKey, currentTag);
                                                            }
                                                        }
                                                    }catch (Throwable e){
                                                        Log.e("reading",fieldKey.toString()+e);
                                                    }
                                                }
                                                audioFile.setTag(newTag);
                                                tag=audioFile.getTag();
                                            }
                                            // For each entered value, the field is added when
                                            // getFirst returns null and set otherwise. A blank
                                            // entry leaves the file's value as it is.
                                            if (artist != null && !artist.replace(" ", "").equals("")) {
                                                String currentValue = null;
                                                try {
                                                    currentValue = tag.getFirst(FieldKey.ARTIST);
                                                } catch (Throwable e) {

                                                }
                                                if (currentValue == null) {
                                                    try {
                                                        tag.addField(FieldKey.ARTIST, this.artist);
                                                    } catch (Throwable e) {
                                                        Log.e("add field artist", "" + path);
                                                    }
                                                } else {
                                                    try {
                                                        tag.setField(FieldKey.ARTIST, this.artist);
                                                    } catch (Throwable e) {
                                                        Log.e("set field artist", "" + path);
                                                    }
                                                }
                                            }
                                            Log.e("tag", "artist created");
                                            Log.e("tag", "artist check " + tag.getFirst(FieldKey.ARTIST));
                                            Log.e("tag", "getting to album " + this.album);
                                            if (this.album != null && !this.album.replace(" ", "").equals("")) {
                                                Log.e("tag", "trying to set album");
                                                String currentAlbum = null;
                                                try {
                                                    currentAlbum = tag.getFirst(FieldKey.ALBUM);
                                                } catch (Throwable e) {
                                                }
                                                Log.e("tag", "t :" + currentAlbum);
                                                if (currentAlbum == null) {
                                                    try {
                                                        tag.addField(FieldKey.ALBUM, this.album);
                                                    } catch (Throwable e) {
                                                        Log.e("add field album", "" + path);
                                                    }
                                                } else {
                                                    try {
                                                        tag.setField(FieldKey.ALBUM, this.album);
                                                    } catch (Throwable e) {
                                                        Log.e("set field album", "" + path);
                                                    }
                                                }
                                            }
                                            Log.e("tag", "album created");
                                            Log.e("tag", "album check :" + tag.getFirst(FieldKey.ALBUM));
                                            if (this.genre != null && !this.genre.replace(" ", "").equals("")) {
                                                String currentValue = null;
                                                try {
                                                    currentValue = tag.getFirst(FieldKey.GENRE);
                                                } catch (Throwable e) {
                                                }
                                                if (currentValue == null) {
                                                    try {
                                                        tag.addField(FieldKey.GENRE, this.genre);
                                                        Log.e("field", "add genre");
                                                    } catch (Throwable e) {
                                                        Log.e("add field genre", "" + path);
                                                    }
                                                } else {
                                                    try {
                                                        tag.setField(FieldKey.GENRE, this.genre);
                                                        Log.e("field", "set genre :" + tag.getFirst(FieldKey.GENRE).equals("") + " " + this.genre);
                                                    } catch (Throwable e) {
                                                        Log.e("set field genre", "" + path);
                                                    }
                                                }
                                            }
                                            Log.e("tag", "genre created");
                                            Log.e("tag", "genre check :" + tag.getFirst(FieldKey.GENRE));
                                            if (this.year != null && !this.year.replace(" ", "").equals("")) {
                                                String currentValue = null;
                                                try {
                                                    currentValue = tag.getFirst(FieldKey.YEAR);
                                                } catch (Throwable e) {
                                                }
                                                if (currentValue == null) {
                                                    try {
                                                        tag.addField(FieldKey.YEAR, this.year);
                                                    } catch (Throwable e) {
                                                        Log.e("add field year", "" + path);
                                                    }
                                                } else {
                                                    try {
                                                        tag.setField(FieldKey.YEAR, this.year);
                                                    } catch (Throwable e) {
                                                        Log.e("set field year", "" + path);
                                                    }
                                                }
                                            }
                                            // New art is written to a fixed bitmap.png in the
                                            // app's files directory so that ArtworkFactory can
                                            // read it from disk. When the tag already has art,
                                            // that art is deleted first, so the tag keeps one
                                            // image. The PNG file is removed again after each
                                            // song.
                                            File picFile = null;
                                            if (this.bitmap != null && storePath != null) {
                                                if (tag.hasField(FieldKey.COVER_ART)) {
                                                    try {
                                                        picFile = new File(this.storePath + "/bitmap.png");
                                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                                        this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                        picFile.createNewFile();
                                                        FileOutputStream fo = new FileOutputStream(picFile);
                                                        fo.write(out.toByteArray());
                                                        fo.flush();
                                                        fo.close();
                                                        out.close();
                                                        tag.deleteArtworkField();
                                                        tag.addField(ArtworkFactory.createArtworkFromFile(picFile));
                                                    } catch (Throwable e) {
                                                        Log.e("art error", "" + e);
                                                    }
                                                } else {
                                                    try {
                                                        picFile = new File(this.storePath+"/bitmap.png");
                                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                                        this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                        picFile.createNewFile();
                                                        FileOutputStream fo = new FileOutputStream(picFile);
                                                        fo.write(out.toByteArray());
                                                        fo.flush();
                                                        fo.close();
                                                        out.close();
                                                        tag.addField(ArtworkFactory.createArtworkFromFile(picFile));
                                                    } catch (Throwable e) {
                                                        Log.e("art error", "" + e);
                                                    }
                                                }
                                            }
                                            Log.e("before writing", tag.getFirst(FieldKey.ARTIST) + " " + tag.getFirst(FieldKey.ALBUM) + " " + tag.getFirst(FieldKey.GENRE));
                                            try {
                                                // A failed write is logged, and the steps below
                                                // still run.
                                                AudioFileIO.write(audioFile);
                                            } catch (Throwable e) {
                                                Log.e("couldn't write " + path, e + "");
                                            }
                                            // The copy-back happens only when this pass created
                                            // the scratch copy, and the copy is deleted
                                            // afterwards.
                                            if(pathDf!=null&&fileCreated){
                                                // copy the edited local copy back to secondary storage
                                                try{
                                                    try(FileInputStream sourceStream=new FileInputStream(harmFile);
                                                        FileOutputStream destStream=(FileOutputStream)appContext.getContentResolver()
                                                            .openOutputStream(pathDf.getUri())){
                                                        FileChannel source=sourceStream.getChannel();
                                                        FileChannel dest =destStream.getChannel();
                                                        dest.transferFrom(source,0,source.size());
                                                    }
                                                    Log.e("dup file",""+harmFile.delete());
                                                }catch (Throwable e){
                                                    Log.e("re set",""+e);
                                                }
                                            }
                                            if (picFile != null) {
                                                if (picFile.exists()) {
                                                    try {
                                                        picFile.delete();
                                                    } catch (Throwable e) {
                                                        Log.e("file delete", "" + e);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Throwable e) {
                                        Log.e("Uncaught ", harmFile.getAbsolutePath()+" "+e);
                                        if(pathDf!=null){
                                            try{
                                                harmFile.delete();
                                            }catch (Throwable e1){
                                                Log.e("harm file delete",""+e1);
                                            }
                                        }
                                    }
                                }
                            }
                        }catch (Throwable e){
                            Log.e("Unhandled exception", "" + e);
                        }
                        break;
                }
            }catch (Throwable error){
                Log.e("severe error",""+error);
            }
        }
    }
}
