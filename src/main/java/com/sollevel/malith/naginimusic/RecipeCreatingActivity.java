/*
 * Lets the user create or edit a song-selection recipe on a dialog-styled screen and stores it in
 * shared preferences. On first start, onCreate checks the launch state. In edit mode it loads the
 * stored weights and blacklists. It then merges in the library's current artists, albums, genres
 * and directories and starts WorkerThread to read the existing recipe names. WorkerHandler
 * receives those names on the main thread and builds the editor through setCreatorView. Weights
 * are integers in tenths of a percent, kept in lists index-aligned with the name lists and edited
 * through per-category dialogs whose rows also toggle blacklist membership. save writes the recipe
 * index and a per-recipe file, delete empties both, and onSaveInstanceState carries every list
 * across recreation.
 */
package com.sollevel.malith.naginimusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements View.OnClickListener so the four category buttons and the save button share one
 * handler, onClick, which tells them apart by view id.
 */
public class RecipeCreatingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Recipe related
     */

    private boolean isInEditMode = false;
    /**
     * Name of the recipe being edited or about to be created, and part of its preferences file
     * name: package name plus recipe_ plus this name. It is null while a typed name is invalid,
     * which keeps the save button disabled.
     */
    private String newRecipeName;
    /**
     * Bound to the two check boxes; these starting values hold for a new recipe, and edit mode
     * overwrites them from the stored recipe.
     */
    private boolean allowDuplicates = false, shuffle = true;

    /**
     * Async process related
     */

    private WorkerHandler workerHandler;

    /**
     * Handles messages on the main thread, because onCreate creates it without an explicit looper,
     * so setCreatorView can touch views from here. It holds the activity through a weak reference,
     * so a pending message does not keep a finished activity reachable.
     */
    private static class WorkerHandler extends Handler{

        private WeakReference<RecipeCreatingActivity> activityWeakReference;

        WorkerHandler(RecipeCreatingActivity activity){
            activityWeakReference = new WeakReference<>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message message) {
            try{
                Bundle data = message.getData();
                // Action 0 is the only one handled and delivers the recipe names loaded by
                // WorkerThread; a bundle without the key is also treated as action 0.
                int action = data.getInt("action", 0);
                if(action==0){
                    // A non-null list is set before setCreatorView, because that method closes the
                    // screen when recipes is null; a message without a list still opens the editor
                    // with no names to compare against.
                    activityWeakReference.get().recipes = new ArrayList<>();
                    ArrayList<String> list = data.getStringArrayList("recipes");
                    if(list!=null)
                        activityWeakReference.get().recipes.addAll(list);
                    activityWeakReference.get().setCreatorView();
                }
            }catch (Throwable e){
                // If the weak reference has been cleared, get() returns null; the resulting
                // exception is caught here and only logged, and the message is dropped.
                Log.e("worker handler", ""+e);
            }
        }
    }

    /**
     * Reads the set of saved recipe names off the main thread and posts it, as action 0, to the
     * activity's WorkerHandler.
     */
    private static class WorkerThread extends Thread{

        private Context context;
        private WeakReference<RecipeCreatingActivity> activityWeakReference;
        private int action;

        WorkerThread(RecipeCreatingActivity activity, Context mContext, int doAction){
            activityWeakReference = new WeakReference<>(activity);
            // Only the application context is kept, so the thread holds no strong reference to the
            // activity while it reads preferences.
            this.context = mContext.getApplicationContext();
            action=doAction;
        }

        @Override
        public void run() {
            try{
                if(action==0){
                    // The index file is named package name plus recipes, and its recipes key holds
                    // every saved recipe name; an empty set stands in when nothing has been saved
                    // yet.
                    SharedPreferences pref = context.getSharedPreferences(
                            context.getPackageName() + "recipes",
                            MODE_PRIVATE);
                    Set<String> recipeSet = pref.getStringSet(
                            "recipes",
                            new HashSet<String>());
                    Message message = new Message();
                    // The handler is looked up through the weak reference at send time, which is
                    // why onCreate must create workerHandler before starting this thread.
                    message.setTarget(activityWeakReference.get().workerHandler);
                    Bundle data = new Bundle();
                    data.putInt("action", action);
                    data.putStringArrayList(
                            "recipes",
                            new ArrayList<>(recipeSet));
                    message.setData(data);
                    message.sendToTarget();
                }
            }catch (Throwable e){
                Log.e("worker thread", ""+e);
            }
        }
    }

    /**
     * UI related
     */

    private Button saveButton;
    /**
     * Existing recipe names, used to reject a duplicate new name. A null value means the names
     * have not been loaded yet.
     */
    private List<String> recipes;

    /**
     * Songs pre selections
     */
    private List<String> artists, albums, genres, directories, blacklistedFolders,
            blacklistedArtists, blacklistedAlbums, blacklistedGenres;

    /**
     * artistsValues.get(i) is the weight of artists.get(i), and likewise for albums and genres, in
     * tenths of a percent, so 125 means 12.5%. Every code path that adds a name also adds its
     * value, keeping the lists the same length.
     */
    private List<Integer> artistsValues, albumsValues, genresValues, directoriesValues;
    /**
     * Weights, also in tenths of a percent, given to entries with no stored value and edited
     * through each dialog's new-selection seek bar. For a new recipe they stay at the field
     * default, 0.
     */
    private int artistDefault, albumDefault, genreDefault;

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        // The window feature is requested before any setContentView call, which Android requires
        // for window features.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Created here, on the main thread, so its messages are handled there. It must exist
        // before any WorkerThread starts, because the thread reads this field when sending.
        workerHandler = new WorkerHandler(this);

        // First start: show a wait screen, load the names, and let the worker thread switch to the
        // editor. On recreation everything comes from the bundle and the editor is shown at once,
        // unless the names were not loaded yet; then they are read again.
        if(savedInstanceState==null){
            // The share-text layout serves as a plain wait screen until the recipe names arrive.
            setContentView(R.layout.activity_share_text);
            findViewById(R.id.shareTextHolder).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
            ((TextView)findViewById(R.id.shareTextTV)).setText("Please Wait");

            // While LoadStaticFields.isAsyncActive is set, the user is told to wait and the screen
            // closes. The return keeps the rest of onCreate from running after finish.
            if(LoadStaticFields.isAsyncActive){
                LoadStaticFields.getToast(getApplicationContext(), 1,
                        "Wait till current process finishes!", false).show();
                finish();
                return;
            }

            // fillFromStaticFields needs all four library lists, so the screen closes with an
            // error if any of them is missing.
            if(LoadStaticFields.artists==null ||
                    LoadStaticFields.albums==null ||
                    LoadStaticFields.genres==null ||
                    LoadStaticFields.directories==null){
                LoadStaticFields.getToast(
                        getApplicationContext(),
                        2,
                        "Error Occurred!",
                        false).show();
                finish();
                return;
            }

            // Edit mode needs a recipe name to locate the stored recipe file; without one, the
            // screen closes.
            isInEditMode = getIntent().getBooleanExtra("isEdit", false);
            newRecipeName = getIntent().getStringExtra("recipeName");
            if(isInEditMode && newRecipeName==null){
                LoadStaticFields.getToast(
                        getApplicationContext(),
                        2,
                        "Error Occurred!",
                        false).show();
                finish();
                return;
            }

            artists = new ArrayList<>();
            albums = new ArrayList<>();
            genres = new ArrayList<>();
            directories = new ArrayList<>();

            artistsValues = new ArrayList<>();
            albumsValues = new ArrayList<>();
            genresValues = new ArrayList<>();
            directoriesValues = new ArrayList<>();

            blacklistedFolders = new ArrayList<>();
            blacklistedArtists = new ArrayList<>();
            blacklistedAlbums = new ArrayList<>();
            blacklistedGenres = new ArrayList<>();

            if(isInEditMode){
                SharedPreferences preferences = getSharedPreferences(
                        getPackageName() + "recipe_" + newRecipeName,
                        MODE_PRIVATE);
                Map<String, ?> preferenceMap = preferences.getAll();
                TreeSet<String> tSet1 = new TreeSet<>();
                TreeSet<String> tSet2 = new TreeSet<>();
                TreeSet<String> tSet3 = new TreeSet<>();
                // Keys are sorted into three TreeSets by prefix, so names come back in
                // alphabetical order. The substring offsets 7 and 6 are the lengths of Artist_ and
                // of Album_ or Genre_. Blacklist keys hold string sets that are copied directly;
                // any other key is skipped here.
                for(String s : preferenceMap.keySet()){
                    Log.e("key", ""+s);
                    if(s.startsWith("Artist_"))
                        tSet1.add(s.substring(7, s.length()));
                    else if(s.startsWith("Album_"))
                        tSet2.add(s.substring(6, s.length()));
                    else if(s.startsWith("Genre_"))
                        tSet3.add(s.substring(6, s.length()));
                    else if(s.equals("blacklistedFolders"))
                        blacklistedFolders.addAll((Set<String>) preferenceMap.get(s));
                    else if(s.equals("blacklistedArtists"))
                        blacklistedArtists.addAll((Set<String>) preferenceMap.get(s));
                    else if(s.equals("blacklistedAlbums"))
                        blacklistedAlbums.addAll((Set<String>) preferenceMap.get(s));
                    else if(s.equals("blacklistedGenres"))
                        blacklistedGenres.addAll((Set<String>) preferenceMap.get(s));
                }
                // Each stored float percentage is turned back into tenths, so 12.5f becomes 125.
                // The value is looked up by rebuilding the prefixed key from the name, which keeps
                // each value at the same index as its name.
                for(String s : tSet1){
                    artists.add(s);
                    artistsValues.add((int)(10f * ((float) preferenceMap.get("Artist_"+s))));
                }
                for(String s : tSet2){
                    albums.add(s);
                    albumsValues.add((int)(10f * ((float) preferenceMap.get("Album_"+s))));
                }
                for(String s : tSet3){
                    genres.add(s);
                    genresValues.add((int)(10f * ((float) preferenceMap.get("Genre_"+s))));
                }

                Log.e("map", preferenceMap.size()+" "+newRecipeName);

                // These casts require the stored file to contain ArtistDefault, AlbumDefault,
                // GenreDefault, allowDuplicates and shuffle, all of which save writes.
                artistDefault = (int)(10f * ((float) preferenceMap.get("ArtistDefault")));
                albumDefault = (int)(10f * ((float) preferenceMap.get("AlbumDefault")));
                genreDefault = (int)(10f * ((float) preferenceMap.get("GenreDefault")));
                allowDuplicates = (boolean) preferenceMap.get("allowDuplicates");
                shuffle = (boolean) preferenceMap.get("shuffle");
            }
            // The sizes passed are taken before the merge, so only entries the merge appends
            // receive default weights, while stored entries keep their values. In create mode all
            // sizes are 0, so every library entry gets the default.
            fillFromStaticFields(
                    artists.size(),
                    albums.size(),
                    genres.size());
            /*
             * Get recipes and then move to creator view inside workerHandler
             */
            recipes = null;
            // The editor is not built here. WorkerThread loads the names, and WorkerHandler calls
            // setCreatorView once they arrive.
            new WorkerThread(this, getApplicationContext(), 0).start();
        }
        else{
            // Every field written by onSaveInstanceState is read back and copied into new lists,
            // so edited weights and blacklists survive recreation without reading preferences
            // again.
            isInEditMode = savedInstanceState.getBoolean("isEdit");
            newRecipeName = savedInstanceState.getString("recipeName");
            // A null recipe list means the names were not loaded yet, so they are read again.
            ArrayList<String> savedRecipes = savedInstanceState.getStringArrayList("recipes");
            recipes = savedRecipes==null ? null : new ArrayList<>(savedRecipes);
            artists = new ArrayList<>(savedInstanceState.getStringArrayList("artists"));
            albums = new ArrayList<>(savedInstanceState.getStringArrayList("albums"));
            genres = new ArrayList<>(savedInstanceState.getStringArrayList("genres"));
            directories = new ArrayList<>(savedInstanceState.getStringArrayList("directories"));
            artistsValues = new ArrayList<>(savedInstanceState.getIntegerArrayList("artistsValues"));
            albumsValues = new ArrayList<>(savedInstanceState.getIntegerArrayList("albumsValues"));
            genresValues = new ArrayList<>(savedInstanceState.getIntegerArrayList("genresValues"));
            directoriesValues = new ArrayList<>(savedInstanceState.getIntegerArrayList("directoriesValues"));
            blacklistedFolders = new ArrayList<>(savedInstanceState.getStringArrayList("blacklistedFolders"));
            blacklistedArtists = new ArrayList<>(savedInstanceState.getStringArrayList("blacklistedArtists"));
            blacklistedAlbums = new ArrayList<>(savedInstanceState.getStringArrayList("blacklistedAlbums"));
            blacklistedGenres = new ArrayList<>(savedInstanceState.getStringArrayList("blacklistedGenres"));
            artistDefault = savedInstanceState.getInt("ArtistDefault");
            albumDefault = savedInstanceState.getInt("AlbumDefault");
            genreDefault = savedInstanceState.getInt("GenreDefault");
            allowDuplicates = savedInstanceState.getBoolean("allowDuplicates");
            shuffle = savedInstanceState.getBoolean("shuffle");

            if(recipes!=null)
                setCreatorView();
            else{
                setContentView(R.layout.activity_share_text);
                findViewById(R.id.shareTextHolder).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                ((TextView)findViewById(R.id.shareTextTV)).setText("Please Wait");
                new WorkerThread(this, getApplicationContext(), 0).start();
            }
        }
    }

    /**
     * Appends library names not already present, then pads each value list with its category
     * default for every appended entry. Example: in edit mode, artists [A, B] and library [B, C,
     * D] give [A, B, C, D]. The loop starts at index 2 and adds two artistDefault values, so names
     * and values stay aligned.
     */
    private void fillFromStaticFields(int addToArtist, int addToAlbums, int addToGenres){
        if(LoadStaticFields.artists!=null){
            for(String s : LoadStaticFields.artists){
                if(!artists.contains(s)){
                    artists.add(s);
                }
            }
        }

        if(LoadStaticFields.albums!=null){
            for(String s : LoadStaticFields.albums){
                if(!albums.contains(s)){
                    albums.add(s);
                }
            }
        }

        if(LoadStaticFields.genres!=null){
            for(String s : LoadStaticFields.genres){
                if(!genres.contains(s)){
                    genres.add(s);
                }
            }
        }

        if(LoadStaticFields.directories!=null){
            // Directories are appended without a duplicate check and get no weight; they are only
            // included or excluded through blacklistedFolders.
            directories.addAll(LoadStaticFields.directories);
        }

        for(int i=addToArtist; i<artists.size(); i++){
            artistsValues.add(artistDefault);
        }

        for(int i=addToAlbums; i<albums.size(); i++){
            albumsValues.add(albumDefault);
        }
        for(int i=addToGenres; i<genres.size(); i++){
            genresValues.add(genreDefault);
        }
    }

    /**
     * Builds the editor layout and wires its listeners. It is reached either from WorkerHandler
     * after the names load or directly on recreation, and it closes the screen if the names are
     * still missing.
     */
    private void setCreatorView(){
        if(recipes==null){
            finish();
            return;
        }
        setContentView(R.layout.activity_recipe_creating);
        findViewById(R.id.scrollView).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        // Only one of the two name holders is visible, chosen by the mode, so an edited recipe's
        // name is shown but not typed.
        findViewById(R.id.recipeNameHolder2).setVisibility(isInEditMode ? (View.GONE) : (View.VISIBLE));
        findViewById(R.id.recipeNameHolder1).setVisibility(isInEditMode ? (View.VISIBLE) : (View.GONE));

        if(isInEditMode){
            ((TextView)findViewById(R.id.addRecipeLabel)).setText("Edit Recipe");
            ((TextView)findViewById(R.id.recipeName)).setText(newRecipeName);
        }

        ((ImageView)findViewById(R.id.helpMe)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
                intent.putExtra("initialPage", 3);
                startActivity(intent);
            }
        });

        Button delete = findViewById(R.id.deleteRecipe);
        delete.setVisibility(isInEditMode ? (View.VISIBLE) : (View.GONE));
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete();
            }
        });

        saveButton = findViewById(R.id.createRecipeButton);
        // Save starts enabled only when a name is already known: in edit mode, or after recreation
        // with a valid typed name.
        saveButton.setEnabled(newRecipeName!=null);

        final EditText nameET = findViewById(R.id.recipeNameEditText);
        final LinearLayout contentHolder = findViewById(R.id.contentHolder);

        final CheckBox allowDupBox = findViewById(R.id.allowDuplicateSongsBox);
        final CheckBox shuffleBox = findViewById(R.id.shuffleBox);

        allowDupBox.setChecked(allowDuplicates);
        shuffleBox.setChecked(shuffle);

        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Edit mode skips validation because the name is fixed. A new name fails if it
                // equals an existing one after trimming and lowercasing, so typing " rock " fails
                // when Rock exists; otherwise LoadStaticFields.validateEnteredText decides. Each
                // outcome keeps newRecipeName, the save button and contentHolder in step. The
                // stored name is the untrimmed text.
                if(isInEditMode)
                    return;
                for(String name : recipes){
                    if(editable.toString().trim().toLowerCase().equals(name.trim().toLowerCase())){
                        nameET.setError("Invalid Name");
                        newRecipeName = null;
                        saveButton.setEnabled(false);
                        contentHolder.setEnabled(false);
                        return;
                    }
                }
                if(LoadStaticFields.validateEnteredText(editable.toString())){
                    contentHolder.setEnabled(true);
                    newRecipeName = editable.toString();
                    saveButton.setEnabled(true);
                }
                else{
                    nameET.setError("Invalid");
                    contentHolder.setEnabled(false);
                    saveButton.setEnabled(false);
                    newRecipeName = null;
                }
            }
        });

        Button button1 = findViewById(R.id.button1); //select albums, artists, genres, directories
        Button button2 = findViewById(R.id.button2);
        Button button3 = findViewById(R.id.button3);
        Button button4 = findViewById(R.id.button4);

        // The four category buttons and the save button all go to onClick, which routes by view
        // id.
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // The check boxes only update fields; the values reach storage when save runs.
        allowDupBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                allowDuplicates = b;
            }
        });

        shuffleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                shuffle = b;
            }
        });

        allowDupBox.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
        shuffleBox.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
    }

    /**
     * The save button writes the recipe and closes the screen. Any other button opens a dialog for
     * one category: button1 albums, button2 artists, button3 genres, button4 directories. The
     * clicked view v is captured by the listeners below, so they know which value list and default
     * to change.
     */
    @Override
    public void onClick(final View v) {
        if(v.getId()==R.id.createRecipeButton){
            save();
            finish();
            return;
        }
        View rView = View.inflate(this, R.layout.activity_listselector, null);
        TextView textView = rView.findViewById(R.id.title);
        final EditText setAllET = rView.findViewById(R.id.setAllEditText);
        final Button    setAllButton = rView.findViewById(R.id.setAllButton);
        final ListView listView = rView.findViewById(R.id.recipeItemListView);
        final LinearLayout newSelectionLayout = rView.findViewById(R.id.newSelectionLayout);
        final TextView newSelectionTV = rView.findViewById(R.id.newSelectionTV);
        final TextView    newSelectionPercentage = rView.findViewById(R.id.selectionPercentage);
        final SeekBar newSelectionSeekBar = rView.findViewById(R.id.newSelectionSeekBar);
        View buttonHolder = rView.findViewById(R.id.buttonHolder);

        // Parses a whole percentage, multiplies it by ten and writes the result to every entry of
        // the open category, then redraws the rows. Example: entering 40 stores 400 in each entry.
        // Text that is not an integer only shows a toast, and values above 100 are clamped to 100.
        setAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i;
                try {
                    i = Integer.valueOf(setAllET.getText().toString());
                } catch (Throwable e) {
                    LoadStaticFields.getToast(view.getContext(), 1, "Invalid Percentage", false).show();
                    return;
                }
                if (i > 100) {
                    i = 100;
                    setAllET.setText("100");
                }
                // Moving this bar fires its listener, so the category default follows the set-all
                // value as well.
                newSelectionSeekBar.setProgress(i * 10);
                switch (v.getId()) {
                    case R.id.button1:
                        for (int j = 0; j < albumsValues.size(); j++)
                            albumsValues.set(j, i * 10);
                        ((SelectionListAdapter) listView.getAdapter()).notifyDataSetChanged();
                        break;
                    case R.id.button2:
                        for (int j = 0; j < artistsValues.size(); j++)
                            artistsValues.set(j, i * 10);
                        ((SelectionListAdapter) listView.getAdapter()).notifyDataSetChanged();
                        break;
                    case R.id.button3:
                        for (int j = 0; j < genresValues.size(); j++)
                            genresValues.set(j, i * 10);
                        ((SelectionListAdapter) listView.getAdapter()).notifyDataSetChanged();
                        break;
                }
            }
        });

        newSelectionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is in tenths of a percent, so 125 is shown as 12.5%. Any change,
                // whether by drag or by setProgress, becomes the category default.
                newSelectionPercentage.setText(i/10.0+"%");
                switch (v.getId()){
                    case R.id.button1:
                        albumDefault = i;
                        break;
                    case R.id.button2:
                        artistDefault = i;
                        break;
                    case R.id.button3:
                        genreDefault = i;
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        switch (v.getId()){
            case R.id.button1:
                textView.setText("Albums :");
                newSelectionTV.setText("New Albums");
                newSelectionPercentage.setText(albumDefault/10.0+"%");
                // The listener is already attached, so setting the initial progress writes the
                // default back, unchanged while it lies within the seek bar's range.
                newSelectionSeekBar.setProgress(albumDefault);
                listView.setAdapter(new SelectionListAdapter(this, albums, R.id.button1));
                break;
            case R.id.button2:
                textView.setText("Artists :");
                newSelectionTV.setText("New Artists");
                newSelectionPercentage.setText(artistDefault/10.0+"%");
                newSelectionSeekBar.setProgress(artistDefault);
                listView.setAdapter(new SelectionListAdapter(this, artists, R.id.button2));
                break;
            case R.id.button3:
                textView.setText("Genres :");
                newSelectionTV.setText("New Genres");
                newSelectionPercentage.setText(genreDefault/10.0+"%");
                newSelectionSeekBar.setProgress(genreDefault);
                listView.setAdapter(new SelectionListAdapter(this, genres, R.id.button3));
                break;
            // Directories have no weights, so the default row and the set-all controls are hidden
            // and only the check boxes remain.
            case R.id.button4:
                textView.setText("Directories :");
                newSelectionLayout.setVisibility(View.GONE);
                buttonHolder.setVisibility(View.GONE);
                listView.setAdapter(new SelectionListAdapter(this, directories, R.id.button4));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(rView);
        // OK needs no listener, because rows write straight into the activity's lists while the
        // user edits.
        builder.setPositiveButton("OK", null);
        AlertDialog alertDialog = builder.show();
        alertDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box_white_bg));
        // The button is styled after show(), because AlertDialog returns its buttons only once the
        // dialog has been shown.
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(b!=null){
            b.setBackground(ContextCompat.getDrawable(this, R.drawable.button_bg));
            b.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Writes the recipe in two preferences files. The index file receives the name alongside the
     * loaded names. The per-recipe file stores each weight as a float percentage, value / 10, so
     * 125 becomes 12.5f, under Artist_, Album_ or Genre_ plus the name, followed by the defaults,
     * blacklists and options that onCreate reads back in edit mode.
     */
    private void save(){
        SharedPreferences pref = getSharedPreferences(getPackageName()+"recipes", MODE_PRIVATE);
        boolean savedDefault = pref.getBoolean("savedDefault", false);
        SharedPreferences.Editor editor = pref.edit();
        // A set means that re-saving an existing recipe, as in edit mode, does not list its name
        // twice.
        Set<String> recipeSet = new HashSet<>(recipes);
        recipeSet.add(newRecipeName);
        // An editor applies clear() before its puts, whatever the call order, so only recipes and
        // the carried-over savedDefault flag remain in the index file.
        editor.clear();
        editor.putStringSet("recipes", recipeSet);
        editor.putBoolean("savedDefault", savedDefault);
        editor.apply();

        editor = getSharedPreferences(
                getPackageName()+"recipe_"+newRecipeName,
                MODE_PRIVATE).edit();
        float value;
        for(int i=0; i<artists.size(); i++){
            value = (float)artistsValues.get(i) / 10.0f;
            editor.putFloat("Artist_"+artists.get(i), value);
        }
        value = artistDefault/10f;
        editor.putFloat("ArtistDefault", value);
        for(int i=0; i<albums.size(); i++){
            value = (float)albumsValues.get(i) / 10.0f;
            editor.putFloat("Album_"+albums.get(i), value);
        }
        value = albumDefault/10f;
        editor.putFloat("AlbumDefault", value);
        for(int i=0; i<genres.size(); i++){
            value = (float)genresValues.get(i) / 10.0f;
            editor.putFloat("Genre_"+genres.get(i), value);
        }
        value = genreDefault/10f;
        editor.putFloat("GenreDefault", value);
        // The lists become HashSets because preferences store string sets; any duplicates
        // collapse.
        editor.putStringSet("blacklistedFolders", new HashSet<>(blacklistedFolders));
        editor.putStringSet("blacklistedArtists", new HashSet<>(blacklistedArtists));
        editor.putStringSet("blacklistedAlbums", new HashSet<>(blacklistedAlbums));
        editor.putStringSet("blacklistedGenres", new HashSet<>(blacklistedGenres));
        editor.putBoolean("shuffle", shuffle);
        editor.putBoolean("allowDuplicates", allowDuplicates);
        editor.apply();
        // A registered main activity is told through onNavigationDrawerMenuItemChanged, so its
        // menu can pick up the new or changed recipe.
        if(LoadStaticFields.mainActivity!=null){
            LoadStaticFields.mainActivity.onNavigationDrawerMenuItemChanged();
        }

        LoadStaticFields.getToast(getApplicationContext(), 0,
                "Recipe "+newRecipeName+(isInEditMode ? " saved!" : " created!"),
                false).show();
    }

    /**
     * Asks for confirmation first; Cancel changes nothing. Delete removes the name from the index
     * file, keeping savedDefault as save does, then empties the recipe's own file, notifies the
     * main activity and closes the screen.
     */
    private void delete(){
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, Themes.ALERT_DIALOG_STYLE)
        );
        builder.setMessage("Are you sure to delete this recipe?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences pref = getSharedPreferences(getPackageName()+"recipes", MODE_PRIVATE);
                Set<String> recipeSet = pref.getStringSet("recipes", new HashSet<String>());
                boolean savedDefault = pref.getBoolean("savedDefault", false);
                if(recipeSet.contains(newRecipeName))
                    recipeSet.remove(newRecipeName);
                SharedPreferences.Editor editor = pref.edit();
                editor.clear();
                editor.putStringSet("recipes", recipeSet);
                editor.putBoolean("savedDefault", savedDefault);
                editor.apply();

                editor = getSharedPreferences(
                        getPackageName()+"recipe_"+newRecipeName,
                        MODE_PRIVATE).edit();
                // Clearing the per-recipe file removes all of its weights, blacklists and options.
                editor.clear();
                editor.apply();

                if(LoadStaticFields.mainActivity!=null){
                    LoadStaticFields.mainActivity.onNavigationDrawerMenuItemChanged();
                }
                LoadStaticFields.getToast(getApplicationContext(), 0,
                        "Deleted !",
                        false).show();

                finish();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Stores every field so onCreate can rebuild the editor without reading preferences. The casts
     * hold because onCreate creates each list as an ArrayList, both on first start and on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        outBundle.putBoolean("isEdit", isInEditMode);
        outBundle.putString("recipeName", newRecipeName);
        outBundle.putStringArrayList("recipes", (ArrayList<String>) recipes);
        outBundle.putStringArrayList("artists", (ArrayList<String>) artists);
        outBundle.putStringArrayList("albums", (ArrayList<String>) albums);
        outBundle.putStringArrayList("genres", (ArrayList<String>) genres);
        outBundle.putStringArrayList("directories", (ArrayList<String>) directories);
        outBundle.putIntegerArrayList("artistsValues", (ArrayList<Integer>) artistsValues);
        outBundle.putIntegerArrayList("albumsValues", (ArrayList<Integer>) albumsValues);
        outBundle.putIntegerArrayList("genresValues", (ArrayList<Integer>) genresValues);
        outBundle.putIntegerArrayList("directoriesValues", (ArrayList<Integer>) directoriesValues);
        outBundle.putStringArrayList("blacklistedFolders", (ArrayList<String>) blacklistedFolders);
        outBundle.putStringArrayList("blacklistedArtists", (ArrayList<String>) blacklistedArtists);
        outBundle.putStringArrayList("blacklistedAlbums", (ArrayList<String>) blacklistedAlbums);
        outBundle.putStringArrayList("blacklistedGenres", (ArrayList<String>) blacklistedGenres);
        outBundle.putInt("ArtistDefault", artistDefault);
        outBundle.putInt("AlbumDefault", albumDefault);
        outBundle.putInt("GenreDefault", genreDefault);
        outBundle.putBoolean("allowDuplicates", allowDuplicates);
        outBundle.putBoolean("shuffle", shuffle);

        super.onSaveInstanceState(outBundle);
    }

    /**
     * Shows one category's entries, each with a check box for inclusion and, except for
     * directories, a seek bar for its weight. Names come from a private copy of the given list,
     * while check state and weights are read from and written to the activity's lists by row
     * position, so those lists must stay aligned while the dialog is open. buttonId, the id of the
     * button that opened the dialog, selects the category.
     */
    private static class SelectionListAdapter extends ArrayAdapter<String>{

        private LayoutInflater inflater;
        private List<String> items;
        private RecipeCreatingActivity activity;
        private int buttonId;

        SelectionListAdapter(RecipeCreatingActivity activity, List<String> items, int buttonId){
            // The resource id -1 is passed because getView inflates its own row layout.
            super(activity, -1, items);
            this.items = new ArrayList<>(items);
            this.buttonId = buttonId;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if(convertView==null){
                convertView = inflater.inflate(R.layout.activity_listselector_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }

            // Row backgrounds cycle through three shades by position: rows 0, 3 and 6 get the
            // first, rows 1, 4 and 7 the second.
            int itemNumber = (position%3);
            holder.cardView.setCardBackgroundColor(
                    Color.parseColor(
                            itemNumber == 0 ? "#002424" : itemNumber == 1 ? "#013737" : "#024747"
                    )
            );
            holder.nameTV.setText(items.get(position));
            // A recycled row still carries the listener bound to its previous position, so it is
            // removed before setChecked; otherwise that old entry's blacklist would be changed.
            holder.checkBox.setOnCheckedChangeListener(null);
            // An entry is checked when it is not blacklisted. The seek bar and label show its
            // weight in tenths of a percent.
            switch (buttonId){
                case R.id.button1:
                    holder.checkBox.setChecked(!activity.blacklistedAlbums.contains(activity.albums.get(position)));
                    holder.seekBar.setProgress(activity.albumsValues.get(position));
                    holder.percentageTV.setText(getPercentValue(activity.albumsValues.get(position))+"%");
                    break;
                case R.id.button2:
                    holder.checkBox.setChecked(!activity.blacklistedArtists.contains(activity.artists.get(position)));
                    holder.seekBar.setProgress(activity.artistsValues.get(position));
                    holder.percentageTV.setText(getPercentValue(activity.artistsValues.get(position))+"%");
                    break;
                case R.id.button4:
                    holder.seekBar.setVisibility(View.GONE);
                    if(activity.blacklistedFolders.contains(activity.directories.get(position)))
                        holder.checkBox.setChecked(false);
                    else
                        holder.checkBox.setChecked(true);
                    break;
                case R.id.button3:
                    holder.checkBox.setChecked(!activity.blacklistedGenres.contains(activity.genres.get(position)));
                    holder.seekBar.setProgress(activity.genresValues.get(position));
                    holder.percentageTV.setText(getPercentValue(activity.genresValues.get(position))+"%");
                    break;
            }
            // A row's weight can only be dragged while its entry is checked.
            holder.seekBar.setEnabled(holder.checkBox.isChecked());

            final ViewHolder viewHolder = holder;
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Only drags by the user are stored; the setProgress calls made while binding
                    // a row are ignored, so binding never overwrites a value.
                    if(b){
                        switch (buttonId){
                            case R.id.button1:
                                activity.albumsValues.set(position, i);
                                viewHolder.percentageTV.setText(getPercentValue(i)+"%");
                                break;
                            case R.id.button2:
                                activity.artistsValues.set(position, i);
                                viewHolder.percentageTV.setText(getPercentValue(i)+"%");
                                break;
                            case R.id.button3:
                                activity.genresValues.set(position, i);
                                viewHolder.percentageTV.setText(getPercentValue(i)+"%");
                                break;
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Checking an entry removes it from its blacklist and unchecking adds it, with
            // contains guards so each name is listed at most once. The seek bar follows the
            // checked state.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    switch (buttonId){
                        case R.id.button1:
                            if(b){
                                if(activity.blacklistedAlbums.contains(activity.albums.get(position)))
                                    activity.blacklistedAlbums.remove(activity.albums.get(position));
                            }
                            else {
                                if (!activity.blacklistedAlbums.contains(activity.albums.get(position)))
                                    activity.blacklistedAlbums.add(activity.albums.get(position));
                            }
                            break;
                        case R.id.button2:
                            if(b){
                                if(activity.blacklistedArtists.contains(activity.artists.get(position)))
                                    activity.blacklistedArtists.remove(activity.artists.get(position));
                            }
                            else {
                                if (!activity.blacklistedArtists.contains(activity.artists.get(position)))
                                    activity.blacklistedArtists.add(activity.artists.get(position));
                            }
                            break;
                        case R.id.button4:
                            if(b){
                                if(activity.blacklistedFolders.contains(activity.directories.get(position)))
                                    activity.blacklistedFolders.remove(activity.directories.get(position));
                            }
                            else {
                                if(!activity.blacklistedFolders.contains(activity.directories.get(position)))
                                    activity.blacklistedFolders.add(activity.directories.get(position));
                            }
                            break;
                        case R.id.button3:
                            if(b){
                                if(activity.blacklistedGenres.contains(activity.genres.get(position)))
                                    activity.blacklistedGenres.remove(activity.genres.get(position));
                            }
                            else {
                                if(!activity.blacklistedGenres.contains(activity.genres.get(position)))
                                    activity.blacklistedGenres.add(activity.genres.get(position));
                            }
                            break;
                    }
                    viewHolder.seekBar.setEnabled(b);
                }
            });

            // On directory rows, tapping the name toggles the check box; for the other categories,
            // the name's click listener is cleared.
            if(buttonId==R.id.button4)
                holder.nameTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.checkBox.toggle();
                    }
                });
            else
                holder.nameTV.setOnClickListener(null);

            return convertView;
        }

        /**
         * Converts tenths to a percentage for display, so 125 gives 12.5.
         */
        private double getPercentValue(int value){
            return value / 10.0;
        }

        /**
         * Holds the row's child views once they are found, so a recycled row is bound without
         * looking them up again.
         */
        private static class ViewHolder{
            CardView cardView;
            TextView  nameTV;
            TextView percentageTV;
            SeekBar seekBar;
            CheckBox checkBox;

            ViewHolder(View view){
                cardView = view.findViewById(R.id.listselectoritem);
                nameTV = view.findViewById(R.id.recipeName);
                percentageTV = view.findViewById(R.id.percent);
                seekBar = view.findViewById(R.id.seekBar);
                checkBox = view.findViewById(R.id.checkBox);
            }
        }
    }
}
