/*
 * Backs a grid of music groups: artists, albums, genres or folders, chosen by the view string.
 * Each cell shows the group name and its song count, both read from the shared maps in
 * LoadStaticFields. Where a cached bitmap exists it is shown with a blurred copy as the card
 * background; otherwise a placeholder is shown and a CommonArtLoader is started for the group. The
 * cell's overflow button opens a popup menu whose actions collect the group's song paths and play,
 * hide, share, tag, delete or list them. The folder black list and white list actions write
 * SharedPreferences on a worker thread, then report back through a CommonStaticHandler that
 * reloads the main activity if needed and closes the progress dialog.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.sollevel.malith.naginimusic.Themes.ALERT_DIALOG_STYLE;
import static com.sollevel.malith.naginimusic.Themes.GRID_BACKGROUND_CO_DRAWABLE_COLOR;
import static com.sollevel.malith.naginimusic.Themes.GRID_ICON_COLOR_FILTER;
import static com.sollevel.malith.naginimusic.Themes.LIST_POPUP_STYLE;

/**
 * Array adapter over group headings; cell layout, data lookups and menu actions all depend on the
 * view mode given at construction.
 */
public class MyGridViewAdapter extends ArrayAdapter<String> {
    Context context;
    /**
     * Songs of each heading, keyed by heading text; only the delete action reads it, to count how
     * many songs the group holds.
     */
    HashMap<String, List<String>> headingContents;
    /**
     * Mode key: "artists", "albums", "genre" or "directories". Any other value gives a count of 0,
     * no art handling and the generic grid_over_popup menu.
     */
    String view;
    List<String> headings;
    /**
     * Consecutive failed lookups of headings.get(position) in getView. It is shared by every
     * position of this adapter and reset to 0 by any successful lookup.
     */
    private int errorCount = 0;
    private SQLiteDatabase db;
    /**
     * The headings list is held directly and also given to ArrayAdapter, so getCount and getView
     * read the caller's list as it changes.
     */
    public MyGridViewAdapter(List<String> headings, HashMap<String, List<String>> headingContents, Context context, String view) {
        // Passes -1 as the layout resource because getView inflates grid_row_layout itself and
        // never calls the superclass view code.
        super(context, -1, headings);
        this.headings = headings;
        this.context = context;
        this.view = view;
        this.headingContents = headingContents;
        // Reads the marquee switch from the app's mainSettings preferences. Because marqueeText is
        // static, building any adapter updates the value that every adapter instance uses.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context
                .getPackageName() + "mainSettings", Context.MODE_PRIVATE);
        marqueeText = sharedPreferences.getBoolean("marqueeGridText",false);
        try {
            // Any failure while opening the songLists database is swallowed, and db is left null.
            MyDataBaseHelper myDataBaseHelper = MyDataBaseHelper.getDBHelper(context, "songLists");
            db = myDataBaseHelper.getReadableDatabase();
        } catch (Throwable e) {
            db = null;
        }
    }

    /**
     * Caches the row's child views in the row tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        private CardView cardView;
        private ImageView img;
        private ImageView imgMore;
        private AppCompatTextView headingTv;
        private AppCompatTextView headingContentTv;
        /**
         * Kept current by the attach listener added in getView, true while the image view is in a
         * window.
         */
        private boolean isAttached = false;
    }

    /**
     * Static, so it is shared by every instance. It is set by each constructor and read on every
     * bind.
     */
    static boolean marqueeText;

    @Override
    public int getCount() {
        // The count comes from the live headings list, so a list that shrinks between getCount and
        // getView causes the index errors handled below.
        return headings.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        View row = convertView;
        // Inflates a new row only when none is recycled, and stores the holder in its tag for
        // later reuse.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.grid_row_layout, parent, false);
            holder = new ViewHolder();
            holder.cardView = row.findViewById(R.id.grid_row_root);
            holder.img = row.findViewById(R.id.grid_row_image);
            holder.imgMore = row.findViewById(R.id.grid_row_more);
            holder.headingTv = row.findViewById(R.id.grid_row_album_name);
            holder.headingContentTv = row.findViewById(R.id.grid_row_song_count);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // A recycled view whose tag is not set gives a null holder; an empty View is returned
        // instead of a NullPointerException.
        if (holder==null){
            return new View(getContext());
        }

        final ImageView img = holder.img;
        final ImageView moreImg = holder.imgMore;
        final AppCompatTextView headingTv = holder.headingTv;
        final AppCompatTextView headingContentTv = holder.headingContentTv;
        // Marquee scrolling needs single line, MARQUEE ellipsis and the selected state. A repeat
        // limit of 0 keeps the text still when the setting is off.
        headingTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        headingTv.setSingleLine(true);
        // When the setting is on, -1 makes the heading scroll forever, while the song count below
        // scrolls 5 times.
        headingTv.setMarqueeRepeatLimit(marqueeText?-1:0);
        headingTv.setSelected(true);
        headingContentTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        headingContentTv.setSingleLine(true);
        headingContentTv.setMarqueeRepeatLimit(marqueeText?5:0);
        headingContentTv.setSelected(true);
        // Resets the overflow icon, because a recycled row may still carry the colored icon set by
        // an art branch.
        moreImg.setImageResource(R.drawable.ic_vertical_more);
        final String headingName;
        try {
            // A successful lookup clears the streak, so only consecutive failures count toward the
            // error toast.
            headingName = headings.get(position);
            errorCount=0;
        } catch (IndexOutOfBoundsException e){
            // The list changed under the adapter; retry a few times before giving up
            if (errorCount >2){
                errorCount=0;
                // Trace from errorCount 0: the first three failures raise it to 1, 2 and 3, each
                // one invalidating the data set; the fourth sees 3 > 2, resets it to 0 and shows
                // the toast.
                LoadStaticFields.getToast(getContext(), Toast.LENGTH_LONG,"Serious error occurred! Try refreshing",false).show();
                return new View(getContext());
            }
            errorCount++;
            // Asks the grid to rebuild against the current list in the hope that the next pass
            // finds the index in range.
            notifyDataSetInvalidated();
            return new View(getContext());
        }
        headingTv.setText(headingName);
        int count=0;
        try {
            // A heading missing from its map makes get return null; size() then throws, and the
            // catch below sets count to 0.
            switch(view) {
                case "artists":
                    count = LoadStaticFields.songArtistMap.get(headingName).size();
                    break;
                case "albums":
                    count = LoadStaticFields.songAlbumMap.get(headingName).size();
                    break;
                case "genre":
                    count = LoadStaticFields.songGenreMap.get(headingName).size();
                    break;
                case "directories":
                    // Folders are counted from the titles map keyed by heading, not from the path
                    // map used when building playlists.
                    count = LoadStaticFields.songDirectoryMapTitles.get(headingName).size();
                    break;
                default:

            }
        } catch (Throwable  e){
            // Any failure here yields "0 Songs" for the cell.
            count=0;
        }
        try {
            switch (view){
                case "artists":
                     // Art mode: a cached bitmap gives the foreground image and the background;
                     // without one a placeholder is shown and a load may be started.
                     if (LoadStaticFields.artistArtMap!=null && LoadStaticFields.artistArtMap.get(headingName) != null) {
                         final Bitmap currentArtistArt = LoadStaticFields.artistArtMap.get(headingName);
                         img.setImageBitmap(currentArtistArt);
                         // Downscaling to 10x10 without filtering, then stretching it across the
                         // card, produces the blocky blurred backdrop.
                         Bitmap blurredArt = Bitmap.createScaledBitmap(currentArtistArt,10,10,false);
                         BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(),blurredArt);
                         // The theme-colored overlay with alpha 150 of 255 sits above the blurred
                         // art in the LayerDrawable, darkening it so text stays readable.
                         ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(),GRID_BACKGROUND_CO_DRAWABLE_COLOR));colorDrawable.setAlpha(150);
                         Drawable[] drawableLayers = {drawable,colorDrawable};
                         LayerDrawable layerDrawable = new LayerDrawable(drawableLayers);
                         holder.cardView.setBackground(layerDrawable);

                        headingTv.setTextColor(Color.WHITE);
                        holder.imgMore.setImageResource(R.drawable.ic_vertical_more_colored);
                    } else {
                         img.setImageResource(R.drawable.grid_artist_bg);
                         // Without art the bottom layer holds a null bitmap, so only the colored
                         // overlay gives the card its background.
                         BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(),(Bitmap) null);
                         ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(),GRID_BACKGROUND_CO_DRAWABLE_COLOR));colorDrawable.setAlpha(150);
                         Drawable[] drawableLayers = {drawable,colorDrawable};
                         LayerDrawable layerDrawable = new LayerDrawable(drawableLayers);
                         holder.cardView.setBackground(layerDrawable);

                        headingTv.setTextColor(Color.WHITE);
                        holder.imgMore.setImageResource(R.drawable.ic_vertical_more_colored);
                         // Starts a load only if the map exists, has no entry, the artist is not
                         // recorded as having no art, and the name is not "Unknown". The byte 0
                         // selects artist art and the adapter is passed to the loader.
                         if (LoadStaticFields.artistArtMap != null && LoadStaticFields.artistArtMap.get(headingName) == null && !LoadStaticFields.noArtArtists.contains(headingName) && !headingName.equals("Unknown")) {
                             //noinspection deprecation,unchecked
                             new CommonArtLoader().execute((byte)0,headingName,getContext(),MyGridViewAdapter.this);
                         }
                    }
                      break;
                case "albums":
                    // Same pattern as artists, using the album art map, the grid_alb_bg
                    // placeholder and byte 1 for the loader.
                    if (LoadStaticFields.artMap!=null && LoadStaticFields.artMap.get(headingName) != null) {
                        final Bitmap currentAlbumArt = LoadStaticFields.artMap.get(headingName);
                        img.setImageBitmap(currentAlbumArt);
                        Bitmap blurredArt = Bitmap.createScaledBitmap(currentAlbumArt,10,10,false);
                        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(),blurredArt);
                        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(),GRID_BACKGROUND_CO_DRAWABLE_COLOR));colorDrawable.setAlpha(150);
                        Drawable[] drawableLayers = {drawable,colorDrawable};
                        LayerDrawable layerDrawable = new LayerDrawable(drawableLayers);
                        holder.cardView.setBackground(layerDrawable);
                        headingTv.setTextColor(Color.WHITE);
                        holder.imgMore.setImageResource(R.drawable.ic_vertical_more_colored);
                    } else {
                        img.setImageResource(R.drawable.grid_alb_bg);
                        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(),(Bitmap) null);
                        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(),GRID_BACKGROUND_CO_DRAWABLE_COLOR));colorDrawable.setAlpha(150);
                        Drawable[] drawableLayers = {drawable,colorDrawable};
                        LayerDrawable layerDrawable = new LayerDrawable(drawableLayers);
                        holder.cardView.setBackground(layerDrawable);
                        headingTv.setTextColor(Color.WHITE);
                        holder.imgMore.setImageResource(R.drawable.ic_vertical_more_colored);
                         // Albums in noArtAlbums or named "Unknown" never start a load, so a group
                         // with no art does not set off a new lookup on every bind.
                         if (LoadStaticFields.artMap!=null && LoadStaticFields.artMap.get(headingName) == null && !LoadStaticFields.noArtAlbums.contains(headingName) && !headingName.equals("Unknown")) {
                             //noinspection deprecation,unchecked
                             new CommonArtLoader().execute((byte) 1, headingName, getContext(),MyGridViewAdapter.this);
                         }
                    }
                    break;

            case "genre":
                // Same pattern again for genres, with genreArtMap, grid_gen_bg and byte 2.
                if (LoadStaticFields.genreArtMap!=null && LoadStaticFields.genreArtMap.get(headingName) != null) {
                    final Bitmap currentGenreArt = LoadStaticFields.genreArtMap.get(headingName);
                    img.setImageBitmap(currentGenreArt);
                    Bitmap blurredArt = Bitmap.createScaledBitmap(currentGenreArt,10,10,false);
                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(),blurredArt);
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(),GRID_BACKGROUND_CO_DRAWABLE_COLOR));colorDrawable.setAlpha(150);
                    Drawable[] drawableLayers = {drawable,colorDrawable};
                    LayerDrawable layerDrawable = new LayerDrawable(drawableLayers);
                    holder.cardView.setBackground(layerDrawable);
                    headingTv.setTextColor(Color.WHITE);
                    holder.imgMore.setImageResource(R.drawable.ic_vertical_more_colored);
                } else {
                    img.setImageResource(R.drawable.grid_gen_bg);
                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(),(Bitmap) null);
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getContext(),GRID_BACKGROUND_CO_DRAWABLE_COLOR));colorDrawable.setAlpha(150);
                    Drawable[] drawableLayers = {drawable,colorDrawable};
                    LayerDrawable layerDrawable = new LayerDrawable(drawableLayers);
                    holder.cardView.setBackground(layerDrawable);
                    headingTv.setTextColor(Color.WHITE);
                    holder.imgMore.setImageResource(R.drawable.ic_vertical_more_colored);
                    if (LoadStaticFields.genreArtMap!=null && LoadStaticFields.genreArtMap.get(headingName) == null && !LoadStaticFields.noArtGenres.contains(headingName) && !headingName.equals("Unknown")) {
                        //noinspection deprecation,unchecked
                        new CommonArtLoader().execute((byte)2, headingName, getContext(),MyGridViewAdapter.this);
                    }

                 }
                break;
            default:
            }
        } catch(Throwable e){
            // Any failure while binding art is logged and treated as stale shared data: a reload
            // is requested and the count drops to 0.
            Log.e("Error", "" + e);
            try {
                LoadStaticFields.mainActivity.requestReload();
            } catch (Throwable e1){
                // If the reload request throws, for example when mainActivity is not set,
                // MainActivity is started again instead.
                context.startActivity(new Intent(context,MainActivity.class));
            }
            count=0;
        }
        // Only a freshly inflated row gets the listener. Recycled rows keep the one added at
        // inflation, so no image view collects duplicate listeners.
        if (convertView == null) {
        img.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                holder.isAttached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                holder.isAttached = false;
            }
        });
        }

        // Singular only for exactly one song; 0 gives "0 Songs".
        if(count==1){
            headingContentTv.setText("1 Song");
        }else{
        headingContentTv.setText(count + " Songs");
        }
        // The click listener is replaced on every bind, so it captures the position and
        // headingName of the row's current group, not the group it first showed.
        moreImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Menu by mode: directories, genre and artists each have their own menu; albums
                // and any other mode share grid_over_popup.
                PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, LIST_POPUP_STYLE), v);
                if (view.equals("directories")) {
                    popupMenu.getMenuInflater().inflate(R.menu.dir_popup, popupMenu.getMenu());
                } else if (view.equals("genre")) {
                    popupMenu.getMenuInflater().inflate(R.menu.genre_popup, popupMenu.getMenu());
                } else if (view.equals("artists")) {
                    popupMenu.getMenuInflater().inflate(R.menu.artist_popup, popupMenu.getMenu());
                } else {
                    popupMenu.getMenuInflater().inflate(R.menu.grid_over_popup, popupMenu.getMenu());
                }
                popupMenu.show();
                 // Registering the listener after show() still works, since clicks arrive only
                 // after the user picks an item.
                 popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                     @Override
                     public boolean onMenuItemClick(MenuItem item) {
                         // playList holds file paths and playListTitles holds display titles; both
                         // are ArrayLists, which makes the ArrayList casts below valid.
                         final List<String> playList = new ArrayList<>();
                         List<String> playListTitles = new ArrayList<>();
                         // Items are looked up in LoadStaticFields.artists, albums, genres and
                         // directories by this index. This relies on those lists being in the same
                         // order as headings.
                         int groupPosition = position;

                        Intent rootIntent = new Intent(context, MusicPlayerService.class);
                        Bundle args = new Bundle();
                        // Collects the group's songs before reading the item id, so every action
                        // sees the same list. In an unknown mode both lists stay empty.
                        switch (view) {
                            case "artists":
                                playList.addAll(LoadStaticFields.songArtistMap.get(LoadStaticFields.artists.get(groupPosition)));
                                playListTitles.addAll(LoadStaticFields.songArtistMapTitles.get(LoadStaticFields.artists.get(groupPosition)));
                                break;
                            case "albums":
                                playList.addAll(LoadStaticFields.songAlbumMap.get(LoadStaticFields.albums.get(groupPosition)));
                                playListTitles.addAll(LoadStaticFields.songAlbumMapTitles.get(LoadStaticFields.albums.get(groupPosition)));
                                break;
                            case "genre":
                                playList.addAll(LoadStaticFields.songGenreMap.get(LoadStaticFields.genres.get(groupPosition)));
                                playListTitles.addAll(LoadStaticFields.songGenreMapTitles.get(LoadStaticFields.genres.get(groupPosition)));
                                break;
                            case "directories":
                                playList.addAll(LoadStaticFields.songDirectoryMap.get(LoadStaticFields.directories.get(groupPosition)));
                                // Folder paths are keyed by the directories entry, but titles are
                                // keyed by the display name at the same index.
                                playListTitles.addAll(LoadStaticFields.songDirectoryMapTitles.get(LoadStaticFields.directoryDisplayNames.get(groupPosition)));
                                break;
                            default:
                        }
                        // Each case acts on playList or on the group at groupPosition; items that
                        // are not matched fall through and still return true.
                        switch (item.getItemId()) {
                            case R.id.grid_play_all:
                                args.putBoolean("playNow", true);
                                // Starts playback of the whole group from its first song by
                                // handing a Bundle under "args" to MusicPlayerService.
                                args.putStringArrayList("playList", (ArrayList<String>) playList);
                                args.putStringArrayList("playListTitles", (ArrayList<String>) playListTitles);
                                args.putInt("startPosition",0);
                                rootIntent.putExtra("args",args);
                                context.startService(rootIntent);
                                break;
                            case R.id.grid_hide:
                                AlertDialog.Builder hideAlert = new AlertDialog.Builder(new ContextThemeWrapper(context, ALERT_DIALOG_STYLE));
                                // The count shown is playList.size(); hideSongs runs only if Hide
                                // is pressed, and receives the mode so it knows the group kind.
                                hideAlert.setMessage("Hide "+playList.size()+" songs? You can undo this in Settings.");
                                hideAlert.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LoadStaticFields.hideSongs(context,playList,view);
                                    }
                                });
                                hideAlert.setNegativeButton("Cancel",null);
                                hideAlert.show();
                                break;
                            case R.id.grid_get_details:
                                try{
                                    // Any failure, such as an index outside albums in a non-album
                                    // mode, is only logged and no screen opens.
                                    context.startActivity(new Intent(context, AlbumDiscoveryActivity.class).putExtra("album",LoadStaticFields.albums.get(groupPosition)));
                                }catch (Throwable e){
                                    Log.e("",""+e);
                                }
                                break;
                            case R.id.grid_get_artist_details:
                                context.startActivity(new Intent(context, ArtistInfoActivity.class).putExtra("artist",LoadStaticFields.artists.get(groupPosition)));
                                break;
                            case R.id.grid_get_top_artists:
                                context.startActivity(new Intent(getContext(), TopAlbumsByArtistActivity.class).putExtra("artist",LoadStaticFields.artists.get(groupPosition)));
                                break;
                            case R.id.grid_get_top_tracks_by_artist:
                                context.startActivity(new Intent(getContext(), TopTracksByArtistActivity.class).putExtra("artist",LoadStaticFields.artists.get(groupPosition)));
                                break;
                            case R.id.grid_remove_cover:
                                // Removal runs on another thread; the snackbar only announces it,
                                // so it may show before the cover is gone.
                                LoadStaticFields.removeCoverInNewThread(view,context,headingName);

                                Snackbar snackbar = Snackbar.make(v, " Cover Will be removed ",Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(ContextCompat.getColor(context,R.color.snackBarBackgoundColor));
                                snackbar.show();
                                break;
                            case R.id.grid_add_to_favorite:
                                // The favorites, playlist and create-playlist cases each copy
                                // playList into a String array in the same order for the helper
                                // that takes one.
                                String[] data = new String[playList.size()];
                                for (int i=0;i<playList.size();i++){
                                    data[i] = playList.get(i);
                                }
                                LoadStaticFields.addToFavorites(v,data,v.getContext()).show();
                                break;
                            case R.id.grid_add_to_playlist:
                                String[] data2 = new String[playList.size()];
                                for (int i=0;i<playList.size();i++){
                                    data2[i] = playList.get(i);
                                }
                                LoadStaticFields.addToPlayList(context,v,data2).show();
                                break;
                            case R.id.grid_create_playlists:
                                String[] data1 = new String[playList.size()];
                                for (int i=0;i<playList.size();i++){
                                    data1[i] = playList.get(i);
                                }
                                LoadStaticFields.addToPlayListInDatabase(data1,context);
                                break;
                            case R.id.grid_custom_eq:
                                // CustomEqActivity and GroupTagEditor both receive the group's
                                // paths under the extra "paths".
                                context.startActivity(new Intent(context, CustomEqActivity.class).putExtra("paths", (ArrayList<String>) playList));
                                break;
                            case R.id.grid_edit_metadata:
                                context.startActivity(new Intent(context,GroupTagEditor.class).putExtra("paths",(ArrayList<String>) playList));
                                break;
                            case R.id.grid_add_tag:
                                context.startActivity(new Intent(context, IconAddingActivity.class).putExtra("view",view).putExtra("groupName",headingName));
                                break;
                            case R.id.grid_delete:
                                // Selects every song in the group: for a group of 3 songs
                                // childPositions is [0, 1, 2]. The size comes from headingContents
                                // keyed by headings, not from playList.
                                final int[] childPositions = new int[headingContents.get(headings.get(groupPosition)).size()];
                                for (int i=0;i<headingContents.get(headings.get(groupPosition)).size();i++){
                                    childPositions[i] = i;
                                }
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(new ContextThemeWrapper(v.getContext(), ALERT_DIALOG_STYLE));
                                builder1.setMessage("Delete "+childPositions.length+" songs ?");
                                builder1.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletion runs only on confirmation, receiving the mode,
                                        // the group index and every child index; the returned
                                        // object is shown.
                                        LoadStaticFields.deleteSong(v.getContext(),v,view,groupPosition,childPositions).show();
                                    }
                                });
                                builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder1.show();
                                break;
                            // Confirms first, then records the folder as black listed on a worker
                            // thread while a progress dialog shows "Preparing".
                            case R.id.grid_black_list_folder:
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(new ContextThemeWrapper(context, ALERT_DIALOG_STYLE));
                                builder2.setTitle(LoadStaticFields.directories.get(groupPosition));
                                builder2.setMessage("Are you sure to hide all songs under this folder and its sub folders? (You can undo this in Settings)");
                                builder2.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The dialog is stored in
                                        // LoadStaticFields.currentDisplayingDialog so it can be
                                        // reached outside this listener.
                                        final Dialog progressDialog = new Dialog(new ContextThemeWrapper(context, ALERT_DIALOG_STYLE));
                                        LoadStaticFields.currentDisplayingDialog = progressDialog;
                                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        progressDialog.setContentView(R.layout.progess_dialog_layout);
                                        ((TextView)progressDialog.findViewById(R.id.progress_dialog_title)).setText("Preparing");
                                        // The handler is built with this runMethod. It reloads the
                                        // main activity only if the worker set shouldReload,
                                        // clears the flag after a successful request, then lets
                                        // the dialog be cancelled and dismisses it.
                                        CommonStaticHandler commonStaticHandler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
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
                                                progressDialog.setCancelable(true);
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Throwable e) {
                                                    Log.e("Error", "" + e);
                                                }
                                            }
                                        });
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.setCancelable(false);
                                                // Marks the folder lists as being changed for the
                                                // length of the preference update; the flag is
                                                // cleared just before the handler is signalled.
                                                LoadStaticFields.blackListingInProgress = true;
                                                List<String> blackListedFolderStrings = new ArrayList<>();
                                                Map<String, ?> tempBlackListedFolderKeys;
                                                tempBlackListedFolderKeys = context.getSharedPreferences(context
                                                        .getPackageName() + "blackListedFolders", Context.MODE_PRIVATE).getAll();
                                                // The black list is stored as SharedPreferences
                                                // keys; each value holds the same path as its key.
                                                blackListedFolderStrings.addAll(tempBlackListedFolderKeys.keySet());
                                                boolean shouldReload = false;
                                                SharedPreferences mainSharedPreferences = context.getSharedPreferences(context
                                                        .getPackageName() + "mainSettings", Context.MODE_PRIVATE);
                                                boolean blackListPreferenceOn = mainSharedPreferences.getBoolean("blackListFolders", false);
                                                // Turning the black list setting on means a reload
                                                // is due even if this folder turns out to be covered
                                                // already.
                                                if (!blackListPreferenceOn) {
                                                    SharedPreferences.Editor mainSharedPreferencesEditor = mainSharedPreferences.edit();
                                                    mainSharedPreferencesEditor.putBoolean("blackListFolders", true);
                                                    mainSharedPreferencesEditor.commit();

                                                    shouldReload = true;
                                                }
                                                // Example: with "/music" stored, choosing
                                                // "/music/rock" matches the prefix test below, so
                                                // isNew stays false and nothing is written.
                                                String blackListedFolderString = LoadStaticFields.directories.get(groupPosition);
                                                boolean isNew = true;

                                                // Already covered if a parent folder is black listed
                                                for (String iterator : blackListedFolderStrings) {
                                                    // An entry "/music" covers "/music/rock", so a folder
                                                    // under an existing entry is not added again, but
                                                    // "/music2" is.
                                                    if (blackListedFolderString.equals(iterator) || blackListedFolderString.startsWith(iterator.endsWith("/") ? iterator : iterator + "/")) {
                                                        isNew = false;
                                                        break;
                                                    }
                                                }
                                                if (isNew) {
                                                    SharedPreferences.Editor blackListEditor = context.getSharedPreferences(context
                                                            .getPackageName() + "blackListedFolders", Context.MODE_PRIVATE).edit();
                                                    blackListEditor.putString(blackListedFolderString, blackListedFolderString);
                                                    blackListEditor.commit();
                                                    // A newly added folder always asks for a reload;
                                                    // otherwise a reload is asked only if the setting
                                                    // was just switched on.
                                                    LoadStaticFields.shouldReload = true;
                                                } else {
                                                    if (shouldReload) {
                                                        LoadStaticFields.shouldReload = true;
                                                    }
                                                }
                                                LoadStaticFields.blackListingInProgress = false;
                                                // Hands completion to commonStaticHandler, so the
                                                // reload request and the dialog dismissal happen
                                                // there rather than on this worker thread.
                                                commonStaticHandler.obtainMessage().sendToTarget();
                                            }
                                        };
                                        // The worker starts before the dialog is shown; the worker
                                        // sets the dialog to not cancellable and the handler sets
                                        // it back.
                                        Thread thread = new Thread(runnable);
                                        thread.start();
                                        progressDialog.show();
                                    }
                                });
                                builder2.show();
                                break;
                            // Same flow as the black list, but it stores a single white-listed
                            // folder and turns on the whiteListFolders setting.
                            case R.id.grid_whitelist_folder:
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, ALERT_DIALOG_STYLE));
                                builder.setTitle(LoadStaticFields.directories.get(groupPosition));
                                builder.setMessage("Are you sure to use only this folder and its sub folders to scan music files ? (You can undo this in Settings)");
                                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        final Dialog progressDialog = new Dialog(new ContextThemeWrapper(context, ALERT_DIALOG_STYLE));
                                        LoadStaticFields.currentDisplayingDialog = progressDialog;
                                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        progressDialog.setContentView(R.layout.progess_dialog_layout);
                                        ((TextView)progressDialog.findViewById(R.id.progress_dialog_title)).setText("Preparing");
                                        CommonStaticHandler commonStaticHandler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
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
                                                progressDialog.setCancelable(true);
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Throwable e) {
                                                    Log.e("Error", "" + e);
                                                }
                                            }
                                        });
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.setCancelable(false);
                                                LoadStaticFields.blackListingInProgress = true;
                                                List<String> whiteListedFolderStrings = new ArrayList<>();
                                                Map<String, ?> tempWhiteListedFolderKeys;
                                                tempWhiteListedFolderKeys = context.getSharedPreferences(context.
                                                        getPackageName() + "whiteListedFolders", Context.MODE_PRIVATE).getAll();
                                                whiteListedFolderStrings.addAll(tempWhiteListedFolderKeys.keySet());
                                                boolean shouldReload = false;
                                                SharedPreferences mainSharedPreferences = context.getSharedPreferences(context
                                                        .getPackageName() + "mainSettings", Context.MODE_PRIVATE);
                                                // A reload is due when the white list setting was
                                                // off, even if the chosen folder is already the
                                                // stored one.
                                                boolean whiteListPreferenceOn = mainSharedPreferences.getBoolean("whiteListFolders", false);
                                                if (!whiteListPreferenceOn) {
                                                    SharedPreferences.Editor mainSharedPreferencesEditor = mainSharedPreferences.edit();
                                                    mainSharedPreferencesEditor.putBoolean("whiteListFolders", true);
                                                    mainSharedPreferencesEditor.commit();
                                                    shouldReload = true;
                                                }
                                                // Example: with only "/a" stored, choosing "/a"
                                                // leaves isNew false, and a reload happens only if
                                                // the setting was just switched on.
                                                String whiteListedFolderString = LoadStaticFields.directories.get(groupPosition);
                                                boolean isNew = true;

                                                for (String iterator : whiteListedFolderStrings) {
                                                    // The white list uses exact equality, unlike the
                                                    // prefix test for the black list. A subfolder of the
                                                    // current entry counts as new and replaces it, and so
                                                    // does an entry stored beside other folders.
                                                    if (whiteListedFolderStrings.size() == 1 && whiteListedFolderString.equals(iterator)) {
                                                        isNew = false;
                                                        break;
                                                    }
                                                }
                                                if (isNew) {
                                                    // Only one folder is white listed at a time
                                                    SharedPreferences.Editor whiteListEditor = context.getSharedPreferences(context.
                                                            getPackageName() + "whiteListedFolders", Context.MODE_PRIVATE).edit();
                                                    whiteListEditor.clear();
                                                    whiteListEditor.putString(whiteListedFolderString, whiteListedFolderString);
                                                    whiteListEditor.commit();
                                                    LoadStaticFields.shouldReload = true;
                                                } else {
                                                    if (shouldReload) {
                                                        LoadStaticFields.shouldReload = true;
                                                    }
                                                }
                                                // This shares the black list progress flag, so both
                                                // folder actions report through the same field.
                                                LoadStaticFields.blackListingInProgress = false;
                                                commonStaticHandler.obtainMessage().sendToTarget();
                                            }
                                        };
                                        Thread thread = new Thread(runnable);
                                        thread.start();
                                        progressDialog.show();
                                    }
                                });
                                builder.show();
                                break;
                            case R.id.grid_share:
                                // Shares the paths of every song in the group.
                                LoadStaticFields.shareSongs(playList,context);
                                break;
                            default:
                        }
                        return true;
                    }
                });
            }
        });
        // Applied last, so on every path that reaches it this color replaces the white text set in
        // the art branches.
        headingTv.setTextColor(Themes.GRID_TITLE_COLOR);
        // The tint covers whichever overflow drawable the branches left, plain or colored.
        moreImg.setColorFilter(GRID_ICON_COLOR_FILTER);
        return row;
    }
}
