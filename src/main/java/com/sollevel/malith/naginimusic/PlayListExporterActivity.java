/*
 * Lets the user export a named playlist to a file in one of four formats (M3U, PLS, XSPF or WPL),
 * writing each song either as a bare file name or as its full path, chosen through two radio
 * groups on a dialog-styled screen. onCreate builds the form and stores the choices in fields. The
 * save button swaps in a waiting layout and starts MainThread, which reads those fields, gets the
 * playlist's song paths from LoadStaticFields, creates the target file and writes it. The
 * destination is either a tree picked in the system document picker, held in documentFile and used
 * first when set, or a plain directory path in savePath. The worker reports back by posting an
 * empty message to one of two MainHandler instances: one closes the screen after a success toast,
 * the other offers a retry dialog.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.documentfile.provider.DocumentFile;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class PlayListExporterActivity extends AppCompatActivity {
    /**
     * Checked id from the format radio group, and -1 until a choice is made. The save button
     * refuses to export while it or mode is negative, and the worker switches on this id to pick
     * the file format.
     */
    private int format = -1;
    /**
     * Checked id from the mode radio group. It decides between bare file names (relFP_mode) and
     * full paths (absFP_mode) in the written entries.
     */
    private int mode = -1;
    /**
     * Plain directory used when no document tree was picked. It starts as a PlayLists/Sollevel
     * folder under external storage and can be replaced by the legacy picker's result.
     */
    private String savePath;
    /**
     * Static, so every instance of this screen shares it. onCreate builds the form only while it
     * is false, and both handler actions reset it to false.
     */
    private static boolean isLoading;
    /**
     * Playlist name from the launching intent. It is used to look up the songs and, with spaces
     * removed, as the output file name.
     */
    private String playListDisplayName;
    /**
     * Both are created just before the worker starts: handler (action 0) signals success and
     * errorHandler (action 1) signals failure. They are built on the UI thread, so the worker's
     * messages are handled there.
     */
    private MainHandler handler, errorHandler;
    /**
     * Read only by the XSPF writer, where they add creator and album elements to each track.
     */
    private boolean includeArtist = false, includeAlbum = false;
    private TextView folderSelectorTv;
    /**
     * Set by the error dialog's Try Again button; onDestroy then relaunches this screen with the
     * same intent.
     */
    private boolean shouldRestart = false;
    /**
     * Tree chosen through the system document picker. When it is non-null the worker creates the
     * file inside it and ignores savePath.
     */
    private DocumentFile documentFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without a playlist name there is nothing to export, so the screen closes at once.
        playListDisplayName = getIntent().getStringExtra("playListName");
        if (playListDisplayName == null) {
            finish();
            return;
        }
        // Callers can pass shouldShowAd=false to skip the ad step. When the extra is absent,
        // non-pro users are sent to AdNotifyActivity with the exportPlayList action and the same
        // playlist name, and this instance finishes.
        boolean shouldShowAd = getIntent().getBooleanExtra("shouldShowAd",true);
        boolean showAd = false;
        if (shouldShowAd){
            showAd = (!StatusInteractor.isPro(this));
        }
        if (showAd){
            Intent intent = new Intent(this, AdNotifyActivity.class).putExtra("action", "exportPlayList");
            intent.putExtra("playListName",playListDisplayName);
            finish();
            startActivity(intent);
        }
        if (!isLoading) {
            setContentView(R.layout.dialog_simplify_pl_export_layout);
            findViewById(R.id.dialogBackLayout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
            RadioGroup formatGroup = findViewById(R.id.formatSelectRadioGroupId);
            RadioGroup modeRg = findViewById(R.id.modeRgId);
            final LinearLayout includeOptions = findViewById(R.id.includeOptionsId);
            AppCompatCheckBox includeArtistCb = findViewById(R.id.artistInclCBId);
            AppCompatCheckBox includeAlbumCb = findViewById(R.id.albumInclCBId);
            AppCompatButton saveBtn = findViewById(R.id.exPlaylistSaveId);
            folderSelectorTv = findViewById(R.id.folderSelectorTvId);
            // Choosing XSPF reveals the artist and album checkboxes and any other format hides
            // them, matching the fact that only the XSPF writer reads those flags.
            formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    format = checkedId;
                    switch (checkedId) {
                        case R.id.xspfRadioId:
                            includeOptions.setVisibility(View.VISIBLE);
                            break;
                        default:
                            includeOptions.setVisibility(View.GONE);
                            break;
                    }
                }
            });
            modeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mode = checkedId;
                }
            });
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.button_press_anim));
                    // Both groups start unchecked at -1, so tapping save only shows a prompt until
                    // a format and a mode are chosen.
                    if (mode >= 0 && format >= 0) {
                        exportPlaylist(v.getContext());
                    } else {
                        LoadStaticFields.getToast(getApplicationContext(), Toast.LENGTH_LONG, "Select attributes", true).show();
                    }
                }
            });
            includeArtistCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    includeArtist = isChecked;
                }
            });
            includeAlbumCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    includeAlbum = isChecked;
                }
            });
            // Hidden at first because no format is checked yet.
            includeOptions.setVisibility(View.GONE);
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PlayLists/Sollevel";
            folderSelectorTv.setText(savePath);
            folderSelectorTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From Lollipop on, the system tree picker (request 48) returns a document
                    // tree. Older versions use DirectoryPickActivity (request 47), which returns a
                    // plain path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 48);
                    } else {
                        startActivityForResult(new Intent(getApplicationContext(), DirectoryPickActivity.class), 47);
                    }
                }
            });
        }
    }

    /**
     * Replaces the form with a waiting layout, then creates both handlers before starting the
     * worker, because the worker reads them from the activity fields as soon as it runs. Creating
     * them here on the UI thread ties their messages to that thread.
     */
    private void exportPlaylist(Context context) {
        setContentView(R.layout.dialog_saving_layout);
        findViewById(R.id.dialogBackLayout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        ((TextView) findViewById(R.id.saveStateTVId)).setText("Please Wait");
        handler = new MainHandler(this, 0);
        errorHandler = new MainHandler(this, 1);
        MainThread thread = new MainThread(this);
        thread.start();
    }

    /**
     * Receives the chosen destination from either picker. A pick that does not return RESULT_OK
     * leaves the previous choice as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 47:
                if (resultCode == RESULT_OK) {
                    // The legacy picker returns the folder as a path string in the selectedPath
                    // extra, and the selector label shows it.
                    savePath = data.getStringExtra("selectedPath");
                    folderSelectorTv.setText(savePath);
                }
                break;
            // Only acted on from Lollipop on, matching the branch that launched the tree picker.
            case 48:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (resultCode == RESULT_OK) {
                        // A result that is not a directory is cleared, with a prompt, so the
                        // worker falls back to savePath.
                        documentFile = DocumentFile.fromTreeUri(this, data.getData());
                        if (!documentFile.isDirectory()) {
                            documentFile = null;
                            LoadStaticFields.getToast(getApplicationContext(), Toast.LENGTH_LONG, "Select a folder", true).show();
                            return;
                        }
                        // The label shows the tree's document id rather than a file system path.
                        folderSelectorTv.setText(DocumentsContract.getDocumentId(documentFile.getUri()));
                    }
                }
                break;
        }
    }

    /**
     * Handles the worker's completion signal on the UI thread. The action fixed at construction, 0
     * or 1, decides whether a message means success or failure, so the message itself carries no
     * data. The activity is held weakly, so a pending message does not keep a closed screen alive.
     */
    static class MainHandler extends Handler {
        //0 mainHandler
        //1 errorHandler
        private WeakReference<PlayListExporterActivity> activity;
        private int action;

        public MainHandler(PlayListExporterActivity activity, int action) {
            this.activity = new WeakReference<>(activity);
            this.action = action;
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, activity.get() returns null and the
            // resulting exception is swallowed here, so a late message does nothing.
            try {
                switch (action) {
                    case 0: {
                        // Success clears the shared loading flag, shows a short toast and closes
                        // the screen.
                        isLoading = false;
                        LoadStaticFields.getToast(activity.get().getApplicationContext(), Toast.LENGTH_SHORT, "Saved Successfully", true).show();
                        activity.get().finish();
                    }
                    break;
                    case 1: {
                        isLoading = false;
                        // Failure shows a dialog in the app's alert style. Try Again marks the
                        // activity for a restart and finishes it, Cancel just dismisses, and the
                        // dismiss listener finishes the screen in either case.
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity.get(), Themes.ALERT_DIALOG_STYLE));
                        builder.setMessage("Error Occurred");
                        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // onDestroy reads this flag and relaunches the screen with its
                                // original intent.
                                activity.get().shouldRestart = true;
                                activity.get().finish();
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                activity.get().finish();
                            }
                        });
                        builder.show();
                    }
                    break;
                }
            } catch (Throwable e) {
            }

        }
    }

    /**
     * Background worker that does the whole export off the UI thread. Each format branch ends by
     * posting a message to either the success handler or the error handler.
     */
    static class MainThread extends Thread {
        private WeakReference<PlayListExporterActivity> activity;

        public MainThread(PlayListExporterActivity activity) {
            this.activity = new WeakReference<>(activity);
        }



        @Override
        public void run() {
            try {
                // Reads the user's choices from the activity once, at the start. If the activity
                // is gone, the null dereference lands in the outer catch and nothing is posted.
                String playListName = activity.get().playListDisplayName;
                int mode = activity.get().mode;
                String savePath = activity.get().savePath;
                DocumentFile df = activity.get().documentFile;
                MainHandler handler = activity.get().handler, errorHandler = activity.get().errorHandler;
                // A null result is reported as an error. An empty array still produces a file,
                // holding the format's header and no entries.
                String[] paths = LoadStaticFields.getSongsInPlayList(activity.get().getApplicationContext(), playListName, false);
                if (paths == null) {
                    Log.e("playlist", "null");
                    errorHandler.obtainMessage().sendToTarget();
                    return;
                }
                // Switches on the checked radio id. Each branch first obtains a content Uri for
                // the output file, then writes through the content resolver.
                switch (activity.get().format) {
                    case R.id.m3uRadioId: {
                        try {
                            Uri uri;
                            Log.e("df", "" + df);
                            if (df != null) {
                                Log.e("calling", "uri");
                                // In a picked tree the file is created under the playlist name
                                // without spaces, so "Road Trip" becomes "RoadTrip", with the MIME
                                // type given here.
                                uri = df.createFile("audio/mpegurl", playListName.replace(" ", "")).getUri();
                                Log.e("uri", "" + uri);
                            } else {
                                // Plain-path fallback: the directory is created when missing, and
                                // a failed mkdirs reports an error before anything is written.
                                File dir = new File(savePath);
                                if (!dir.exists()) {
                                    if (!dir.mkdirs()) {
                                        Log.e("dir", "couldn't create");
                                        errorHandler.obtainMessage().sendToTarget();
                                        return;
                                    }
                                }
                                // Expected path, for example .../PlayLists/Sollevel/RoadTrip.m3u.
                                // Any existing file there is deleted first so the new export
                                // replaces it.
                                File file = new File(savePath + "/" + playListName.replace(" ", "") + ".m3u");
                                Log.e("file before", file.getAbsolutePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                // createFile is given the name without an extension. The existence
                                // check below confirms the file landed at the expected .m3u path,
                                // and otherwise the export is reported as failed.
                                uri = DocumentFile.fromFile(dir).createFile("audio/mpegurl", playListName.replace(" ", "")).getUri();
                                if (!file.exists()) {
                                    Log.e("file", "not exist");
                                    errorHandler.obtainMessage().sendToTarget();
                                    return;
                                }
                            }
                            // Both branches end with a content Uri, so the same resolver stream
                            // serves tree documents and plain files.
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(activity.get().getContentResolver().openOutputStream(uri));
                            BufferedWriter writer = new BufferedWriter(outputStreamWriter);
                            // M3U output is the #EXTM3U header followed by one line per song.
                            writer.write("#EXTM3U");
                            writer.newLine();
                            switch (mode) {
                                // Relative mode keeps only the last path segment, so
                                // /storage/emulated/0/Music/song.mp3 is written as song.mp3.
                                // Absolute mode writes the stored path unchanged.
                                case R.id.relFP_mode:
                                    for (String path : paths) {
                                        writer.write(new File(path).getName());
                                        writer.newLine();
                                    }
                                    break;
                                case R.id.absFP_mode:
                                    for (String path : paths) {
                                        writer.write(path);
                                        writer.newLine();
                                    }
                                    break;
                            }
                            // Flushing and closing before posting success means the file is
                            // complete when the screen reports it saved.
                            writer.flush();
                            writer.close();
                            handler.obtainMessage().sendToTarget();
                        } catch (Throwable e) {
                            Log.e("File error", "" + e);
                            errorHandler.obtainMessage().sendToTarget();
                        }
                    }
                    break;

                    case R.id.plsRadioId: {
                        try {
                            Uri uri;
                            if (df != null) {
                                uri = df.createFile("audio/x-scpls", playListName.replace(" ", "")).getUri();
                            } else {
                                File dir = new File(savePath);
                                if (!dir.exists()) {
                                    if (!dir.mkdirs()) {
                                        errorHandler.obtainMessage().sendToTarget();
                                        return;
                                    }
                                }
                                File file = new File(savePath + "/" + playListName.replace(" ", "") + ".pls");
                                Log.e("file before", file.getAbsolutePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                uri = DocumentFile.fromFile(dir).createFile("audio/x-scpls", playListName.replace(" ", "")).getUri();
                                if (!file.exists()) {
                                    Log.e("file", "not exists :" + file.getAbsolutePath());
                                    errorHandler.obtainMessage().sendToTarget();
                                    return;
                                }
                            }
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(activity.get().getContentResolver().openOutputStream(uri));
                            BufferedWriter writer = new BufferedWriter(outputStreamWriter);
                            // PLS output is a [playlist] section with File, Title and Length keys
                            // numbered from 1, followed by NumberOfEntries and Version.
                            writer.write("[playlist]");
                            writer.newLine();
                            switch (mode) {
                                case R.id.relFP_mode:
                                    for (int i = 0; i < paths.length; i++) {
                                        writer.write("File" + (i + 1) + "=" + new File(paths[i]).getName());
                                        writer.newLine();
                                        writer.write("Title" + (i + 1) + "=" + LoadStaticFields.getTitle(paths[i]));
                                        writer.newLine();
                                        // Length is the value from getLength divided by 1000, so
                                        // an integral result of 215400 is written as Length1=215.
                                        // The File key follows the same relative or absolute rule
                                        // as M3U.
                                        writer.write("Length" + (i + 1) + "=" + LoadStaticFields.getLength(paths[i]) / 1000);
                                        writer.newLine();
                                    }
                                    break;
                                case R.id.absFP_mode:
                                    for (int i = 0; i < paths.length; i++) {
                                        writer.write("File" + (i + 1) + "=" + paths[i]);
                                        writer.newLine();
                                        writer.write("Title" + (i + 1) + "=" + LoadStaticFields.getTitle(paths[i]));
                                        writer.newLine();
                                        writer.write("Length" + (i + 1) + "=" + LoadStaticFields.getLength(paths[i]) / 1000);
                                        writer.newLine();
                                    }
                                    break;
                            }
                            writer.newLine();
                            // Written after a blank line; for a three-song playlist it reads
                            // NumberOfEntries=3.
                            writer.write("NumberOfEntries=" + paths.length);
                            writer.newLine();
                            writer.write("Version=2");
                            writer.flush();
                            writer.close();
                            handler.obtainMessage().sendToTarget();
                        } catch (Throwable e) {
                            Log.e("File error", "" + e);
                            errorHandler.obtainMessage().sendToTarget();
                        }
                    }
                    break;

                    case R.id.xspfRadioId: {
                        try {
                            Uri uri;
                            if (df != null) {
                                // Here the tree file gets an explicit .xspf suffix. The plain-path
                                // branch below relies on createFile adding that extension, which
                                // the existence check confirms.
                                uri = df.createFile("application/xspf+xml", playListName.replace(" ", "") + ".xspf").getUri();
                            } else {
                                File dir = new File(savePath);
                                if (!dir.exists()) {
                                    if (!dir.mkdirs()) {
                                        errorHandler.obtainMessage().sendToTarget();
                                        return;
                                    }
                                }

                                File file = new File(savePath + "/" + playListName.replace(" ", "") + ".xspf");
                                Log.e("file before", file.getAbsolutePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                uri = DocumentFile.fromFile(dir).createFile("application/xspf+xml", playListName.replace(" ", "")).getUri();
                                if (!file.exists()) {
                                    Log.e("file", "not exists :" + file.getAbsolutePath());
                                    errorHandler.obtainMessage().sendToTarget();
                                    return;
                                }
                            }
                            // Builds an in-memory DOM: a playlist root with version 1 and the XSPF
                            // namespace, holding one trackList with a track for each song.
                            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                            Document document = documentBuilder.newDocument();
                            Element playlist = document.createElement("playlist");
                            playlist.setAttribute("version", "1");
                            playlist.setAttribute("xmlns", "http://xspf.org/ns/0/");
                            document.appendChild(playlist);
                            Element trackList = document.createElement("trackList");
                            playlist.appendChild(trackList);
                            for (String path : paths) {
                                Element track = document.createElement("track");
                                trackList.appendChild(track);
                                Element location = document.createElement("location");
                                Text node = null;
                                switch (mode) {
                                    case R.id.relFP_mode:
                                        // Relative mode stores only the file name as the location
                                        // text.
                                        node = document.createTextNode(new File(path).getName());
                                        break;
                                    case R.id.absFP_mode:
                                        String toBeEntered;
                                        if (path.startsWith("http://") || path.startsWith("https://")) {
                                            toBeEntered = path;
                                        } else {
                                            toBeEntered = Uri.fromFile(new File(path)).toString();
                                        }
                                        node = document.createTextNode(toBeEntered);
                                        Log.e("toBeEntered", toBeEntered);
                                        break;
                                }
                                location.appendChild(node);
                                track.appendChild(location);
                                // Every track gets a title from LoadStaticFields.getTitle. Creator
                                // and album are added only when their checkbox was ticked and the
                                // value is not the literal Unknown.
                                Element title = document.createElement("title");
                                node = document.createTextNode(LoadStaticFields.getTitle(path));
                                title.appendChild(node);
                                track.appendChild(title);
                                if (activity.get().includeArtist) {
                                    String originalArtist = LoadStaticFields.getArtist(path);
                                    String artist = originalArtist;
                                    if (!artist.equals("Unknown")) {
                                        Element creator = document.createElement("creator");
                                        node = document.createTextNode(artist);
                                        creator.appendChild(node);
                                        track.appendChild(creator);
                                    }
                                }
                                if (activity.get().includeAlbum) {
                                    String til = LoadStaticFields.getAlbum(path);
                                    if (!til.equals("Unknown")) {
                                        Element album = document.createElement("album");
                                        node = document.createTextNode(til);
                                        album.appendChild(node);
                                        track.appendChild(album);
                                    }
                                }
                            }
                            // A default transformer writes the DOM straight into the resolver
                            // stream. The finally block closes the stream even when the transform
                            // throws, after which the outer catch reports the error.
                            TransformerFactory transformerFactory = TransformerFactory.newInstance();
                            Transformer transformer = transformerFactory.newTransformer();
                            DOMSource domSource = new DOMSource(document);
                            OutputStream outputStream = activity.get().getContentResolver().openOutputStream(uri);
                            StreamResult result = new StreamResult(outputStream);
                            try {
                                transformer.transform(domSource, result);
                            } finally {
                                outputStream.close();
                            }
                            handler.obtainMessage().sendToTarget();
                        } catch (Throwable e) {
                            Log.e("File error", "" + e);
                            errorHandler.obtainMessage().sendToTarget();
                        }
                    }
                    break;

                    case R.id.wplRadioId: {
                        try {
                            Uri uri;
                            if (df != null) {
                                // The tree file is named with an explicit .wpl suffix, as in the
                                // XSPF branch.
                                uri = df.createFile("application/vnd.ms-wpl", playListName.replace(" ", "") + ".wpl").getUri();
                            } else {
                                File dir = new File(savePath);
                                if (!dir.exists()) {
                                    if (!dir.mkdirs()) {
                                        errorHandler.obtainMessage().sendToTarget();
                                        return;
                                    }
                                }
                                File file = new File(savePath + "/" + playListName.replace(" ", "") + ".wpl");
                                Log.e("file before", file.getAbsolutePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                uri = DocumentFile.fromFile(dir).createFile("application/vnd.ms-wpl", playListName.replace(" ", "")).getUri();
                                if (!file.exists()) {
                                    errorHandler.obtainMessage().sendToTarget();
                                    return;
                                }
                            }
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(activity.get().getContentResolver().openOutputStream(uri));
                            BufferedWriter writer = new BufferedWriter(outputStreamWriter);
                            // The wpl processing instruction is written by hand and flushed before
                            // the DOM is written into the same writer.
                            writer.write("<?wpl version=\"1.0\"?>");
                            writer.newLine();
                            writer.newLine();
                            writer.flush();
                            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                            Document document = documentBuilder.newDocument();
                            // The DOM is a smil root whose head carries Generator and ItemCount
                            // meta entries and whose body holds a seq of media elements.
                            Element smil = document.createElement("smil");
                            document.appendChild(smil);
                            Element head = document.createElement("head");
                            smil.appendChild(head);
                            Element meta1 = document.createElement("meta");
                            head.appendChild(meta1);
                            meta1.setAttribute("Name", "Generator");
                            meta1.setAttribute("Content", playListName.replace(" ", "") + ".wpl");
                            Element meta2 = document.createElement("meta");
                            head.appendChild(meta2);
                            meta2.setAttribute("Name", "ItemCount");
                            // ItemCount is the song count as text, for example "12" for twelve
                            // paths.
                            meta2.setAttribute("Content", paths.length + "");
                            Element body = document.createElement("body");
                            smil.appendChild(body);
                            Element seq = document.createElement("seq");
                            body.appendChild(seq);
                            for (String path : paths) {
                                Element media = document.createElement("media");
                                seq.appendChild(media);
                                // Each media src is the stored path as given.
                                media.setAttribute("src", path);
                            }
                            Transformer transformer = TransformerFactory.newInstance().newTransformer();
                            // The transformer's own XML declaration is suppressed so the
                            // hand-written instruction stays at the top; a DOCTYPE public id is
                            // also set.
                            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "<?wpl?>");
                            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                            DOMSource source = new DOMSource(document);
                            StreamResult result = new StreamResult(writer);
                            try {
                                transformer.transform(source, result);
                                // The writer is flushed after the transform and closed in finally,
                                // so the stream is released even when writing fails.
                                writer.flush();
                            } finally {
                                writer.close();
                            }
                            handler.obtainMessage().sendToTarget();
                        } catch (Throwable e) {
                            Log.e("wpl", "" + e);
                            errorHandler.obtainMessage().sendToTarget();
                        }
                    }
                    break;
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Clears pending messages on both handlers so none fires into a destroyed screen. Each call
     * has its own try because the handlers are null when no export was started. The handler and
     * view fields are then dropped, and a Try Again request relaunches the screen with its
     * original intent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        try {
            errorHandler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        handler = null;
        errorHandler = null;
        folderSelectorTv = null;
        if (shouldRestart) {
            startActivity(getIntent());
        }
    }
}
