/*
 * Builds each row of a song list: a check mark, the title, an artist link, a highlight for the
 * playing song, icons for a custom equalizer and a bookmark, and a popup menu of song actions.
 * getView first works out the row's file path. The path comes from the group maps in
 * LoadStaticFields, the adapter's own paths list or the global song list. Every icon lookup and
 * menu action then uses that path, while the visible title is read from songs at the same
 * position. Checked state is kept per position in checkedStatus. eqStatus is a static map shared
 * by all instances; updateEqStatus fills it in the background and redraws the list as keys arrive.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.Log.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyListAdapter extends ArrayAdapter<String> {

    /**
     * Titles shown in the rows. Each index lines up with whichever path source getView picks for
     * the same position.
     */
    List<String> songs;
    /**
     * Maps row position to its checked flag. It is filled with false for every index of songs at
     * construction and by nullifyAllChecked.
     */
    HashMap<Integer, Boolean> checkedStatus;
    Context c;
    static HashMap<String, Boolean> eqStatus;// paths that have a custom eq preset
    /**
     * Read by getView and by the delete action to choose the group branch. Both constructors set
     * it to false.
     */
    boolean group = false;
    /**
     * When true, getView reads paths by position, and delete works out the index within the
     * heading's map instead of using the row position.
     */
    boolean fromDialog = false;
    /**
     * Runs parallel to songs. It is null after the first constructor, so getView then falls back
     * to LoadStaticFields.songs.
     */
    List<String> paths;
    /**
     * Starts at -1 unless the group constructor supplies a value. It is overwritten in getView's
     * group branch and passed on to deleteSong.
     */
    int groupPosition = -1;
    String headingName;
    /**
     * Names the collection being shown ("allSongs", "artists", "albums", "genre", "directories").
     * It selects the map used in getView and delete, and it is forwarded to hideSongs, deleteSong
     * and the tag editor.
     */
    String view;

    public MyListAdapter(Context c, List<String> songs) {

        // The -1 resource id is never used for rows, because getView is overridden and inflates
        // my_list_row itself.
        super(c, -1, songs);

        this.songs = songs;
        this.c = c;
        checkedStatus = new HashMap<>();
        // With null songs, a reload is requested from the main activity and checkedStatus stays
        // empty.
        if (songs == null) {
            //notLoaded
            LoadStaticFields.mainActivity.requestReload();
        } else {
            for (int i = 0; i < songs.size(); i++) {
                checkedStatus.put(i, false);
            }
        }


        this.group = false;
        this.headingName = null;
        this.fromDialog = false;
        this.view = "allSongs";
        // Starts the background fill of the shared eqStatus map, which replaces whatever another
        // adapter loaded before.
        updateEqStatus();
    }

    //groups
    public MyListAdapter(Context c, List<String> songs, List<String> paths, boolean fromDialog, int groupPosition, String view, String headingName) {

        super(c, -1, songs);

        // Keeps the caller's lists as they are. paths must line up index for index with songs
        // whenever getView reads it.
        this.songs = songs;
        this.paths = paths;
        this.groupPosition = groupPosition;
        this.c = c;
        this.fromDialog = fromDialog;
        checkedStatus = new HashMap<>();

        if (songs == null) {

            LoadStaticFields.mainActivity.requestReload();
        } else {
            for (int i = 0; i < songs.size(); i++) {
                checkedStatus.put(i, false);
            }
        }


        // group is false here too, so getView takes the non-group branch and reads the path from
        // paths.
        this.group = false;

        this.headingName = headingName;


        // Supplies the key for the switch statements in getView and in the delete action.
        this.view = view;
        updateEqStatus();

    }

    /**
     * Holds the child views of one inflated row, stored as the row's tag, so recycled rows skip
     * the findViewById lookups.
     */
    static class ViewHolder {
        ImageView img;
        ImageView imgMore;
        TextView tv;
        TextView artistTv;
        ImageView customEqStatusImageView;
        ImageView bookMarkedImageView;
    }

    /**
     * The map is static, so replacing it affects every adapter instance. It is refilled on the
     * main thread from the keys of the customEqPresets preferences file, which are read off the
     * main thread, and each key is a song
     * path. Every key posts one message to the handler, whose method redraws the list, so n
     * presets cause n redraws.
     */
    public void updateEqStatus() {

        // The new empty map is in place before any key arrives, so every eq icon is hidden until
        // the messages are handled.
        eqStatus = new HashMap<>();
        // Shared between the worker thread that adds keys and the handler that drains them. Both
        // sides lock on the list itself.
        final List<String> loadedKeys = new ArrayList<>();
        final CommonStaticHandler handler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {

                // Copies every key waiting in the list into eqStatus, then clears the list. One
                // message can therefore carry several keys if the worker got ahead.
                synchronized (loadedKeys) {
                    for (String key : loadedKeys) {
                        eqStatus.put(key, true);
                    }
                    loadedKeys.clear();
                }
                notifyDataSetChanged();

            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {


                // The preferences file is read on the worker thread. Only the keys are used; each
                // key marks its path as having a preset.
                for (String song :
                        c.getSharedPreferences(c.getPackageName() + "customEqPresets", 0)
                                .getAll().keySet()) {
                    synchronized (loadedKeys) {
                        loadedKeys.add(song);
                    }

                    try {
                        // Sends one message per key. A failed send is logged and the loop moves
                        // on, so later keys can still get through.
                        handler.obtainMessage().sendToTarget();
                    } catch (Throwable ex) {

                        Log.e("eqNotifyError", ex + "");
                    }
                }
            }
        }).start();

    }

    /**
     * Records the flag for one position and redraws, so the row's radio icon changes on the next
     * bind.
     */
    public void setChecked(int pos, boolean b) {
        Log.e("c", pos + " " + b);
        checkedStatus.put(pos, b);
        notifyDataSetChanged();
    }

    public void nullifyAllChecked() {
        // Replaces the map rather than clearing it, and does not redraw. songs must be non-null
        // here, and a caller wanting the icons reset must call notifyDataSetChanged.
        checkedStatus = new HashMap<>();
        for (int i = 0; i < songs.size(); i++) {
            checkedStatus.put(i, false);
        }

    }





    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final String path;

        // Group branch: the path comes from the heading's map at this position, and groupPosition
        // is refreshed to the heading's index in its list (-1 if the heading is absent).
        if (group) {
            if (headingName != null) {
                switch (view) {

                    case "artists":
                        path = LoadStaticFields.songArtistMap.get(headingName).get(position);
                        groupPosition = LoadStaticFields.artists.indexOf(headingName);
                        break;
                    case "albums":

                        path = LoadStaticFields.songAlbumMap.get(headingName).get(position);
                        groupPosition = LoadStaticFields.albums.indexOf(headingName);
                        break;
                    case "genre":

                        path = LoadStaticFields.songGenreMap.get(headingName).get(position);
                        groupPosition = LoadStaticFields.genres.indexOf(headingName);
                        break;
                    case "directories":
                        path = LoadStaticFields.songDirectoryMap.get(headingName).get(position);
                        groupPosition = LoadStaticFields.directories.indexOf(headingName);
                        break;
                    default:
                        // For any other view name, the global song list is indexed directly.
                        path = LoadStaticFields.songs.get(position);
                }
            } else {
                path = LoadStaticFields.songs.get(position);
            }


        } else {

            // Whether or not the adapter was built from a dialog, a non-null paths list is indexed
            // by position. paths must be non-null when fromDialog is true.
            if (fromDialog) {
                path = paths.get(position);
            } else {
                if (paths != null) {
                    path = paths.get(position);
                } else {
                    // Bounds check on the global list. With 10 songs, position 9 passes (9 >= 9),
                    // while position 10 fails and the path becomes the literal "x".
                    if (LoadStaticFields.songs != null && LoadStaticFields.songs.size() - 1 >= position) {
                        path = LoadStaticFields.songs.get(position);
                    } else {

                        path = "x";
                    }
                }
            }

        }

        Log.e("path", path);

        ViewHolder holder;


        // The first bind inflates the row and caches its views. Later binds of a recycled row read
        // the holder back from the tag.
        if (convertView == null) {


            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.my_list_row, parent, false);

            // Now we can fill the layout with the right values
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.listViewClickableImg);
            holder.imgMore = (ImageView) convertView.findViewById(R.id.listViewAlbumArt);
            holder.tv = (TextView) convertView.findViewById(R.id.rowTextView);
            holder.artistTv = (TextView) convertView.findViewById(R.id.rowTextViewArtist);
            holder.customEqStatusImageView = (ImageView) convertView.findViewById(R.id.eqAvailableIcon);
            holder.bookMarkedImageView = (ImageView) convertView.findViewById(R.id.listViewBookMarkImage);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();

        }


        final ImageView img = holder.img;

        if (checkedStatus != null) {
            // The stored Boolean is unboxed, so every position bound here needs an entry in
            // checkedStatus.
            if (checkedStatus.get(position)) {


                img.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
            } else {

                img.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);

            }
        } else {

            img.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);

        }

        // The tint is applied on every bind, so a recycled row picks up the current theme filter.
        img.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);


        TextView tv = holder.tv;

        final TextView artistTv = holder.artistTv;

        // The artist is resolved from the file path, not from the displayed title.
        final String artist = LoadStaticFields.getArtistFromLists(path);
        artistTv.setText(artist);


        artistTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This local shadows the field. It is the artist's index in the global artist
                // list, or -1 if the name is not found.
                int groupPosition = LoadStaticFields.artists.indexOf(artist);
                SongListDisplayActivity activityOfGroupPos = null;


                boolean ans = false;

                // Looks through the open song list activities for one already showing this artist.
                if (SongListDisplayActivity.activityList != null) {


                    for (SongListDisplayActivity activity : SongListDisplayActivity.activityList) {
                        if (activity.view.equals("artists")) {
                            if (activity.groupPosition == groupPosition) {

                                ans = true;
                                activityOfGroupPos = activity;
                                break;
                            }
                        }
                    }

                    if (ans) {

                        int pos = SongListDisplayActivity.activityList.indexOf(activityOfGroupPos);

                        // If the matching window is not the last one in the list, it is finished
                        // and reopened so it comes back on top. If it is already last, only a
                        // toast is shown.
                        if (pos != SongListDisplayActivity.activityList.size() - 1) {
                            activityOfGroupPos.finish();
                            v.getContext().startActivity(new Intent(getContext(), SongListDisplayActivity.class)
                                    .putExtra("view", "artists")
                                    .putExtra("groupPosition", groupPosition));

                        } else {

                            LoadStaticFields.getToast(v.getContext(), Toast.LENGTH_LONG, artist + " window is already open", false).show();

                        }

                    } else {

                        v.getContext().startActivity(new Intent(getContext(), SongListDisplayActivity.class)
                                .putExtra("view", "artists")
                                .putExtra("groupPosition", groupPosition));
                    }
                } else {

                    // With no activity list at all, a new artist window is always started.
                    getContext().startActivity(new Intent(getContext(), SongListDisplayActivity.class)
                            .putExtra("view", "artists")
                            .putExtra("groupPosition", groupPosition));

                }
            }
        });

        // The title text comes from songs at this position, even when the path came from a
        // different list.
        tv.setText(songs.get(position));


        // highlight what is playing

        if (!(MusicPlayerService.playerStatus == 0)) {
            // Compares the row's path with the entry at the playing position, and colours the
            // title with the accent colour when they match.
            if (MusicPlayerService.playList.get(MusicPlayerService.playingPosition).equals(path)) {

                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            } else {
                tv.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
            }
        } else {
            tv.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
        }
        final ImageView imgMore = holder.imgMore;
        imgMore.setImageResource(R.drawable.ic_more_vert_black_24dp);
        imgMore.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);


        // Each bind attaches a fresh listener that captures this row's path and position for the
        // menu actions.
        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), Themes.LIST_POPUP_STYLE);
                PopupMenu popup = new PopupMenu(wrapper, v);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.my_multi_pick_menu, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // Wraps the single path and its title in lists, because the service bundle
                        // and several helpers take lists or arrays.
                        final ArrayList<String> song = new ArrayList<>();
                        song.add(path);

                        final ArrayList<String> title = new ArrayList<>();
                        title.add(LoadStaticFields.getTitle(path));

                        switch (item.getItemId()) {


                            case R.id.song_menu_item_play_now:


                                // Plays only this song: a playlist of one entry, starting at index
                                // 0, marked to play now.
                                Intent mPlayerIntent = new Intent(getContext(), MusicPlayerService.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("playNow", true);
                                bundle.putStringArrayList("playList", song);
                                bundle.putStringArrayList("playListTitles", title);
                                bundle.putInt("startPosition", 0);


                                mPlayerIntent.putExtra("args", bundle);

                                c.startService(mPlayerIntent);

                                return true;


                            case R.id.song_menu_item_add_to_play_list:


                                LoadStaticFields.addToPlayList(getContext(), v, new String[]{song.get(0)}).show();


                                return true;
                            case R.id.song_menu_item_add_to_fev:


                                LoadStaticFields.addToFavorites(v, new String[]{song.get(0)}, getContext()).show();


                                return true;

                            case R.id.addToPlayListInDatabaseMenu:

                                LoadStaticFields.addToPlayListInDatabase(new String[]{song.get(0)}, getContext());

                                return true;

                            case R.id.song_menu_item_push_song:
                                LoadStaticFields.pushSong(song.get(0), v.getContext());


                                return true;
                            case R.id.song_menu_item_set_as_ringtone:

                                final String ringtoneSong = song.get(0);
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), Themes.ALERT_DIALOG_STYLE));
                                builder.setMessage("Are you sure to set this as ringtone?");
                                builder.setPositiveButton("Set Ringtone", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {


                                        // The ringtone URI is obtained before the permission
                                        // check, so it is created even when the method returns
                                        // early.
                                        Uri ringTonUri = LoadStaticFields.getNewUriForRingtone(ringtoneSong, getContext());
                                        try {

                                            // From API 23, changing system settings needs a
                                            // per-app user grant. Without it, the settings screen
                                            // is opened and the method returns, so the user must
                                            // choose the action again after granting.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                //Android6.0

                                                if (!Settings.System.canWrite(getContext())) {

                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                                            .setData(Uri.parse("package:" + getContext().getPackageName()));
                                                    getContext().startActivity(intent);
                                                    LoadStaticFields.getToast(c, Toast.LENGTH_LONG, "Grant Permission And Try Again !!!!", true).show();
                                                    Log.e("Settings", "cant write");


                                                    return;
                                                } else {


                                                    Log.e("settings", "canWrite");
                                                }

                                            }
                                            // Any failure while setting the ringtone is caught and
                                            // logged, and the dialog simply closes.
                                            LoadStaticFields.setAsRingtone(ringTonUri, getContext());

                                        } catch (Throwable ex) {

                                            Log.e("Error", ex + "");
                                        }


                                    }
                                });

                                AlertDialog alert = builder.show();

                                LoadStaticFields.setAlertDialogButtonTextColor(alert);


                                return true;


                            case R.id.song_menu_item_play_next:

                                LoadStaticFields.playNext(song.get(0), getContext()).show();


                                return true;
                            case R.id.song_item_cut_copy_plus:
                                c.startActivity(new Intent(c, CustomEqActivity.class)
                                        .putExtra("paths", song));

                                return true;
                            case R.id.song_menu_item_delete:

                                // Wraps the row position in a one-element array for the all-songs
                                // deleteSong call.
                                final int[] pos = new int[]{position};

                                AlertDialog.Builder builderDel = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), Themes.ALERT_DIALOG_STYLE));
                                builderDel.setMessage("Delete this song?");
                                builderDel.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (group) {

                                            // Group deletion passes the view, the group index and
                                            // this row's position.
                                            LoadStaticFields.deleteSong(c, v, view, groupPosition,
                                                    new int[]{position}).show();
                                        } else {

                                            if (fromDialog) {

                                                Log.e("ready to delete", "view :" + view + " gp :" + groupPosition + " hn :" + headingName);
                                                // Reads the field explicitly, because the anonymous
                                                // listener scope would otherwise be ambiguous with
                                                // the field name.
                                                int groupPosition = MyListAdapter.this.groupPosition;

                                                List<Integer> list = new ArrayList<>();
                                                // Only artists, albums, genre and directories map the
                                                // song path to its index in the heading's list. Any other view
                                                // leaves the list empty, so deleteSong receives an
                                                // empty array.
                                                switch (view) {

                                                    case "artists":
                                                        list.add(LoadStaticFields.songArtistMap.get(headingName).indexOf(song.get(0)));
                                                        break;
                                                    case "albums":

                                                        list.add(LoadStaticFields.songAlbumMap.get(headingName).indexOf(song.get(0)));


                                                        break;
                                                    case "genre":

                                                        list.add(LoadStaticFields.songGenreMap.get(headingName).indexOf(song.get(0)));

                                                        break;
                                                    case "directories":
                                                        list.add(LoadStaticFields.songDirectoryMap.get(headingName).indexOf(song.get(0)));
                                                        break;


                                                }

                                                // Copies the boxed indexes into the int array that
                                                // deleteSong expects.
                                                int[] a = new int[list.size()];

                                                for (int i = 0; i < list.size(); i++) {
                                                    a[i] = list.get(i);
                                                }

                                                // For an artist heading where the song sits at index
                                                // 3 in its map, deleteSong receives the view
                                                // "artists", the group index and the array
                                                // containing 3.
                                                LoadStaticFields.deleteSong(getContext(), view, groupPosition, a).show();

                                            } else {
                                                // Outside groups and dialogs, the row position is
                                                // treated as an index into all songs. Afterwards the
                                                // main activity is told about the change, and any
                                                // failure there is only logged.
                                                LoadStaticFields.deleteSong(c, v, "allSongs", 0, pos).show();

                                                //notify viewpager
                                                try {
                                                    LoadStaticFields.mainActivity.onDataSetChanged(view, null, 0, position, false);
                                                } catch (Throwable ex) {

                                                    Log.e("pager adapter", ex + "");
                                                }


                                            }


                                        }


                                    }
                                });
                                builderDel.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        /* User clicked Cancel */
                                    }
                                });
                                AlertDialog dialog = builderDel.show();
                                LoadStaticFields.setAlertDialogButtonTextColor(dialog);


                                return true;
                            case R.id.song_menu_item_hide:


                                AlertDialog.Builder builderHide = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), Themes.ALERT_DIALOG_STYLE));
                                builderHide.setMessage("Are you sure hide this song ? This can be undone in Settings.");
                                builderHide.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Hides the single path and passes the current view along
                                        // to hideSongs.
                                        LoadStaticFields.hideSongs(c, song, view);


                                    }
                                });
                                builderHide.setNegativeButton("Cancel", null);

                                AlertDialog alertDialog = builderHide.show();

                                LoadStaticFields.setAlertDialogButtonTextColor(alertDialog);
                                return true;

                            case R.id.song_menu_item_edit_tag:
                                // The tag editor receives the path, the view and the row position
                                // so it can locate the song again.
                                c.startActivity(new Intent(c, SongTagEditorActivity.class)
                                        .putExtra("path", song.get(0))
                                        .putExtra("view", view)
                                        .putExtra("childPosition", position));


                                return true;
                            case R.id.song_menu_item_share:

                                LoadStaticFields.shareSongs(song, getContext());


                                return true;
                            case R.id.song_menu_item_details:
                                c.startActivity(new Intent(c, SongDetailsActivity.class)
                                        .putExtra("path", song.get(0)));
                                return true;

                            case R.id.song_menu_item_bookmark:

                                // Passes this path to setBookmark, the same call the bookmark icon
                                // makes below.
                                LoadStaticFields.setBookmark(c, path);


                                return true;

                            case R.id.menu_item_web_search:

                                final Dialog searchOptionDialog = new Dialog(c);
                                searchOptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // Registers the dialog as the one currently on screen before it is
                                // shown.
                                LoadStaticFields.currentDisplayingDialog = searchOptionDialog;

                                searchOptionDialog.setContentView(R.layout.dialog_grid_view);
                                GridView gridView = (GridView) searchOptionDialog.findViewById(R.id.playList_dialog_grid_view);


                                // The icon order fixes the meaning of the grid index: 0 is the
                                // Google search and 1 is the YouTube search.
                                List<Integer> icons = new ArrayList<>();
                                icons.add(R.drawable.google_search_vector_icon);
                                icons.add(R.drawable.ic_youtube_icon_png_130690_removebg_preview);

                                MyGridViewAdapterForPlayListOptions adapter = new MyGridViewAdapterForPlayListOptions(c, icons);
                                gridView.setAdapter(adapter);


                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                                        Log.e("click", which + "");


                                        // The setting defaults to true, so the artist is added to
                                        // the query unless the user turned it off.
                                        boolean includeArtistNameInSearch = c.getSharedPreferences(c.getPackageName() + "mainSettings", 0)
                                                .getBoolean("includeArtistNameInSearch", true);
                                        String url = null;
                                        String songTitle = title.get(0);
                                        if (includeArtistNameInSearch) {
                                            String artist = LoadStaticFields.getArtist(song.get(0));
                                            // An artist of "Unknown" is left out. For the title
                                            // "Rain" and artist "Ava", "Rain Ava" is URL-encoded
                                            // to "Rain+Ava".
                                            boolean unknownArtist = artist.equals("Unknown");
                                            try {
                                                if (unknownArtist) {

                                                    url = URLEncoder.encode(songTitle, "UTF-8");
                                                } else {
                                                    url = URLEncoder.encode(songTitle + " " + artist, "UTF-8");
                                                }
                                            } catch (Throwable ex) {
                                                // url stays null, no search is started
                                            }

                                        } else {
                                            try {
                                                url = URLEncoder.encode(songTitle, "UTF-8");
                                            } catch (Throwable ex) {
                                                // url stays null, no search is started
                                            }
                                        }

                                        // Each case opens a browser search with the encoded query.
                                        // It does nothing if encoding failed.
                                        switch (which) {

                                            case 0:


                                                if (url == null) {
                                                    break;
                                                }

                                                c.startActivity
                                                        (new Intent(Intent.ACTION_VIEW).setData
                                                                (Uri.parse("http://www.google.com/search?q=" + url)));
                                                break;
                                            case 1:


                                                if (url == null) {
                                                    break;
                                                }

                                                c.startActivity(new Intent(Intent.ACTION_VIEW).setData
                                                        (Uri.parse("http://youtube.com/results?search_query=" + url)));


                                                break;


                                        }
                                        // The dialog is dismissed after any grid click, whether or
                                        // not a search was started.
                                        searchOptionDialog.dismiss();


                                    }
                                });
                                searchOptionDialog.show();


                                return true;

                        }//end switch
                        // Menu ids that no case matches are still reported as handled.
                        return true;
                    }
                }); //ended onMenuClick
                popup.show();

            }

        });


        final ImageView customEqStatusImageView = holder.customEqStatusImageView;

        // The eq icon is shown only when eqStatus holds the path mapped to true. A missing map or
        // a missing key hides it and clears its image.
        if (eqStatus != null) {

            if (eqStatus.containsKey(path)) {

                if (eqStatus.get(path)) {
                    customEqStatusImageView.setVisibility(View.VISIBLE);
                    customEqStatusImageView.setImageResource(R.drawable.ic_remove_red_eye_black_24dp);
                } else {
                    customEqStatusImageView.setImageBitmap(null);
                    customEqStatusImageView.setVisibility(View.GONE);
                }
            } else {

                customEqStatusImageView.setImageBitmap(null);
                customEqStatusImageView.setVisibility(View.GONE);
            }
        } else {

            customEqStatusImageView.setImageBitmap(null);
            customEqStatusImageView.setVisibility(View.GONE);
        }

        customEqStatusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Clears the image right away, but the view keeps its visibility until the next
                // bind.
                customEqStatusImageView.setImageBitmap(null);

                // Asks LoadStaticFields to handle removal of this path's custom equalizer.
                LoadStaticFields.notifyCustomEqRemoval(path, getContext());
            }
        });


        // The bookmark icon is shown only when the bookmark map exists and contains this path.
        if (LoadStaticFields.bookMarkMap == null) {

            holder.bookMarkedImageView.setVisibility(View.GONE);


        } else {
            if (!LoadStaticFields.bookMarkMap.containsKey(path)) {

                holder.bookMarkedImageView.setVisibility(View.GONE);

            } else {

                holder.bookMarkedImageView.setVisibility(View.VISIBLE);
                holder.bookMarkedImageView.setImageResource(R.drawable.ic_bookmark_black_24dp);
                // The click listener is attached only on visible bookmark icons, and it makes the
                // same setBookmark call as the menu item.
                holder.bookMarkedImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        LoadStaticFields.setBookmark(c, path);
                    }
                });
            }
        }

        return convertView;

    }
}
