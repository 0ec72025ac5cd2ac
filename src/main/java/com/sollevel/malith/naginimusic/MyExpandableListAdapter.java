/*
 * Binds songs grouped by folder, artist, album or genre to an expandable list, and turns
 * popup-menu choices on groups and songs into playback, playlist, delete, hide, tagging, search
 * and folder-hiding actions. The grouping key chosen in the constructor selects which
 * LoadStaticFields maps supply song paths, titles, counts and art. Group art comes first from
 * in-memory maps; on a miss it is read from the art tables of the "songLists" database and then
 * kept in the map. Custom equaliser badges depend on the static eqStatus map. Each updateStatus
 * call empties that map and starts a worker thread, which hands every preset key to a main-thread
 * handler that records it and refreshes the list.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Group positions index both headings and the matching LoadStaticFields list (directories,
 * artists, albums or genres). Child positions index both headingContents and the matching
 * LoadStaticFields song map, so those structures must stay in the same order and have the same
 * sizes.
 */
public class MyExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Context used to inflate rows, build themed dialogs and popups, read shared preferences and
     * start activities and the player service.
     */
    Context c;

    /**
     * Group labels in display order. getGroupCount treats a null list as a request to refresh and
     * reports zero groups.
     */
    List<String> headings;
    /**
     * Maps each heading to the titles of its songs. getChild, getChildrenCount, the title text and
     * the group delete positions all read from it, while paths come from the LoadStaticFields
     * maps.
     */
    HashMap<String, List<String>> headingContents;
    /**
     * One of "directories", "artists", "albums" or "genre". It picks the path and title maps, the
     * group layout, the popup menu and the art lookup. Any other value leaves song paths null and
     * skips the per-grouping switch cases.
     */
    String view;

    /**
     * Static, so every adapter shares one map. Its keys are the keys of the customEqPresets
     * preferences, and a child row shows the badge only when its song path maps to true. Any
     * instance calling updateStatus replaces it for all of them.
     */
    static HashMap<String, Boolean> eqStatus;

    /**
     * The lists and map are stored as given, not copied, so callers that change them must then
     * call notifyDataSetChanged.
     */
    public MyExpandableListAdapter(Context c, List<String> headings, HashMap<String, List<String>> headingContents, String view) {

        this.c = c;
        this.headings = headings;
        this.headingContents = headingContents;
        this.view = view;

        // Registers this instance as the globally reachable adapter. The most recently constructed
        // adapter wins.
        LoadStaticFields.myExpandableListAdapter = this;

        // Starts the badge refresh before the database opens. The worker only posts messages, so
        // its results reach the list later on the main thread.
        updateStatus();

        try {

            // The readable database is opened once per adapter and reused by every group bind that
            // misses the art cache.
            db = MyDataBaseHelper.getDBHelper(c.getApplicationContext(), "songLists").getReadableDatabase();

        } catch (Throwable e) {

            // With a null database each art query throws inside its own try block, and that row
            // keeps its placeholder icon.
            db = null;

        }

    }

    /**
     * Swaps in a new empty map straight away, so every badge disappears on the next bind until the
     * worker has re-posted each preset key.
     */
    public void updateStatus() {

        eqStatus = new HashMap<>();

        new UpdateStatusThread(this, c).start();

    }

    /**
     * Holds the adapter and context only weakly, so a long read does not keep a finished screen
     * alive. If either is collected, get() returns null and the resulting exception ends the
     * thread quietly.
     */
    static class UpdateStatusThread extends Thread {

        private WeakReference<MyExpandableListAdapter> adapter;
        private WeakReference<Context> context;

        public UpdateStatusThread(MyExpandableListAdapter adapter, Context c) {

            this.adapter = new WeakReference<>(adapter);
            this.context = new WeakReference<>(c);

        }

        @Override
        public void run() {

            try {

                // Each key of the preferences file named after the package plus "customEqPresets"
                // is treated as a song path that has a custom preset.
                for (String s : context.get().getSharedPreferences(context.get().getPackageName() + "customEqPresets", 0).getAll().keySet()) {

                    try {

                        // A new main-looper handler and message are made for each key. As a
                        // result, N presets cause N separate eqStatus writes and N list refreshes
                        // on the UI thread.
                        new HandlerToNotify(adapter.get()).obtainMessage(0, s).sendToTarget();

                    } catch (Throwable e) {

                        Log.e("eqNotifyError", "" + e);

                    }

                }

            } catch (Throwable ignored) {
            }

        }

    }

    /**
     * Each message records its key in eqStatus and calls notifyDataSetChanged. If the adapter has
     * been collected, get() returns null and the exception is swallowed.
     */
    static class HandlerToNotify extends Handler {

        private WeakReference<MyExpandableListAdapter> adapter;

        public HandlerToNotify(MyExpandableListAdapter adapter) {

            // Binding to the main looper makes handleMessage run on the UI thread, whichever
            // thread sends the message. This is needed because notifyDataSetChanged redraws views.
            super(Looper.getMainLooper());

            this.adapter = new WeakReference<>(adapter);

        }

        @Override
        public void handleMessage(android.os.Message msg) {

            try {

                // The put comes before the weak-reference lookup, so the key is still recorded
                // even when the adapter has already been collected.
                eqStatus.put((String) msg.obj, true);

                adapter.get().notifyDataSetChanged();

            } catch (Throwable ignored) {
            }

        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the display title from headingContents, not the song path.
        return headingContents.get(headings.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Uses the child position as the id. Ids are not stable, so they shift whenever a song is
        // removed or added.
        return childPosition;
    }

    /**
     * Uses a view holder stored in the row's tag to avoid repeated findViewById calls. Every bind
     * resets the text, colours, icons, listeners and badge visibility, because a recycled row
     * still carries the previous song's state.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        final ViewHolderForChildren viewHolderForChildren;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.custom_expandable_list_row_children, parent, false);

            viewHolderForChildren = new ViewHolderForChildren();

            viewHolderForChildren.img = convertView.findViewById(R.id.iconExLCRC);

            viewHolderForChildren.imgMore = convertView.findViewById(R.id.moreExLCRC);

            viewHolderForChildren.tv = convertView.findViewById(R.id.tvTitleExLCRC);

            viewHolderForChildren.artistTV = convertView.findViewById(R.id.tvArtistExLCRC);

            viewHolderForChildren.customEqStatusImageView = convertView.findViewById(R.id.customEqActiveExLCRC);

            viewHolderForChildren.bookMarkImageView = convertView.findViewById(R.id.bookMarkExLCRC);

            convertView.setTag(viewHolderForChildren);

        } else {

            // A recycled row already holds its ViewHolderForChildren in the tag set when it was
            // first inflated.
            viewHolderForChildren = (ViewHolderForChildren) convertView.getTag();

        }

        TextView textView = viewHolderForChildren.tv;

        textView.setText(headingContents.get(headings.get(groupPosition)).get(childPosition));

        String songPath = null;

        // Paths are looked up in the LoadStaticFields list for this grouping, not through
        // headings. For an unknown grouping no case matches and songPath stays null.
        switch (view) {

            case "directories":
                songPath = LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition)).get(childPosition);
                break;
            case "artists":
                songPath = LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition)).get(childPosition);
                break;
            case "albums":
                songPath = LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition)).get(childPosition);
                break;
            case "genre":
                songPath = LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition)).get(childPosition);
                break;

        }

        // Final copy so the bookmark click listener can capture the path.
        final String sPath = songPath;

        TextView artistView = viewHolderForChildren.artistTV;
        final String artistFromList = LoadStaticFields.getArtistFromLists(songPath);
        artistView.setText(artistFromList);

        // Opens the song list for this song's artist. The position comes from indexOf on
        // LoadStaticFields.artists, so an artist name not in that list is sent as -1.
        artistView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int index = LoadStaticFields.artists.indexOf(artistFromList);

                // With no tracked list of open song-list screens, a new artist screen is always
                // started.
                if (SongListDisplayActivity.activityList != null) {

                    boolean exists = false;

                    SongListDisplayActivity songListDisplayActivity = null;

                    // Looks for an open screen that already shows this artist, matched by grouping
                    // "artists" and the same group position.
                    for (SongListDisplayActivity activity : SongListDisplayActivity.activityList) {

                        if (activity.view.equals("artists") && activity.groupPosition == index) {

                            exists = true;
                            songListDisplayActivity = activity;

                            break;

                        }

                    }

                    // If such a screen is not the last one in activityList, it is finished and a
                    // new one is started, so the artist ends up on top. If it is already last, the
                    // click does nothing. Example: with [albums, artists#3, artists#5], tapping
                    // artist 5 does nothing, while tapping artist 3 finishes that screen and opens
                    // a fresh one.
                    if (exists) {

                        if (SongListDisplayActivity.activityList.indexOf(songListDisplayActivity) != SongListDisplayActivity.activityList.size() - 1) {

                            songListDisplayActivity.finish();

                            v.getContext().startActivity(new Intent(getContext(), SongListDisplayActivity.class).
                                    putExtra("view", "artists").
                                    putExtra("groupPosition", index)
                            );

                        }

                    } else {

                        v.getContext().startActivity(new Intent(getContext(), SongListDisplayActivity.class).
                                putExtra("view", "artists").
                                putExtra("groupPosition", index)
                        );

                    }

                } else {

                    getContext().startActivity(new Intent(getContext(), SongListDisplayActivity.class).
                            putExtra("view", "artists").
                            putExtra("groupPosition", index)
                    );

                }

            }
        });

        // A non-zero playerStatus means the service has a playlist. The row whose path equals the
        // entry at playingPosition is drawn in the transparent text colour to mark the current
        // song.
        if (MusicPlayerService.playerStatus != 0) {

            final String selectedPath = songPath;

            if (MusicPlayerService.playList.get(MusicPlayerService.playingPosition).equals(selectedPath)) {

                textView.setTextColor(ContextCompat.getColor(c, R.color.textViewTextColorTransparent));

            } else {

                // Both branches that do not highlight reset the theme colour, so a recycled row
                // does not keep a previous highlight.
                textView.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);

            }

        } else {

            textView.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);

        }

        ImageView img = viewHolderForChildren.img;
        ImageView moreButton = viewHolderForChildren.imgMore;
        // Icons and tints are applied on every bind so that rows follow the current Themes values
        // after a theme change.
        img.setImageResource(R.mipmap.icon_music_file);
        moreButton.setImageResource(R.mipmap.vertical_dots);
        img.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);
        moreButton.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The themed wrapper gives the popup the list popup style instead of the adapter
                // context's theme.
                PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(c, Themes.LIST_POPUP_STYLE), v);
                popupMenu.getMenuInflater().inflate(R.menu.popupmenu_for_song, popupMenu.getMenu());

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {

                        // Every song action works on one-element lists taken from the same maps as
                        // the row. Folder titles are keyed by directoryDisplayNames, while the
                        // paths are keyed by directories.
                        final ArrayList<String> playList = new ArrayList<>();
                        final ArrayList<String> titles = new ArrayList<>();

                        switch (view) {

                            case "directories":
                                playList.add(LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition)).get(childPosition));
                                titles.add(LoadStaticFields.songDirectoryMapTitles.get(LoadStaticFields.directoryDisplayNames.get(groupPosition)).get(childPosition));
                                break;
                            case "artists":
                                playList.add(LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition)).get(childPosition));
                                titles.add(LoadStaticFields.songArtistMapTitles.get(LoadStaticFields.artists.get(groupPosition)).get(childPosition));
                                break;
                            case "albums":
                                playList.add(LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition)).get(childPosition));
                                titles.add(LoadStaticFields.songAlbumMapTitles.get(LoadStaticFields.albums.get(groupPosition)).get(childPosition));
                                break;
                            case "genre":
                                playList.add(LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition)).get(childPosition));
                                titles.add(LoadStaticFields.songGenreMapTitles.get(LoadStaticFields.genres.get(groupPosition)).get(childPosition));
                                break;
                            // An unrecognised grouping only logs, and both lists stay empty.
                            default:
                                Log.e("on click pop up", "Unidentified");

                        }

                        switch (item.getItemId()) {

                            case R.id.addToFavoritesMenuPOFS:

                                // The helper's return value is shown at once, as it is in the
                                // other helper-based actions below.
                                LoadStaticFields.addToFavorites(v, new String[]{playList.get(0)}, c).show();

                                break;

                            case R.id.addToPlayListsMenuPOFS:

                                LoadStaticFields.addToPlayList(c, v, new String[]{playList.get(0)}).show();

                                break;

                            case R.id.addToPlayListInDatabaseMenuPOFS:

                                // Copies the one-element list into an array, because
                                // addToPlayListInDatabase takes String[].
                                String[] paths = new String[playList.size()];

                                for (int i = 0; i < playList.size(); i++) {

                                    paths[i] = playList.get(i);

                                }

                                LoadStaticFields.addToPlayListInDatabase(paths, c);

                                break;

                            case R.id.setRingToneMenuPOFS:

                                // The path is captured in a final local so the confirmation
                                // listener can use it after this method returns.
                                final String path = playList.get(0);

                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(c, Themes.ALERT_DIALOG_STYLE));
                                builder.setMessage("Are you sure to set this as your ringtone ?");
                                builder.setPositiveButton("set Ringtone", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The ringtone URI is built before the permission check,
                                        // so it is built again on each confirmed attempt.
                                        Uri uri = LoadStaticFields.getNewUriForRingtone(path, c);

                                        try {

                                            // From API 23 on, changing the ringtone needs the
                                            // write-settings special access. Without it, the
                                            // system page for this package is opened, a toast asks
                                            // the user to try again, and the method returns
                                            // without setting anything.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                                boolean permissionGranted;
                                                permissionGranted = Settings.System.canWrite(c);
                                                if (!permissionGranted) {
                                                    c.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + c.getPackageName())));
                                                    LoadStaticFields.getToast(c, Toast.LENGTH_LONG, "Grant Permission And Try Again !!!!", true).show();
                                                    Log.e("Settings", "cant write");
                                                    return;
                                                } else {
                                                    Log.e("settings", "canWrite");
                                                }

                                            }

                                            // Reached on older API levels, or once
                                            // Settings.System.canWrite reports that access has
                                            // been granted.
                                            LoadStaticFields.setAsRingtone(uri, c);

                                        } catch (Throwable e) {

                                            Log.e("Error", "" + e);

                                        }

                                    }
                                });

                                builder.show();

                                break;

                            case R.id.deleteMenuPOFS:

                                // deleteSong takes an array of child positions, so a single song
                                // is wrapped in a one-element array. The group delete passes every
                                // position.
                                final int[] positionChild = new int[]{childPosition};

                                AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(c, Themes.ALERT_DIALOG_STYLE));
                                deleteDialogBuilder.setTitle("Delete");
                                deleteDialogBuilder.setMessage("Are you sure to permanently delete this song?");
                                deleteDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                                    // Filled from LoadStaticFields.mainActivity when Delete is
                                    // confirmed, then told which group and child were removed.
                                    ViewPagerAdapterRefresher viewPagerAdapterRefresher;

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            viewPagerAdapterRefresher = LoadStaticFields.mainActivity;
                                        } catch (Throwable e) {
                                            Log.e("", "" + e);
                                        }
                                        // The delete runs first and the main activity is notified
                                        // afterwards. The notification passes group, the parent
                                        // that getGroupView last bound, so the screen must have
                                        // drawn at least one group row.
                                        LoadStaticFields.deleteSong(c, v, view, groupPosition, positionChild).show();
                                        viewPagerAdapterRefresher.onDataSetChanged(view, group, groupPosition, childPosition, true);

                                    }
                                });

                                deleteDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                deleteDialogBuilder.show();

                                break;

                            case R.id.setAsCustomEqPresetMenuPOFS:
                                // The custom equaliser screen receives the one-path list under
                                // "paths", the same extra the group menu uses for whole groups.
                                getContext().startActivity(new Intent(getContext(), CustomEqActivity.class).
                                        putExtra("paths", playList)
                                );
                                break;

                            case R.id.playNowMenuPOFS:

                                // The service is started with the "args" bundle: playNow true, the
                                // paths, their titles and start position 0. The group menu uses
                                // the same keys to play a whole group.
                                Intent intent = new Intent(c, MusicPlayerService.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("playNow", true);
                                bundle.putStringArrayList("playList", playList);
                                bundle.putStringArrayList("playListTitles", titles);
                                bundle.putInt("startPosition", 0);

                                intent.putExtra("args", bundle);

                                c.startService(intent);

                                break;

                            case R.id.playNextMenuPOFS:

                                LoadStaticFields.playNext(playList.get(0), c).show();

                                break;

                            case R.id.pushSong:

                                // Uses the clicked view's context rather than the adapter's own.
                                LoadStaticFields.pushSong(playList.get(0), v.getContext());

                                break;

                            case R.id.setBookmarkMenuPOFS:

                                LoadStaticFields.setBookmark(c, playList.get(0));

                                break;

                            case R.id.hideMenuPOFS:

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(c, Themes.ALERT_DIALOG_STYLE));

                                alertDialogBuilder.setMessage("Are you sure hide this song ? This can be undone in Settings.");
                                alertDialogBuilder.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // hideSongs receives the grouping string along with the
                                        // one-path list.
                                        LoadStaticFields.hideSongs(c, playList, view);
                                    }
                                });

                                alertDialogBuilder.setNegativeButton("Cancel", null);

                                alertDialogBuilder.show();

                                break;

                            case R.id.tagEditorMenuPOFS:
                                // Along with the path, the tag editor gets the grouping and child
                                // position, so the edited song can be located again in the same
                                // list.
                                c.startActivity(new Intent(c, SongTagEditorActivity.class).
                                        putExtra("path", playList.get(0)).
                                        putExtra("view", view).
                                        putExtra("childPosition", childPosition)
                                );
                                break;

                            case R.id.shareMenuPOFS:

                                LoadStaticFields.shareSongs(playList, c);

                                break;

                            case R.id.songDetailsMenuSLD:

                                c.startActivity(new Intent(c, SongDetailsActivity.class).
                                        putExtra("path", playList.get(0))
                                );
                                break;

                            case R.id.searchSongMenuPOFS:

                                // A title-less dialog with a two-icon grid. Image order matters,
                                // because grid position 0 is handled as the Google search and
                                // position 1 as the YouTube search.
                                Dialog pushDialog = new Dialog(c);

                                pushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                // The dialog is stored globally while shown.
                                LoadStaticFields.currentDisplayingDialog = pushDialog;

                                pushDialog.setContentView(R.layout.grid_view_play_list_options);

                                GridView pushOptionsGrid = pushDialog.findViewById(R.id.gvGVPLO);

                                List<Integer> images = new ArrayList<>();

                                images.add(R.mipmap.google);
                                images.add(R.mipmap.youtube_play);

                                pushOptionsGrid.setAdapter(new MyGridViewAdapterForPlayListOptions(c, images));
                                pushOptionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        Log.e("click", "" + position);

                                        String query = null;

                                        // Including the artist name defaults to true when the
                                        // mainSettings preference has never been written.
                                        boolean searchWithArtistName = c.getSharedPreferences(c.getPackageName() + "mainSettings", 0).getBoolean("includeArtistNameInSearch", true);

                                        String title = LoadStaticFields.getTitle(playList.get(0));

                                        // URLEncoder form-encodes the query, so spaces become '+'.
                                        // Example: title "My Song" with artist "Band" gives
                                        // "My+Song+Band", and an artist of "Unknown" gives just
                                        // "My+Song".
                                        if (searchWithArtistName) {

                                            String artist = LoadStaticFields.getArtist(playList.get(0));

                                            if (artist.equals("Unknown")) {

                                                try {

                                                    query = URLEncoder.encode(title, "UTF-8");

                                                } catch (Throwable e) {

                                                    // An encoding failure leaves query null. Nothing is
                                                    // then launched, but the dialog is still dismissed.
                                                    query = null;

                                                }

                                            } else {

                                                try {

                                                    query = URLEncoder.encode(title + " " + artist, "UTF-8");

                                                } catch (Throwable e) {

                                                    query = null;

                                                }

                                            }

                                        } else {

                                            try {

                                                query = URLEncoder.encode(title, "UTF-8");

                                            } catch (Throwable e) {

                                                query = null;
                                            }

                                        }

                                        // The encoded query is appended to the search URL of the
                                        // chosen site and opened with a generic view intent.
                                        switch (position) {
                                            case 0:

                                                if (query != null) {

                                                    c.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.google.com/search?q=" + query)));

                                                }

                                                break;

                                            case 1:

                                                if (query != null) {

                                                    c.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://youtube.com/results?search_query=" + query)));

                                                }

                                                break;


                                            default:

                                        }

                                        // The dialog closes after any grid tap, including a tap
                                        // that launched nothing.
                                        pushDialog.dismiss();

                                    }
                                });

                                pushDialog.show();

                                break;

                        }

                        return true;
                    }
                });

            }
        });

        // The badge shows only when eqStatus maps this path to true. A missing key, a false value
        // or a null map all hide it and clear any image left over from a recycled row.
        ImageView imageView = viewHolderForChildren.customEqStatusImageView;

        if (eqStatus != null) {

            if (eqStatus.containsKey(songPath)) {

                if (eqStatus.get(songPath)) {

                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.mipmap.ic_action_custom_equalizer);

                } else {

                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);

                }

            } else {

                imageView.setImageBitmap(null);
                imageView.setVisibility(View.GONE);

            }

        } else {

            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);

        }

        final String songPath1 = songPath;

        // Clicking the badge asks LoadStaticFields to remove this song's preset and blanks the
        // icon. The view stays visible until the next bind re-reads eqStatus.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LoadStaticFields.notifyCustomEqRemoval(songPath1, MyExpandableListAdapter.this.getContext());
                imageView.setImageBitmap(null);

            }
        });

        // Bookmark membership is checked against LoadStaticFields.bookMarkMap, which may still be
        // null. In that case the icon is hidden.
        if (LoadStaticFields.bookMarkMap != null && LoadStaticFields.bookMarkMap.containsKey(songPath)) {

            viewHolderForChildren.bookMarkImageView.setVisibility(View.VISIBLE);

            viewHolderForChildren.bookMarkImageView.setImageResource(R.mipmap.bookmark);

            viewHolderForChildren.bookMarkImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the visible bookmark calls the same setBookmark helper as the
                    // popup's bookmark item, using this row's path.
                    LoadStaticFields.setBookmark(c, sPath);

                }
            });

        } else {

            // The hidden branch leaves any earlier listener attached, but a GONE view receives no
            // clicks.
            viewHolderForChildren.bookMarkImageView.setVisibility(View.GONE);

        }

        return convertView;
    }

    private Context getContext() {
        return c;
    }

    /**
     * Refreshes the four grouping adapters held in LoadStaticFields. Each call has its own try
     * block, so a missing adapter is logged and does not stop the others.
     */
    public static void notifyAllExpandableListAdaptersAboutCustomEqChange() {

        try {

            LoadStaticFields.artistListAdapter.notifyDataSetChanged();

        } catch (Throwable e) {

            Log.e("", "" + e);

        }

        try {

            LoadStaticFields.albumListAdapter.notifyDataSetChanged();

        } catch (Throwable e) {

            Log.e("", "" + e);

        }

        try {

            LoadStaticFields.genreListAdapter.notifyDataSetChanged();

        } catch (Throwable e) {

            Log.e("", "" + e);

        }

        try {

            LoadStaticFields.directoryListAdapter.notifyDataSetChanged();

        } catch (Throwable e) {

            Log.e("", "" + e);

        }

    }

    /**
     * Readable handle to the art tables, or null if opening failed in the constructor.
     */
    private SQLiteDatabase db;

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts titles in headingContents. The paths read in the binds come from the
        // LoadStaticFields maps, so both need the same size for each group.
        return headingContents.get(headings.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headings.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        // A null headings list asks the main activity to refresh and reports zero groups. Because
        // the list asks for the count often, requestRefresh may run many times until new data
        // arrives.
        if (headings == null) {

            LoadStaticFields.mainActivity.requestRefresh();

            return 0;

        }

        return headings.size();

    }

    /**
     * The parent passed to the latest getGroupView call, kept for the single-song delete
     * notification.
     */
    ViewGroup group;

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Uses the same view-holder approach as child rows. It also sets the song count, loads group
     * art (cache first, then database) and sets the group popup menu.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {

        // Overwritten on every group bind, so it always holds the most recent parent.
        this.group = parent;

        final ViewHolderForGroup viewHolderForGroup;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Folders use the plain group layout, and the other three groupings use the
            // albums/artists layout. Both layouts must define every id the holder looks up.
            if (!view.equals("albums") && !view.equals("artists") && !view.equals("genre")) {

                convertView = inflater.inflate(R.layout.custom_expandable_list_row_group, parent, false);

            } else {

                convertView = inflater.inflate(R.layout.custom_expandable_list_row_group_albums_artists, parent, false);

            }

            viewHolderForGroup = new ViewHolderForGroup();

            viewHolderForGroup.img = convertView.findViewById(R.id.iconExLCRC);

            viewHolderForGroup.imgMore = convertView.findViewById(R.id.moreExLCRC);

            viewHolderForGroup.tv = convertView.findViewById(R.id.tvTitleExLCRG);

            viewHolderForGroup.tvNumber = convertView.findViewById(R.id.tvNumberExLCRG);

            viewHolderForGroup.rootCard = convertView.findViewById(R.id.PlayListCardViewBig);

            convertView.setTag(viewHolderForGroup);

        } else {

            viewHolderForGroup = (ViewHolderForGroup) convertView.getTag();

        }

        viewHolderForGroup.rootCard.setCardBackgroundColor(Themes.EXPANDABLE_LIST_BACKGROUND_COLOR);

        TextView textView = viewHolderForGroup.tv;

        // Folder headings are absolute paths. The external storage root is replaced with an empty
        // string. Example: with root R, "R/Music" shows "/Music", and R itself becomes empty and
        // shows "/".
        if (view.equals("directories")) {

            String title = headings.get(groupPosition);

            if (title.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {

                String displayTitle = title.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
                if (displayTitle.trim().length() == 0) {

                    displayTitle = "/";

                }

                textView.setText(displayTitle);

            } else {

                textView.setText(title);

            }


        } else {

            textView.setText(headings.get(groupPosition));

        }

        textView.setTextColor(Themes.EXPANDABLE_LIST_TITLE_COLOR);

        ImageView moreButton = viewHolderForGroup.imgMore;
        ImageView img = viewHolderForGroup.img;
        TextView number = viewHolderForGroup.tvNumber;

        // Cleared first so that real artwork is drawn untinted. Each placeholder branch puts the
        // theme filter back.
        img.clearColorFilter();

        // Maps the grouping to a case: albums 0, artists 1, genre 2, directories 3. An unknown
        // grouping stays -1, matches no case, and leaves the recycled row's count and icon as they
        // were.
        int ViewSong = -1;

        switch (view) {

            case "directories":
                ViewSong = 3;
                break;
            case "albums":
                ViewSong = 0;
                break;
            case "artists":
                ViewSong = 1;
                break;
            case "genre":
                ViewSong = 2;
                break;

        }

        switch (ViewSong) {

            case 0: {

                // Album count label: 1 gives "1 Audio File", and any other size, including 0,
                // gives "N Audio Files", e.g. "5 Audio Files".
                int size = LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition)).size();

                if (size == 1) {

                    number.setText("1 Audio File");

                } else {

                    number.setText(size + " Audio Files");

                }

                String albumName = LoadStaticFields.albums.get(groupPosition);

                // A bitmap cached in artMap is used directly, with no database access.
                if (LoadStaticFields.artMap != null && LoadStaticFields.artMap.get(albumName) != null) {

                    img.setImageBitmap(LoadStaticFields.artMap.get(albumName));

                } else {

                    // The placeholder is set before the lookup, so the row still has an icon if
                    // the query finds nothing or fails.
                    img.setImageResource(R.mipmap.ic_music_file);
                    img.setColorFilter(Themes.EXPANDABLE_LIST_ICON_COLOR_FILTER);

                    // The database is read only when artMap exists, the album has no cached
                    // bitmap, is not in noArtAlbums and is not "Unknown". A miss is not added to
                    // noArtAlbums here, so the query runs again on later binds of that row.
                    if (LoadStaticFields.artMap != null && LoadStaticFields.artMap.get(albumName) == null && !LoadStaticFields.noArtAlbums.contains(albumName)) {

                        if (!albumName.equals("Unknown")) {

                            try {

                                // Reads at most one row, on the UI thread, during the bind.
                                Cursor cursor = db.query("albumArts", new String[]{"albumArt"}, "album =?", new String[]{albumName}, null, null, null, "1");

                                if (cursor.moveToFirst()) {

                                    byte[] art = cursor.getBlob(cursor.getColumnIndex("albumArt"));

                                    cursor.close();

                                    // The decoded bitmap is put in artMap, so later binds of this
                                    // album take the cached branch.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);

                                    img.setImageBitmap(bitmap);

                                    LoadStaticFields.artMap.put(albumName, bitmap);

                                } else {

                                    cursor.close();

                                }

                            } catch (Throwable ignored) {

                                // Any failure, including a null database or a blob that cannot be
                                // read, falls back to the album placeholder.
                                img.setImageResource(R.mipmap.ic_music_file);

                            }

                        }

                    }

                }

                break;
            }
            case 1: {

                // Same count labelling as albums, sized from songArtistMap.
                int size = LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition)).size();

                if (size == 1) {

                    number.setText("1 Audio File");

                } else {

                    number.setText(size + " Audio Files");

                }

                String artistName = LoadStaticFields.artists.get(groupPosition);

                if (LoadStaticFields.artistArtMap != null && LoadStaticFields.artistArtMap.get(artistName) != null) {

                    img.setImageBitmap(LoadStaticFields.artistArtMap.get(artistName));

                } else {

                    img.setImageResource(R.mipmap.user_filled);
                    img.setColorFilter(Themes.EXPANDABLE_LIST_ICON_COLOR_FILTER);

                    // Same cache, skip-list and "Unknown" rules as albums, using artistArtMap,
                    // noArtArtists and the artistArts table.
                    if (LoadStaticFields.artistArtMap != null && LoadStaticFields.artistArtMap.get(artistName) == null && !LoadStaticFields.noArtArtists.contains(artistName)) {

                        if (!artistName.equals("Unknown")) {

                            try {

                                Cursor cursor = db.query("artistArts", new String[]{"artistArt"}, "artist =?", new String[]{artistName}, null, null, null, "1");

                                if (cursor.moveToFirst()) {

                                    byte[] art = cursor.getBlob(cursor.getColumnIndex("artistArt"));

                                    cursor.close();

                                    Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);

                                    img.setImageBitmap(bitmap);

                                    LoadStaticFields.artistArtMap.put(artistName, bitmap);

                                } else {

                                    cursor.close();

                                }

                            } catch (Throwable ignored) {

                                // Failure falls back to the artist placeholder icon.
                                img.setImageResource(R.mipmap.user_filled);

                            }

                        }

                    }

                }

                break;
            }
            case 2: {

                // Same count labelling, sized from songGenreMap.
                int size = LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition)).size();

                if (size == 1) {

                    number.setText("1 Audio File");

                } else {

                    number.setText(size + " Audio Files");

                }

                String genreName = LoadStaticFields.genres.get(groupPosition);

                if (LoadStaticFields.genreArtMap != null && LoadStaticFields.genreArtMap.get(genreName) != null) {

                    img.setImageBitmap(LoadStaticFields.genreArtMap.get(genreName));

                } else {

                    img.setImageResource(R.mipmap.music);
                    img.setColorFilter(Themes.EXPANDABLE_LIST_ICON_COLOR_FILTER);

                    // Same rules again, with genreArtMap, noArtGenres and the genreArts table.
                    // This branch also logs each genre it queries.
                    if (LoadStaticFields.genreArtMap != null && LoadStaticFields.genreArtMap.get(genreName) == null && !LoadStaticFields.noArtGenres.contains(genreName)) {

                        if (!genreName.equals("Unknown")) {

                            Log.e("genre", "executing for " + genreName);

                            try {

                                Cursor cursor = db.query("genreArts", new String[]{"genreArt"}, "genre =?", new String[]{genreName}, null, null, null, "1");

                                if (cursor.moveToFirst()) {

                                    byte[] art = cursor.getBlob(cursor.getColumnIndex("genreArt"));

                                    cursor.close();

                                    Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);

                                    img.setImageBitmap(bitmap);

                                    LoadStaticFields.genreArtMap.put(genreName, bitmap);

                                } else {

                                    cursor.close();

                                }

                            } catch (Throwable ignored) {

                                // Failure falls back to the genre placeholder icon.
                                img.setImageResource(R.mipmap.music);

                            }

                        }

                    }

                }

                break;

            }
            case 3: {

                // Folders have no artwork. Only the count and a storage or folder icon are set.
                int size = LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition)).size();

                if (size == 1) {

                    number.setText("1 Audio File");

                } else {

                    number.setText(size + " Audio Files");

                }

                // Uses contains rather than a prefix test: any folder path that includes the
                // external storage root gets the storage icon, and all other folders get the
                // folder icon.
                if (LoadStaticFields.directories.get(groupPosition).contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {

                    img.setImageResource(R.mipmap.storage);

                } else {

                    img.setImageResource(R.mipmap.folder_filled);

                }

                img.setColorFilter(Themes.EXPANDABLE_LIST_ICON_COLOR_FILTER);

                break;

            }
        }

        final ViewHolderForGroup finalViewHolderForGroup = viewHolderForGroup;

        // Keeps the holder's isAttached flag in step with whether the row is currently in a
        // window.
        View.OnAttachStateChangeListener x = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

                finalViewHolderForGroup.isAttached = true;

            }

            @Override
            public void onViewDetachedFromWindow(View v) {

                finalViewHolderForGroup.isAttached = false;

            }
        };

        // The previous listener is removed before the new one is added, so a recycled row carries
        // only one listener. On a freshly made holder the stored listener is still null.
        convertView.removeOnAttachStateChangeListener(finalViewHolderForGroup.attachStateChangeListener);
        finalViewHolderForGroup.attachStateChangeListener = x;
        convertView.addOnAttachStateChangeListener(x);

        moreButton.setImageResource(R.mipmap.ic_action_chart);

        moreButton.setColorFilter(Themes.EXPANDABLE_LIST_ICON_COLOR_FILTER);

        // The group menu is chosen by grouping. Any value other than directories, genre or artists
        // gets the album menu.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(c, Themes.LIST_POPUP_STYLE), v);

                if (view.equals("directories")) {

                    popupMenu.getMenuInflater().inflate(R.menu.popupmenu_for_folder, popupMenu.getMenu());

                } else if (view.equals("genre")) {

                    popupMenu.getMenuInflater().inflate(R.menu.popupmenu_for_genre, popupMenu.getMenu());

                } else if (view.equals("artists")) {

                    popupMenu.getMenuInflater().inflate(R.menu.popupmenu_for_artist, popupMenu.getMenu());

                } else {
                    popupMenu.getMenuInflater().inflate(R.menu.popupmenu_for_album, popupMenu.getMenu());

                }

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Every action collects all of the group's paths and titles, copied from
                        // the LoadStaticFields maps in group order.
                        final List<String> playList = new ArrayList<>();
                        final List<String> titles = new ArrayList<>();

                        // The intent and bundle are built for every menu item, but only the play
                        // action sends them.
                        final Intent intent = new Intent(c, MusicPlayerService.class);
                        final Bundle bundle = new Bundle();

                        switch (view) {

                            case "directories":
                                playList.addAll(LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition)));
                                titles.addAll(LoadStaticFields.songDirectoryMapTitles.get(LoadStaticFields.directoryDisplayNames.get(groupPosition)));
                                break;
                            case "artists":
                                playList.addAll(LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition)));
                                titles.addAll(LoadStaticFields.songArtistMapTitles.get(LoadStaticFields.artists.get(groupPosition)));
                                break;
                            case "albums":
                                playList.addAll(LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition)));
                                titles.addAll(LoadStaticFields.songAlbumMapTitles.get(LoadStaticFields.albums.get(groupPosition)));
                                break;
                            case "genre":
                                playList.addAll(LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition)));
                                titles.addAll(LoadStaticFields.songGenreMapTitles.get(LoadStaticFields.genres.get(groupPosition)));
                                break;

                        }

                        switch (item.getItemId()) {

                            case R.id.playNowMenuPOFS:

                                bundle.putBoolean("playNow", true);
                                // These casts hold because both lists were created as ArrayList
                                // just above.
                                bundle.putStringArrayList("playList", (ArrayList<String>) playList);
                                bundle.putStringArrayList("playListTitles", (ArrayList<String>) titles);
                                bundle.putInt("startPosition", 0);

                                intent.putExtra("args", bundle);

                                c.startService(intent);

                                break;

                            case R.id.addToFavoritesMenuPOFS:

                                // The favourites, playlist and database-playlist helpers take
                                // String[], so each copies the whole group into an array.
                                String[] paths = new String[playList.size()];

                                for (int i = 0; i < playList.size(); i++) {

                                    paths[i] = playList.get(i);

                                }

                                LoadStaticFields.addToFavorites(v, paths, c).show();


                                break;

                            case R.id.addToPlayListsMenuPOFS:

                                String[] paths2 = new String[playList.size()];

                                for (int i = 0; i < playList.size(); i++) {

                                    paths2[i] = playList.get(i);

                                }

                                LoadStaticFields.addToPlayList(c, v, paths2).show();

                                break;

                            case R.id.addToPlayListInDatabaseMenuPOFS:

                                String[] paths3 = new String[playList.size()];

                                for (int i = 0; i < playList.size(); i++) {

                                    paths3[i] = playList.get(i);

                                }

                                LoadStaticFields.addToPlayListInDatabase(paths3, c);

                                break;

                            case R.id.deleteMenuPOFS:

                                // Builds positions 0 to n-1 from headingContents, so the whole
                                // group is deleted. Example: 4 songs give {0,1,2,3} and the prompt
                                // "Delete 4 songs ?".
                                final int[] position = new int[headingContents.get(headings.get(groupPosition)).size()];

                                for (int i = 0; i < headingContents.get(headings.get(groupPosition)).size(); i++) {

                                    position[i] = i;

                                }

                                AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(v.getContext(), Themes.ALERT_DIALOG_STYLE));

                                deleteDialogBuilder.setMessage("Delete " + position.length + " songs ?");

                                deleteDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Uses the clicked view's context for the delete helper.
                                        // This path does not notify the main activity directly.
                                        LoadStaticFields.deleteSong(v.getContext(), v, view, groupPosition, position).show();

                                    }
                                });

                                deleteDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                deleteDialogBuilder.show();

                                break;
                            case R.id.hideAllMenuPOFS:

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(c, Themes.ALERT_DIALOG_STYLE));

                                // The prompt shows how many paths will be hidden, e.g. "Hide 12
                                // songs?".
                                alertDialogBuilder.setMessage("Hide " + playList.size() + " songs? You can undo this in Settings.");
                                alertDialogBuilder.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        LoadStaticFields.hideSongs(c, playList, view);
                                    }
                                });

                                alertDialogBuilder.setNegativeButton("Cancel", null);

                                alertDialogBuilder.show();

                                break;

                            case R.id.shareMenuPOFS:

                                LoadStaticFields.shareSongs(playList, c);

                                break;

                            case R.id.addInNewPlayList:

                                // Starts IconAddingActivity with the grouping and the heading text
                                // as the group name.
                                Intent intent1 = new Intent(getContext(), IconAddingActivity.class);

                                intent1.putExtra("view", view);
                                intent1.putExtra("groupName", headings.get(groupPosition));

                                c.startActivity(intent1);

                                break;

                            case R.id.artistPOFS:

                                // Artist-only items read the name from LoadStaticFields.artists at
                                // this group position, not from headings.
                                c.startActivity(new Intent(c, ArtistInfoActivity.class).
                                        putExtra("artist", LoadStaticFields.artists.get(groupPosition))
                                );

                                break;

                            case R.id.topTracksPOFS:

                                c.startActivity(new Intent(c, TopTracksByArtistActivity.class).
                                        putExtra("artist", LoadStaticFields.artists.get(groupPosition))
                                );

                                break;

                            case R.id.likedAlbumsPOFS:

                                Intent likedAlbumsIntent = new Intent(getContext(), TopAlbumsByArtistActivity.class);
                                likedAlbumsIntent.putExtra("artist", LoadStaticFields.artists.get(groupPosition));
                                c.startActivity(likedAlbumsIntent);

                                break;

                            case R.id.albumDiscoveryPOFS:

                                // Album discovery reads LoadStaticFields.albums at this position.
                                // Any exception while starting it is logged and ignored.
                                try {

                                    c.startActivity(new Intent(c, AlbumDiscoveryActivity.class).
                                            putExtra("album", LoadStaticFields.albums.get(groupPosition))
                                    );

                                } catch (Throwable e) {

                                    Log.e("", "" + e);

                                }


                                break;

                            case R.id.setAsCustomEqPresetMenuPOFS:
                                c.startActivity(new Intent(c, CustomEqActivity.class).
                                        putExtra("paths", (ArrayList<String>) playList)
                                );
                                break;

                            case R.id.tagEditorFolder:

                                c.startActivity(new Intent(c, GroupTagEditor.class).
                                        putExtra("paths", (ArrayList<String>) playList)
                                );
                                break;

                            case R.id.whitelistFolder:

                                // Passes the folder's full path from LoadStaticFields.directories,
                                // not the shortened display title.
                                c.startActivity(new Intent(c, AdNotifyActivity.class).
                                        putExtra("action", "whiteListFolder").
                                        putExtra("directory", LoadStaticFields.directories.get(groupPosition))
                                );
                                break;


                            // After confirmation, the folder is written to the hidden-folder
                            // preferences on a worker thread while a progress dialog is shown. A
                            // handler then triggers a reload if one is needed and closes the
                            // dialog.
                            case R.id.blackListFolder:

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(c, Themes.ALERT_DIALOG_STYLE));

                                dialogBuilder.setTitle(LoadStaticFields.directories.get(groupPosition));
                                dialogBuilder.setMessage("Are you sure to hide all songs under this folder and its sub folders? (You can undo this in Settings)");

                                dialogBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The confirmation closes before the progress dialog
                                        // opens, so only one dialog is on screen.
                                        dialog.dismiss();

                                        final Dialog pd = new Dialog(new ContextThemeWrapper(c, Themes.ALERT_DIALOG_STYLE));

                                        // The progress dialog is stored globally while it is
                                        // shown.
                                        LoadStaticFields.currentDisplayingDialog = pd;

                                        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                        pd.setContentView(R.layout.progress_dialog);

                                        TextView title = pd.findViewById(R.id.tvPD);

                                        title.setText("Preparing");

                                        // Runs once the worker posts its message. It reloads
                                        // through the main activity only when shouldReload is set,
                                        // and the flag is cleared only if requestReload did not
                                        // throw. The dialog becomes cancelable again before
                                        // dismissal.
                                        final CommonStaticHandler commonStaticHandler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
                                            @Override
                                            public void runMethod() {

                                                if (LoadStaticFields.shouldReload) {

                                                    try {

                                                        LoadStaticFields.mainActivity.requestReload();

                                                        LoadStaticFields.shouldReload = false;

                                                    } catch (Throwable e) {

                                                        Log.e("Error", "" + e);

                                                    }

                                                }

                                                pd.setCancelable(true);

                                                try {

                                                    pd.dismiss();

                                                } catch (Throwable e) {

                                                    Log.e("Error", "" + e);

                                                }

                                            }
                                        });

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                pd.setCancelable(false);

                                                // Stays set for the whole preference update and is
                                                // cleared just before the completion message is
                                                // sent.
                                                LoadStaticFields.blackListingInProgress = true;

                                                List<String> alreadyBlackListedFolders = new ArrayList<>();

                                                // The folders already hidden are the keys of the
                                                // package's blackListedFolders preferences.
                                                alreadyBlackListedFolders.addAll(c.getSharedPreferences(c.getPackageName() + "blackListedFolders", 0).getAll().keySet());

                                                SharedPreferences settings = c.getSharedPreferences(c.getPackageName() + "mainSettings", 0);

                                                SharedPreferences.Editor editor;

                                                boolean reloadNeeded = false;


                                                // The first hide turns on the global
                                                // blackListFolders setting. reloadNeeded makes sure
                                                // a reload still happens even if this folder needs
                                                // no entry of its own.
                                                if (!settings.getBoolean("blackListFolders", false)) {

                                                    editor = settings.edit();

                                                    editor.putBoolean("blackListFolders", true);

                                                    // commit writes synchronously, which is acceptable
                                                    // here because this runs off the UI thread.
                                                    editor.commit();

                                                    reloadNeeded = true;

                                                }

                                                // The full path is used, so the stored entry matches
                                                // the prefix test applied to future folders.
                                                String directoryToAdd = LoadStaticFields.directories.get(groupPosition);

                                                boolean shouldAdd = true;

                                                // a folder under an already hidden folder needs no entry of its own
                                                for (String s : alreadyBlackListedFolders) {

                                                    // If /a/b is already listed, /a/b/c gets no entry,
                                                    // but /a/bc does.
                                                    if (directoryToAdd.equals(s) || directoryToAdd.startsWith(s.endsWith("/") ? s : s + "/")) {

                                                        shouldAdd = false;

                                                        break;

                                                    }

                                                }

                                                // A new folder is stored with its path as both key
                                                // and value, and a reload is requested.
                                                if (shouldAdd) {

                                                    editor = c.getSharedPreferences(c.getPackageName() + "blackListedFolders", 0).edit();

                                                    editor.putString(directoryToAdd, directoryToAdd);

                                                    editor.commit();

                                                    LoadStaticFields.shouldReload = true;

                                                } else {

                                                    // When the folder was already covered, a reload is
                                                    // requested only if the global setting was just
                                                    // switched on.
                                                    if (reloadNeeded) {

                                                        LoadStaticFields.shouldReload = true;

                                                    }

                                                }

                                                LoadStaticFields.blackListingInProgress = false;
                                                commonStaticHandler.obtainMessage().sendToTarget();

                                            }
                                        }).start();

                                        // Shown after the worker starts, so the worker and the
                                        // dialog run at the same time. The handler dismisses the
                                        // dialog when the work is done.
                                        pd.show();

                                    }
                                });

                                dialogBuilder.show();

                                break;

                            case R.id.removeAlbumArtMenuLD:

                                // Cover removal runs on a new thread, keyed by the heading text.
                                // The snackbar appears at once, without waiting for it to finish.
                                LoadStaticFields.removeCoverInNewThread(view, c, headings.get(groupPosition));

                                Snackbar snackbar = Snackbar.make(v, " Cover Will be removed ", Snackbar.LENGTH_LONG);

                                snackbar.getView().setBackgroundColor(ContextCompat.getColor(c, R.color.snackBarBackgoundColor));

                                snackbar.show();

                                break;


                        }

                        return true;
                    }
                });

            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are list positions, which change whenever groups or songs are added or
        // removed.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports itself as selectable, so taps on song rows reach the list's click
        // handling.
        return true;
    }

    /**
     * Holds the group row's views, the attach flag and the listener currently registered on the
     * row. Keeping the listener here lets the next bind remove it.
     */
    static class ViewHolderForGroup {

        ImageView img;
        ImageView imgMore;
        TextView tv;
        TextView tvNumber;
        CardView rootCard;
        boolean isAttached = false;
        View.OnAttachStateChangeListener attachStateChangeListener;

    }

    /**
     * Holds the song row's views, including the equaliser and bookmark icons whose visibility is
     * recalculated on every bind.
     */
    static class ViewHolderForChildren {

        ImageView img;
        ImageView imgMore;
        TextView tv;
        TextView artistTV;
        ImageView customEqStatusImageView;
        ImageView bookMarkImageView;

    }

}
