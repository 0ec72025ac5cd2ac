/*
 * Edits the tags of one audio file whose path arrives in the launching intent, and keeps the app's
 * in-memory library lists, its SQLite tables and the player screens in step with the new values.
 * onCreate checks that the file exists and, for a file on a secondary volume, that a persisted
 * document-tree grant covers it; continueEditing then builds the form with the current values as
 * hints. Picking new art goes through onActivityResult, ResultThread and ResultHandler, which
 * leave the image in the static fields bitmap1, byteArray and createdFile. Done calls makeChanges,
 * whose MakeChangesThread writes tags and tables and reports back through EditNotifyingHandler or
 * NoMemoryHandler. Because the static fields outlive any one instance, fresh starts and onDestroy
 * reset them.
 */
package com.sollevel.malith.naginimusic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * Worker threads and handlers are static nested classes that hold the activity only through a
 * WeakReference; each dereferences it with activity.get() and relies on a surrounding catch when
 * the activity is gone. The picked-art state lives in static fields so that the handlers and the
 * save thread can reach it without an instance.
 */
public class SongTagEditorActivity extends AppCompatActivity {

    /**
     * The four auto-complete fields get suggestion adapters filled from copies of the library's
     * title, artist, album and genre lists; the three plain fields take free text that makeChanges
     * parses.
     */
    AppCompatAutoCompleteTextView etTitle, etArtist, etAlbum, etGenre;
    EditText etTrackNumber, etDiscNumber, etYear;
    AppCompatImageView oldImageView;
    RelativeLayout headerLayout;
    /**
     * Values the library holds for path when the form is built; they appear as hints and replace
     * any field the user leaves blank or unparsable.
     */
    String oldTitle, oldArtist, oldAlbum, oldGenre, oldYear;
    int oldTrackNumber, oldDiscNo;
    /**
     * Copied from the form on the UI thread in makeChanges, before the layout is swapped, and read
     * from there by the save thread.
     */
    String newTitle, newArtist, newAlbum, newGenre, newYear;
    /**
     * Set to -1 when the field text is not an integer, which the save thread treats as keep the
     * old number.
     */
    int newTrackNumber, newDiscNo;
    /**
     * path comes from the intent extra and is the key for every library list, map and table row
     * touched here; selectedAlbumArtPath is the image source shown as the art picker's hint.
     */
    String path, selectedAlbumArtPath;
    /**
     * bitmap1 holds the newly chosen art after resizing, and oldBitmap the art found for path by
     * BackgroundArtThread; both are static, so a re-created instance can show them again.
     */
    static Bitmap bitmap1, oldBitmap, bitmap;
    /**
     * True from the moment ResultThread starts decoding until ResultHandler has finished storing
     * the image; the Done button asks for confirmation while it is set.
     */
    static boolean inProgress;
    /**
     * PNG encoding of bitmap1, stored in the albumArt columns by the save thread.
     */
    static byte byteArray[];
    /**
     * Raw pixel copy of bitmap1 filled by ResultHandler and cleared together with the other art
     * fields.
     */
    static ByteBuffer byteBuffer;
    /**
     * The PNG file bitmap.png in the app's files directory, written from bitmap1; the save thread
     * builds tag artwork from it, and its art step runs only when this is set and readable.
     */
    static File createdFile;
    /**
     * Result URI of the last image pick, read again by ResultHandler to derive the hint text and
     * selectedAlbumArtPath.
     */
    static Uri uri;
    /**
     * Views shared with the static handlers; continueEditing rebinds them on each layout
     * inflation.
     */
    static ImageView albumArtSelected;
    static TextView pickArt;
    /**
     * Passed back to the main screen, along with the two positions, when the library view is
     * refreshed after a save.
     */
    String view;
    /**
     * hasPermission and rootDf describe a document-tree grant for the secondary volume holding
     * path; MakeChangesThread copies both and uses them to decide whether to edit a temporary
     * copy.
     */
    boolean hasPermission = false;
    /**
     * discRoot names the volume inside tree URIs, and rootPath is the file-system prefix removed
     * from path to get the document's relative path inside rootDf.
     */
    String discRoot, rootPath;
    DocumentFile rootDf;
    int childPosition = 0, groupPosition = 0;
    /**
     * All handlers are created on the UI thread, so messages sent to them from worker threads are
     * handled there.
     */
    private BackgroundHandler backgroundHandler;
    private ResultHandler continueHandler, errorHandler;
    private EditNotifyingHandler handler, notifyGrid;
    private NoMemoryHandler noMemoryHandler;
    private boolean shouldRunAsync = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is loaded and applied before any layout is inflated; setTheme after
        // setContentView would not restyle views already created.
        Themes.loadTheme(getApplicationContext());
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The path extra is required; without it new File(null) throws a NullPointerException.
        path = getIntent().getStringExtra("path");
        File file = new File(path);
        // A missing file ends the activity at once; the return keeps continueEditing from running
        // on a finishing activity.
        if (!file.exists()) {
            LoadStaticFields.getToast(SongTagEditorActivity.this, 2, "File Not Available", true).show();
            finish();
            return;
        }
        // On a fresh launch, static art left by an earlier editor instance is dropped; on
        // re-creation it is kept so an image picked before rotation is still shown.
        if (savedInstanceState == null) {
            bitmap1 = null;
            bitmap = null;
            byteArray = null;
            byteBuffer = null;
        }
        // These extras matter only after a save, when they tell the main screen which list and row
        // to refresh.
        view = getIntent().getStringExtra("view");
        childPosition = getIntent().getIntExtra("childPosition", 0);
        groupPosition = getIntent().getIntExtra("groupPosition", 0);
        // The volume check runs on API 18 and up; a path matching none of the secondary locations
        // goes straight to continueEditing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String secLocations[] = LoadStaticFields.getSecondaryStorageLocations(getApplicationContext());
            if (secLocations != null && secLocations.length > 0) {
                for (String secPath :
                        secLocations) {
                    // A path under a secondary location can only be written on API 21 and up
                    // through a document-tree grant; older versions show a toast and break out to
                    // the normal edit.
                    if (path.startsWith(secPath)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            discRoot = MyFileTools.getDiskNodeFromPath(path, secLocations);
                            rootPath = MyFileTools.getRootPath(path, secLocations);
                            // Only grants already persisted by this app are examined, so a grant
                            // taken in an earlier session is reused without asking again.
                            List<UriPermission> takenUriPermissions = getContentResolver().getPersistedUriPermissions();
                            for (UriPermission uriPermission :
                                    takenUriPermissions) {
                                Uri uri = uriPermission.getUri();
                                // A grant matches when its URI starts with the tree prefix,
                                // discRoot and a percent sign, and fewer than three characters
                                // follow. For example, with discRoot 1A2B-3C4D a root grant ending
                                // in 1A2B-3C4D%3A leaves 3A, length 2, and matches, while a
                                // subfolder grant ending in 1A2B-3C4D%3AMusic leaves 3AMusic and
                                // does not.
                                String templePath = "content://com.android.externalstorage.documents/tree/" + discRoot + "%";
                                if (uri.toString().startsWith(templePath) && uri.toString().replace(templePath, "").length() < 3) {
                                    hasPermission = true;
                                    rootDf = DocumentFile.fromTreeUri(getApplicationContext(), uriPermission.getUri());
                                    // The first matching grant is used; the break stops the scan.
                                    break;
                                }
                            }
                            // No grant was found: the dialog explains the need, and the return
                            // leaves the form unbuilt until onActivityResult receives the tree
                            // under request code 36.
                            if (!hasPermission) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SongTagEditorActivity.this, Themes.ALERT_DIALOG_STYLE));
                                builder.setMessage("Editing files on a secondary storage device requires you to provide necessary permission. Select the root folder of the secondary storage device in the next window.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Recorded so the dismiss listener, which also runs after
                                        // this button, does not finish the activity while the tree
                                        // picker opens.
                                        isOkClicked = true;
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        startActivityForResult(intent, 36);
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                // Back, a tap outside or Cancel dismisses without OK, and any of
                                // them ends the editor.
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (!isOkClicked) {
                                            finish();
                                        }
                                    }
                                });
                                builder.show();
                                return;
                            } else {
                                continueEditing(savedInstanceState);
                            }
                        } else {
                            // On API 18 to 20 there is no tree access; the loop ends and the form
                            // opens anyway.
                            LoadStaticFields.getToast(SongTagEditorActivity.this, 2, "Files On Removable Storage Cannot Be Edited . Only the library will be updated.", true).show();
                            break;
                        }
                    }
                }
            }
        }
        continueEditing(savedInstanceState);
    }

    /**
     * Builds the form and starts loading the current art; called from onCreate and, after a tree
     * grant, from onActivityResult with a null bundle so it behaves as a fresh start.
     */
    private void continueEditing(Bundle savedInstanceState) {
        // The editor goes on only when LoadStaticFields.status is 1 or the player service status
        // is nonzero; otherwise it shows a toast and finishes before any view is set.
        if (LoadStaticFields.status != 1 && MusicPlayerService.playerStatus == 0) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "Invalid Environment", false).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_audio_edit);
        findViewById(R.id.root).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        AppCompatButton done = findViewById(R.id.doneButton);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.scale_fast));
                // While inProgress is set the image is still being decoded or stored; Save Now
                // goes ahead with whatever createdFile and byteArray hold at that moment, so the
                // new art is included only if ResultHandler has already finished.
                if (!inProgress) {
                    makeChanges();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(v.getContext(), Themes.ALERT_DIALOG_STYLE));
                    builder.setMessage("Album art still being processed.");
                    // A null listener makes Wait only close the dialog and leave the form open.
                    builder.setPositiveButton("Wait", null);
                    builder.setNegativeButton("Save Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            makeChanges();
                        }
                    });
                    builder.show();
                }
            }
        });
        pickArt = findViewById(R.id.pickArt);
        pickArt.setHintTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
        pickArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(v.getContext(), Themes.LIST_POPUP_STYLE), v);
                Menu menu = popupMenu.getMenu();
                // Item ids 0 and 1 select the branch in the switch below.
                menu.add(0, 0, 1, "Select a stored image");
                menu.add(0, 1, 1, "Retrieve from internet");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0: {
                                // The chooser offers GET_CONTENT apps and, as an extra initial
                                // intent, the media store picker; either result returns under
                                // request code 34.
                                Intent a = new Intent(Intent.ACTION_GET_CONTENT);
                                a.setType("image/*");
                                Intent b = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                b.setType("image/*");

                                Intent chooserIntent = Intent.createChooser(a, "Select Image");
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{b});

                                startActivityForResult(chooserIntent, 34);
                                break;
                            }
                            case 1:
                                // The retriever receives the path and whatever artist and album
                                // are typed now, not the saved values; its result returns under
                                // request code 35.
                                Intent intent = new Intent(getApplicationContext(), AlbumArtRetrieverActivity.class)
                                        .putExtra("path", path)
                                        .putExtra("artistFromEditText", etArtist.getText().toString())
                                        .putExtra("albumFromEditText", etAlbum.getText().toString());
                                startActivityForResult(intent, 35);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        if (selectedAlbumArtPath != null) {
            pickArt.setHint(selectedAlbumArtPath);
        }
        albumArtSelected = findViewById(R.id.albumArtCurrent);
        // bitmap1 is static, so after a re-creation the picked art reappears; on a fresh start
        // onCreate has already set it to null.
        if (bitmap1 != null) {
            albumArtSelected.setImageBitmap(bitmap1);
        }

        // Tapping the preview opens the same source menu as the picker text.
        albumArtSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickArt.callOnClick();
            }
        });
        // A fresh start, including the null bundle passed after a tree grant, discards all art
        // state and deletes a bitmap.png left by an earlier session, so a stale image cannot be
        // saved into this file's tags.
        if (savedInstanceState == null) {
            oldBitmap = null;
            bitmap1 = null;
            bitmap = null;
            selectedAlbumArtPath = null;
            byteBuffer = null;
            if (createdFile != null && createdFile.exists() && createdFile.canWrite()) {
                createdFile.delete();
            }
            createdFile = null;
            byteArray = null;
        }

        headerLayout = findViewById(R.id.infoItemRoot);
        oldImageView = findViewById(R.id.albumArtOld);
        // oldBitmap is non-null here only when an instance is re-created after BackgroundArtThread
        // loaded it; it is shown at once and then cleared, and the thread started below loads it
        // again if no art was picked.
        if (oldBitmap != null) {
            ((View) oldImageView.getParent()).setVisibility(View.VISIBLE);
            // The header background is the art shrunk to 10 by 10 pixels and stretched by the
            // drawable to fill the header, giving a blurred tint of its colours.
            headerLayout.setBackground(new BitmapDrawable(getApplicationContext().getResources(), Bitmap.createScaledBitmap(oldBitmap, 10, 10, true)));
            oldImageView.setImageBitmap(oldBitmap);
            oldBitmap = null;
        } else {
            ((View) oldImageView.getParent()).setVisibility(View.GONE);
        }
        // The handler must exist before the thread starts, since the thread posts to
        // backgroundHandler as soon as the art is read.
        backgroundHandler = new BackgroundHandler(this);
        BackgroundArtThread backgroundArtThread = new BackgroundArtThread(this);
        backgroundArtThread.start();
        // Current values are looked up by path; they become the hints below and the fallbacks the
        // save thread uses for blank fields.
        oldTitle = LoadStaticFields.getTitle(path);
        oldArtist = LoadStaticFields.getArtist(path);
        oldAlbum = LoadStaticFields.getAlbum(path);
        oldGenre = LoadStaticFields.getGenre(path);
        oldTrackNumber = LoadStaticFields.getTrackNo(path);
        oldDiscNo = LoadStaticFields.getDiscNo(path);
        oldYear = LoadStaticFields.getYear(path);
        etTitle = findViewById(R.id.editTitle);
        etArtist = findViewById(R.id.editArtist);
        etAlbum = findViewById(R.id.editAlbum);
        etGenre = findViewById(R.id.editGenre);
        etTrackNumber = findViewById(R.id.editTrackNumber);
        etDiscNumber = findViewById(R.id.editDiscNumber);
        etYear = findViewById(R.id.editYear);
        // The adapters get their own ArrayList copies, so adding or removing suggestions cannot
        // alter the library's lists, which the save thread edits.
        List<String> titleSuggestions = new ArrayList<>(), artistSuggestions = new ArrayList<>(), albumSuggestions = new ArrayList<>(), genreSuggestions = new ArrayList<>();
        if (LoadStaticFields.songsTitles != null) {
            titleSuggestions.addAll(LoadStaticFields.songsTitles);
        }
        if (LoadStaticFields.artists != null) {
            artistSuggestions.addAll(LoadStaticFields.artists);
        }
        if (LoadStaticFields.albums != null) {
            albumSuggestions.addAll(LoadStaticFields.albums);
        }
        if (LoadStaticFields.genres != null) {
            genreSuggestions.addAll(LoadStaticFields.genres);
        }
        SuggestionsAdapter titleAdapter = new SuggestionsAdapter(SongTagEditorActivity.this, titleSuggestions);
        SuggestionsAdapter artistsAdapter = new SuggestionsAdapter(SongTagEditorActivity.this, artistSuggestions);
        SuggestionsAdapter albumsAdapter = new SuggestionsAdapter(SongTagEditorActivity.this, albumSuggestions);
        SuggestionsAdapter genresAdapter = new SuggestionsAdapter(SongTagEditorActivity.this, genreSuggestions);
        etTitle.setAdapter(titleAdapter);
        etArtist.setAdapter(artistsAdapter);
        etAlbum.setAdapter(albumsAdapter);
        etGenre.setAdapter(genresAdapter);
        // Hints rather than text: an untouched field stays empty, and an empty field keeps its old
        // value when saved.
        etTitle.setHint(oldTitle);
        etArtist.setHint(oldArtist);
        etAlbum.setHint(oldAlbum);
        etGenre.setHint(oldGenre);
        etTrackNumber.setHint(oldTrackNumber + "");
        etYear.setHint(oldYear);
        etDiscNumber.setHint(oldDiscNo + "");
    }

    /**
     * Collects the form values on the UI thread, swaps in a progress layout and starts
     * MakeChangesThread; the progress layout removes the Done button, so one save runs per visit
     * to the form.
     */
    public void makeChanges() {
        // The three handlers are created here on the UI thread, so the save thread's messages for
        // low space, completion and grid refresh run there.
        noMemoryHandler = new NoMemoryHandler(SongTagEditorActivity.this);
        handler = new EditNotifyingHandler(SongTagEditorActivity.this, false);
        notifyGrid = new EditNotifyingHandler(SongTagEditorActivity.this, true);
        newTitle = etTitle.getText().toString();
        newArtist = etArtist.getText().toString();
        newAlbum = etAlbum.getText().toString();
        newGenre = etGenre.getText().toString();
        // An empty or non-numeric entry throws NumberFormatException and becomes -1; for example,
        // 12a gives -1, which the save thread replaces with the old track number, as it does any
        // negative number typed.
        try {
            newTrackNumber = Integer.parseInt(etTrackNumber.getText().toString());
        } catch (Throwable ignored) {
            newTrackNumber = -1;
        }
        try {
            newDiscNo = Integer.parseInt(etDiscNumber.getText().toString());
        } catch (Throwable ignored) {
            newDiscNo = -1;
        }
        newYear = etYear.getText().toString();
        // Every field is read before this call, because the new layout replaces the form views.
        setContentView(R.layout.fragment_loading_settings);
        findViewById(R.id.root).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        TextView appName = findViewById(R.id.appName);
        appName.setText("CHANGING");
        MakeChangesThread changesThread = new MakeChangesThread(SongTagEditorActivity.this);
        changesThread.start();
    }

    /**
     * Performs the save off the UI thread: an optional temporary copy for a secondary-volume
     * document, tag edits through jaudiotagger, updates to the library lists and tables, art
     * handling, write-back and a final message. The constructor runs on the UI thread and copies
     * the grant state and application context, while form values are read through the weak
     * reference inside run.
     */
    static class MakeChangesThread extends Thread {
        private WeakReference<SongTagEditorActivity> activity;
        private boolean hasPermission=false;
        private DocumentFile rootDf;
        private Context appContext;
        public MakeChangesThread(SongTagEditorActivity activity) {
            this.activity=new WeakReference<>(activity);
            hasPermission=activity.hasPermission;
            this.rootDf=activity.rootDf;
            appContext=activity.getApplicationContext();
        }

        @Override
        public void run() {
            // True once a temporary copy has been created; it selects the write-back step and the
            // final deletion of that copy.
            boolean harm = false;
            File file=null;
            try {
                // If the activity has already been collected, activity.get() returns null and the
                // resulting exception falls to the outer catch, which reports an error.
                String path = activity.get().path, oldTitle = activity.get().oldTitle, oldArtist = activity.get().oldArtist, oldAlbum = activity.get().oldAlbum, oldGenre = activity.get().oldGenre, oldYear = activity.get().oldYear,
                        newTitle, newArtist, newAlbum, newGenre, newYear;
                int oldTrackNumber = activity.get().oldTrackNumber, oldDiscNo = activity.get().oldDiscNo, newTrackNumber, newDiscNo;
                SQLiteDatabase db = null;
                ContentValues rowValues;
                AudioFile f;
                DocumentFile df = null;
                // By default the tags are edited in place on the original path.
                file = new File(path);
                // Files on secondary storage are edited as a temporary copy in app storage and written back afterwards
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasPermission && rootDf != null) {
                    // The document is located by its path relative to the tree root; with rootPath
                    // /storage/X and path /storage/X/Music/a.mp3 the lookup uses Music/a.mp3.
                    df = MyFileTools.getDocumentFileFromPath(path.replace(activity.get().rootPath + "/", ""), rootDf);
                    Log.e("df", "df :" + df.getUri().toString());
                    // Among the app's external files directories, the one with the most available
                    // blocks is chosen; entries can be null when a volume is unavailable, hence
                    // the null check. Block counts are compared, not bytes.
                    File[] files = appContext.getExternalFilesDirs("external");
                    File selectedFile = files[0];
                    Log.e("path size", "" + (df.length() / 1024.0 * 1024.0));
                    for (File f1 : files) {
                        if (f1 != null) {
                            if (f1.exists() && f1.canRead()) {
                                StatFs statFs1 = new StatFs(f1.getAbsolutePath());
                                StatFs statFs2 = new StatFs(selectedFile.getAbsolutePath());
                                if (statFs1.getAvailableBlocksLong() > statFs2.getAvailableBlocksLong()) {
                                    selectedFile = f1;
                                }
                            }
                        }
                    }
                    // Free bytes are available blocks times block size, for example 1,000 blocks
                    // of 4,096 bytes give 4,096,000 bytes; a larger document posts to
                    // NoMemoryHandler and returns before any copy is made, with harm still false.
                    StatFs statFs = new StatFs(selectedFile.getAbsolutePath());
                    long availableSpace = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
                    if (df.length() > availableSpace) {
                        activity.get().noMemoryHandler.obtainMessage().sendToTarget();
                        return;
                    }
                    Log.e("selected f", "" + selectedFile.getAbsolutePath());
                    // The copy keeps the original file name, so its extension stays the same for
                    // AudioFileIO, which picks a reader by extension.
                    file = new File(selectedFile.getAbsolutePath() + "/" + new File(path).getName());
                    // A copy of that name left from an earlier save is stale, so it is deleted and
                    // made anew.
                    if (!file.exists() || file.delete()) {
                        harm = file.createNewFile();
                    }
                    // If createNewFile made no new file, the save fails here.
                    if (!harm) throw new IOException("No temporary copy");
                    try {
                        // The provider stream is cast to FileInputStream to get a channel, and
                        // transferFrom copies src.size() bytes starting at position 0 of the new
                        // file.
                        Uri dfUri = df.getUri();
                        ContentResolver resolver = appContext.getContentResolver();
                        java.io.InputStream inputStream = resolver.openInputStream(dfUri);
                        FileChannel src = ((FileInputStream) inputStream).getChannel();
                        java.io.FileOutputStream fileOutputStream = new FileOutputStream(file);
                        FileChannel new_dst = fileOutputStream.getChannel();
                        new_dst.transferFrom(src, 0, src.size());
                        inputStream.close();
                        fileOutputStream.close();
                    } catch (Throwable t) {
                        Log.e("channel", "" + t);
                        try {
                            file.delete();
                        } catch (Throwable ignored) {
                        }
                        throw t;
                    }
                }
                    // New values are read only after the copy has succeeded.
                    newTitle = activity.get().newTitle;
                    newArtist = activity.get().newArtist;
                    newAlbum = activity.get().newAlbum;
                    newGenre = activity.get().newGenre;
                    newTrackNumber = activity.get().newTrackNumber;
                    newDiscNo = activity.get().newDiscNo;
                    newYear = activity.get().newYear;
                    // Preloaders are stopped before the shared library lists are edited;
                    // EditNotifyingHandler starts them again when the save ends, whether it
                    // succeeded or failed.
                    LoadStaticFields.cancelPreLoaders();
                    TagOptionSingleton.getInstance().setAndroid(true);
                    rowValues = new ContentValues();
                    Tag tag;
                    f = null;
                    // If reading the file fails, f and tag stay null: tag edits are skipped,
                    // library and table updates still run, and the later write fails inside its
                    // own catch. A file read without a usable tag gets a fresh ID3v2.4 tag.
                    try {
                        f = AudioFileIO.read(file);
                        try {
                            tag = f.getTag();
                        } catch (Throwable t) {
                            tag = null;
                            Log.e("Tag", "" + t);
                            f.setTag(new ID3v24Tag());
                            tag = f.getTag();
                        }
                        if (tag == null) {
                            Log.e("Tag", "null");
                            f.setTag(new ID3v24Tag());
                            tag = f.getTag();
                        }
                    } catch (Throwable t) {
                        tag = null;
                        Log.e("Error", t + " :" + file.exists());
                    }
                    try {
                        // A database failure leaves db null, which only skips the allSongs update;
                        // the tag write still happens.
                        db = MyDataBaseHelper.getDBHelper(appContext, "songLists").getWritableDatabase();
                    } catch (Throwable t) {
                        Log.e("dbCommon", "" + t);
                    }
                    // A field that is empty or only spaces keeps the old value; for example, three
                    // spaces become an empty string after replace and fall back to oldTitle.
                    if (newTitle == null || newTitle.replace(" ", "").equals("")) {
                        newTitle = oldTitle;
                    }
                    if (newArtist == null || newArtist.replace(" ", "").equals("")) {
                        newArtist = oldArtist;
                    }
                    if (newAlbum == null || newAlbum.replace(" ", "").equals("")) {
                        newAlbum = oldAlbum;
                    }
                    if (newGenre == null || newGenre.replace(" ", "").equals("")) {
                        newGenre = oldGenre;
                    }
                    // -1 from makeChanges, or any negative entry, falls back to the old number.
                    if (newTrackNumber < 0) {
                        newTrackNumber = oldTrackNumber;
                    }
                    if (newDiscNo < 0) {
                        newDiscNo = oldDiscNo;
                    }
                    if (newYear == null || newYear.replace(" ", "").equals("")) {
                        newYear = oldYear;
                    }
                    // Each text field follows one pattern: if it differs from the old value, the
                    // tag field is added when getFirst returns null and set otherwise, the library
                    // lists are updated, and the column is queued in rowValues.
                    if (!newTitle.equals(oldTitle) && newTitle != null && newTitle.length() > 0) {
                        Log.e("check", "title");
                        if (tag != null) {
                            String temple = null;
                            try {
                                temple = tag.getFirst(FieldKey.TITLE);
                            } catch (Throwable ignored) {
                            }
                            if (temple == null) {
                                try {
                                    tag.addField(FieldKey.TITLE, newTitle);
                                } catch (Throwable t) {
                                    Log.e("Title", "" + t);
                                }
                            } else {
                                try {
                                    tag.setField(FieldKey.TITLE, newTitle);
                                } catch (Throwable t) {
                                    Log.e("Title", "" + t);
                                }
                            }
                        }
                        // The title is swapped in place at the same index in every list that runs
                        // beside a path list: songsTitles beside songs, and the per-artist,
                        // per-album, per-genre and per-directory title lists beside their path
                        // lists. Indices are found under the old keys, which the later steps move
                        // away from. Any lookup failure is logged and the rest of the save
                        // continues.
                        try {
                            int songListsTitleIndex = LoadStaticFields.songs.indexOf(path);
                            LoadStaticFields.songsTitles.remove(songListsTitleIndex);
                            LoadStaticFields.songsTitles.add(songListsTitleIndex, newTitle);
                            int artistIndex = LoadStaticFields.songArtistMap.get(oldArtist).indexOf(path);
                            int albumIndex = LoadStaticFields.songAlbumMap.get(oldAlbum).indexOf(path);
                            int genreIndex = LoadStaticFields.songGenreMap.get(oldGenre).indexOf(path);
                            int dirIndex = -1;
                            String selectedKey = null;
                            // directories and directoryDisplayNames share index i, while the title
                            // map is keyed by display name; every directory is scanned and the
                            // last match wins.
                            for (int i = 0; i < LoadStaticFields.songDirectoryMap.size(); i++) {
                                final String key = LoadStaticFields.directories.get(i);
                                for (int j = 0; j < LoadStaticFields.songDirectoryMap.get(key).size(); j++) {
                                    if (LoadStaticFields.songDirectoryMap.get(key).get(j).equals(path)) {
                                        dirIndex = j;
                                        selectedKey = LoadStaticFields.directoryDisplayNames.get(i);
                                    }
                                }
                            }
                            LoadStaticFields.songArtistMapTitles.get(oldArtist).remove(artistIndex);
                            LoadStaticFields.songArtistMapTitles.get(oldArtist).add(artistIndex, newTitle);
                            LoadStaticFields.songAlbumMapTitles.get(oldAlbum).remove(albumIndex);
                            LoadStaticFields.songAlbumMapTitles.get(oldAlbum).add(albumIndex, newTitle);
                            LoadStaticFields.songGenreMapTitles.get(oldGenre).remove(genreIndex);
                            LoadStaticFields.songGenreMapTitles.get(oldGenre).add(genreIndex, newTitle);
                            LoadStaticFields.songDirectoryMapTitles.get(selectedKey).remove(dirIndex);
                            LoadStaticFields.songDirectoryMapTitles.get(selectedKey).add(dirIndex, newTitle);
                        } catch (Throwable t) {
                            Log.e("", "" + t);
                        }
                        // The playing queue keeps titles beside paths, so the title is replaced at
                        // the path's index.
                        if (MusicPlayerService.playerStatus != 0 && MusicPlayerService.playList.contains(path)) {
                            int index = MusicPlayerService.playList.indexOf(path);
                            MusicPlayerService.playListTitles.remove(index);
                            MusicPlayerService.playListTitles.add(index, newTitle);
                        }
                        rowValues.put("songTitle", newTitle);
                    }
                    // Read once after the title step and used as the title entry whenever the song
                    // moves to another artist, album or genre list below.
                    String oldTitleTemple = LoadStaticFields.getTitle(path);
                    // Moving to a new artist removes the path and title at the same index under
                    // the old key, appends them under the new key, and creates that key with both
                    // lists when it is not yet in artists. An old artist left with no songs is
                    // removed from the list and both maps.
                    if (!newArtist.equals(oldArtist) && newArtist != null && newArtist.length() > 0) {
                        Log.e("check", "artist");
                        if (tag != null) {
                            String temple = null;
                            try {
                                temple = tag.getFirst(FieldKey.ARTIST);
                            } catch (Throwable ignored) {
                            }
                            if (temple == null) {
                                try {
                                    tag.addField(FieldKey.ARTIST, newArtist);
                                } catch (Throwable t) {
                                    Log.e("Artist", ":" + t);
                                }
                            } else {
                                try {
                                    tag.setField(FieldKey.ARTIST, newArtist);
                                } catch (Throwable t) {
                                    Log.e("Artist", "/" + t);
                                }
                            }
                        }
                        try {
                            int artistIndex = LoadStaticFields.songArtistMap.get(oldArtist).indexOf(path);
                            LoadStaticFields.songArtistMap.get(oldArtist).remove(artistIndex);
                            LoadStaticFields.songArtistMapTitles.get(oldArtist).remove(artistIndex);
                            if (LoadStaticFields.artists.contains(newArtist)) {
                                LoadStaticFields.songArtistMap.get(newArtist).add(path);
                                LoadStaticFields.songArtistMapTitles.get(newArtist).add(oldTitleTemple);
                            } else {
                                LoadStaticFields.artists.add(newArtist);
                                LoadStaticFields.songArtistMap.put(newArtist, new ArrayList<String>());
                                LoadStaticFields.songArtistMapTitles.put(newArtist, new ArrayList<String>());
                                LoadStaticFields.songArtistMap.get(newArtist).add(path);
                                LoadStaticFields.songArtistMapTitles.get(newArtist).add(oldTitleTemple);
                                // Passing artists through a TreeSet sorts it and drops duplicates;
                                // for example, [Beta, Delta] plus Alpha becomes [Alpha, Beta,
                                // Delta]. Ordering follows String.compareTo, so it is
                                // case-sensitive.
                                Set<String> tempSet = new TreeSet<>();
                                tempSet.addAll(LoadStaticFields.artists);
                                LoadStaticFields.artists.clear();
                                LoadStaticFields.artists.addAll(tempSet);
                                tempSet.clear();
                            }
                            if (LoadStaticFields.songArtistMap.get(oldArtist).size() == 0) {
                                LoadStaticFields.artists.remove(oldArtist);
                                LoadStaticFields.songArtistMap.remove(oldArtist);
                                LoadStaticFields.songArtistMapTitles.remove(oldArtist);
                            }
                        } catch (Throwable t) {
                            Log.e("", "" + t);
                        }
                        rowValues.put("artist", newArtist);
                        activity.get().shouldRunAsync = true;
                    }
                    // Album changes follow the artist pattern, using albums, songAlbumMap and
                    // songAlbumMapTitles.
                    if (!newAlbum.equals(oldAlbum) && newAlbum != null && newAlbum.length() > 0) {
                        if (tag != null) {
                            String temple = null;
                            try {
                                temple = tag.getFirst(FieldKey.ALBUM);
                            } catch (Throwable ignored) {
                            }
                            if (temple == null) {
                                try {
                                    tag.addField(FieldKey.ALBUM, newAlbum);
                                } catch (Throwable t) {
                                    Log.e("Album", "" + t);
                                }
                            } else {
                                try {
                                    tag.setField(FieldKey.ALBUM, newAlbum);
                                } catch (Throwable t) {
                                    Log.e("Album", "" + t);
                                }
                            }
                        }
                        try {
                            int albumIndex = LoadStaticFields.songAlbumMap.get(oldAlbum).indexOf(path);
                            LoadStaticFields.songAlbumMap.get(oldAlbum).remove(albumIndex);
                            LoadStaticFields.songAlbumMapTitles.get(oldAlbum).remove(albumIndex);
                            if (LoadStaticFields.albums.contains(newAlbum)) {
                                LoadStaticFields.songAlbumMap.get(newAlbum).add(path);
                                LoadStaticFields.songAlbumMapTitles.get(newAlbum).add(oldTitleTemple);
                            } else {
                                LoadStaticFields.albums.add(newAlbum);
                                LoadStaticFields.songAlbumMap.put(newAlbum, new ArrayList<String>());
                                LoadStaticFields.songAlbumMapTitles.put(newAlbum, new ArrayList<String>());
                                LoadStaticFields.songAlbumMap.get(newAlbum).add(path);
                                LoadStaticFields.songAlbumMapTitles.get(newAlbum).add(oldTitleTemple);
                                Set<String> tempSet = new TreeSet<>();
                                tempSet.addAll(LoadStaticFields.albums);
                                LoadStaticFields.albums.clear();
                                LoadStaticFields.albums.addAll(tempSet);
                                tempSet.clear();
                            }
                            if (LoadStaticFields.songAlbumMap.get(oldAlbum).size() == 0) {
                                LoadStaticFields.albums.remove(oldAlbum);
                                LoadStaticFields.songAlbumMap.remove(oldAlbum);
                                LoadStaticFields.songAlbumMapTitles.remove(oldAlbum);
                            }
                        } catch (Throwable t) {
                            Log.e("", "" + t);
                        }
                        rowValues.put("album", newAlbum);
                        activity.get().shouldRunAsync = true;
                    }
                    // Genre changes follow the same pattern on the genre list and its two maps.
                    if (!newGenre.equals(oldGenre) && newGenre != null && newGenre.length() > 0) {
                        if (tag != null) {
                            String temple = null;
                            try {
                                temple = tag.getFirst(FieldKey.GENRE);
                            } catch (Throwable ignored) {
                            }
                            if (temple == null) {
                                try {
                                    tag.addField(FieldKey.GENRE, newGenre);
                                } catch (Throwable t) {
                                    Log.e("Genre", "" + t);
                                }
                            } else {
                                try {
                                    tag.setField(FieldKey.GENRE, newGenre);
                                } catch (Throwable t) {
                                    Log.e("Genre", "" + t);
                                }
                            }
                        }
                        try {
                            int genreIndex = LoadStaticFields.songGenreMap.get(oldGenre).indexOf(path);
                            LoadStaticFields.songGenreMap.get(oldGenre).remove(genreIndex);
                            LoadStaticFields.songGenreMapTitles.get(oldGenre).remove(genreIndex);
                            if (LoadStaticFields.genres.contains(newGenre)) {
                                LoadStaticFields.songGenreMap.get(newGenre).add(path);
                                LoadStaticFields.songGenreMapTitles.get(newGenre).add(oldTitleTemple);
                            } else {
                                LoadStaticFields.genres.add(newGenre);
                                LoadStaticFields.songGenreMap.put(newGenre, new ArrayList<String>());
                                LoadStaticFields.songGenreMapTitles.put(newGenre, new ArrayList<String>());
                                LoadStaticFields.songGenreMap.get(newGenre).add(path);
                                LoadStaticFields.songGenreMapTitles.get(newGenre).add(oldTitleTemple);
                                Set<String> tempSet = new TreeSet<>();
                                tempSet.addAll(LoadStaticFields.genres);
                                LoadStaticFields.genres.clear();
                                LoadStaticFields.genres.addAll(tempSet);
                                tempSet.clear();
                            }
                            if (LoadStaticFields.songGenreMap.get(oldGenre).size() == 0) {
                                LoadStaticFields.genres.remove(oldGenre);
                                LoadStaticFields.songGenreMap.remove(oldGenre);
                                LoadStaticFields.songGenreMapTitles.remove(oldGenre);
                            }
                        } catch (Throwable t) {
                            Log.e("", "" + t);
                        }
                        rowValues.put("genre", newGenre);
                    }
                    // Numbers are written to the tag as decimal strings and to the table as
                    // integers.
                    if (newTrackNumber != oldTrackNumber) {
                        if (tag != null) {
                            String temple = null;
                            try {
                                temple = tag.getFirst(FieldKey.TRACK);
                            } catch (Throwable ignored) {
                            }
                            if (temple == null) {
                                try {
                                    tag.addField(FieldKey.TRACK, newTrackNumber + "");
                                } catch (Throwable t) {
                                    Log.e("Error", "" + t);
                                }
                            } else {
                                try {
                                    tag.setField(FieldKey.TRACK, newTrackNumber + "");
                                } catch (Throwable t) {
                                    Log.e("Error", "" + t);
                                }
                            }
                        }
                        rowValues.put("trackNo", newTrackNumber);
                    }
                    Log.e("recheck :", "" + newDiscNo + " " + oldDiscNo);
                    if (newDiscNo != oldDiscNo) {
                        if (tag != null) {
                            String temple = null;
                            try {
                                temple = tag.getFirst(FieldKey.DISC_NO);
                            } catch (Throwable ignored) {
                            }
                            if (temple == null) {
                                try {
                                    tag.addField(FieldKey.DISC_NO, newDiscNo + "");
                                } catch (Throwable t) {
                                    Log.e("Error adding", "" + t);
                                }
                            } else {
                                try {
                                    tag.setField(FieldKey.DISC_NO, newDiscNo + "");
                                } catch (Throwable t) {
                                    Log.e("Error setting", "tag " + tag.getFirst(FieldKey.DISC_NO) + " " + t);
                                }
                            }
                        }
                        rowValues.put("discNumber", newDiscNo);
                    }
                    // The year is written only to the tag; no library list or table column is
                    // updated for it.
                    if (!newYear.equals(oldYear)) {
                        String temple = null;
                        try {
                            temple = tag.getFirst(FieldKey.YEAR);
                        } catch (Throwable ignored) {
                        }
                        if (temple == null) {
                            try {
                                tag.addField(FieldKey.YEAR, newYear);
                            } catch (Throwable t) {
                                Log.e("Error", "" + t);
                            }
                        } else {
                            try {
                                tag.setField(FieldKey.YEAR, newYear);
                            } catch (Throwable t) {
                                Log.e("Error", "" + t);
                            }
                        }
                    }
                    // Only changed columns are updated, matched by songPath. Zero updated rows
                    // means the song has no row yet, so a full row is inserted and shouldReload is
                    // set.
                    if (db != null && rowValues.size() > 0) {
                        int n = 0;
                        try {
                            n = db.update("allSongs", rowValues, "songPath =?", new String[]{path});
                            if (n == 0) {
                                LoadStaticFields.shouldReload = true;
                                // The row is rebuilt with every column from the merged values, the
                                // duration from the library and a location flag.
                                rowValues.clear();
                                rowValues.put("songPath", path);
                                rowValues.put("songTitle", newTitle);
                                rowValues.put("artist", newArtist);
                                rowValues.put("album", newAlbum);
                                rowValues.put("trackNo", newTrackNumber);
                                rowValues.put("discNumber", newDiscNo);
                                rowValues.put("genre", newGenre);
                                rowValues.put("duration", LoadStaticFields.getLength(path));
                                // location is 0 for a path under primary external storage and 1
                                // otherwise.
                                if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                    rowValues.put("location", 0);
                                } else {
                                    rowValues.put("location", 1);
                                }
                                // false is passed as the null-column hack argument; with non-empty
                                // values SQLite insert does not use it.
                                db.insert("allSongs", "false", rowValues);
                            }
                            rowValues.clear();
                        } catch (Throwable t) {
                            Log.e("tag editor", "" + t);
                        }
                    }
                    // The art step runs only when ResultHandler has written bitmap.png and set
                    // createdFile.
                    if (createdFile != null && createdFile.canRead()) {
                        Log.e("bitmap info", bitmap1.getWidth() + "," + bitmap1.getHeight());
                        try {
                            // Existing cover art is deleted before the new artwork is added, so
                            // the file ends with the picked image instead of holding both.
                            Artwork artwork = ArtworkFactory.createArtworkFromFile(createdFile);
                            Log.e("artwork", "" + artwork.getPictureType());
                            if (tag.hasField(FieldKey.COVER_ART)) {
                                Log.e("hasField", "true");
                                tag.deleteArtworkField();
                                tag.addField(artwork);
                            } else {
                                Log.e("checker", "before set tag");
                                Log.e("checker", "after delete");
                                Log.e("checker", "after set tag");
                                tag.addField(artwork);
                                Log.e("checker", "after change set tag");
                            }
                            // The albumArts row for the new album is updated when one exists and
                            // inserted otherwise; no row is written under the album name Unknown.
                            SQLiteDatabase localDb = MyDataBaseHelper.getDBHelper(appContext, "songLists").getWritableDatabase();
                            rowValues = new ContentValues();
                            rowValues.put("albumArt", byteArray);
                            if (!newAlbum.equals("Unknown")) {
                                Cursor cursor = localDb.query("albumArts", new String[]{"_id"}, "album =?", new String[]{newAlbum}, null, null, null);
                                long n1 = 0;
                                if (cursor.moveToFirst()) {
                                    n1 = localDb.update("albumArts", rowValues, "album =?", new String[]{newAlbum});
                                    cursor.close();
                                } else {
                                    rowValues.put("album", newAlbum);
                                    n1 = localDb.insert("albumArts", "false", rowValues);
                                }
                                Log.e("updated rows", "" + n1);
                            }
                            localDb.update("songLists", rowValues, "songPath =?", new String[]{path});
                            try {
                                createdFile.delete();
                            } catch (Throwable t) {
                                Log.e("Deletion error", "" + t);
                            }
                        } catch (Throwable t) {
                            Log.e("Error art", "" + t);
                            if (!newAlbum.equals("Unknown")) {
                                try {
                                    SQLiteDatabase localDb = MyDataBaseHelper.getDBHelper(appContext, "songLists").getWritableDatabase();
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    bitmap1.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    rowValues = new ContentValues();
                                    rowValues.put("albumArt", stream.toByteArray());
                                    Cursor cursor = localDb.query("albumArts", new String[]{"_id"}, "album =?", new String[]{newAlbum}, null, null, null);
                                    if (cursor.moveToFirst()) {
                                        rowValues.put("album", newAlbum);
                                        long n1 = localDb.update("albumArts", rowValues, "album =?", new String[]{newAlbum});
                                        Log.e("updated", n1 + " at:" + newAlbum);
                                        cursor.close();
                                    } else {
                                        rowValues.put("album", newAlbum);
                                        long n1 = localDb.insert("albumArts", "false", rowValues);
                                        Log.e("inserted album art", "ok for " + n1);
                                    }
                                    cursor.close();
                                } catch (Throwable t1) {
                                    Log.e("Error", "" + t1);
                                    try {
                                        createdFile.delete();
                                    } catch (Throwable t2) {
                                        Log.e("delete error", "" + t2);
                                    }
                                }
                            } else {
                                try {
                                    createdFile.delete();
                                } catch (Throwable t2) {
                                    Log.e("delete error", "" + t2);
                                }
                            }
                            try {
                                SQLiteDatabase localDb = MyDataBaseHelper.getDBHelper(appContext, "songLists").getWritableDatabase();
                                rowValues = new ContentValues();
                                rowValues.put("albumArt", byteArray);
                                localDb.update("allSongs", rowValues, "songPath =?", new String[]{path});
                                rowValues.clear();
                            } catch (Throwable t1) {
                                Log.e("Error", "" + t1);
                            }
                        }
                        // The art cache is created if absent and keyed by album, the album leaves
                        // the no-art set, and notifyGrid asks the album views to redraw on the UI
                        // thread.
                        if (LoadStaticFields.artMap == null) {
                            LoadStaticFields.artMap = LoadStaticFields.getLruCache();
                        }
                        LoadStaticFields.artMap.put(newAlbum, bitmap1);
                        if (LoadStaticFields.noArtAlbums != null && LoadStaticFields.noArtAlbums.contains(newAlbum)) {
                            LoadStaticFields.noArtAlbums.remove(newAlbum);
                        }
                        activity.get().notifyGrid.obtainMessage().sendToTarget();
                    }
                    // Writes the edited tag to the file, which is the temporary copy when harm is
                    // set; a failed write is logged and the remaining steps still run.
                    try {
                        AudioFileIO.write(f);
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                        if (createdFile != null && createdFile.canWrite()) {
                            createdFile.delete();
                        }
                    }
                    // Write the edited temporary copy back to the secondary storage document
                    if (harm) {
                        // The provider stream is cast to FileOutputStream for a channel, and the
                        // whole copy is transferred from position 0; the copy is deleted only
                        // after the transfer succeeds.
                        try {
                            java.io.FileInputStream inputStream = new FileInputStream(file);
                            FileChannel srcTempFile = inputStream.getChannel();
                            ContentResolver resolver = appContext.getContentResolver();
                            java.io.OutputStream outputStream = resolver.openOutputStream(df.getUri());
                            FileChannel df_dst = ((FileOutputStream) outputStream).getChannel();
                            df_dst.transferFrom(srcTempFile, 0, srcTempFile.size());
                            inputStream.close();
                            outputStream.close();
                            Log.e("harm file", "" + file.delete());
                        } catch (Throwable t) {
                            Log.e("re set", "" + t);
                        }
                    }
                    // When the edited song is the one playing, the new art is pushed to the
                    // notification, widgets, the player screen and the main screen.
                    try {
                        if (bitmap1 != null) {
                            if (MusicPlayerService.playerStatus != 0) {
                                if (MusicPlayerService.playList.get(MusicPlayerService.playingPosition).equals(path)) {
                                    if (LoadStaticFields.musicPlayerService != null) {
                                        LoadStaticFields.musicPlayerService.checkAlbumArtForNotification(path, MusicPlayerService.playListTitles.get(MusicPlayerService.playingPosition));
                                        LoadStaticFields.musicPlayerService.notifyWidgets(bitmap1);
                                    }
                                    if (LoadStaticFields.musicPlayerActivity != null) {
                                        MusicPlayerActivity.albumArtBitmap = bitmap1;
                                        LoadStaticFields.musicPlayerActivity.setAlbumArtBitmap();
                                    }
                                    if (LoadStaticFields.mainActivity != null) {
                                        LoadStaticFields.mainActivity.setAlbumArt(bitmap1);
                                    }
                                }
                            }
                        }
                        // A plain message means success; EditNotifyingHandler refreshes the lists
                        // and finishes the activity.
                        activity.get().handler.obtainMessage().sendToTarget();
                        return;
                    } catch (Throwable ignored) {
                    }

            } catch (Throwable t) {
                // The failed save is reported, then the editor closes as after a save.
                try {
                    activity.get().handler.obtainMessage(1).sendToTarget();
                } catch (Throwable ignored) {
                }
            }
            // Reached when the save failed or the last step threw; a temporary copy that was
            // created is removed.
            if (harm) {
                try {
                    file.delete();
                } catch (Throwable t) {
                    Log.e("", "" + t);
                }
            }
        }
    }

    /**
     * Handles three request codes: 34 for a stored image, 35 for the art retriever and 36 for the
     * secondary-storage tree. Image results are decoded on ResultThread; a tree grant resumes the
     * form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("activity result", "called :" + requestCode);
        Log.e("resultCode", resultCode + " ok-1");
        super.onActivityResult(requestCode, resultCode, data);
        // New handlers are made for each result on the UI thread, replacing those from any earlier
        // pick.
        continueHandler = new ResultHandler(SongTagEditorActivity.this, false);
        errorHandler = new ResultHandler(SongTagEditorActivity.this, true);
        switch (requestCode) {
            case 34: {
                if (resultCode == RESULT_OK) {
                    // uri is kept in a static field because ResultHandler reads it again for the
                    // hint and selectedAlbumArtPath.
                    uri = data.getData();
                    pickArt.setHint("Please Wait. Loading Image.");
                    ResultThread resultThread = new ResultThread(SongTagEditorActivity.this, 34, uri);
                    resultThread.start();
                } else if (requestCode == 0) {
                    Log.e("code", "canceled");
                }
                break;
            }
            case 35: {
                Log.e("check", "here");
                if (resultCode == RESULT_OK) {
                    // The retriever's result is turned into a link by getPathFromUri and fetched
                    // by ResultThread.
                    uri = data.getData();
                    Log.e("link", "" + LoadStaticFields.getPathFromUri(uri, getApplicationContext()));
                    pickArt.setHint("Please Wait. Loading Image.");
                    ResultThread resultThread = new ResultThread(SongTagEditorActivity.this, 35, uri);
                    resultThread.start();
                }
                break;
            }
            case 36:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The chosen tree must be the root of the same volume, checked with the
                        // same pattern as in onCreate.
                        Uri treeUri = data.getData();
                        String templePath = "content://com.android.externalstorage.documents/tree/" + discRoot + "%";
                        if (treeUri.toString().startsWith(templePath) && treeUri.toString().replace(templePath, "").length() < 3) {
                            ContentResolver resolver = getContentResolver();
                            // Taking a persistable read and write grant lets a later launch find
                            // it through getPersistedUriPermissions without asking again.
                            resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            hasPermission = true;
                            rootDf = DocumentFile.fromTreeUri(getApplicationContext(), treeUri);
                            // A null bundle makes continueEditing behave as a fresh start.
                            continueEditing(null);
                        } else {
                            // A wrong folder reopens the picker and names the volume root to
                            // choose.
                            Intent temple = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(temple, 36);
                            LoadStaticFields.getToast(getApplicationContext(), 1, "Select the correct root for " + discRoot, true).show();
                        }
                    }
                } else {
                    // Without a grant the editor closes.
                    LoadStaticFields.getToast(getApplicationContext(), 1, "Cancelled", false).show();
                    finish();
                }
        }
    }

    /**
     * Loads the picked image off the UI thread into bitmap1, then posts to continueHandler on
     * success or to errorHandler on any failure.
     */
    static class ResultThread extends Thread {
        private WeakReference<SongTagEditorActivity> activity;
        private int requestCode;
        private Uri uri;

        public ResultThread(SongTagEditorActivity activity, int requestCode, Uri uri) {
            this.activity = new WeakReference<>(activity);
            this.requestCode = requestCode;
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                switch (requestCode) {
                    case 34:
                        try {
                            // inProgress is raised inside the thread, so a Done press before the
                            // thread runs does not see it.
                            inProgress = true;
                            // The stored or chosen image is resized through getResizedBitmap
                            // before it becomes the new art.
                            bitmap1 = LoadStaticFields.getResizedBitmap(uri, activity.get().getApplicationContext(), 140);
                            activity.get().continueHandler.obtainMessage().sendToTarget();
                        } catch (Throwable t) {
                            Log.e("Error", "" + t);
                            activity.get().errorHandler.obtainMessage().sendToTarget();
                        }
                        break;
                    case 35: {
                        inProgress = true;
                        // The URI from the retriever is turned into a link, opened as a URL
                        // stream, decoded and resized.
                        String link = LoadStaticFields.getPathFromUri(uri, activity.get().getApplicationContext());
                        try {
                            Log.e("from link ", "inside try");
                            InputStream input = new URL(link).openStream();
                            bitmap1 = LoadStaticFields.getResizedBitmap(BitmapFactory.decodeStream(input), activity.get().getApplicationContext());
                            input.close();
                            Log.e("from link", "calling handler");
                            activity.get().continueHandler.obtainMessage().sendToTarget();
                        } catch (Throwable t) {
                            Log.e("Error", "" + t);
                            // Every failure, whatever its cause, reaches errorHandler, which shows
                            // File too large.
                            activity.get().errorHandler.obtainMessage().sendToTarget();
                        }
                        break;
                    }
                }

            } catch (Throwable ignored) {
            }
        }

    }

    /**
     * Finishes an image pick on the UI thread; with error false it turns bitmap1 into the stored
     * art, and with error true it resets the picker hint.
     */
    static class ResultHandler extends Handler {
        private WeakReference<SongTagEditorActivity> activity;
        private boolean error = false;

        public ResultHandler(SongTagEditorActivity activity, boolean error) {
            this.activity = new WeakReference<>(activity);
            this.error = error;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (!error) {
                    Log.e("handler", "called");
                    try {
                        // byteBuffer receives a raw pixel copy sized by getByteCount, and
                        // byteArray the PNG bytes later saved to the database.
                        byteBuffer = ByteBuffer.allocate(bitmap1.getByteCount());
                        bitmap1.copyPixelsToBuffer(byteBuffer);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap1.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byteArray = stream.toByteArray();
                        pickArt.setHint(LoadStaticFields.getPathFromUri(uri, activity.get().getApplicationContext()));
                        albumArtSelected.setImageBitmap(bitmap1);
                        activity.get().selectedAlbumArtPath = LoadStaticFields.getPathFromUri(uri, activity.get().getApplicationContext());
                        // The same PNG is written to bitmap.png in the files directory;
                        // createdFile is assigned only after the write completes, so the save
                        // thread never reads a partly written file.
                        File file = new File(activity.get().getFilesDir().getAbsolutePath() + "/bitmap.png");
                        ByteArrayOutputStream fileStream = new ByteArrayOutputStream();
                        bitmap1.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
                        file.createNewFile();
                        FileOutputStream output = new FileOutputStream(file);
                        output.write(fileStream.toByteArray());
                        output.close();
                        fileStream.close();
                        createdFile = file;
                    } catch (Throwable t) {
                        // On any failure all art state is cleared, so a later save skips the art
                        // step.
                        activity.get().selectedAlbumArtPath = null;
                        byteArray = null;
                        byteBuffer = null;
                        createdFile = null;
                        Log.e("Error", "" + t);
                    }
                    // inProgress is cleared in both branches so Done no longer asks to wait.
                    inProgress = false;
                } else {
                    pickArt.setHint("Click to select an image");
                    LoadStaticFields.getToast(activity.get().getApplicationContext(), 2, "File too large", true).show();
                    inProgress = false;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * With notifyGrid false it refreshes the song lists, restarts the preloaders cancelled during
     * the save, and finishes; a message with what 1 first reports a failed save. With true it
     * refreshes only the album grid and album list. Each refresh is guarded on its own so one
     * missing adapter does not block the others.
     */
    static class EditNotifyingHandler extends Handler {
        private WeakReference<SongTagEditorActivity> activity;
        private boolean notifyGrid;

        public EditNotifyingHandler(SongTagEditorActivity activity, boolean notifyGrid) {
            this.activity = new WeakReference<>(activity);
            this.notifyGrid = notifyGrid;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (!notifyGrid) {
                    if (msg.what == 1) {
                        LoadStaticFields.getToast(activity.get().getApplicationContext(), 2, "Error Occurred", true).show();
                    }
                    try {
                        // The intent's view and positions tell the main screen which list and row
                        // to refresh.
                        LoadStaticFields.mainActivity.onDataSetChanged(activity.get().view, null,
                                activity.get().groupPosition, activity.get().childPosition, true);
                    } catch (Throwable t) {
                        Log.e("", "" + t);
                    }
                    try {
                        SongListDisplayActivity.adapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        Log.e("notify", "" + t);
                    }
                    try {
                        LoadStaticFields.myRVAdapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                    try {
                        SongListDisplayActivity.activity.setNewIntent();
                    } catch (Throwable t) {
                        Log.e("Error display", "" + t);
                    }
                    LoadStaticFields.startPreLoaders(activity.get().getApplicationContext());
                    activity.get().finish();
                } else {
                    try {
                        LoadStaticFields.albumGridAdapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        Log.e("", "" + t);
                    }
                    try {
                        LoadStaticFields.albumListAdapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        Log.e("", "" + t);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Handles the low-space case from the save thread: the document is larger than the free space
     * for its temporary copy, so nothing has been written; it reports and closes.
     */
    static class NoMemoryHandler extends Handler {
        private WeakReference<SongTagEditorActivity> activity;

        public NoMemoryHandler(SongTagEditorActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                LoadStaticFields.getToast(activity.get().getApplicationContext(), 2, "No enough space", true).show();
                activity.get().finish();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Static art state outlives the activity, so it is cleared here and bitmap.png is deleted.
     * Pending messages are removed so no handler runs against a finished activity; a handler never
     * created is null and its call fails inside its own catch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        bitmap1 = null;
        bitmap = null;
        oldBitmap = null;
        inProgress = false;
        byteArray = null;
        byteBuffer = null;
        uri = null;
        oldImageView = null;
        pickArt = null;
        if (createdFile != null && createdFile.exists()) {
            createdFile.delete();
        }
        createdFile = null;
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        try {
            notifyGrid.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        try {
            backgroundHandler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        try {
            continueHandler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        try {
            errorHandler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        continueHandler = null;
        errorHandler = null;
        backgroundHandler = null;
        handler = null;
        notifyGrid = null;
    }

    /**
     * Set by the OK button of the permission dialog and read by its dismiss listener.
     */
    private boolean isOkClicked = false;

    /**
     * Loads the art currently found for path, skipped when art was already picked, and posts to
     * backgroundHandler to show it.
     */
    static class BackgroundArtThread extends Thread {
        private WeakReference<SongTagEditorActivity> activity;

        public BackgroundArtThread(SongTagEditorActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            try {
                if (bitmap1 == null) {
                    // The activity must still exist; otherwise the exception is swallowed and
                    // nothing is shown.
                    oldBitmap = LoadStaticFields.getAlbumArt(activity.get().path);
                    activity.get().backgroundHandler.obtainMessage().sendToTarget();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Shows the current art on the UI thread in both the preview and the old-art view, with the
     * shrunk copy as header background.
     */
    static class BackgroundHandler extends Handler {
        private WeakReference<SongTagEditorActivity> activity;

        public BackgroundHandler(SongTagEditorActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (oldBitmap != null) {
                    ((View) activity.get().oldImageView.getParent()).setVisibility(View.VISIBLE);
                    // The preview starts with the current art until a new image is picked.
                    albumArtSelected.setImageBitmap(oldBitmap);
                    activity.get().headerLayout.setBackground(new BitmapDrawable(activity.get().getApplicationContext().getResources(), Bitmap.createScaledBitmap(oldBitmap, 10, 10, true)));
                    activity.get().oldImageView.setImageBitmap(oldBitmap);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
