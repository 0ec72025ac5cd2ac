/*
 * Shows the songs of one artist, album, genre, directory or playlist in a dialog-styled activity
 * hosting a SongListFragment. onCreate maps the "view" and "groupPosition" extras to the shared
 * lists and maps in LoadStaticFields, or for playlists to lists carried in the intent, and hands
 * them to the fragment. Open instances are tracked in the static activityList, which
 * SongDetailsActivity scans to finish a duplicate. setNewIntent finds the group again by its
 * heading name. It then either finishes the activity or sets the static shouldRecreate flag, so
 * the next onPostResume recreates it with the new position.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.List;

public class SongListDisplayActivity extends AppCompatActivity implements GridOnItemClicked {
    /**
     * headingName is the group's name; getNewGroupPosition searches for it to find the group again
     * after its position changes.
     */
    String headingName = null, titlePrefix = null;
    SongListFragment fragment;
    /**
     * view and groupPosition are public because other activities compare them to find an open list
     * for the same group.
     */
    public int groupPosition;
    public String view;
    List<String> songPaths, songTitles;
    private boolean inMultiSelect = false;
    private List<String> selectedSongs, selectedTitles;
    private Dialog dialog;
    /**
     * Stays true from onCreate until the first onPause, so onPostResume refreshes the fragment
     * only on later resumes.
     */
    private boolean onCreateCalled;
    /**
     * shouldRecreate is static and shared, so whichever instance resumes next consumes it.
     */
    static boolean shouldRecreate;
    static SongListDisplayActivity activity;
    static List<SongListDisplayActivity> activityList;
    static MyListAdapter adapter;
    static int fragmentLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Themes.SONG_DISPLAY_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The instance is registered before the extras are checked, so even one that finishes
        // early stays listed until onDestroy removes it.
        activity = this;
        onCreateCalled = true;
        if (activityList == null)
            activityList = new ArrayList<>();
        activityList.add(this);

        view = getIntent().getStringExtra("view");
        groupPosition = getIntent().getIntExtra("groupPosition", -1);
        // A missing extra gives the default -1, so both a missing view and a missing position
        // close the activity.
        if (view == null || groupPosition < 0) {
            finish();
            return;
        }

        selectedSongs = new ArrayList<>();
        selectedTitles = new ArrayList<>();
        songTitles = null;
        songPaths = null;
        try {
            int flag=-1;
            // Any view string not listed leaves flag at -1; no case below matches, and songPaths
            // stays null.
            switch (view) {
                case "directories":
                    flag=3;
                    break;
                case "genre":
                    flag=2;
                    break;
                case "albums":
                    flag=1;
                    break;
                case "artists":
                    flag=0;
                    break;
                case "playlistView":
                    flag=4;
                    break;
            }
            // Each group case reads the name at groupPosition and uses it as the key into the
            // matching title and path maps.
            switch(flag) {
                case 0:
                    headingName = LoadStaticFields.artists.get(groupPosition);
                    songTitles = LoadStaticFields.songArtistMapTitles.get(LoadStaticFields.artists.get(groupPosition));
                    songPaths = LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition));
                    titlePrefix = "Artist - " + LoadStaticFields.artists.get(groupPosition);
                    break;
                case 1:
                    headingName = LoadStaticFields.albums.get(groupPosition);
                    songTitles = LoadStaticFields.songAlbumMapTitles.get(LoadStaticFields.albums.get(groupPosition));
                    songPaths = LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition));
                    titlePrefix = "Album - " + LoadStaticFields.albums.get(groupPosition);
                    break;
                case 2:
                    headingName = LoadStaticFields.genres.get(groupPosition);
                    songTitles = LoadStaticFields.songGenreMapTitles.get(LoadStaticFields.genres.get(groupPosition));
                    songPaths = LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition));
                    titlePrefix = "Genre - " + LoadStaticFields.genres.get(groupPosition);
                    break;
                case 3:
                    // For directories the heading and path key use the full directory, while the
                    // titles and window title use the display name at the same position.
                    headingName = LoadStaticFields.directories.get(groupPosition);
                    songTitles = LoadStaticFields.songDirectoryMapTitles.get(LoadStaticFields.directoryDisplayNames.get(groupPosition));
                    songPaths = LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition));
                    titlePrefix = "Directory - " + LoadStaticFields.directoryDisplayNames.get(groupPosition);
                    break;
                case 4:
                    songTitles = getIntent().getStringArrayListExtra("songTitles");
                    songPaths = getIntent().getStringArrayListExtra("songPaths");
                    headingName = getIntent().getStringExtra("playlistDisplayName");
                    titlePrefix = "Playlist - " + headingName;
                    break;
            }

        } catch (Throwable t) {
            Log.e("Error",""+t);
            finish();
            return;
        }
        setContentView(R.layout.dialog_song_list_display_layout);
        (findViewById(R.id.dialog_activity)).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        LinearLayout titleBar=findViewById(R.id.linearLayout);
        titleBar.setBackground(Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND);
        View imitator=findViewById(R.id.elevationnImitator);
        // Layouts that have the imitator view show or hide it. Otherwise, on API 21 and up, the
        // title bar gets a real 5-unit elevation through getPx, or none when the imitator status
        // is GONE.
        if(imitator!=null)
            imitator.setVisibility(Themes.ELEVATION_IMITATOR_STATUS);
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Themes.ELEVATION_IMITATOR_STATUS == View.GONE)
                    titleBar.setElevation(0.0f);
                else
                    titleBar.setElevation(LoadStaticFields.getPx(5,getApplicationContext()));
            }
        }
        AppCompatTextView tv = findViewById(R.id.title);
        tv.setText(titlePrefix);
        tv.setTextColor(Themes.APP_BAR_TITLE_TEXT_COLOR);
        // After a restore the fragment manager has already re-added the fragment, so only the
        // reference saved under "myFragment" in onSaveInstanceState is fetched.
        if (savedInstanceState == null) {
            fragment = new SongListFragment();
            Bundle args = new Bundle();
            // Albums open straight in the "list" model. Other views pass their songs for the
            // "grouped" model, and putStringArrayList needs the casts below to hold ArrayList
            // instances.
            if(view.equals("albums")) {
                args.putString("view", view);
                args.putString("viewModel", "list");
                args.putString("headingName", headingName);
                args.putInt("groupPosition", groupPosition);
                args.putString("parentName", headingName);
                args.putBoolean("isAlbumDirect",true);
            }else{
                args.putString("view", view);
                args.putInt("groupPosition", groupPosition);
                args.putInt("numberOfSongs", songPaths.size());
                args.putString("viewModel", "grouped");
                args.putString("headingName", headingName);
                args.putStringArrayList("songPaths", (ArrayList<String>) songPaths);
                args.putStringArrayList("songTitles", (ArrayList<String>) songTitles);
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "GRID").commit();

        } else {
            fragment = (SongListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "myFragment");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (shouldRecreate) {
            // The flag is cleared before recreate() so the recreated instance does not recreate
            // itself again.
            shouldRecreate = false;
            recreate();
            return;
        }
        if(!onCreateCalled){
            if(fragment!=null)
                fragment.updateListAdapter();
        }
    }

    /**
     * Returns the group's current index by name, -2 for playlists (keep the old position), or -1
     * when the name is gone or the view is not handled here, as with directories. For example,
     * with artists [A, B, C] and heading B, after a rescan to [B, C] the result is 0.
     */
    private int getNewGroupPosition() {
        try{
            int flag=-1;
            switch (view) {
                case "genre":
                    flag=2;
                    break;
                case "albums":
                    flag=1;
                    break;
                case "artists":
                    flag=0;
                    break;
                case "playlistView":
                    flag=3;
                    break;
            }
            switch(flag) {
                case 0:
                    return LoadStaticFields.artists.indexOf(headingName);

                case 1:
                    return LoadStaticFields.albums.indexOf(headingName);

                case 2:
                    return LoadStaticFields.genres.indexOf(headingName);

                case 3:
                    return -2;

                default:
                    return -1;
            }

        }catch(Throwable t){
            return -1;
        }
    }

    void setNewIntent() {
        int pos = getNewGroupPosition();
        Log.e("new Pos",pos+" "+headingName);
        // -1 means the group no longer exists, so the activity closes with a toast instead of
        // recreating.
        if (pos == -1) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "No tracks in " + headingName, false).show();
            shouldRecreate=false;
            activity = null;
            finish();
            return;
        }
        // -2 leaves the old extra in place; recreate() reuses this intent, so onCreate reads the
        // updated position.
        if (pos >= 0)
            getIntent().putExtra("groupPosition", pos);
        shouldRecreate = true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the fragment reference that onCreate fetches back under the same key after a
        // restore.
        getSupportFragmentManager().putFragment(outState, "myFragment", fragment);
    }

    @Override
    public void onBackPressed() {
        // While the fragment is in multi-select, back only leaves multi-select instead of popping
        // or closing.
        if (SongListFragment.isOnMultiSelect)
            fragment.backKeyPressed();
        else {
            super.onBackPressed();
            try{
                // Points fragment back at the one added under "GRID" in onCreate, because
                // onItemClick had replaced it with a "LIST" fragment on the back stack.
                fragment=(SongListFragment)getSupportFragmentManager().findFragmentByTag("GRID");
            }catch (Throwable t){
                Log.e("Error",""+t);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Multi-select ends on pause. dismiss fails when no dialog was ever set, and that failure
        // is only logged.
        if (SongListFragment.isOnMultiSelect)
            fragment.exitFromMultiSelect();
        try{
            dialog.dismiss();
        }catch(Throwable t){
            Log.e("",""+t);
        }
        onCreateCalled=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared statics. The list is set to null once empty, so the next onCreate or
        // onItemClick builds a fresh one.
        adapter = null;
        activity = null;
        if (activityList.contains(this))
            activityList.remove(this);
        if (activityList.size() == 0)
            activityList = null;
    }


    @Override
    public void onItemClick(String fragmentName, String headingName, String parentName) {
        Log.e("info","view :"+fragmentName+" item :"+headingName+" parent heading :"+parentName);
        Log.e("info this","view :"+view+" group no:"+groupPosition);
        // If the static activity was cleared, this instance registers itself again and takes the
        // clicked view name.
        if(activity==null){
            activity=this;
            this.view=fragmentName;
            if (activityList == null)
                activityList = new ArrayList<>();
            if (activityList.contains(this) == false)
                activityList.add(this);
        }
        fragment=new SongListFragment();
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("viewModel","list");
        fragmentArgs.putString("view", fragmentName);
        fragmentArgs.putInt("groupPosition", groupPosition);
        fragmentArgs.putString("headingName", headingName);
        fragmentArgs.putString("parentName",parentName);
        fragment.setArguments(fragmentArgs);
        // The list fragment replaces the current one on back stack "c", so back returns to the
        // earlier fragment.
        getSupportFragmentManager().beginTransaction().addToBackStack("c").replace(R.id.fragment_container, fragment,"LIST").commit();
    }

    public void reloadFragment(Bundle args,boolean toDelete) {
        // Only a deletion restarts the activity with the same intent; with false, nothing happens.
        if(toDelete){
            finish();
            startActivity(getIntent());
        }
    }
}
