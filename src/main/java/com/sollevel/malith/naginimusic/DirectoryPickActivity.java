/*
 * Dialog-styled activity for browsing storage and returning a chosen path as the "selectedPath"
 * extra. With parent null, it lists storage roots; otherwise it lists that directory, loading on a
 * worker thread while a loading dialog shows, and folderLoadedHandler swaps in a new adapter
 * afterwards. In directory mode, tapping enters a folder and a long press or the select button
 * returns a folder. In file mode, tapping a file or long-pressing any entry returns it, optionally
 * filtered by extension. parent, contents and navigationTracker are static, so they survive
 * between launches until back navigation at the roots resets them.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DirectoryPickActivity extends AppCompatActivity {

    /**
     * Directory currently shown; null means the list of storage roots.
     */
    private static String parent;
    private static List<String> contents;
    private Dialog dialog;
    /**
     * Number of levels entered below a root, which decides what the back action does.
     */
    private static int navigationTracker = 0;
    private ListAdapter adapter;
    private AppCompatTextView titleTv;
    private ListView listView;
    private ImageView backNavigator;
    private CommonStaticHandler folderLoadedHandler;
    /**
     * True when files as well as folders are listed and can be picked.
     */
    private boolean shouldShowFiles = false;
    /**
     * Allowed extensions, compared including the dot, such as ".mp3"; null or empty allows every
     * file.
     */
    private String[] fileTypes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setResult(RESULT_CANCELED);
        shouldShowFiles = getIntent().getBooleanExtra("shouldShowFiles", false);

        try {
            fileTypes = getIntent().getStringArrayExtra("fileTypes");
        } catch (Throwable e) {
            Log.e("Error", "" + e);
            fileTypes = null;
        }

        setContentView(R.layout.modified_folder_pick_layout);

        View rootLayout = findViewById(R.id.dialog_layout);
        rootLayout.setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);

        final AppCompatButton selectButton = findViewById(R.id.folderOption);
        titleTv = findViewById(androidx.media.R.id.title);
        backNavigator = findViewById(R.id.navigator);
        listView = findViewById(R.id.contents);
        // The adapter is still null here; the list receives a real adapter when the first load
        // completes.
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.cardview_shadow_end_color));
                // A folder is entered by updating parent before the background load reads it. A
                // file returns immediately as the result.
                if (new File(adapter.items.get(position)).isDirectory()) {
                    parent = adapter.items.get(position);
                    getFolderContents();
                    navigationTracker++;
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("selectedPath", adapter.items.get(position)));
                    DirectoryPickActivity.this.finish();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.cardview_shadow_end_color));
                boolean result = false;
                File file = new File(adapter.items.get(position));
                // In directory mode, only folders can be returned. In file mode, any entry, folder
                // or file, is returned. Otherwise the long press is not consumed.
                if (file.isDirectory() && !shouldShowFiles) {
                    setResult(RESULT_OK, new Intent().putExtra("selectedPath", file.getAbsolutePath()));
                    DirectoryPickActivity.this.finish();
                    result = true;

                } else if (shouldShowFiles) {
                    setResult(RESULT_OK, new Intent().putExtra("selectedPath", file.getAbsolutePath()));
                    DirectoryPickActivity.this.finish();
                    result = true;
                }

                return result;

            }
        });

        backNavigator.setImageResource(R.drawable.ic_left_arrow_black_24dp);
        backNavigator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, from /storage/emulated/0/Music/Rock with depth 2, back goes to
                // .../Music at depth 1, then to the roots list at depth 0, and a further back
                // resets the static state and closes the activity.
                if (navigationTracker > 1) {
                    parent = new File(parent).getParent();
                    navigationTracker--;
                    getFolderContents();

                } else if (navigationTracker == 1) {
                    parent = null;
                    getFolderContents();
                    navigationTracker--;
                } else {
                    parent = null;
                    contents = null;
                    dialog = null;
                    navigationTracker = 0;
                    DirectoryPickActivity.this.finish();
                }
            }
        });

        selectButton.



                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In file mode, only a tap picks. In directory mode, the current folder is
                        // returned, which is impossible while the roots list is shown.
                        if (shouldShowFiles) {
                            LoadStaticFields.getToast(getApplicationContext(), Toast.LENGTH_SHORT, "Click on a file to select", false).show();

                        } else {
                            if (parent != null) {
                                setResult(RESULT_OK, new Intent().putExtra("selectedPath", parent));
                                DirectoryPickActivity.this.finish();
                            } else {
                                LoadStaticFields.getToast(getApplicationContext(), Toast.LENGTH_SHORT, " Select a location ", false).show();
                            }
                        }
                    }
                });

        // Loading dialog, shown non-cancelable during each load and dismissed when the listing
        // arrives.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.folder_pick_layout);

        View layout = dialog.findViewById(R.id.dialog_layout);
        layout.setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);

        TextView textView = dialog.findViewById(R.id.labeler);
        textView.setText("Loading");


        getFolderContents();
    }

    private void getFolderContents() {

        // Created once and reused across loads.
        if (folderLoadedHandler == null) {
            folderLoadedHandler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
                @Override
                public void runMethod() {
                    // The activity may have been destroyed while the load ran, in which case the
                    // result is dropped.
                    if (dialog == null) return;
                    dialog.setCancelable(true);
                    dialog.dismiss();
                    titleTv.setText(parent);
                    // Rebuilt from the static contents, which the adapter copies.
                    adapter = new ListAdapter(getApplicationContext(), contents);
                    listView.setAdapter(adapter);
                }
            });
        }

        // The dialog is shown through a handler rather than directly from the worker thread.
        final CommonStaticHandler dialogShowHandler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {
                try {
                    dialog.setCancelable(false);
                    dialog.show();
                } catch (Throwable e) {
                    Log.e("handler diag", "" + e);
                }
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                dialogShowHandler.obtainMessage().sendToTarget();

                if (parent != null) {
                    List<String> contents = new ArrayList<>();
                    File file = new File(parent);
                    Log.e("parent", "" + parent);
                    // An unreadable or empty folder still posts an empty list, so the dialog is
                    // dismissed.
                    if (file.listFiles() != null && file.listFiles().length > 0) {
                        for (File f : file.listFiles()) {
                            if (f != null) {
                                // dirs and regFiles are created per entry, so the order comes from
                                // the sort below.
                                if (shouldShowFiles) {
                                    List<String> dirs = new ArrayList<>();
                                    List<String> regFiles = new ArrayList<>();
                                    if (fileTypes != null && fileTypes.length > 0) {
                                        if (f.canRead()) {
                                            if (f.isDirectory()) {
                                                dirs.add(f.getAbsolutePath());
                                            } else if (f.isFile()) {
                                                String type = null;
                                                try {
                                                    // A name with no dot makes lastIndexOf return -1,
                                                    // and substring then throws, leaving type null so
                                                    // the file is skipped. The comparison is exact, so
                                                    // ".mp3" matches "song.mp3" but not "SONG.MP3".
                                                    type = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("."));
                                                } catch (Throwable e) {
                                                    Log.e("", "" + e);
                                                }
                                                if (type != null) {
                                                    for (String at : fileTypes) {
                                                        if (type.equals(at)) {
                                                            regFiles.add(f.getAbsolutePath());
                                                            break;
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    } else {
                                        if (f.canRead()) {
                                            if (f.isDirectory()) {
                                                dirs.add(f.getAbsolutePath());
                                            } else if (f.isFile()) {
                                                regFiles.add(f.getAbsolutePath());
                                            }
                                        }
                                    }
                                    contents.addAll(dirs);
                                    contents.addAll(regFiles);
                                    for (String path : dirs) Log.e("pathr", "" + path);
                                } else {
                                    // In directory mode, only readable folders are listed.
                                    if (f.isDirectory() && f.canRead()) {
                                        contents.add(f.getAbsolutePath());
                                    }
                                }
                            }
                        }
                        // Sorting happens only for non-empty folders; the roots list keeps its
                        // insertion order.
                        Collections.sort(contents, new StringComparator());
                        DirectoryPickActivity.contents = contents;
                        folderLoadedHandler.obtainMessage().sendToTarget();
                    } else {
                        DirectoryPickActivity.contents = contents;
                        folderLoadedHandler.obtainMessage().sendToTarget();
                    }
                } else {
                    List<String> contents = new ArrayList<>();
                    // The primary external storage always comes first, followed by any secondary
                    // locations.
                    contents.add(Environment.getExternalStorageDirectory().getAbsolutePath());

                    String sl[] = LoadStaticFields.getSecondaryStorageLocations(getApplicationContext());
                    if (sl != null) {
                        for (String s : sl) {
                            contents.add(s);
                            Log.e("sl", "" + s);
                        }
                    }
                    DirectoryPickActivity.contents = contents;
                    folderLoadedHandler.obtainMessage().sendToTarget();

                }
            }
        }).

                start();
    }

    @Override
    public void onBackPressed() {
        // The system back button follows the same path as the on-screen arrow.
        backNavigator.callOnClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            dialog.dismiss();
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        // Cleared so a load that finishes after destruction is ignored at the dialog null check.
        dialog = null;
    }

    /**
     * Shows each path by its last name segment, with a file or folder icon depending on what is on
     * disk when the row is drawn.
     */
    private class ListAdapter extends ArrayAdapter<String> {

        private List<String> items;

        ListAdapter(Context context, List<String> objects) {
            super(context, -1, objects);
            // getCount and getView read this copy, not the list given to the base class.
            items = new ArrayList<>(objects);

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_dir_row, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            File file = new File(items.get(position));

            if (file.isFile()) {
                viewHolder.imageView.setImageResource(R.drawable.ic_insert_drive_file_black_24dp);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_folder_black_24dp);
            }

            viewHolder.textView.setText(file.getName());

            viewHolder.textView.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);

            return convertView;
        }

        private class ViewHolder {
            private ImageView imageView;
            private TextView textView;

            ViewHolder(View view) {
                imageView = view.findViewById(R.id.type);
                textView = view.findViewById(R.id.item_name);
            }
        }
    }

    /**
     * Orders paths by their last segment in String natural order, which is case-sensitive, so
     * "Zed" sorts before "apple". For example, "/a/Music" and "/b/Alarms" sort to [Alarms, Music],
     * giving index1 1 and index2 0, so the result is 1. Identical names collapse into one set
     * entry, and both compare as 0.
     */
    private class StringComparator implements Comparator<String> {

        @Override
        public int compare(String o1, String o2) {

            String name1 = o1.substring(o1.lastIndexOf("/") + 1), name2 = o2.substring(o2.lastIndexOf("/") + 1);

            Set<String> sortSet = new TreeSet<>();
            sortSet.add(name1);
            sortSet.add(name2);
            List<String> sorted = new ArrayList<>(sortSet);

            int index1 = sorted.indexOf(name1), index2 = sorted.indexOf(name2);

            if (index1 > index2) {
                return 1;
            } else if (index2 > index1) {
                return -1;
            } else {
                return 0;
            }

        }
    }
}
