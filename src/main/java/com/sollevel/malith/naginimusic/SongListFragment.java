/*
 * Shows one section of the music library in one of two layouts picked by the "viewModel" argument:
 * a grid of album tiles headed by an "All Songs" tile, or a list of songs for one album or for
 * "All Songs". Both layouts read the "allSongs" table of the "songLists" database, keyed by the
 * section in the "view" argument ("artists", "genre", "albums" or "playlistView"). They keep only
 * rows that are in the playlist, or in LoadStaticFields.songs for the other sections. Grid taps
 * are forwarded to the hosting activity through the GridOnItemClicked reference set in onAttach,
 * which runs before onCreateView. In the list, a tap starts MusicPlayerService, and a long press
 * starts a multi-select mode held in the static isOnMultiSelect flag and the
 * selectedPaths/selectedTitles lists, whose actions open from a floating card. The list adapter is
 * also published in static fields of SongListDisplayActivity and LoadStaticFields for other
 * screens to reach.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Only one layout is built per instance, so the fields used by the other layout stay null; the
 * grid uses headings, counterMap and the two maps, while the list uses songPaths, songTitles,
 * adapter and cardView.
 */
public class SongListFragment extends Fragment {


    /**
     * Only "list" builds the song list; "grouped" and every other value fall into the default
     * branch and build the grid.
     */
    private String viewModel; //list or grouped

    /**
     * In grid mode this is the artist, genre or playlist name used as the query value; in list
     * mode it is the album shown in the header, or "All Songs".
     */
    private String headingName; // album/genre name if grouped view

    /**
     * Parallel to songTitles: index i of both lists describes the same song, and the click
     * handlers rely on this when they read both at one position.
     */
    private List<String> songPaths; //song paths
    private List<String> songTitles;//song titles

    /**
     * Passed unchanged to MyListAdapter and to LoadStaticFields.deleteSong; this class does not
     * read it otherwise.
     */
    private int groupPosition;

    /**
     * Section key from the arguments; the queries, the delete position lookups and hideSongs all
     * branch on its exact value.
     */
    private String view;
    /**
     * In list mode this is the artist, genre or playlist name that the shown album belongs to; in
     * grid mode it is never set.
     */
    private String parentName; //parent grouping property name

    /**
     * Count for the "All Songs" tile, taken from the arguments rather than counted from the query.
     */
    private int numberOfSongs;

    private MyListAdapter adapter;

    /**
     * Action card for multi-select; it is hidden until the first long press and opens
     * showContextActions when tapped.
     */
    private CardView cardView;
    /**
     * Static, so every instance of this fragment sees and changes the same flag; a long press sets
     * it and exitFromMultiSelect clears it.
     */
    public static boolean isOnMultiSelect = false;
    /**
     * Null until the first long press, then always kept parallel to selectedTitles.
     */
    private ArrayList<String> selectedPaths;
    private ArrayList<String> selectedTitles;
    /**
     * Shows "N selected" and is rewritten after every toggle.
     */
    private TextView counterTextView;

    /**
     * Song paths of the playlist, loaded only for "playlistView" and used to skip rows that are
     * not in it.
     */
    private List<String> pathsForPlaylist;

    /**
     * Kept in a field so the grid item handler inside the dialog can dismiss the same dialog that
     * showContextActions opened.
     */
    private Dialog dialog;

    /**
     * Built with a copy of headings, so later changes to the headings list do not reach this
     * adapter.
     */
    private GridAdapter gridAdapter;
    /**
     * Grid tile order: "All Songs" first, then album names in sorted order appended by
     * prepareGridLists.
     */
    private List<String> headings;
    /**
     * Song count per heading; every heading has an entry, which GridAdapter.getView needs because
     * it unboxes the value straight to int.
     */
    private HashMap<String, Integer> counterMap;
    /**
     * Keyed by the same headings as songTitleMap and filled in the same order, so both lists under
     * a heading stay parallel.
     */
    private HashMap<String, List<String>> songPathMap; //grid heading: songPaths
    private HashMap<String, List<String>> songTitleMap; //grid heading: songTitles

    /**
     * Host activity, set in onAttach; grid taps call it.
     */
    private GridOnItemClicked gridOnItemClicked;

    /**
     * Read from the "marqueeGridText" preference; it sets how long the grid tile texts scroll.
     */
    boolean marqueeText = false;

    public SongListFragment() {
    }

    //updates the grid views associated with this fragment
    void updateGridAdapter() {
        // Null in list mode, because only the grid branch of onCreateView creates it.
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    //updates the list views associated with this fragment
    void updateListAdapter() {
        // Null in grid mode, because only the list branch of onCreateView creates it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the arguments, then builds either the grid or the list, fills its data from the
     * database on the calling thread, and wires the click handlers. getArguments() must not be
     * null here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        Bundle args = getArguments();
        viewModel = args.getString("viewModel");
        view = args.getString("view");
        groupPosition = args.getInt("groupPosition");


        View fragment = null;

        // A null viewModel would make this string switch throw, so the "viewModel" argument has to
        // be set.
        switch (viewModel) {

            case "grouped":
            default: {

                final android.view.View gridMainView = inflater.inflate(R.layout.fragment_grid_common, container, false);
                GridView gridView = gridMainView.findViewById(R.id.grid);

                // The "All Songs" entries are added before prepareGridLists runs, so that tile is
                // always at position 0 and album headings follow it.
                headings = new ArrayList<>(); //all view headings
                counterMap = new HashMap<>(); //counter properties

                numberOfSongs = args.getInt("numberOfSongs");
                headingName = args.getString("headingName");
                songPathMap = new HashMap<>();
                songTitleMap = new HashMap<>();
                songPathMap.put("All Songs", new ArrayList<String>()); //add this header for all songs list
                songTitleMap.put("All Songs", new ArrayList<String>()); //add this header for all songs list

                headings.add("All Songs");
                counterMap.put("All Songs", numberOfSongs);
                // Expects ArrayLists under "songPaths" and "songTitles"; their contents are copied
                // into the fresh lists under "All Songs" and form the full set used by that tile's
                // menu actions.
                songPathMap.get("All Songs").addAll(args.getStringArrayList("songPaths"));
                songTitleMap.get("All Songs").addAll(args.getStringArrayList("songTitles"));
                // The preference file name is the package name followed by "mainSettings", and the
                // setting defaults to off.
                marqueeText = this.getContext().getSharedPreferences(getContext().getPackageName() + "mainSettings", Context.MODE_PRIVATE).getBoolean("marqueeGridText", false);

                // Must run after headings, counterMap and both maps exist and before the adapter
                // is built, because it appends to all of them and the adapter takes a snapshot of
                // headings.
                prepareGridLists();

                gridAdapter = new GridAdapter(this.getContext(), new ArrayList<>(headings), counterMap, view);
                gridView.setAdapter(gridAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                        // The listener's own parameter named view shadows the field, so the
                        // qualified SongListFragment.this.view is needed to pass the section
                        // string. For example, with albums "A" and "B", tapping position 1 passes
                        // "A".
                        gridOnItemClicked.onItemClick(SongListFragment.this.view, new ArrayList<>(headings).get(i), headingName);
                    }
                });

                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                        // A long press opens album discovery for a real album; "Unknown" and "All
                        // Songs" do nothing.
                        String album = headings.get(i);
                        if (!album.equals("Unknown") && !album.equals("All Songs")) {
                            startActivity(new Intent(getContext(), AlbumDiscoveryActivity.class).putExtra("album", album));
                        }
                        // Returning true consumes the long press, so no item click follows it.
                        return true;
                    }
                });

                fragment = gridMainView;

                break;
            }

            case "list": {

                android.view.View rootView = inflater.inflate(R.layout.song_list_view, container, false);
                headingName = args.getString("headingName");
                parentName = args.getString("parentName");

                // Created before prepareSongList, which appends to them; the adapter and the click
                // handlers then share these same list objects.
                songPaths = new ArrayList<>();
                songTitles = new ArrayList<>();

                prepareSongList();
                ListView listView = rootView.findViewById(R.id.song_list);
                // Found before its first use below, where it gets the theme background and is
                // hidden.
                cardView = rootView.findViewById(R.id.listViewContextMenu);
                android.view.View albumHeader = rootView.findViewById(R.id.songListAlbumHeader);


                counterTextView = (TextView) rootView.findViewById(R.id.songListViewSelectedCounter);
                cardView.setCardBackgroundColor(Themes.NAV_DRAWER_RESUME_BACKGROUND_COLOR);


                TextView headingTextView = rootView.findViewById(R.id.songListViewHeading);
                ImageView artImageView = rootView.findViewById(R.id.songListViewImg);

                // Only logs the missing activity or view; building continues either way.
                if (SongListDisplayActivity.activity == null) {
                    Log.e("from frag", "activity null");
                } else if (SongListDisplayActivity.activity.view == null) {
                    Log.e("from frag", "view in activity null");
                }

                {//header handling
                    albumHeader.setVisibility(android.view.View.VISIBLE);

                    headingTextView.setText(headingName);
                    // For a real album the header shows a placeholder album icon, tinted with the
                    // theme filter or untinted when the theme has none; ArtLoaderAsync may replace
                    // it later.
                    if (!headingName.equals("All Songs")) {
                        artImageView.setImageResource(R.drawable.ic_album_white);
                        if (Themes.ALBUM_ART_DUMMY_COLOR_FILTER == null) {
                            artImageView.clearColorFilter();
                        } else {
                            artImageView.setColorFilter(Themes.ALBUM_ART_DUMMY_COLOR_FILTER);
                        }
                        // When "isAlbumDirect" is true the header is not clickable; otherwise a
                        // tap opens the albums view for this album.
                        if (!getArguments().getBoolean("isAlbumDirect", false)) {
                            albumHeader.setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(android.view.View view) {

                                    // Index of this album in LoadStaticFields.albums, or -1 when
                                    // it is not there.
                                    int position = LoadStaticFields.albums.indexOf(headingName);

                                    // Any open albums-view SongListDisplayActivity for the same
                                    // group is finished first, so only the one started below
                                    // remains for that album.
                                    if (SongListDisplayActivity.activityList != null && SongListDisplayActivity.activityList.size() > 0) {
                                        for (SongListDisplayActivity act : SongListDisplayActivity.activityList) {
                                            if (act.view.equals("albums") && act.groupPosition == position) {
                                                act.finish();
                                            }
                                        }
                                    }
                                    Intent intent = new Intent(SongListFragment.this.getContext(), SongListDisplayActivity.class);
                                    intent.putExtra("view", "albums");
                                    intent.putExtra("groupPosition", position);
                                    startActivity(intent);
                                }
                            });
                        }
                    } else {
                        artImageView.setVisibility(android.view.View.GONE);
                    }
                }//end of header handling


                //load album art for this album
                if (!headingName.trim().toLowerCase().equals("unknown") && !headingName.equals("All Songs")) {
                    // Skips "unknown" in any case and with surrounding spaces, and skips exactly
                    // "All Songs"; the image is filled later from the database off the main
                    // thread.
                    new ArtLoaderAsync(artImageView, this.getContext(), headingName).execute();
                }

                // The card appears only when a long press starts multi-select.
                cardView.setVisibility(android.view.View.GONE);

                cardView.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        showContextActions(view);
                    }
                });


                // Gets the same songTitles and songPaths objects that the click handlers index, so
                // positions in the adapter match positions in these lists.
                adapter = new MyListAdapter(getContext(), songTitles, songPaths, true, groupPosition, view, parentName);// adapter


                // Published for other classes to reach; onDestroy clears only
                // LoadStaticFields.listAdapterForDialogView and leaves this one as it is.
                SongListDisplayActivity.adapter = adapter;
                LoadStaticFields.listAdapterForDialogView = adapter;

                listView.setAdapter(adapter);

                //set currently playing song as selected
                if (MusicPlayerService.playerStatus != 0 && MusicPlayerService.playList != null) {
                    // A playerStatus other than 0 counts as active. If the playing path is in this
                    // list, the list scrolls to its first occurrence.
                    String currentPlayingSong = MusicPlayerService.playList.get(MusicPlayerService.playingPosition);
                    if (songPaths.contains(currentPlayingSong)) {
                        int index = songPaths.indexOf(currentPlayingSong);
                        listView.setSelection(index);
                    }
                }

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final android.view.View view, final int position, long id) {


                        // While multi-select is on, a tap only toggles the song's selection and
                        // never plays it.
                        if (isOnMultiSelect && selectedPaths != null) {
                            String sp = songPaths.get(position);
                            String st = songTitles.get(position);
                            //if already added
                            if (selectedPaths.contains(sp)) {
                                // The index is read before the path is removed, so the title at
                                // the same index can be removed next and the two lists stay
                                // parallel.
                                int index = selectedPaths.indexOf(sp);

                                selectedPaths.remove(sp);
                                selectedTitles.remove(index);
                                adapter.setChecked(position, false);
                                counterTextView.setText(selectedPaths.size() + " selected");
                                // Removing the last selected song leaves multi-select at once and
                                // hides the card.
                                if (selectedPaths.size() == 0) {
                                    exitFromMultiSelect();
                                }

                            } else {
                                selectedPaths.add(sp);
                                selectedTitles.add(st);
                                adapter.setChecked(position, true);
                                counterTextView.setText(selectedPaths.size() + " selected");
                            }

                            return;
                        }
                        // Rotates the tapped row as feedback before any dialog or playback starts.
                        view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.clock_wise));

                        // With the player active the user picks one of three actions; otherwise
                        // playback starts at once with the same bundle that "Play Now" sends.
                        if (MusicPlayerService.playerStatus != 0) {//player already active

                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), Themes.ALERT_DIALOG_STYLE));
                            builder.setMessage("Player already active. Select an action.");
                            builder.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // The whole list is sent with startPosition set to the tapped
                                    // row, so playback can go on past that song. The casts hold
                                    // because both lists are created as ArrayList in onCreateView.
                                    Intent serviceIntent = new Intent(view.getContext(), MusicPlayerService.class);
                                    Bundle args = new Bundle();
                                    args.putBoolean("isCommand", false);
                                    args.putBoolean("playNow", true);
                                    args.putStringArrayList("playList", (ArrayList<String>) songPaths);
                                    args.putStringArrayList("playListTitles", (ArrayList<String>) songTitles);
                                    args.putInt("startPosition", position);
                                    serviceIntent.putExtra("args", args);
                                    getContext().startService(serviceIntent);
                                }
                            });
                            builder.setNegativeButton("Push Now", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Passes only the tapped song's path to
                                    // LoadStaticFields.pushSong.
                                    LoadStaticFields.pushSong(songPaths.get(position), new ContextThemeWrapper(view.getContext(), Themes.ALERT_DIALOG_STYLE));
                                }
                            });
                            builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Wraps the single path in a one-element array, the form
                                    // addToPlayList takes.
                                    String[] path = {songPaths.get(position)};
                                    LoadStaticFields.addToPlayList(getContext(), view, path).show();
                                }
                            });

                            // The dialog is shown first and the returned dialog is then passed to
                            // setAlertDialogTheme.
                            LoadStaticFields.setAlertDialogTheme(builder.show());
                        } else { //playing directly
                            Intent serviceIntent = new Intent(view.getContext(), MusicPlayerService.class);
                            Bundle args = new Bundle();
                            args.putBoolean("isCommand", false);
                            args.putBoolean("playNow", true);
                            args.putStringArrayList("playList", (ArrayList<String>) songPaths);
                            args.putStringArrayList("playListTitles", (ArrayList<String>) songTitles);
                            args.putInt("startPosition", position);
                            serviceIntent.putExtra("args", args);
                            getContext().startService(serviceIntent);
                        }
                    }
                });


                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                        // When multi-select is already on, returning false leaves the press
                        // unconsumed; selection changes then happen only through taps.
                        if (isOnMultiSelect && selectedPaths != null) return false;

                        // Starting multi-select replaces any earlier selection with fresh lists
                        // that hold only the pressed song.
                        isOnMultiSelect = true;
                        selectedPaths = new ArrayList<>();
                        selectedTitles = new ArrayList<>();

                        selectedPaths.add(songPaths.get(i));
                        selectedTitles.add(songTitles.get(i));

                        adapter.setChecked(i, true);

                        // The card slides in from the right so the selection actions become
                        // reachable.
                        cardView.setVisibility(android.view.View.VISIBLE);
                        Animation enterAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_right_fast);
                        cardView.startAnimation(enterAnim);

                        counterTextView.setText("1 selected");

                        return true;
                    }
                });

                fragment = rootView;

                break;
            }
        }


        return fragment;
    }


    /**
     * Resets the static flag and empties the selection. The lists are replaced with empty ones
     * rather than set to null, so later null checks pass but the flag is false.
     */
    public void exitFromMultiSelect() {
        isOnMultiSelect = false;
        selectedPaths = new ArrayList<>();
        selectedTitles = new ArrayList<>();

        cardView.setVisibility(android.view.View.GONE);
        // Exceptions from clearing the checks are logged instead of thrown.
        try {
            adapter.nullifyAllChecked();
            adapter.notifyDataSetChanged();
        } catch (Throwable throwable) {
            Log.e("", "" + throwable);
        }

    }


    /**
     * Opens a title-less dialog whose grid shows one icon per action; the icon at grid position i
     * runs case i of the switch below, so the icon order and the case numbers must change
     * together.
     */
    private void showContextActions(final android.view.View view) {

        dialog = new Dialog(new ContextThemeWrapper(view.getContext(), Themes.ALERT_DIALOG_STYLE));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.grid_dialog_layout);

        // Nine icons for cases 0 to 8, in the same order as the cases.
        List<Integer> iconList = new ArrayList<>();
        iconList.add(R.drawable.play);
        iconList.add(R.drawable.add_to_list);
        iconList.add(R.drawable.ic_save);
        iconList.add(R.drawable.heart_light_filled);
        iconList.add(R.drawable.freq);
        iconList.add(R.drawable.ic_tag_multiple);
        iconList.add(R.drawable.ic_share);
        iconList.add(R.drawable.ic_hide);
        iconList.add(R.drawable.delete_forever);

        GridView dialogGrid = dialog.findViewById(R.id.grid_dialog_grid);
        dialogGrid.setAdapter(new MyGridViewAdapterForPlayListOptions(getContext(), iconList));

        dialogGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, android.view.View view, int i, long l) {

                // Copies are taken because dismissing this dialog at the end of the handler
                // triggers exitFromMultiSelect, which replaces the selection fields, while the
                // nested dialogs' callbacks run later and still need the chosen songs.
                final List<String> selPaths = new ArrayList<>(SongListFragment.this.selectedPaths);
                final List<String> selTitles = new ArrayList<>(SongListFragment.this.selectedTitles);
                // Each case works on the copied selection; after it runs, the dialog is dismissed
                // below.
                switch (i) {

                    // Play: with the player active the user chooses between playing and queueing
                    // the selection; otherwise playback starts at once.
                    case 0: {
                        if (MusicPlayerService.playerStatus != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), Themes.ALERT_DIALOG_STYLE));
                            builder.setMessage("Player is active. Select an action.");
                            builder.setPositiveButton("Play", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int j) {

                                    Intent serviceIntent = new Intent(getContext(), MusicPlayerService.class);
                                    Bundle args = new Bundle();
                                    args.putBoolean("isCommand", false);
                                    args.putBoolean("playNow", true);
                                    args.putStringArrayList("playList", (ArrayList<String>) selPaths);
                                    args.putStringArrayList("playListTitles", (ArrayList<String>) selTitles);
                                    // Playback starts from the first selected song, in the order
                                    // the songs were selected.
                                    args.putInt("startPosition", 0);
                                    serviceIntent.putExtra("args", args);
                                    getContext().startService(serviceIntent);
                                }
                            });

                            builder.setNegativeButton("Queue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int j) {
                                    // Copies the selection into an array, the form addToPlayList
                                    // takes.
                                    String[] sp = new String[selPaths.size()];
                                    for (int k = 0; k < selPaths.size(); k++) {
                                        sp[k] = selPaths.get(k);
                                    }

                                    AlertDialog.Builder playListSelectDialog = LoadStaticFields.addToPlayList(getContext(), sp);

                                    playListSelectDialog.show();
                                }
                            });
                            LoadStaticFields.setAlertDialogTheme(builder.show());
                        } else {
                            Intent serviceIntent = new Intent(getContext(), MusicPlayerService.class);
                            Bundle args = new Bundle();
                            args.putBoolean("isCommand", false);
                            args.putBoolean("playNow", true);
                            args.putStringArrayList("playList", (ArrayList<String>) selPaths);
                            args.putStringArrayList("playListTitles", (ArrayList<String>) selTitles);
                            args.putInt("startPosition", 0);
                            serviceIntent.putExtra("args", args);
                            getContext().startService(serviceIntent);
                        }
                        break;
                    }

                    // Passes the selection to addToPlayList and shows the returned dialog.
                    case 1: {

                        String[] sp = new String[selPaths.size()];
                        for (int j = 0; j < selPaths.size(); j++) {
                            sp[j] = selPaths.get(j);
                        }

                        AlertDialog.Builder playListSelectDialog = LoadStaticFields.addToPlayList(getContext(), sp);

                        playListSelectDialog.show();

                        break;
                    }
                    // The action dialog is dismissed before addToPlayListInDatabase is called; the
                    // general dismiss at the end then runs again on a dialog already closed.
                    case 2: {

                        String[] sp = new String[selPaths.size()];
                        for (int j = 0; j < selPaths.size(); j++) {
                            sp[j] = selPaths.get(j);
                        }
                        dialog.dismiss();
                        LoadStaticFields.addToPlayListInDatabase(sp, view.getContext());
                        break;
                    }
                    // Passes the selection to addToFavorites and shows the returned dialog.
                    case 3: {

                        String[] sp = new String[selPaths.size()];
                        for (int j = 0; j < selPaths.size(); j++) {
                            sp[j] = selPaths.get(j);
                        }

                        LoadStaticFields.addToFavorites(sp, getContext()).show();
                        break;
                    }
                    // Opens the equalizer screen with the selected paths under "paths".
                    case 4: {
                        startActivity(new Intent(getContext(), CustomEqActivity.class).putExtra("paths", (ArrayList<String>) selPaths));
                        break;
                    }
                    case 5: {
                        startActivity(new Intent(getContext(), GroupTagEditor.class).putExtra("paths", (ArrayList<String>) selPaths));
                        break;
                    }
                    // Passes the copied selection and this dialog view's context to shareSongs.
                    case 6: {
                        LoadStaticFields.shareSongs(selPaths, view.getContext());
                        break;
                    }
                    // Hiding asks for confirmation first; the message gives the count, for example
                    // "Hide 3 songs?".
                    case 7: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Hide " + selPaths.size() + " songs? This can be undone in Settings.");
                        builder.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int j) {
                                LoadStaticFields.hideSongs(getContext(), selPaths, SongListFragment.this.view);
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        LoadStaticFields.setAlertDialogButtonTextColor(builder.show());
                        break;
                    }
                    // The confirmation wording follows the count: 1 gives "Delete 1 song
                    // permanently?", 4 gives "Delete 4 songs permanently?".
                    case 8: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setMessage((selPaths.size() == 1) ? "Delete 1 song permanently?" : "Delete " + selPaths.size() + " songs permanently?");
                        builder.setNegativeButton("Cancel", null);
                        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int j) {
                                // Converts each selected path to its index in the static song list
                                // of parentName for the current section.
                                List<Integer> positions = new ArrayList<>();

                                // Only "artists", "albums" and "genre" are mapped; for any other
                                // section positions stays empty and an empty array is passed on.
                                // indexOf yields -1 for a path not in that list. Example: list [a,
                                // b, c] and selection [c, a] give {2, 0}.
                                switch (SongListFragment.this.view) {

                                    case "artists": {
                                        for (String path : selPaths) {
                                            positions.add(LoadStaticFields.songArtistMap.get(parentName).indexOf(path));
                                        }
                                        break;
                                    }
                                    case "albums": {
                                        for (String path : selPaths) {
                                            positions.add(LoadStaticFields.songAlbumMap.get(parentName).indexOf(path));
                                        }
                                        break;
                                    }
                                    case "genre": {
                                        for (String path : selPaths) {
                                            positions.add(LoadStaticFields.songGenreMap.get(parentName).indexOf(path));
                                        }
                                        break;
                                    }
                                }


                                // Unboxes the positions into the int array that deleteSong takes.
                                int[] cp = new int[positions.size()];
                                for (int k = 0; k < positions.size(); k++) {
                                    cp[k] = positions.get(k);
                                }

                                Log.e("ready to delete", "view :" + SongListFragment.this.view + " gp :" + groupPosition + " pn :" + parentName);
                                LoadStaticFields.deleteSong(SongListFragment.this.getContext(), SongListFragment.this.view, groupPosition, cp).show();
                            }
                        });

                        LoadStaticFields.setAlertDialogButtonTextColor(builder.show());
                        break;
                    }
                }

                // Every action closes the dialog, and the dismiss listener then ends multi-select;
                // an exception from dismiss is logged.
                try {
                    dialog.dismiss();
                } catch (Throwable throwable) {
                    Log.e("", "" + throwable);
                }

            }
        });

        // Any dismissal, whether by an action, the back key or a touch outside, ends multi-select
        // if it is still on.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (isOnMultiSelect) exitFromMultiSelect();
            }
        });

        dialog.show();

    }

    /**
     * Ends multi-select whenever the host reports the back key, even when it is already off.
     */
    public void backKeyPressed() {
        exitFromMultiSelect();
    }

    /**
     * Clears the static adapter reference that onCreateView set, so it does not outlive this
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LoadStaticFields.listAdapterForDialogView = null;
    }


    /**
     * Fills the grid data: queries the songs of this artist, genre or playlist, groups them by
     * album, and appends the sorted album names after "All Songs". Any exception is logged, and
     * the remaining rows and the headings append are then skipped, so only "All Songs" may be
     * shown.
     */
    private void prepareGridLists() {
        try {
            // The TreeSet sorts the album names in natural, case-sensitive order and drops
            // repeats. Rows with albums B, A, B give headings "All Songs", "A", "B" and counts
            // A=1, B=2.
            Set<String> treeSet = new TreeSet<>();

            String[] columns = new String[]{"songPath", "songTitle", "album"};

            // Reads from the "songLists" database helper, the same source used by prepareSongList
            // and ArtLoaderAsync.
            SQLiteDatabase database = MyDataBaseHelper.getDBHelper(getContext(), "songLists").getReadableDatabase();

            Cursor cursor = null;
            // Only "artists", "genre" and "playlistView" get a cursor; any other section leaves it
            // null, and the grid then holds only "All Songs".
            switch (this.view) {
                case "artists":
                    Log.e("heading name grid list", headingName);
                    cursor = database.query("allSongs", columns, "artist =?", new String[]{headingName}, null, null, null);
                    break;
                case "genre":
                    cursor = database.query("allSongs", columns, "genre =?", new String[]{headingName}, null, null, null);
                    break;
                case "playlistView":
                    // For playlists every row is read and filtered below by the playlist's paths,
                    // since the table is queried without a playlist condition.
                    pathsForPlaylist = Arrays.asList(LoadStaticFields.getSongsInPlayList(getContext(), headingName, false));
                    cursor = database.query("allSongs", columns, null, null, null, null, null);
                    break;
            }

            // An empty result makes moveToFirst return false, so nothing is added.
            if (cursor != null && cursor.moveToFirst()) {
                Log.e("cursor size", "" + cursor.getCount());
                while (!cursor.isAfterLast()) {
                    // For playlists, rows whose path is not in the playlist are skipped before
                    // their other columns are read.
                    String path = cursor.getString(cursor.getColumnIndex("songPath"));
                    //skip songs that are not in the playlist
                    if (this.view.equals("playlistView") && !pathsForPlaylist.contains(path)) {
                        cursor.moveToNext();
                        continue;
                    }
                    String album = cursor.getString(cursor.getColumnIndex("album"));
                    String title = cursor.getString(cursor.getColumnIndex("songTitle"));

                    // Playlist songs are kept without checking LoadStaticFields.songs; all other
                    // sections keep only paths in that collection.
                    if (this.view.equals("playlistView") || LoadStaticFields.songs.contains(path)) {
                        treeSet.add(album);

                        // Both maps get their list for a new album at the same time, so they
                        // always share keys.
                        if (songPathMap.get(album) == null) {
                            songPathMap.put(album, new ArrayList<String>());
                            songTitleMap.put(album, new ArrayList<String>());
                        }

                        songPathMap.get(album).add(path);
                        songTitleMap.get(album).add(title);

                        //count songs per album
                        if (counterMap.get(album) == null) {
                            // The first song of an album sets its count to 1; each later song adds
                            // 1.
                            counterMap.put(album, 1);
                        } else {
                            int count = counterMap.get(album);
                            counterMap.put(album, count + 1);
                        }
                    }
                    cursor.moveToNext();
                }
            }
            // The cursor is closed only when the loop finishes without an exception.
            if (cursor != null) cursor.close();

            // Appended after "All Songs", so the tile order is "All Songs" followed by the albums
            // in sorted order.
            headings.addAll(treeSet);
            treeSet.clear();

        } catch (Throwable t) {
            // The error is only logged; the grid is still built from whatever data was added.
            Log.e("Error check", "" + t);
        }
    }

    /**
     * Fills songPaths and songTitles for the list. For "All Songs" it matches the parent artist,
     * genre or playlist and sorts by title; for one album it also filters by album and sorts by
     * disc, then track, then title.
     */
    private void prepareSongList() {
        try {

            // Only path and title are read, because the list needs nothing more.
            String[] columns = new String[]{"songPath", "songTitle"};

            SQLiteDatabase database = MyDataBaseHelper.getDBHelper(getContext(), "songLists").getReadableDatabase();

            Cursor cursor = null;

            // Here parentName carries the artist, genre or playlist name, because headingName is
            // only the label "All Songs".
            if (headingName.equals("All Songs")) {
                switch (this.view) {
                    case "artists":
                        cursor = database.query("allSongs", columns, "artist =?", new String[]{parentName}, null, null, "songTitle ASC");
                        break;
                    case "genre":
                        cursor = database.query("allSongs", columns, "genre =?", new String[]{parentName}, null, null, "songTitle ASC");
                        break;
                    case "playlistView":
                        pathsForPlaylist = Arrays.asList(LoadStaticFields.getSongsInPlayList(getContext(), parentName, false));
                        cursor = database.query("allSongs", columns, null, null, null, null, "songTitle ASC");
                        break;
                }

            } else {
                // "albums" is handled only in this branch, so an albums section with heading "All
                // Songs" gets no cursor and an empty list.
                switch (this.view) {
                    case "artists":
                        Log.e("headingName songlist", headingName);
                        // Disc 1 track 2 comes before disc 2 track 1, and songs with equal disc
                        // and track numbers are ordered by title.
                        cursor = database.query("allSongs", columns, "album =? AND artist =?", new String[]{headingName, parentName}, null, null, "discNumber ASC, trackNo ASC,songTitle ASC");
                        break;
                    case "genre":
                        cursor = database.query("allSongs", columns, "album =? AND genre =?", new String[]{headingName, parentName}, null, null, "discNumber ASC, trackNo ASC,songTitle ASC");
                        break;
                    case "albums":
                        cursor = database.query("allSongs", columns, "album =?", new String[]{headingName}, null, null, "discNumber ASC, trackNo ASC,songTitle ASC");
                        break;
                    case "playlistView":
                        // For a playlist album the query filters by album only; the playlist's
                        // paths, loaded by parentName, are applied in the loop below.
                        pathsForPlaylist = Arrays.asList(LoadStaticFields.getSongsInPlayList(getContext(), parentName, false));
                        cursor = database.query("allSongs", columns, "album =?", new String[]{headingName}, null, null, "discNumber ASC, trackNo ASC, songTitle ASC");//parentName is the playlist name here
                        break;
                }
            }


            // An empty result leaves both lists empty and the list view blank.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(cursor.getColumnIndex("songPath"));
                    //skip songs that are not in the playlist
                    if (this.view.equals("playlistView") && !pathsForPlaylist.contains(path)) {
                        // Rows outside the playlist are skipped without being added.
                        cursor.moveToNext();
                        continue;
                    }
                    // Path and title are added together, so the two lists stay parallel.
                    if (this.view.equals("playlistView") || LoadStaticFields.songs.contains(path)) {

                        String title = cursor.getString(cursor.getColumnIndex("songTitle"));

                        songPaths.add(path);
                        songTitles.add(title);
                    }
                    cursor.moveToNext();
                }
            }
            // The cursor is closed only when the loop finishes without an exception.
            if (cursor != null) cursor.close();

        } catch (Throwable t) {
            Log.e("Error", "" + t);
        }
    }


    /**
     * Runs before onCreateView, so the grid click listener finds the host already set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host is not a SongListDisplayActivity the cast fails, the error is logged,
            // and gridOnItemClicked stays null.
            gridOnItemClicked = (SongListDisplayActivity) context;
        } catch (Throwable throwable) {
            Log.e("Error", "" + throwable);
        }
    }

    /**
     * Keeps a tile's child views in its tag, so a recycled tile skips the findViewById lookups.
     */
    static class ViewHolderForGrid {
        public AppCompatTextView headingTv;
        public AppCompatTextView counterTv;
        public CardView cardView;
        public ImageView img;
        public ImageView moreImg;

        public ViewHolderForGrid(android.view.View convertView) {
            img = (ImageView) convertView.findViewById(R.id.indi_grid_img);
            headingTv = (AppCompatTextView) convertView.findViewById(R.id.indi_grid_headingtv);
            counterTv = (AppCompatTextView) convertView.findViewById(R.id.indi_grid_counterTextView);
            moreImg = convertView.findViewById(R.id.indi_grid_thumbnails_more2);
            cardView = convertView.findViewById(R.id.indi_grid_cardView);

        }
    }

    /**
     * A non-static inner class, so getView and the menu handlers read the fragment's marqueeText,
     * songPathMap, songTitleMap, headingName and groupPosition directly.
     */
    private class GridAdapter extends ArrayAdapter<String> {

        private Context context;
        private List<String> items;
        private HashMap<String, Integer> counterMap;
        private String view;

        GridAdapter(Context context, List<String> items, HashMap<String, Integer> counterMap, String view) {
            // The resource id -1 is never used, because getView inflates its own layout for each
            // new tile.
            super(context, -1, items);
            this.context = context;
            this.items = items;
            this.counterMap = counterMap;
            this.view = view;
            Log.e("item size", "" + items.size());
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
            android.view.View gridLayout;
            ViewHolderForGrid viewHolder;
            // Inflates and tags a holder only for new tiles; recycled tiles reuse the holder
            // stored in their tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                gridLayout = layoutInflater.inflate(R.layout.indi_grid_layout, parent, false);
                //init viewholder
                viewHolder = new ViewHolderForGrid(gridLayout);
                gridLayout.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderForGrid) convertView.getTag();
                gridLayout = convertView;
            }
            //////find views///////////////
            android.widget.ImageView img = viewHolder.img;
            final ImageView moreImg = viewHolder.moreImg;
            final AppCompatTextView headingTv = viewHolder.headingTv;
            final AppCompatTextView counterTv = viewHolder.counterTv;
            // Marquee text scrolls only while the view is selected, which is why setSelected(true)
            // follows for both text views.
            headingTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            headingTv.setSingleLine(true);
            // With marquee on, the heading scrolls without end (-1) and the counter scrolls 5
            // times; with it off, both limits are 0.
            headingTv.setMarqueeRepeatLimit((marqueeText) ? -1 : 0);
            headingTv.setSelected(true);
            counterTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            counterTv.setSingleLine(true);
            counterTv.setMarqueeRepeatLimit((marqueeText) ? 5 : 0);
            counterTv.setSelected(true);
            CardView cardView = viewHolder.cardView;
            ////init complete //////////////////////////////

            moreImg.setImageResource(R.drawable.ic_more);


            //start implementation///////////////////////////////

            final String heading = items.get(position);
            // Unboxed to int at once, so every heading needs an entry in counterMap.
            final int counter = counterMap.get(heading);

            // Uses art cached in LoadStaticFields.artMap under the album name; "unknown" in any
            // case and "All Songs" never use cached art.
            if (!heading.toLowerCase().trim().equals("unknown") && !heading.equals("All Songs") && LoadStaticFields.artMap.get(heading) != null) {
                Bitmap art = LoadStaticFields.artMap.get(heading);

                img.setImageBitmap(art);
                // Scaling the art to 10 by 10 pixels without filtering gives a coarse blurred
                // backdrop, which is layered under a theme colour at alpha 150 of 255.
                Bitmap blurredBitMap = Bitmap.createScaledBitmap(art, 10, 10, false);

                BitmapDrawable imgDrawable = new BitmapDrawable(getContext().getResources(), blurredBitMap);
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(), Themes.GRID_BACKGROUND_CO_DRAWABLE_COLOR));
                colorDrawable.setAlpha(150);
                Drawable[] layers = {imgDrawable, colorDrawable};
                LayerDrawable backGroundImg = new LayerDrawable(layers);

                cardView.setBackground(backGroundImg);
                moreImg.setImageResource(R.drawable.ic_more_filled);
            } else {

                //image not available
                img.setImageResource(R.drawable.default_album_art);
                // A drawable without a bitmap keeps the same two-layer backdrop, so only the
                // tinted colour shows. When the album is real and not listed in noArtAlbums, a
                // CommonArtLoader is started below with this adapter.
                BitmapDrawable imgDrawable = new BitmapDrawable(getContext().getResources(), (Bitmap) null);
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(), Themes.GRID_BACKGROUND_CO_DRAWABLE_COLOR));
                colorDrawable.setAlpha(150);
                Drawable[] layers = {imgDrawable, colorDrawable};
                LayerDrawable backGroundImg = new LayerDrawable(layers);
                cardView.setBackground(backGroundImg);
                moreImg.setImageResource(R.drawable.ic_more_filled);


                //load the missing album art unless it is known to have none
                if (!heading.toLowerCase().trim().equals("unknown") && !heading.equals("All Songs") && (LoadStaticFields.noArtAlbums == null || !LoadStaticFields.noArtAlbums.contains(heading))) {
                    //flag , album , context, adapter
                    new CommonArtLoader().execute((byte) 1, heading, getContext(), this);
                }
            }

            headingTv.setText(heading);
            // Exactly 1 gives "1 Song"; any other count, 0 included, gives for example "7 songs".
            if (counter == 1) {
                counterTv.setText("1 Song");
            } else {
                counterTv.setText(counter + " songs");
            }

            //set graphics as per usual
            headingTv.setTextColor(Themes.GRID_TITLE_COLOR);

            // The icon is tinted by the theme after the image is set in either branch.
            moreImg.setColorFilter(Themes.GRID_ICON_COLOR_FILTER);


            // Each tile's menu acts on all songs under its heading; for "All Songs" that is the
            // full list from the arguments.
            moreImg.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {

                    // The popup is anchored to the tapped icon and styled with the theme's popup
                    // style.
                    PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(view.getContext(), Themes.LIST_POPUP_STYLE), view);

                    MenuInflater menuInflater = popupMenu.getMenuInflater();
                    menuInflater.inflate(R.menu.grid_popup_menu, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Every option looks up songPathMap with the tile's heading; the final
                            // heading captured for the tile keeps the lookup tied to the tile that
                            // was tapped.
                            switch (item.getItemId()) {

                                // Copies the heading's paths into an array and shows the dialog
                                // from addToPlayList.
                                case (R.id.grid_popup_option1): {
                                    String[] sp = new String[songPathMap.get(heading).size()];
                                    for (int i = 0; i < songPathMap.get(heading).size(); i++) {
                                        sp[i] = songPathMap.get(heading).get(i);
                                    }
                                    AlertDialog.Builder playNextDialog = LoadStaticFields.addToPlayList(getContext(), view, sp);
                                    playNextDialog.show();
                                    break;
                                }

                                // Copies the paths into an array and passes them to
                                // addToPlayListInDatabase.
                                case (R.id.grid_popup_option2): {
                                    String[] sp = new String[songPathMap.get(heading).size()];
                                    for (int i = 0; i < songPathMap.get(heading).size(); i++) {
                                        sp[i] = songPathMap.get(heading).get(i);
                                    }
                                    LoadStaticFields.addToPlayListInDatabase(sp, getContext());
                                    break;
                                }

                                // Copies the paths into an array, passes them to addToFavorites
                                // and shows the returned dialog.
                                case (R.id.grid_popup_option3): {
                                    String[] sp = new String[songPathMap.get(heading).size()];
                                    for (int i = 0; i < songPathMap.get(heading).size(); i++) {
                                        sp[i] = songPathMap.get(heading).get(i);
                                    }
                                    LoadStaticFields.addToFavorites(view, sp, getContext()).show();
                                    break;

                                }
                                // Passes the heading's path list as it is, with no array copy.
                                case (R.id.grid_popup_option4): {
                                    LoadStaticFields.shareSongs(songPathMap.get(heading), getContext());
                                    break;
                                }

                                // Hiding asks first and shows the count of the heading's songs in
                                // the message.
                                case (R.id.grid_popup_option5): {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, Themes.ALERT_DIALOG_STYLE));
                                    builder.setMessage("Hide " + songPathMap.get(heading).size() + " songs? You can undo this in Settings.");
                                    builder.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Passes the adapter's own section string, which is
                                            // the fragment's view value handed to the constructor.
                                            LoadStaticFields.hideSongs(context, songPathMap.get(heading), GridAdapter.this.view);
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", null);
                                    LoadStaticFields.setAlertDialogButtonTextColor(builder.show());
                                    break;
                                }
                                // Opens the equalizer screen with the heading's paths under
                                // "paths"; the cast holds because every list in songPathMap is
                                // created as ArrayList.
                                case (R.id.grid_popup_option6): {
                                    context.startActivity(new Intent(context, CustomEqActivity.class).putExtra("paths", (ArrayList<String>) songPathMap.get(heading)));
                                    break;
                                }

                                case (R.id.grid_popup_option7): {
                                    context.startActivity(new Intent(context, GroupTagEditor.class).putExtra("paths", (ArrayList<String>) songPathMap.get(heading)));
                                    break;
                                }

                                // Converts the heading's paths to indexes in the static list of
                                // this fragment's artist or genre, keyed by headingName.
                                case (R.id.grid_popup_option9): {
                                    List<String> paths = songPathMap.get(heading);
                                    List<Integer> positions = new ArrayList<>();

                                    // Only "artists" and "genre" are mapped; for other sections
                                    // the array is empty and the message reads "Delete 0 songs?".
                                    switch (GridAdapter.this.view) {

                                        case "artists": {
                                            for (String path : paths) {
                                                positions.add(LoadStaticFields.songArtistMap.get(headingName).indexOf(path));
                                            }
                                            break;
                                        }
                                        case "genre": {
                                            for (String path : paths) {
                                                positions.add(LoadStaticFields.songGenreMap.get(headingName).indexOf(path));
                                            }
                                            break;
                                        }
                                    }
                                    // Final so the confirmation callback below can capture it.
                                    final int[] cp = new int[positions.size()];
                                    for (int i = 0; i < positions.size(); i++) {
                                        cp[i] = positions.get(i);
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), Themes.ALERT_DIALOG_STYLE));
                                    builder.setMessage("Delete " + cp.length + " songs?");
                                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Passes the adapter's section string, the fragment's
                                            // groupPosition and the index array to deleteSong, and
                                            // shows the dialog it returns.
                                            LoadStaticFields.deleteSong(getContext(), GridAdapter.this.view, groupPosition, cp).show();

                                        }
                                    });

                                    builder.setNegativeButton("Cancel", null);
                                    LoadStaticFields.setAlertDialogButtonTextColor(builder.show());
                                    break;
                                }
                                // "All Songs" shows the "Invalid Album" toast; any other heading,
                                // "Unknown" included, opens album discovery.
                                case (R.id.grid_popup_option10): {
                                    if (heading.equals("All Songs")) {
                                        LoadStaticFields.getToast(context, Toast.LENGTH_LONG, "Invalid Album", true).show();
                                    } else {
                                        context.startActivity(new Intent(context, AlbumDiscoveryActivity.class).putExtra("album", heading));
                                    }
                                    break;
                                }
                                // Plays every song under the heading from its first entry, sending
                                // the path and title lists taken from the two maps.
                                case (R.id.grid_popup_option8): {
                                    Log.e("size", songPathMap.get(heading).size() + " at :" + heading);
                                    Intent serviceIntent = new Intent(getContext(), MusicPlayerService.class);
                                    Bundle args = new Bundle();
                                    args.putBoolean("isCommand", false);
                                    args.putBoolean("playNow", true);
                                    args.putStringArrayList("playList", (ArrayList<String>) songPathMap.get(heading));
                                    args.putStringArrayList("playListTitles", (ArrayList<String>) songTitleMap.get(heading));
                                    args.putInt("startPosition", 0);
                                    serviceIntent.putExtra("args", args);
                                    getContext().startService(serviceIntent);
                                    break;
                                }

                            }
                            // Returning true marks every menu item, handled or not, as consumed.
                            return true;
                        }

                    });
                    popupMenu.show();

                }
            });


            return gridLayout;
        }
    }

    /**
     * Loads one album's art from the "albumArts" table on a background thread and shows it in the
     * header image when done. Being static, it holds no reference to the fragment.
     */
    private static class ArtLoaderAsync extends AsyncTask<Object, Object, Bitmap> {
        private Context context;
        private String heading;
        private WeakReference<ImageView> imageViewWeakReference;

        /**
         * The ImageView is held only weakly, so a finished or destroyed screen's view can still be
         * collected while the query runs.
         */
        ArtLoaderAsync(ImageView imageView, Context context, String heading) {
            this.imageViewWeakReference = new WeakReference<>(imageView);
            // Keeps the application context, not the passed one, for the database access.
            this.context = context.getApplicationContext();
            this.heading = heading;
        }

        @Override
        protected Bitmap doInBackground(Object... objects) {
            // Stays null when the album has no row or an error occurs, and onPostExecute then
            // leaves the placeholder in place.
            Bitmap albumArt = null;
            try {
                String[] columns = {"albumArt"};
                SQLiteDatabase database = MyDataBaseHelper.getDBHelper(context, "songLists").getReadableDatabase();
                Cursor artCursor = database.query("albumArts", columns, "album =?", new String[]{heading}, null, null, null);
                // Only the first matching row is used.
                if (artCursor.moveToFirst()) {//the image data blob
                    byte[] artData = artCursor.getBlob(artCursor.getColumnIndex("albumArt"));
                    // BitmapFactory returns null for bytes it cannot decode, which also leaves the
                    // placeholder.
                    albumArt = BitmapFactory.decodeByteArray(artData, 0, artData.length);
                }
                // The cursor is closed only when no exception was thrown before this point.
                artCursor.close();
            } catch (Throwable throwable) {
                Log.e("error on art", throwable.toString());
            }
            return albumArt;
        }

        /**
         * Runs on the main thread, so the ImageView can be changed here.
         */
        @Override
        protected void onPostExecute(Bitmap art) {

            // Does nothing when there is no bitmap or the view has already been collected.
            if (art != null && imageViewWeakReference.get() != null) {
                imageViewWeakReference.get().setVisibility(android.view.View.VISIBLE);
                // Removes the theme tint that onCreateView put on the placeholder icon, so the art
                // shows in its own colours.
                imageViewWeakReference.get().clearColorFilter();
                imageViewWeakReference.get().setImageBitmap(art);
            }
        }
    }
}
