/*
 * Builds one page of the main pager for the music library. The "view" argument picks artists,
 * albums, genres, all songs or directories. For artists, albums and genres, the stored view model
 * picks between a grid of groups and an expandable list of groups with their songs. Each page
 * reads its data from the static lists and maps in LoadStaticFields and stores its adapter back in
 * a matching LoadStaticFields field. Tapping a song either starts MusicPlayerService directly or,
 * when the player is active, offers play, push or queue choices. The all-songs page also has a
 * multi-select action mode whose selection is held in two parallel lists, and each built page's
 * pull-to-refresh asks the main activity to reload.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose layout and listeners depend on two inputs: the static viewModel, read from
 * preferences in onCreate, and the "view" argument, read in onCreateView. Fragment calls onCreate
 * before onCreateView, so the stored preference is in place when the layout is chosen.
 */
public class ViewPagerFragment extends Fragment{
    /**
     * Set only by the grid branches of the artists, albums and genre cases; it stays null on every
     * other page.
     */
    GridView gridView;
    /**
     * Set by the list branches of the artists, albums and genre cases and by the directories case.
     */
    ExpandableListView expandableListView;
    /**
     * Set only by the allSongs case, which always uses a flat list.
     */
    ListView simpleListView;
    /**
     * The category key from the arguments, kept as a field because listeners created later read
     * it. It tells SongListDisplayActivity which category a grid position belongs to, and it tells
     * hideSongs which page asked.
     */
    String view;
    /**
     * Static, so one value is shared by every page, and each onCreate overwrites it from
     * preferences. A value of 0 selects the grid for artists, albums and genre; any other value
     * selects the expandable list. The initial -1 is replaced before any view is built.
     */
    static int viewModel=-1;
    /**
     * The inflated page. Every case that reaches the end of the switch inflates a layout that is
     * then searched for swipeRefreshLayout.
     */
    View rootView;
    /**
     * Reads the view model from a private preferences file named as the package name followed by
     * "mainSettings". A missing "viewModel" key yields 0, which selects the grid layout. This
     * needs an attached context, which the fragment has during onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String SHARED_PREFS_MAIN = getContext().getPackageName() + "mainSettings";
        SharedPreferences settingsMain = getContext().getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        viewModel = settingsMain.getInt("viewModel", 0);
    }
    /**
     * Returns null, leaving the pager slot empty, when the library is not loaded, when the key is
     * unknown, or when a grid or the all-songs list cannot be set up. Otherwise each case inflates
     * its layout, creates an adapter from LoadStaticFields data, stores it in the matching
     * LoadStaticFields field and wires the click handlers. The shared tail after the switch then
     * adds pull-to-refresh and the background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a status of 1 lets a page be built. Any other value returns before any adapter is
        // created from the shared lists.
        if( LoadStaticFields.status != 1) {
            return null;
        }

        // The caller must supply an arguments bundle. A missing "view" key falls back to
        // "allSongs".
        Bundle args = getArguments();
        view =args.getString("view","allSongs");

        // The keys "artists", "albums", "genre", "allSongs" and "directories" must match exactly,
        // including case; anything else reaches the default branch.
        switch(view){
            case "artists":{
                if(viewModel==0){
                    // Grid form: one cell per artist, built from the artist names and the
                    // per-artist title map.
                    rootView=inflater.inflate(R.layout.viewpager_grid, container, false);
                    gridView = (GridView) rootView.findViewById(R.id.gridView);
                    final MyGridViewAdapter artistGridAdapter = new MyGridViewAdapter(LoadStaticFields.artists, LoadStaticFields.songArtistMapTitles,getContext(),view);
                    // Stored in LoadStaticFields so code outside this fragment can reach the live
                    // adapter for this page.
                    LoadStaticFields.artistGridAdapter =artistGridAdapter;
                    // If attaching the adapter throws, the main activity is asked to reload and
                    // the page returns no view. If the reload request also throws, that failure is
                    // only logged, and null is still returned.
                    try{gridView.setAdapter(artistGridAdapter);}
                    catch (Throwable t){
                        try{
                            LoadStaticFields.mainActivity.requestReload();}
                        catch (Throwable throwable){
                            Log.e("Error",""+throwable);
                        }
                        return null;
                    }
                    // A cell tap opens the song list screen with the category key and the cell
                    // position. That screen receives the position as "groupPosition", an index
                    // into the same category.
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View v, final int position,long id) {
                            startActivity(new Intent(getContext(), SongListDisplayActivity.class).putExtra("view", view).putExtra("groupPosition", position));
                        }
                    });
                    // A long press opens artist info for the name at the same index in
                    // LoadStaticFields.artists, so the grid order must match that list. Returning
                    // true consumes the press, so the tap listener does not also run.
                    gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                            Log.e("grid","long click");
                            getContext().startActivity(new Intent(getContext(), ArtistInfoActivity.class).putExtra("artist", LoadStaticFields.artists.get(position)));
                            return true;
                        }
                    });
                }
                else{
                    // List form: each artist is a group row, and that artist's song titles are its
                    // child rows.
                    rootView=inflater.inflate(R.layout.viewpager_expandableview, container, false);
                    expandableListView=(ExpandableListView) rootView.findViewById(R.id.expandableListView);
                    final MyExpandableListAdapter artistListAdapter =new MyExpandableListAdapter(getContext(),LoadStaticFields.artists, LoadStaticFields.songArtistMapTitles,view);
                    LoadStaticFields.artistListAdapter=artistListAdapter;
                    // A layout without the expected list id triggers a reload request here.
                    if(expandableListView==null&&LoadStaticFields.mainActivity!=null){
                        LoadStaticFields.mainActivity.requestReload();
                    }
                    // Unlike the grid branch, a failed setAdapter is logged and a reload is
                    // requested, but building continues to the listener wiring instead of
                    // returning null.
                    try {
                        expandableListView.setAdapter(artistListAdapter);
                    }catch (Throwable t){
                        Log.e("artistList",""+t);
                        LoadStaticFields.mainActivity.requestReload();
                    }
                    // Child rows are songs. groupPosition picks the artist in
                    // LoadStaticFields.artists, and childPosition picks the song inside that
                    // artist's path and title lists, which are the maps the adapter was built
                    // from.
                    expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        public boolean onChildClick(ExpandableListView parent, final View v, final int groupPosition, final int childPosition, long id) {
                            // While the search action view is expanded, a tap only collapses it
                            // and plays nothing. The tap still counts as handled because the
                            // method returns true.
                            if (LoadStaticFields.itemForSearch != null && LoadStaticFields.itemForSearch.isActionViewExpanded())
                                LoadStaticFields.itemForSearch.collapseActionView();
                            else {
                                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_click));
                                // A playerStatus of 0 starts the song at once. Any other value
                                // shows a dialog in which the user picks Play Now, Push Now or
                                // Queue.
                                if (MusicPlayerService.playerStatus != 0) {
                                    // The dialog gets its style through a ContextThemeWrapper, and
                                    // setAlertDialogTheme is also applied to the dialog returned
                                    // by show().
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), Themes.ALERT_DIALOG_STYLE));
                                    builder.setMessage("Player active. Select an action.");
                                    builder.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Play Now sends the artist's whole path list and
                                            // title list, with startPosition set to the tapped
                                            // child. For example, tapping the third song under an
                                            // artist sends startPosition 2, so playback starts
                                            // there and continues through that artist's list.
                                            Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                            Bundle args = new Bundle();
                                            // The service takes these settings from a Bundle
                                            // nested under the "args" extra, not from top-level
                                            // intent extras.
                                            args.putBoolean("playNow", true);
                                            // These casts need the map values to be ArrayList
                                            // instances at runtime; any other List type throws
                                            // ClassCastException inside the click.
                                            args.putStringArrayList("playList", (ArrayList<String>) LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition)));
                                            args.putStringArrayList("playListTitles", (ArrayList<String>) LoadStaticFields.songArtistMapTitles.get(LoadStaticFields.artists.get(groupPosition)));
                                            args.putInt("startPosition", childPosition);
                                            intent.putExtra("args", args);
                                            getContext().startService(intent);

                                        }
                                    });
                                    builder.setNegativeButton("Push Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Push Now passes only the single tapped path to
                                            // pushSong, along with a themed context for any dialog
                                            // that helper builds.
                                            LoadStaticFields.pushSong(LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition)).get(childPosition), new ContextThemeWrapper(getContext(), Themes.ALERT_DIALOG_STYLE));
                                        }
                                    });
                                    builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Queue wraps the one path in an array because
                                            // addToPlayList takes an array of paths. The tapped
                                            // row view is passed along, and the object it returns
                                            // is shown right away.
                                            String[] path = {LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition)).get(childPosition)};
                                            LoadStaticFields.addToPlayList(getContext(), v, path).show();
                                        }
                                    });
                                    LoadStaticFields.setAlertDialogTheme(builder.show());
                                } else {
                                    // With the player idle, the same bundle as Play Now is sent
                                    // without asking first.
                                    Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                    Bundle args = new Bundle();
                                    args.putBoolean("playNow", true);
                                    args.putStringArrayList("playList", (ArrayList<String>) LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition)));
                                    args.putStringArrayList("playListTitles", (ArrayList<String>) LoadStaticFields.songArtistMapTitles.get(LoadStaticFields.artists.get(groupPosition)));
                                    args.putInt("startPosition", childPosition);
                                    intent.putExtra("args", args);
                                    getContext().startService(intent);
                                }
                            }
                            return true;
                        }
                    });
                    expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                        @Override
                        public void onGroupExpand(int groupPosition) {

                        }
                    });

                    // The long-press id is read as a packed position. Only group rows open artist
                    // info and return true; child rows return false, so their long press is left
                    // unhandled.
                    expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            long packedPosition = id;
                            if( ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                                int groupPosition=ExpandableListView.getPackedPositionGroup(packedPosition);
                                view.getContext().startActivity(new Intent(view.getContext(), ArtistInfoActivity.class).putExtra("artist", LoadStaticFields.artists.get(groupPosition)));
                                return true;
                            }
                            return false;
                        }
                    });
                }
                // Leaves the switch so the shared tail adds pull-to-refresh and the background.
                break;
            }
            case "albums" : {
                if(viewModel==0){
                    // Same structure as the artists grid, but keyed by album: cells come from the
                    // album names and per-album titles.
                    rootView=inflater.inflate(R.layout.viewpager_grid, container, false);
                    gridView = (GridView) rootView.findViewById(R.id.gridView);
                    final MyGridViewAdapter albumGridAdapter = new MyGridViewAdapter(LoadStaticFields.albums, LoadStaticFields.songAlbumMapTitles, getContext(),view);
                    LoadStaticFields.albumGridAdapter=albumGridAdapter;
                    // On failure, the page is dropped after a reload request, as in the artists
                    // grid. A throwing reload request is logged under "error".
                    try{gridView.setAdapter(albumGridAdapter);}
                    catch (Throwable t){
                        try{
                            LoadStaticFields.mainActivity.requestReload();}
                        catch (Throwable throwable){
                            Log.e("error",""+throwable);
                        }
                        return null;
                    }
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                            // The field view is "albums" here, so the song list screen looks up
                            // the position among albums.
                            startActivity(new Intent(getContext(), SongListDisplayActivity.class).putExtra("view", view).putExtra("groupPosition", position));

                        }
                    });
                    // A long press opens AlbumDiscoveryActivity for the album at the same index in
                    // LoadStaticFields.albums, using the fragment's startActivity.
                    gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.e("item", "Long clicked");
                            startActivity(new Intent(getContext(), AlbumDiscoveryActivity.class).putExtra("album", LoadStaticFields.albums.get(position)));
                            return true;
                        }
                    });
                }
                else{
                    // List form for albums. Here setAdapter is not inside a try block, so an
                    // exception from it propagates out of onCreateView.
                    rootView=inflater.inflate(R.layout.viewpager_expandableview, container, false);
                    expandableListView=(ExpandableListView) rootView.findViewById(R.id.expandableListView);
                    final MyExpandableListAdapter albumListAdapter =new MyExpandableListAdapter(getContext(),LoadStaticFields.albums, LoadStaticFields.songAlbumMapTitles,view);
                    LoadStaticFields.albumListAdapter=albumListAdapter;
                    expandableListView.setAdapter(albumListAdapter);
                    expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        public boolean onChildClick(ExpandableListView parent, final View v, final int groupPosition, final int childPosition, long id) {

                            // A tap while the search field is expanded only closes the search.
                            if(LoadStaticFields.itemForSearch!=null &&LoadStaticFields.itemForSearch.isActionViewExpanded())
                                LoadStaticFields.itemForSearch.collapseActionView();
                            else{
                                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_click));
                                // Any non-zero player status asks the user first; 0 plays at once
                                // in the else branch.
                                if(MusicPlayerService.playerStatus!=0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(),Themes.ALERT_DIALOG_STYLE));
                                    builder.setMessage("Player active. Select an action.");
                                    builder.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                            Bundle args = new Bundle();
                                            args.putBoolean("playNow",true);
                                            // The album name at groupPosition keys both the path
                                            // map and the title map. The two lists must be the
                                            // same length and order, so childPosition names the
                                            // same song in each.
                                            args.putStringArrayList("playList",(ArrayList<String>)LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition)));
                                            args.putStringArrayList("playListTitles",(ArrayList<String>)LoadStaticFields.songAlbumMapTitles.get(LoadStaticFields.albums.get(groupPosition)));
                                            args.putInt("startPosition",childPosition);
                                            intent.putExtra("args", args);
                                            getContext().startService(intent);

                                        }
                                    });
                                    builder.setNegativeButton("Push Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Push Now sends only the tapped album song's path.
                                            LoadStaticFields.pushSong(LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition)).get(childPosition),new ContextThemeWrapper(getContext(),Themes.ALERT_DIALOG_STYLE));
                                        }
                                    });
                                    builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Queue passes a one-element array holding the tapped
                                            // album song's path.
                                            String[] path = {LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition)).get(childPosition)};
                                            LoadStaticFields.addToPlayList(getContext(),v,path).show();
                                        }
                                    });
                                    // The themed dialog is shown, and its buttons close it after
                                    // their handler runs.
                                    LoadStaticFields.setAlertDialogTheme(builder.show());
                                }
                                else{
                                    // With nothing playing, the album list starts at once from the
                                    // tapped child.
                                    Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                    Bundle args = new Bundle();
                                    args.putBoolean("playNow",true);
                                    args.putStringArrayList("playList",(ArrayList<String>)LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition)));
                                    args.putStringArrayList("playListTitles",(ArrayList<String>)LoadStaticFields.songAlbumMapTitles.get(LoadStaticFields.albums.get(groupPosition)));
                                    args.putInt("startPosition",childPosition);
                                    intent.putExtra("args", args);
                                    getContext().startService(intent);

                                }
                            }
                            return true;
                        }
                    });
                    expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            // Only album group rows open AlbumDiscoveryActivity; child rows return
                            // false.
                            long packedPosition = id;
                            if( ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                                int groupPosition=ExpandableListView.getPackedPositionGroup(packedPosition);
                                startActivity(new Intent(getContext(), AlbumDiscoveryActivity.class).putExtra("album", LoadStaticFields.albums.get(groupPosition)));
                                return true;
                            }
                            return false;
                        }
                    });

                }

                break;
            }
            case "genre"      :{
                if (viewModel==0){
                    // Genre grid. It wires only a tap, which opens the song list; there is no
                    // long-press handler, unlike the artist and album grids.
                    rootView=inflater.inflate(R.layout.viewpager_grid, container, false);
                    gridView = (GridView) rootView.findViewById(R.id.gridView);
                    // This adapter receives the genre names and LoadStaticFields.songGenreMap.
                    final MyGridViewAdapter genreGridAdapter = new MyGridViewAdapter(LoadStaticFields.genres, LoadStaticFields.songGenreMap,getContext(),view);
                    LoadStaticFields.genreGridAdapter=genreGridAdapter;
                    try{gridView.setAdapter(genreGridAdapter); }
                    catch(Throwable t){
                        // Same fallback on a single line: request a reload, log a failing request,
                        // and return no page.
                        try{LoadStaticFields.mainActivity.requestReload();}catch(Throwable t2){Log.e("error",""+t2);}
                        return  null;
                    }
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                            // The field view is "genre" here, so the song list screen resolves the
                            // position among genres.
                            startActivity(new Intent(getContext(), SongListDisplayActivity.class).putExtra("view", view).putExtra("groupPosition", position));

                        }
                    });

                }
                else{
                    // List form for genres. It has a child tap handler but no long-press handler.
                    rootView=inflater.inflate(R.layout.viewpager_expandableview, container, false);
                    expandableListView=(ExpandableListView) rootView.findViewById(R.id.expandableListView);
                    final MyExpandableListAdapter genreListAdapter =new MyExpandableListAdapter(getContext(),LoadStaticFields.genres, LoadStaticFields.songGenreMapTitles,view);
                    LoadStaticFields.genreListAdapter=genreListAdapter;
                    // setAdapter has no try block here, so an exception from it leaves
                    // onCreateView.
                    expandableListView.setAdapter(genreListAdapter);
                    expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        public boolean onChildClick(ExpandableListView parent, final View v, final int groupPosition, final int childPosition, long id) {


                            // An expanded search field absorbs the tap.
                            if(LoadStaticFields.itemForSearch!=null&&LoadStaticFields.itemForSearch.isActionViewExpanded())
                                LoadStaticFields.itemForSearch.collapseActionView();
                            else{
                                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_click));
                                if(MusicPlayerService.playerStatus!=0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(),Themes.ALERT_DIALOG_STYLE));
                                    builder.setMessage("Player active. Select an action.");
                                    builder.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                            Bundle args = new Bundle();
                                            args.putBoolean("playNow",true);
                                            // The genre name at groupPosition keys both
                                            // songGenreMap and songGenreMapTitles; their lists
                                            // must stay index-aligned.
                                            args.putStringArrayList("playList",(ArrayList<String>)LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition)));
                                            args.putStringArrayList("playListTitles",(ArrayList<String>)LoadStaticFields.songGenreMapTitles.get(LoadStaticFields.genres.get(groupPosition)));
                                            args.putInt("startPosition",childPosition);
                                            intent.putExtra("args", args);
                                            getContext().startService(intent);

                                        }
                                    });
                                    builder.setNegativeButton("Push Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Push Now sends the tapped genre song's path.
                                            LoadStaticFields.pushSong(LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition)).get(childPosition),new ContextThemeWrapper(getContext(),Themes.ALERT_DIALOG_STYLE));
                                        }
                                    });
                                    builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Queue passes the tapped genre song's path as a
                                            // one-element array.
                                            String[] path = {LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition)).get(childPosition)};
                                            LoadStaticFields.addToPlayList(getContext(),v,path).show();
                                        }
                                    });
                                    // The dialog is shown with the shared dialog theme applied.
                                    LoadStaticFields.setAlertDialogTheme(builder.show());
                                }
                                else{
                                    // With the player idle, the genre list starts at the tapped
                                    // child without a dialog.
                                    Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                    Bundle args = new Bundle();
                                    args.putBoolean("playNow",true);
                                    args.putStringArrayList("playList",(ArrayList<String>)LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition)));
                                    args.putStringArrayList("playListTitles",(ArrayList<String>)LoadStaticFields.songGenreMapTitles.get(LoadStaticFields.genres.get(groupPosition)));
                                    args.putInt("startPosition",childPosition);
                                    intent.putExtra("args", args);
                                    getContext().startService(intent);

                                }
                            }
                            return true;
                        }
                    });

                }

                break;
            }
            case "allSongs"   :{
                // The all-songs page is always a flat list, whatever viewModel holds.
                rootView=inflater.inflate(R.layout.viewpager_listview, container, false);
                LinearLayout listViewMainLayout=(LinearLayout)rootView.findViewById(R.id.listViewMainLayout);
                // The inner layout gets the theme background here; the root gets the same colour
                // again after the switch.
                listViewMainLayout.setBackgroundColor(Themes.VIEWPAGER_BACKGROUND_COLOR);
                simpleListView=(ListView) rootView.findViewById(R.id.simpleListView);

                // The adapter shows titles only. A row position indexes both
                // LoadStaticFields.songsTitles and LoadStaticFields.songs, so those two lists must
                // stay aligned.
                final MyListAdapter listAdapter=new MyListAdapter(getContext(),LoadStaticFields.songsTitles);
                LoadStaticFields.listAdapter=listAdapter;
                // A missing list view leads to a reload request and an empty page, before any
                // listener would use the view.
                if(simpleListView==null){
                    LoadStaticFields.mainActivity.requestReload();
                    return null;
                }
                // A failed setAdapter is logged and a reload is requested, but the listeners are
                // still attached.
                try{simpleListView.setAdapter(listAdapter);}
                catch (Throwable t){
                    Log.e("artistList",""+t);
                    LoadStaticFields.mainActivity.requestReload();
                }

                // A single tap on a row, while no action mode is running.
                simpleListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?>parent, final View view, final int position, long id){
                        // An expanded search field only collapses on this tap.
                        if(LoadStaticFields.itemForSearch!=null&&LoadStaticFields.itemForSearch.isActionViewExpanded())
                            LoadStaticFields.itemForSearch.collapseActionView();
                        else{
                            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_click));
                            if(MusicPlayerService.playerStatus!=0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(),Themes.ALERT_DIALOG_STYLE));
                                builder.setMessage("Player active. Select an action.");
                                builder.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Play Now sends the entire library as the play list, with
                                        // the tapped row as startPosition. For example, tapping
                                        // row 10 plays songs.get(10) first and then continues
                                        // through the rest of the library.
                                        Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                        Bundle args = new Bundle();
                                        args.putBoolean("playNow", true);
                                        args.putStringArrayList("playList", (ArrayList<String>) LoadStaticFields.songs);
                                        args.putStringArrayList("playListTitles", (ArrayList<String>) LoadStaticFields.songsTitles);
                                        args.putInt("startPosition",position);
                                        intent.putExtra("args", args);
                                        getContext().startService(intent);

                                    }
                                });
                                builder.setNegativeButton("Push Now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Push Now hands the tapped row's path to pushSong.
                                        LoadStaticFields.pushSong(LoadStaticFields.songs.get(position),new ContextThemeWrapper(getContext(),Themes.ALERT_DIALOG_STYLE));
                                    }
                                });
                                builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Queue wraps the row's path in a one-element array for
                                        // addToPlayList and shows the result.
                                        String[] path = {LoadStaticFields.songs.get(position)};
                                        LoadStaticFields.addToPlayList(getContext(),view, path).show();
                                    }
                                });
                                LoadStaticFields.setAlertDialogTheme(builder.show());
                            }
                            else{
                                // With the player idle, the whole library starts at the tapped row
                                // immediately.
                                Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                Bundle args = new Bundle();
                                args.putBoolean("playNow", true);
                                args.putStringArrayList("playList", (ArrayList<String>) LoadStaticFields.songs);
                                args.putStringArrayList("playListTitles", (ArrayList<String>) LoadStaticFields.songsTitles);
                                args.putInt("startPosition",position);
                                intent.putExtra("args", args);
                                getContext().startService(intent);
                            }
                        }}
                });
                // In MULTIPLE_MODAL mode, a long press starts the action mode below and checks
                // that row instead of running the tap handler.
                simpleListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                simpleListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    // The selection in the order rows were checked: songs holds the paths, and
                    // songsTitles holds the titles at the same indexes. Both are cleared when a
                    // mode starts and after each action.
                    List<String> songs=new ArrayList<>();
                    List<String> songsTitles=new ArrayList<>();
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                        listAdapter.setChecked(position,checked);
                        if(checked){
                            songs.add(LoadStaticFields.songs.get(position));
                            songsTitles.add(LoadStaticFields.songsTitles.get(position));
                        }
                        else {
                            // Unchecking removes the first entry equal to the row's path, and
                            // the title at that same index, so both lists stay parallel.
                            int index = songs.indexOf(LoadStaticFields.songs.get(position));
                            songs.remove(index);
                            songsTitles.remove(index);

                        }
                        // Shows the selection count as the mode title. It reads
                        // LoadStaticFields.actionMode rather than the mode parameter, so that
                        // field must hold the running mode.
                        LoadStaticFields.actionMode.setTitle(""+songs.size());
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode m, Menu menu) {
                        // Clearing here keeps leftovers from an earlier mode out of the new
                        // selection. onDestroyActionMode does not empty these lists, for example
                        // when a mode ends without any action.
                        songs.clear();
                        songsTitles.clear();
                        m.getMenuInflater().inflate(R.menu.context_menu, menu);
                        // Each item's action view must contain custom_menu_image_view; the lookup
                        // is repeated for each item id.
                        final ImageView addToPlayListImgView = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.context_menu_add_to_playList)).findViewById(R.id.custom_menu_image_view);
                        addToPlayListImgView.setImageResource(R.drawable.ic_theaters_36px);
                        // Right padding of about 15 density units in pixels. The cast applies to
                        // density before the multiplication, so a density of 2.75 becomes 2 and
                        // the padding is 30 pixels.
                        addToPlayListImgView.setPadding(0, 0, (int) getContext().getResources().getDisplayMetrics().density * 15, 0);
                        // Plays the selection: starts the service with the selected paths and
                        // titles as the play list, starting from index 0.
                        addToPlayListImgView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The action runs only while a mode is recorded, and the recorded
                                // mode is then finished.
                                if (LoadStaticFields.actionMode != null) {

                                    v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_out));
                                    // The snackbar is anchored on the fragment root when it
                                    // exists, otherwise on the tapped icon. The count is read
                                    // before the lists are cleared.
                                    Snackbar snackbar = Snackbar.make((getView()!=null?getView():v), songs.size() + " Songs started playing", Snackbar.LENGTH_LONG);
                                    View snackbarView = snackbar.getView();
                                    snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPositive));
                                    snackbar.show();
                                    Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                    Bundle args = new Bundle();
                                    args.putBoolean("playNow",true);
                                    args.putStringArrayList("playList", (ArrayList<String>) songs);
                                    args.putStringArrayList("playListTitles", (ArrayList<String>) songsTitles);
                                    args.putInt("startPosition",0);
                                    intent.putExtra("args", args);
                                    getContext().startService(intent);
                                    // Emptied after the service start, so the next action or mode
                                    // starts with no selection.
                                    songs.clear();
                                    songsTitles.clear();

                                }
                                if (LoadStaticFields.actionMode != null) {
                                    LoadStaticFields.actionMode.finish();
                                }
                            }
                        });
                        final ImageView addToPlayListImgView2 = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.context_menu_add_to_nowplaying)).findViewById(R.id.custom_menu_image_view);
                        addToPlayListImgView2.setImageResource(R.drawable.add_to_play_list);
                        addToPlayListImgView2.setPadding(0, 0, (int) getContext().getResources().getDisplayMetrics().density * 15, 0);
                        // Adds the selection to Now Playing by appending directly to
                        // MusicPlayerService's static lists while the player is active, skipping
                        // paths already there.
                        addToPlayListImgView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LoadStaticFields.actionMode != null) {
                                    v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_out));
                                    Snackbar snackbar;
                                    if (MusicPlayerService.playerStatus != 0) {
                                        int existingCount = 0;
                                        // For example, selecting A, B and C while A is already in
                                        // the service list appends B and C with their titles and
                                        // leaves existingCount at 1.
                                        for (String path : songs) {
                                            if (MusicPlayerService.playList.contains(path))
                                                existingCount++;
                                            else {
                                                MusicPlayerService.playList.add(path);
                                                // The title is found via songs.indexOf(path), the
                                                // first selected entry with that path. This is the
                                                // matching index whenever the selected paths are
                                                // distinct.
                                                MusicPlayerService.playListTitles.add(songsTitles.get(songs.indexOf(path)));
                                            }
                                        }
                                        // An empty selection also lands here, since existingCount
                                        // and the size are both 0 and this test comes first.
                                        if (existingCount == 0) {
                                            snackbar = Snackbar.make((getView()!=null?getView():v), "Songs were added to the Now Playing list", Snackbar.LENGTH_LONG);
                                            View snackbarView = snackbar.getView();
                                            snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPositive));
                                        } else if (existingCount == songs.size()) {
                                            snackbar = Snackbar.make((getView()!=null?getView():v), "All Songs Are Already In The Play List", Snackbar.LENGTH_LONG);
                                            View snackbarView = snackbar.getView();
                                            snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorNegative));
                                        } else {
                                            // The number shown is existingCount. For example,
                                            // 5 selected with 2 already present shows 2.
                                            snackbar = Snackbar.make((getView()!=null?getView():v), existingCount + " Songs Are Already In The Play List. Others Were Added", Snackbar.LENGTH_LONG);
                                            View snackbarView = snackbar.getView();
                                            snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorNeutral));
                                        }
                                    } else {
                                        // With the player idle, nothing is appended, but the
                                        // selection is still cleared below.
                                        snackbar = Snackbar.make((getView()!=null?getView():v), "Music Player Is Not Playing Music", Snackbar.LENGTH_LONG);
                                        View snackbarView = snackbar.getView();
                                        snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorNegative));
                                    }
                                    snackbar.show();
                                    songs.clear();
                                    songsTitles.clear();
                                }
                                if (LoadStaticFields.actionMode != null) {
                                    LoadStaticFields.actionMode.finish();
                                }
                            }
                        });
                        final ImageView addToPlayListImgView3 = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.context_menu_add_t_playlist_database)).findViewById(R.id.custom_menu_image_view);
                        addToPlayListImgView3.setImageResource(R.drawable.add_t_playlist_database);
                        addToPlayListImgView3.setPadding(0, 0, (int) getContext().getResources().getDisplayMetrics().density * 15, 0);
                        // Saves the selection to a playlist in the database through
                        // LoadStaticFields.addToPlayListInDatabase.
                        addToPlayListImgView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LoadStaticFields.actionMode != null) {
                                    v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_out));
                                    // Copied into an array in selection order, because the
                                    // LoadStaticFields helpers take String arrays.
                                    String[] path = new String[songs.size()];
                                    for (int i = 0; i < songs.size(); i++)
                                        path[i] = songs.get(i);
                                    LoadStaticFields.addToPlayListInDatabase(path, getContext());
                                    songs.clear();
                                    songsTitles.clear();
                                }
                                if (LoadStaticFields.actionMode != null) {
                                    LoadStaticFields.actionMode.finish();
                                }
                            }
                        });
                        final ImageView addToPlayListImgView4 = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.context_menu_add_to_favorites)).findViewById(R.id.custom_menu_image_view);
                        addToPlayListImgView4.setImageResource(R.drawable.add_to_favorites);
                        addToPlayListImgView4.setPadding(0, 0, (int) getContext().getResources().getDisplayMetrics().density * 15, 0);
                        // Adds the selection to favorites. The helper returns an object that is
                        // shown at once, anchored like the snackbars.
                        addToPlayListImgView4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (LoadStaticFields.actionMode != null) {
                                    v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_out));
                                    String[] path = new String[songs.size()];
                                    for (int i = 0; i < songs.size(); i++)
                                        path[i] = songs.get(i);
                                    LoadStaticFields.addToFavorites((getView()!=null?getView():v), path, getContext()).show();
                                    songs.clear();
                                    songsTitles.clear();
                                }
                                if (LoadStaticFields.actionMode != null) {
                                    LoadStaticFields.actionMode.finish();
                                }
                            }
                        });
                        final ImageView addToPlayListImgView5 = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.context_menu_set_equalizer)).findViewById(R.id.custom_menu_image_view);
                        addToPlayListImgView5.setImageResource(R.drawable.equalizer);
                        addToPlayListImgView5.setPadding(0, 0, (int) getContext().getResources().getDisplayMetrics().density * 15, 0);
                        addToPlayListImgView5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unlike the actions above, equalizer, share, hide and delete
                                // do not check m before acting. They finish the action mode
                                // once the selection is cleared.
                                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_out));
                                // The selected paths are passed under "paths" to the equalizer
                                // screen.
                                startActivity(new Intent(getContext(), CustomEqActivity.class).putExtra("paths", (ArrayList<String>) songs));
                                songsTitles.clear();
                                songs.clear();
                                if (LoadStaticFields.actionMode != null) {
                                    LoadStaticFields.actionMode.finish();
                                }
                            }
                        });
                        final ImageView addToPlayListImgView6 = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.description)).findViewById(R.id.custom_menu_image_view);
                        addToPlayListImgView6.setImageResource(R.drawable.description);
                        addToPlayListImgView6.setPadding(0, 0, (int) getContext().getResources().getDisplayMetrics().density * 15, 0);
                        // Shares the selected songs through shareSongs, then clears the selection
                        // and ends the mode.
                        addToPlayListImgView6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_out));
                                LoadStaticFields.shareSongs(songs, getContext());
                                songs.clear();
                                songsTitles.clear();
                                if (LoadStaticFields.actionMode != null) {
                                    LoadStaticFields.actionMode.finish();
                                }

                            }
                        });
                        final ImageView addToPlayListImgView7 = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.contextMenuHideSongs)).findViewById(R.id.custom_menu_image_view);
                        addToPlayListImgView7.setImageResource(R.drawable.hide_icon);
                        addToPlayListImgView7.setPadding(0, 0, (int) getContext().getResources().getDisplayMetrics().density * 15, 0);
                        // Hides the selection after a confirmation that shows the count. Only Hide
                        // clears the selection and ends the mode; Cancel closes the dialog and
                        // leaves both as they were.
                        addToPlayListImgView7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_out));
                                AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
                                builder.setMessage("Hide "+songs.size()+" songs ? This can be undone in Settings.");
                                builder.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Here view is the fragment's category key field,
                                        // "allSongs" on this page, because the click parameter is
                                        // named v.
                                        LoadStaticFields.hideSongs(getContext(),songs,view);
                                    songs.clear();
                                    songsTitles.clear();
                                    if (LoadStaticFields.actionMode != null) {
                                        LoadStaticFields.actionMode.finish();
                                    }
                                    }
                                });
                                builder.setNegativeButton("Cancel",null);
                                builder.show();
                            }
                        });

                        final ImageView addToPlayListImgView9 = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.contextMenuDeleteSongs)).findViewById(R.id.custom_menu_image_view);
                        addToPlayListImgView9.setImageResource(R.drawable.delete_icon);
                        addToPlayListImgView9.setPadding(0, 0, (int) getContext().getResources().getDisplayMetrics().density * 15, 0);
                        // Deletes the selection after a confirmation that shows the count. Both
                        // buttons clear the selection and finish the mode.
                        addToPlayListImgView9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_out));
                                AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
                                builder.setMessage("Delete "+songs.size()+" songs permanently? ");
                                builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Converts each selected path to its index in the full
                                        // song list; indexOf gives the first match or -1. For
                                        // example, selecting the first and fifth songs gives {0,
                                        // 4}.
                                        int[] indexOfSongs=new int[songs.size()];
                                        for(int i=0;i<songs.size();i++){
                                            indexOfSongs[i]=LoadStaticFields.songs.indexOf(songs.get(i));}
                                        // Passes the page key "allSongs", -1 and the index array;
                                        // the object returned is shown anchored on the page or the
                                        // tapped icon.
                                        LoadStaticFields.deleteSong(getContext(),(getView()!=null?getView(): v),"allSongs",-1,indexOfSongs).show();
                                        songs.clear();
                                        songsTitles.clear();
                                        if (LoadStaticFields.actionMode != null) {
                                            LoadStaticFields.actionMode.finish();
                                        }
                                    }
                                });
                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        songs.clear();
                                        songsTitles.clear();
                                        if (LoadStaticFields.actionMode != null) {
                                            LoadStaticFields.actionMode.finish();
                                        }
                                    }
                                });
                                builder.show();
                            }
                        });
                        // LoadStaticFields.actionMode is set only after all menu wiring is done, and it is
                        // reset to null in onDestroyActionMode. The click handlers above check it
                        // before acting.
                        LoadStaticFields.actionMode = m;
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode m, MenuItem item) {
                        // Needs LoadStaticFields.actionMode to be non-null, which holds while the
                        // mode stored in onCreateActionMode is running.
                        LoadStaticFields.actionMode.finish();
                        switch(item.getItemId()){
                            case R.id.context_menu_add_to_playList:{
                                Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                Bundle args = new Bundle();
                                args.putBoolean("playNow",true);
                                args.putStringArrayList("playList", (ArrayList<String>) songs);
                                args.putStringArrayList("playListTitles", (ArrayList<String>) songsTitles);
                                args.putInt("startPosition",0);
                                intent.putExtra("args", args);
                                getContext().startService(intent);
                                // No tapped view is available here, so the snackbar falls back to
                                // rootView when the fragment has no view.
                                Snackbar snackbar = Snackbar.make((getView()!=null?getView():rootView), songs.size() + " Songs started playing", Snackbar.LENGTH_LONG);
                                snackbar.show();
                                songs.clear();
                                songsTitles.clear();
                                break;
                            }
                            case R.id.context_menu_add_to_nowplaying:{

                                String[] path = new String[songs.size()];
                                for (int i = 0; i < songs.size(); i++)
                                    path[i] = songs.get(i);
                                // This route passes the paths to the addToPlayList helper instead
                                // of appending to the service lists in place as the image handler
                                // does.
                                LoadStaticFields.addToPlayList(getContext(), (getView()!=null?getView(): rootView), path).show();
                                songs.clear();
                                songsTitles.clear();
                                break;
                            }
                            case R.id.context_menu_add_t_playlist_database:{
                                String[] path = new String[songs.size()];
                                for (int i = 0; i < songs.size(); i++)
                                    path[i] = songs.get(i);
                                LoadStaticFields.addToPlayListInDatabase(path, getContext());
                                songs.clear();
                                songsTitles.clear();
                                break;
                            }
                            case R.id.context_menu_add_to_favorites:{
                                String[] path = new String[songs.size()];
                                for (int i = 0; i < songs.size(); i++)
                                    path[i] = songs.get(i);
                                LoadStaticFields.addToFavorites((getView()!=null?getView(): rootView), path, getContext()).show();
                                songs.clear();
                                songsTitles.clear();
                                break;

                            }
                            case R.id.context_menu_set_equalizer:{
                                // The selection is passed under "paths" before the lists are
                                // cleared.
                                startActivity(new Intent(getContext(), CustomEqActivity.class).putExtra("paths", (ArrayList<String>) songs));
                                songs.clear();
                                songsTitles.clear();
                                break;

                            }
                            // The dialog is shown after the mode has ended, and the selection
                            // lists are kept until a button is pressed. Cancel only clears them.
                            case R.id.contextMenuDeleteSongs:{
                                AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
                                builder.setMessage("Delete "+songs.size()+" songs permanently? ");
                                builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int[] indexOfSongs=new int[songs.size()];
                                        for(int i=0;i<songs.size();i++){
                                            // Each path is mapped to its first index in the
                                            // library, or -1 if it is absent.
                                            indexOfSongs[i]=LoadStaticFields.songs.indexOf(songs.get(i));}
                                        LoadStaticFields.deleteSong(getContext(),(getView()!=null?getView(): rootView),"allSongs",-1,indexOfSongs).show();
                                        songs.clear();
                                        songsTitles.clear();
                                    }
                                });
                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        songs.clear();
                                        songsTitles.clear();
                                    }
                                });
                                builder.show();
                                break;
                            }
                            case R.id.description:{
                                // Shares the selection, then empties both lists.
                                LoadStaticFields.shareSongs(songs,getContext());
                                songs.clear();
                                songsTitles.clear();
                                break;
                            }
                            // Group tag editing is reachable only through this method;
                            // onCreateActionMode sets up no image listener for it.
                            case R.id.contextMenuGroupTags:{
                                startActivity(new Intent(getContext(), GroupTagEditor.class).putExtra("paths", (ArrayList<String>) songs));
                                songs.clear();
                                songsTitles.clear();
                                break;
                            }
                            case R.id.contextMenuHideSongs:{
                                AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
                                builder.setMessage("Hide "+songs.size()+" songs ? This can be undone in Settings.");
                                builder.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // view is again the fragment's "allSongs" key. With
                                        // Cancel, the selection stays in the lists until the next
                                        // mode clears it.
                                        LoadStaticFields.hideSongs(getContext(),songs,view);
                                        songs.clear();
                                        songsTitles.clear();
                                    }
                                });
                                builder.setNegativeButton("Cancel",null);
                                builder.show();
                                break;
                            }

                        }
                        // Returning true marks every item as handled, including ids that no case
                        // matches.
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        listAdapter.nullifyAllChecked();
                        LoadStaticFields.actionMode = null;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                });

                break;
            }
            case "directories"        :{
               // Directories are shown only as an expandable list, whatever viewModel holds, and
               // have no long-press handler.
               rootView=inflater.inflate( R.layout.viewpager_expandableview, container, false);
                expandableListView=(ExpandableListView)rootView.findViewById(R.id.expandableListView);
                // Group labels come from directoryDisplayNames, while the song paths are looked up
                // by the entry of directories at the same index, so those two lists must stay
                // aligned.
                final MyExpandableListAdapter directoryListAdapter=new MyExpandableListAdapter(getContext(),LoadStaticFields.directoryDisplayNames, LoadStaticFields.songDirectoryMapTitles,view);
                LoadStaticFields.directoryListAdapter=directoryListAdapter;
                expandableListView.setAdapter(directoryListAdapter);
                expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    public boolean onChildClick(ExpandableListView parent, final View v, final int groupPosition, final int childPosition, long id) {

                        // An expanded search field absorbs the tap here too.
                        if(LoadStaticFields.itemForSearch!=null&&LoadStaticFields.itemForSearch.isActionViewExpanded())
                            LoadStaticFields.itemForSearch.collapseActionView();
                        else{
                            v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_click));
                            if(MusicPlayerService.playerStatus!=0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(),Themes.ALERT_DIALOG_STYLE));
                                builder.setMessage("Player active. Select an action.");
                                builder.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                        Bundle args = new Bundle();
                                        args.putBoolean("playNow",true);
                                        // The path list is keyed by the directory, and the title
                                        // list by its display name at the same groupPosition. Both
                                        // must give lists of equal length and order.
                                        args.putStringArrayList("playList",(ArrayList<String>)LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition)));
                                        args.putStringArrayList("playListTitles",(ArrayList<String>)LoadStaticFields.songDirectoryMapTitles.get(LoadStaticFields.directoryDisplayNames.get(groupPosition)));
                                        args.putInt("startPosition",childPosition);
                                        intent.putExtra("args", args);
                                        getContext().startService(intent);

                                    }
                                });
                                builder.setNegativeButton("Push Now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Push Now sends the tapped file's path, looked up through
                                        // the directory key.
                                        LoadStaticFields.pushSong(LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition)).get(childPosition),new ContextThemeWrapper(getContext(),Themes.ALERT_DIALOG_STYLE));
                                    }
                                });
                                builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Queue passes the tapped directory song's path as a
                                        // one-element array.
                                        String[] path = {LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition)).get(childPosition)};
                                        LoadStaticFields.addToPlayList(getContext(),v,path).show();
                                    }
                                });
                                LoadStaticFields.setAlertDialogTheme(builder.show());
                            }
                            else{
                                // With the player idle, the directory's songs start at the tapped
                                // child immediately.
                                Intent intent = new Intent(getContext(), MusicPlayerService.class);
                                Bundle args = new Bundle();
                                args.putBoolean("playNow",true);
                                args.putStringArrayList("playList",(ArrayList<String>)LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition)));
                                args.putStringArrayList("playListTitles",(ArrayList<String>)LoadStaticFields.songDirectoryMapTitles.get(LoadStaticFields.directoryDisplayNames.get(groupPosition)));
                                args.putInt("startPosition",childPosition);
                                intent.putExtra("args", args);
                                getContext().startService(intent);

                            }
                        }
                        return true;
                    }
                });
                break;
            }
            default:
                // An unknown key returns no page, and the shared tail is skipped.
                return null;
        }
        // Reached only by cases that break out of the switch; each layout they inflate must
        // contain swipeRefreshLayout, or the next call throws a NullPointerException.
        SwipeRefreshLayout swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only asks the main activity to reload; the refresh indicator is
                // not reset here.
                LoadStaticFields.mainActivity.requestReload();
            }
        });
        // Every page that gets this far receives the theme background on its root before being
        // returned.
        rootView.setBackgroundColor(Themes.VIEWPAGER_BACKGROUND_COLOR);
        return rootView;
    }
}
