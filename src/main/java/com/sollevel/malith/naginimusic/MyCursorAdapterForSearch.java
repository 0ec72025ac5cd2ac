/*
 * Binds rows of the search cursor held in MainActivity.matrixCursor to list items, where each row
 * is a track, an artist or an album, chosen by its isTrack column. newView inflates the item
 * layout and attaches a ViewHolder to it. bindView then fills in the title and images, using
 * artist and album art cached in LoadStaticFields and starting a CommonArtLoader when a picture is
 * not cached yet. Tapping an artist or album row opens SongListDisplayActivity on that group,
 * while tapping a track plays it at once or, if the player is already running, asks whether to
 * play, push or queue it. Track rows also get a pop-up menu of song actions, opened from the more
 * icon or by a long press, and its handlers call into LoadStaticFields.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects each row to provide the columns _id, songTitle, songPath and isTrack, which bindView
 * looks up by name on every bind.
 */
class MyCursorAdapterForSearch extends CursorAdapter
{
    /**
     * Used to inflate layouts, build intents and start the service. Inside bindView's listeners
     * the bare name context means bindView's parameter, while
     * MyCursorAdapterForSearch.this.context means this field.
     */
    Context context;
    MyCursorAdapterForSearch(Context context)
    {
        // Binds to the object MainActivity.matrixCursor points to at construction, with
        // auto-requery off. Assigning a new cursor to that static field later does not change the
        // reference this adapter already holds.
        super(context, MainActivity.matrixCursor, false);
        this.context=context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflates without attaching to parent, so the list view can attach the row itself.
        View view= ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.songslistviewlayout,parent,false);
        TextView textView=view.findViewById(R.id.songsListViewLayoutSongName);

        // The cast works only while the title's parent in songslistviewlayout is a RelativeLayout.
        // setMargins sets all four sides, so the top, right and bottom margins become 0 and the
        // left becomes 10 raw pixels.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        params.setMargins(10,0,0,0);
        textView.setLayoutParams(params);

        // The holder is stored under a view id key rather than the plain tag, which leaves room
        // for the songsListViewLayoutIndex tag that bindView adds.
        ViewHolder holder=new ViewHolder(view);
        view.setTag(R.id.songsListViewLayoutMainLayout,holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor)
    {
        if(view==null)
        {
            return;
        }

        // Columns are looked up by name on every bind, so the cursor's column order does not
        // matter.
        final String title=cursor.getString(cursor.getColumnIndex("songTitle"));
        final String path=cursor.getString(cursor.getColumnIndex("songPath"));
        // 1 = track, 2 = artist, 3 = album
        final int isTrack=cursor.getInt(cursor.getColumnIndex("isTrack"));

        ViewHolder viewHolder=(ViewHolder)view.getTag(R.id.songsListViewLayoutMainLayout);
        //noinspection ConstantConditions
        if(viewHolder==null)
        {
            return;
        }

        TextView textView=viewHolder.textView;
        ImageView img=viewHolder.img;
        ImageView imgMore=viewHolder.imgMore;

        // An isTrack value other than 1, 2 or 3 changes neither image, so a recycled view keeps
        // the pictures of the row it last showed.
        switch (isTrack)
        {
            case 1 :
            {
                // Track rows show search icons, and for these rows the more icon is the trigger
                // for the song menu.
                img.setImageResource(R.drawable.ic_search_indicator);
                imgMore.setImageResource(R.drawable.ic_search_white_24dp);
                break;
            }
            case 2 : 
            {
                // Art is cached per artist title, so two artists with the same displayed title
                // share one picture.
                if(LoadStaticFields.artistArtMap!=null&&
                        LoadStaticFields.artistArtMap.get(title)!=null)
                {
                    img.setImageBitmap(LoadStaticFields.artistArtMap.get(title));
                }
                else
                {
                    // Shows the placeholder at once. A load with type 0 and this adapter is
                    // started only when the cache map exists, the title is not already in
                    // noArtArtists and the title is not "Unknown". A title already listed in
                    // noArtArtists therefore keeps the default image and is not fetched again on
                    // each bind.
                    img.setImageResource(R.drawable.default_artist_art);
                    if(LoadStaticFields.artistArtMap!=null &&
                            LoadStaticFields.artistArtMap.get(title)==null &&
                            !LoadStaticFields.noArtArtists.contains(title) &&
                            !title.equals("Unknown"))
                    {
                        (new CommonArtLoader()).execute((byte)0,title,this.context,this);
                    }
                }
                // Artist rows have no menu, so the more icon is cleared; otherwise a recycled
                // track row would still show its search icon here.
                imgMore.setImageBitmap(null);
                break;
            }
            case 3 : 
            {
                // Album rows follow the same cache-then-load pattern, using artMap, noArtAlbums
                // and loader type 1.
                if(LoadStaticFields.artMap !=null&&
                        LoadStaticFields.artMap.get(title)!=null)
                {
                    img.setImageBitmap(LoadStaticFields.artMap.get(title));
                }
                else
                {
                    img.setImageResource(R.drawable.default_album_art);

                    if(LoadStaticFields.artMap !=null&&
                            LoadStaticFields.artMap.get(title)==null&&
                            !LoadStaticFields.noArtAlbums.contains(title)&&
                            !title.equals("Unknown"))
                    {
                        (new CommonArtLoader()).execute((byte)1,title,this.context,this);
                    }
                }
                // This is the last case, so no break is needed.
                imgMore.setImageBitmap(null);
            }
        }

        textView.setText(title);

        textView.setTextColor(ContextCompat.getColor(context,R.color.secondaryItemForeGroundColor));
        // Stores the row's _id on the view. The song menu reads it back as an index into
        // LoadStaticFields.songs and songsTitles and passes it to deleteSong, so for track rows
        // _id must equal the song's position in those lists.
        view.setTag(R.id.songsListViewLayoutIndex,cursor.getInt(cursor.getColumnIndex("_id")));

        // The listener captures this row's title, path and isTrack as final locals, so each rebind
        // of a recycled view installs a new listener for the new row.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(isTrack==2)
                {
                    // indexOf gives the title's position in LoadStaticFields.artists, or -1 if it
                    // is absent; for example, with artists [A, B, C] and the title C,
                    // groupPosition is 2.
                    LoadStaticFields.mainActivity.startActivity(new Intent(MyCursorAdapterForSearch.this.context,SongListDisplayActivity.class)
                            .putExtra("view","artists")
                            .putExtra("groupPosition",LoadStaticFields.artists.indexOf(title)));
                }
                else if(isTrack==3)
                {
                    // Albums do the same, looking up the title in LoadStaticFields.albums.
                    LoadStaticFields.mainActivity.startActivity(new Intent(MyCursorAdapterForSearch.this.context,SongListDisplayActivity.class)
                            .putExtra("view","albums")
                            .putExtra("groupPosition", LoadStaticFields.albums.indexOf(title)));
                }
                else
                {
                    // Tracks, and any isTrack value other than 2 or 3, end up here. The search
                    // view is collapsed first, then a one-song playlist is built from this row's
                    // path and title.
                    LoadStaticFields.itemForSearch.collapseActionView();
                    final ArrayList<String> songs=new ArrayList<>();
                    final ArrayList<String> songsTitles=new ArrayList<>();

                    songs.add(path);
                    songsTitles.add(title);
                    // When playerStatus is 0, the song goes straight to MusicPlayerService with
                    // playNow set and start position 0; any other status asks the user first.
                    if(MusicPlayerService.playerStatus==0)
                    {
                        Intent intent1=new Intent(MyCursorAdapterForSearch.this.context,MusicPlayerService.class);
                        Bundle args=new Bundle();
                        args.putBoolean("isCommand",false);
                        args.putBoolean("playNow",true);
                        args.putStringArrayList("playList",songs);
                        args.putStringArrayList("playListTitles",songsTitles);
                        args.putInt("startPosition",0);
                        intent1.putExtra("args",args);
                        MyCursorAdapterForSearch.this.context.startService(intent1);
                    }
                    else
                    {
                        // The dialog is built on LoadStaticFields.mainActivity, since an alert
                        // dialog needs an activity window.
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoadStaticFields.mainActivity);
                        builder.setTitle(songsTitles.get(0));
                        builder.setMessage("Player is already running. Select an action.");
                        // Sends the same bundle as the direct branch above, then dismisses the
                        // dialog.
                        builder.setPositiveButton("Play This", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent1 = new Intent(MyCursorAdapterForSearch.this.context, MusicPlayerService.class);
                                Bundle args = new Bundle();
                                args.putBoolean("isCommand", false);
                                args.putBoolean("playNow", true);
                                args.putStringArrayList("playList", songs);
                                args.putStringArrayList("playListTitles", songsTitles);
                                args.putInt("startPosition", 0);
                                intent1.putExtra("args", args);
                                MyCursorAdapterForSearch.this.context.startService(intent1);
                                dialog.dismiss();
                            }
                        });
                        // Push Now and Queue pass only the path to LoadStaticFields. Queue uses
                        // the overload that also takes the activity's decor view.
                        builder.setNegativeButton("Push Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LoadStaticFields.pushSong(songs.get(0), LoadStaticFields.mainActivity);
                            }
                        });
                        builder.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LoadStaticFields.addToPlayList(MyCursorAdapterForSearch.this.context,
                                        LoadStaticFields.mainActivity.getWindow().getDecorView(),
                                        new String[]{songs.get(0)}).show();
                            }
                        });
                        builder.show();
                    }
                }
            }
        });

        // The more icon opens the song menu for track rows only; artist and album rows return at
        // once.
        imgMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(isTrack!=1)
                {
                    return;
                }
                // Unboxes the Integer that bindView stored from _id. The path and title come from
                // LoadStaticFields' song lists at that index, not from the cursor's songPath.
                final int pos =(int) view.getTag(R.id.songsListViewLayoutIndex);
                final String songPath= LoadStaticFields.songs.get(pos);
                final String songTitle=LoadStaticFields.songsTitles.get(pos);

                final Dialog dialog =new Dialog(LoadStaticFields.mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Recorded in LoadStaticFields as the dialog currently on screen before it is
                // shown.
                LoadStaticFields.currentDisplayingDialog=dialog;
                dialog.setContentView(R.layout.pop_up_menu_layout_common);

                ListView listView=dialog.findViewById(R.id.popUpMenuCommonListView);

                // Each entry's position is its case number in the switch below, so adding,
                // removing or reordering entries means renumbering the cases; for example, Delete
                // is the twelfth entry and is handled by case 11.
                final List<String> popMenuItems = new ArrayList<>();

                popMenuItems.add("Play");
                popMenuItems.add("Play Next");
                popMenuItems.add("Add To Now Playing");
                popMenuItems.add("Add To Play List");
                popMenuItems.add("Add To Favourites");
                popMenuItems.add("Share");
                popMenuItems.add("Search On...");
                popMenuItems.add("Edit Tags");
                popMenuItems.add("Set As Ringtone");
                popMenuItems.add("Details");
                popMenuItems.add("Hide Songs");
                popMenuItems.add("Delete");

                listView.setAdapter(new SimpleListViewAdapter(popMenuItems, dialog.getContext(),
                        true, false, true));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        switch (position)
                        {
                            case 0 :
                            {
                                // Reuses the row's own click listener, so Play behaves exactly
                                // like tapping the row, including the dialog shown when the player
                                // is running.
                                view.callOnClick();
                                break;
                            }
                            case 1 :
                            {
                                LoadStaticFields.playNext(songPath,context).show();
                                break;
                            }
                            case 2 :
                            {
                                dialog.dismiss();
                                // Any Throwable from building or showing the queue dialog is
                                // caught and logged instead of ending the app.
                                try {
                                    LoadStaticFields.addToPlayList(context, new String[]{songPath}).show();
                                } catch (Throwable e) {
                                    Log.e("Error", e + "");
                                }
                                dialog.dismiss();
                                break;
                            }
                            case 3 :
                            {
                                dialog.dismiss();
                                // Saves the song to a play list through the database helper, given
                                // the activity.
                                LoadStaticFields.addToPlayListInDatabase(new String[]{songPath},
                                        LoadStaticFields.mainActivity);
                                break;
                            }
                            case 4 :
                            {
                                dialog.dismiss();
                                try
                                {
                                    LoadStaticFields.addToFavorites(new String[]{songPath},context)
                                            .show();
                                }
                                catch (Throwable e)
                                {
                                    Log.e("Error",e+"");
                                }
                                break;
                            }
                            case 5 :
                            {
                                dialog.dismiss();
                                // The share helper takes a list, so the single path is wrapped in
                                // one.
                                List<String> paths = new ArrayList<>();
                                paths.add(songPath);
                                LoadStaticFields.shareSongs(paths, LoadStaticFields.mainActivity);
                                break;
                            }
                            case 6 :
                            {
                                dialog.dismiss();
                                LoadStaticFields.searchOn(LoadStaticFields.mainActivity,songPath);
                                break;
                            }
                            case 7 :
                            {
                                dialog.dismiss();
                                // Opens the tag editor on this path with the allSongs view name.
                                LoadStaticFields.mainActivity.startActivity(new Intent(context,SongTagEditorActivity.class)
                                        .putExtra("path",songPath).putExtra("view","allSongs"));
                                break;
                            }
                            case 8 :
                            {
                                dialog.dismiss();

                                // The menu is replaced by a confirmation, and nothing is written
                                // until the user presses Set Ringtone.
                                final String ringtonePath=songPath;
                                AlertDialog.Builder builder=new AlertDialog.Builder(LoadStaticFields.mainActivity);
                                builder.setMessage("Are you sure to set this as ringtone?");
                                builder.setPositiveButton("Set Ringtone", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The URI is obtained before the permission check, so it
                                        // is built even when the ringtone cannot be set yet.
                                        Uri newUri=LoadStaticFields.getNewUriForRingtone(ringtonePath,context);

                                        try {
                                            // From API 23, writing system settings needs the user
                                            // to grant it on a settings screen. Without that
                                            // grant, the screen for this package is opened, a
                                            // toast asks the user to try again, and the ringtone
                                            // is left unchanged. Older versions set it directly.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                            {
                                                boolean canWrite = Settings.System.canWrite(context);
                                                if (!canWrite)
                                                {
                                                    Intent intent = (new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)).setData(Uri.parse("package:" + context.getPackageName()));
                                                    LoadStaticFields.mainActivity.startActivity(intent);
                                                    LoadStaticFields.getToast(context, 1, "Grant Permission And Try Again !", true).show();
                                                    Log.e("Settings", "cant write");
                                                }
                                                else {
                                                    LoadStaticFields.setAsRingtone(newUri, context);
                                                    Log.e("settings", "canWrite");
                                                }

                                            }
                                            else
                                            {
                                                LoadStaticFields.setAsRingtone(newUri, context);
                                            }
                                        } catch (Throwable e) {
                                            Log.e("Error",e+"");
                                        }
                                    }
                                });
                                builder.show();
                                break;
                            }
                            case 9 :
                            {
                                // Opens the details screen for this path.
                                dialog.dismiss();
                                LoadStaticFields.mainActivity.startActivity(new Intent(context,SongDetailsActivity.class)
                                        .putExtra("path",songPath));
                                break;
                            }
                            case 10 :
                            {
                                // Unlike most actions, the menu stays open until the user
                                // confirms; Cancel closes only the confirmation.
                                final List<String> hidePaths = new ArrayList<>();
                                hidePaths.add(songPath);

                                AlertDialog.Builder builder = new AlertDialog.Builder(LoadStaticFields.mainActivity);
                                builder.setMessage("Are you sure to hide this song? This can be undone in Settings.");
                                builder.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // On confirmation the menu closes and the search view
                                        // collapses before the song is hidden under the allSongs
                                        // view.
                                        dialog.dismiss();
                                        LoadStaticFields.itemForSearch.collapseActionView();
                                        LoadStaticFields.hideSongs(LoadStaticFields.mainActivity, hidePaths, "allSongs");
                                    }
                                });
                                builder.setNegativeButton("Cancel", null);
                                builder.show();
                                break;
                            }
                            case 11 :
                            {
                                dialog.dismiss();
                                AlertDialog.Builder alertDialog=new AlertDialog.Builder(LoadStaticFields.mainActivity);
                                alertDialog.setTitle(songTitle);
                                alertDialog.setMessage("Are you sure to permanently delete this song ?");
                                alertDialog.setPositiveButton("delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The search item is null-checked and collapsed only if it
                                        // is expanded. deleteSong then receives pos as the single
                                        // index to delete from the allSongs view.
                                        if(LoadStaticFields.itemForSearch!=null&&
                                                LoadStaticFields.itemForSearch.isActionViewExpanded())
                                        {
                                            LoadStaticFields.itemForSearch.collapseActionView();
                                        }
                                        LoadStaticFields.deleteSong(context,"allSongs",0
                                                ,new int[]{pos}).show();
                                    }
                                });
                                alertDialog.setNegativeButton("Cancel", null);
                                alertDialog.show();
                                break;
                            }
                        }
                    }
                });
                dialog.show();
            }
        });

        // A long press on a track opens the same menu and returns true to consume the event; other
        // rows return false, so their long press is left unhandled.
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if(isTrack!=1)
                {
                    return false;
                }
                imgMore.callOnClick();
                return true;
            }
        });
    }
    /**
     * Holds the three child views found once in newView, so bindView does not repeat findViewById
     * on every bind.
     */
    static class ViewHolder
    {
        ImageView img;
        ImageView imgMore;
        TextView textView;

        ViewHolder(View view)
        {
            img=view.findViewById(R.id.songsListViewLayoutAlbumArt);
            imgMore=view.findViewById(R.id.songsListViewLayoutMore);
            textView=view.findViewById(R.id.songsListViewLayoutSongName);
        }
    }
}
