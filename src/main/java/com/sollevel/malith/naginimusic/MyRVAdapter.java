/*
 * Shows the player's current playlist as rows of song titles with tap-to-play, a popup menu of
 * per-song actions, and indicators for custom equalizer, repeat count and bookmarks. Row data is
 * read from static MusicPlayerService lists: the title at a position in playListTitles is paired
 * with the path at the same position in playList. A background thread collects the song paths that
 * have custom EQ presets and posts them to a handler, which swaps in the shared static eqMap and
 * refreshes every row.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MyRVAdapter extends RecyclerView.Adapter<MyRVAdapter.MyHolder> {
    private EQMapHandler eqMapHandler;
    /**
     * Replaced by the tapped view's context whenever a popup menu opens, so later binds, dialogs
     * and activity starts use that context.
     */
    Context context;
    /**
     * Static, so one map is shared by every adapter instance; keys are song paths, and a missing
     * key or a null map means no EQ icon.
     */
    static HashMap<String, Boolean> eqMap;
    /**
     * Holds the service's list reference itself, so rows show changes to that list after the next
     * refresh.
     */
    List<String> items = MusicPlayerService.playListTitles;

    /**
     * Stores itself in LoadStaticFields.myRVAdapter, replacing any earlier instance there; the
     * handler is created here, so it runs on the looper of the thread that builds the adapter.
     */
    public MyRVAdapter(List<String> list, Context context) {
        this.context = context;
        LoadStaticFields.myRVAdapter = this;
        eqMapHandler = new EQMapHandler(this);
        updateStatus();
    }

    /**
     * Starts with an empty eqMap, then builds a new one in the background from the
     * customEqPresets preferences. The finished map triggers one full list refresh.
     */
    private void updateStatus() {
        // Because eqMap is static, this reset hides EQ icons in all instances until the thread's
        // map arrives; rows bound in between show none.
        eqMap = new HashMap<>();
        new EQMapSetThread(context, eqMapHandler).start();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.content_listview_rv_design, parent, false);
        MyHolder myHolder = new MyHolder(view);
        return myHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyHolder holder, int position) {
        // Listeners below read holder.getAdapterPosition() at click time rather than the bound
        // position, so they act on the row's current place in the list.
        holder.tv.setText(items.get(position));
        holder.rvSongRowImage.setImageResource(R.drawable.ic_music_note_black_24dp);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap restarts from zero: while playing it jumps to this row, while paused
                // it first flips the status to PLAYING, and in any other status it only finishes
                // the player activity if one is open.
                MusicPlayerService.seekPosition = 0;
                // player status: 1 = playing, 2 = paused
                if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING)
                    LoadStaticFields.musicPlayerService.playPosition(holder.getAdapterPosition());
                else if (MusicPlayerService.playerStatus == MusicPlayerService.PAUSED) {
                    MusicPlayerService.playerStatus = MusicPlayerService.PLAYING;
                    LoadStaticFields.musicPlayerService.playPosition(holder.getAdapterPosition());
                } else if (LoadStaticFields.musicPlayerActivity != null)
                    LoadStaticFields.musicPlayerActivity.finish();

            }
        });
        // Only the row whose position equals playingPosition gets the primary color; all others
        // are reset to white, since recycled views keep earlier colors.
        if (position == MusicPlayerService.playingPosition)
            holder.tv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        else
            holder.tv.setTextColor(Color.WHITE);
        holder.getRvSongRowMore.setImageResource(R.drawable.ic_expand_black_24dp);

        holder.getRvSongRowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View imageView) {
                // The popup is styled by wrapping the adapter's context in
                // Themes.LIST_POPUP_STYLE.
                PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, Themes.LIST_POPUP_STYLE), imageView);
                context = imageView.getContext();
                Menu menu = popupMenu.getMenu();
                // Item ids 0 to 8 are the case labels of the switch below.
                menu.add(0, 0, 1, "Add To Play List");
                menu.add(0, 1, 1, "Add To Favourites");
                menu.add(0, 2, 1, "Details");
                menu.add(0, 3, 1, "Share");
                menu.add(0, 4, 1, "Custom Equalizer");
                menu.add(0, 5, 1, "Set Bookmarks");
                menu.add(0, 6, 1, "Set As Ringtone");
                menu.add(0, 7, 1, "Search on...");
                menu.add(0, 8, 1, "Edit Tags");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The song path is looked up in playList at click time; the one-element
                        // array is the form taken by the playlist and favourites helpers.
                        final String[] list = {MusicPlayerService.playList.get(holder.getAdapterPosition())};
                        switch (item.getItemId()) {
                            case 0: {
                                LoadStaticFields.addToPlayListInDatabase(list, imageView.getContext());
                                break;
                            }
                            case 1: {
                                LoadStaticFields.addToFavorites(imageView.getRootView(), list, imageView.getContext()).show();
                                break;
                            }
                            case 2: {
                                context.startActivity(new Intent(context, SongDetailsActivity.class).putExtra("path", list[0]));
                                break;
                            }
                            case 3: {
                                ArrayList<String> shareList = new ArrayList<>();
                                shareList.add(list[0]);
                                LoadStaticFields.shareSongs(shareList, imageView.getContext());
                                break;
                            }
                            case 4: {
                                // The custom EQ screen takes a list of paths under "paths", here
                                // holding just this song.
                                ArrayList<String> eqList = new ArrayList<>();
                                eqList.add(list[0]);
                                context.startActivity(new Intent(context, CustomEqActivity.class).putExtra("paths", eqList));
                                break;
                            }
                            case 5: {
                                // Any failure while setting the bookmark is swallowed, so the menu
                                // closes with no message.
                                try {
                                    LoadStaticFields.setBookmark(context, list[0]);
                                } catch (Throwable ignored) {
                                }
                                break;
                            }
                            case 6: {
                                // The path is captured when the menu item is chosen, so the dialog
                                // acts on that song even if the list changes before confirmation.
                                final String songPath = MusicPlayerService.playList.get(holder.getAdapterPosition());
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("Are you sure to set this as ringtone?");
                                builder.setPositiveButton("Set Ringtone", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Uri uri = LoadStaticFields.getNewUriForRingtone(songPath, context);
                                        try {
                                            // On API 23 and up without the write-settings grant,
                                            // the user is sent to this package's settings page
                                            // with a toast and nothing is set; the menu action
                                            // must be chosen again after granting.
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                if (!Settings.System.canWrite(context)) {
                                                    Intent go = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + context.getPackageName()));
                                                    context.startActivity(go);
                                                    LoadStaticFields.getToast(context, Toast.LENGTH_LONG, "Grant Permission And Try Again!", true).show();
                                                    Log.e("Settings", "cant write");
                                                    return;
                                                } else {
                                                    Log.e("settings", "canWrite");
                                                }
                                            }
                                            LoadStaticFields.setAsRingtone(uri, context);
                                        } catch (Throwable e) {
                                            Log.e("Error", e + "");
                                        }
                                    }
                                });
                                builder.show();
                                break;
                            }
                            case 7: {
                                final Dialog dialog = new Dialog(context);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // Registered in LoadStaticFields.currentDisplayingDialog so code
                                // outside this listener can reach the open dialog.
                                LoadStaticFields.currentDisplayingDialog = dialog;
                                dialog.setContentView(R.layout.main_grid_view_in_dialog);
                                GridView gridView = dialog.findViewById(R.id.mainDialogGridView);
                                // Grid position 0 is the first icon and opens a Google search;
                                // position 1 is the second and opens a YouTube search.
                                List<Integer> list1 = new ArrayList<>();
                                list1.add(R.drawable.ic_vpn_lock_black_24dp);
                                list1.add(R.drawable.ic_play_arrow_dark_24dp);
                                MyGridViewAdapterForPlayListOptions myGridViewAdapter = new MyGridViewAdapterForPlayListOptions(context, list1);
                                gridView.setAdapter(myGridViewAdapter);
                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id2) {
                                        Log.e("click", position + "");
                                        String query2 = null;
                                        // Defaults to true when the setting has never been saved.
                                        boolean shouldInclude = context.getSharedPreferences(context.getPackageName() + "mainSettings", Context.MODE_PRIVATE).getBoolean("includeArtistNameInSearch", true);
                                        String songName = items.get(holder.getAdapterPosition());
                                        // With the artist included, title "Song A" and artist
                                        // "Band" encode to "Song+A+Band"; an artist of "Unknown"
                                        // leaves just "Song+A".
                                        if (shouldInclude) {
                                            String songArtist = LoadStaticFields.getArtist(list[0]);
                                            if (songArtist.equals("Unknown")) {
                                                try {
                                                    query2 = URLEncoder.encode(songName, "UTF-8");
                                                } catch (Throwable ignored) {
                                                }
                                            } else {
                                                try {
                                                    query2 = URLEncoder.encode(songName + " " + songArtist, "UTF-8");
                                                } catch (Throwable ignored) {
                                                }
                                            }
                                        } else {
                                            try {
                                                query2 = URLEncoder.encode(songName, "UTF-8");
                                            } catch (Throwable ignored) {
                                            }
                                        }

                                        // If encoding failed, query2 stays null and no browser
                                        // opens, but the dialog is still dismissed.
                                        if (position == 0) {
                                            if (query2 != null) {
                                                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.google.com/search?q=" + query2)));
                                            }
                                        } else if (position == 1) {
                                            if (query2 != null) {
                                                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://youtube.com/results?search_query=" + query2)));
                                            }
                                        }

                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                                break;
                            }
                            case 8: {
                                // The tag editor gets the path plus fixed "allSongs" view and
                                // child position 0.
                                context.startActivity(new Intent(context, SongTagEditorActivity.class).putExtra("path", list[0]).putExtra("view", "allSongs").putExtra("childPosition", 0));
                                break;
                            }
                        }
                        // Returns false for every item.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        final ImageView customEqStatusImage = holder.customEqStatusImage;
        final TextView repeatCounterTv = holder.repeatCounterTv;
        // The indicators below need song paths; with no playList they are left as last bound.
        if (MusicPlayerService.playList == null) return;
        final String path = MusicPlayerService.playList.get(position);
        // The EQ icon shows only when eqMap maps this path to true; every other case clears the
        // image so a recycled row shows nothing.
        if (eqMap != null) {
            if (eqMap.containsKey(path)) {
                boolean b = eqMap.get(path);
                if (b) {
                    customEqStatusImage.setImageResource(R.drawable.ic_equalizer_black_24dp);
                } else {
                    customEqStatusImage.setImageBitmap(null);
                }
            } else {
                customEqStatusImage.setImageBitmap(null);
            }
        } else {
            customEqStatusImage.setImageBitmap(null);
        }
        // Tapping asks LoadStaticFields to remove this song's custom EQ and clears the icon on
        // this row at once.
        customEqStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadStaticFields.notifyCustomEqRemoval(path, context);
                customEqStatusImage.setImageBitmap(null);
            }
        });

        if (LoadStaticFields.musicPlayerService != null) {
            // A count of 3 shows "x3"; zero or less hides the counter but keeps its space with
            // INVISIBLE.
            int count = LoadStaticFields.musicPlayerService.getRepeatCount(path);
            if (count > 0) {
                repeatCounterTv.setVisibility(View.VISIBLE);
                repeatCounterTv.setText("x" + count);
            } else {
                repeatCounterTv.setVisibility(View.INVISIBLE);
                repeatCounterTv.setText(null);
            }
            repeatCounterTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the entry to 0 makes the count check above hide the counter on the
                    // full refresh that follows.
                    LoadStaticFields.musicPlayerService.repeatMap.put(path, 0);
                    notifyDataSetChanged();
                }
            });
        }

        // Paths are compared, so any row holding the same path as the playing entry gets the
        // player bookmark button.
        if (path.equals(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))) {
            holder.bookMarkImageView.setVisibility(View.VISIBLE);
            if (LoadStaticFields.bookMarkMap != null) {
                if (LoadStaticFields.bookMarkMap.containsKey(path))
                    holder.bookMarkImageView.setImageResource(R.drawable.ic_bookmark_selected_24dp);
                else holder.bookMarkImageView.setImageResource(R.drawable.ic_bookmark_not_selected_24dp);
            } else holder.bookMarkImageView.setImageResource(R.drawable.ic_bookmark_not_selected_24dp);
            holder.bookMarkImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the bookmark at the live player position while playing, or at the
                    // stored seekPosition while paused; any other status does nothing.
                    if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING)
                        LoadStaticFields.setBookMarkFromPlayer(context, path, MusicPlayerService.mediaPlayer.getCurrentPosition());
                    else if (MusicPlayerService.playerStatus == MusicPlayerService.PAUSED)
                        LoadStaticFields.setBookMarkFromPlayer(context, path, MusicPlayerService.seekPosition);

                }
            });
        } else if (LoadStaticFields.bookMarkMap != null) {
            // Rows that are not playing show a different icon only when bookmarked, and otherwise
            // take no space (GONE).
            if (LoadStaticFields.bookMarkMap.containsKey(path)) {
                holder.bookMarkImageView.setVisibility(View.VISIBLE);
                holder.bookMarkImageView.setImageResource(R.drawable.ic_airplane_mode_on_black_24dp);
                holder.bookMarkImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadStaticFields.setBookmark(context, path);
                    }
                });
            } else holder.bookMarkImageView.setVisibility(View.GONE);
        } else holder.bookMarkImageView.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up each row's child views once so binds reuse them.
     */
    static class MyHolder extends RecyclerView.ViewHolder {
        TextView tv;
        ImageView
                rvSongRowImage, getRvSongRowMore, customEqStatusImage, bookMarkImageView;
        TextView repeatCounterTv;

        MyHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.rv_song_row_tv);
            rvSongRowImage = itemView.findViewById(R.id.rv_song_row_image);
            getRvSongRowMore = itemView.findViewById(R.id.rv_song_row_more);
            customEqStatusImage = itemView.findViewById(R.id.custom_eq_status_image);
            repeatCounterTv = itemView.findViewById(R.id.repeat_counter_tv_list_item);
            bookMarkImageView = itemView.findViewById(R.id.bookmark_image_view);
        }

    }

    /**
     * Holds the adapter weakly so a pending message does not keep it alive.
     */
    private static class EQMapHandler extends Handler {
        private WeakReference<MyRVAdapter> adapterWeakReference;

        EQMapHandler(MyRVAdapter adapter) {
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // A null payload keeps the current map but still refreshes; if the adapter has
                // been collected, get() returns null and the resulting exception is logged.
                if (msg.obj != null) eqMap = (HashMap<String, Boolean>) msg.obj;
                adapterWeakReference.get().notifyDataSetChanged();
            } catch (Throwable t) {
                Log.e("rv handler", t + "");
            }
        }
    }

    private static class EQMapSetThread extends Thread {
        private WeakReference<Handler> handlerWeakReference;
        private Context appContext;

        EQMapSetThread(Context context, Handler handler) {
            handlerWeakReference = new WeakReference<>(handler);
            // Keeps only the application context, so the thread holds no reference to the context
            // passed in.
            appContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            try {
                // Builds the map that replaces the one updateStatus created, on the handler's
                // thread. Each preference key is treated as a song path with a custom EQ.
                HashMap<String, Boolean> map = new HashMap<>();
                SharedPreferences customEQsharedPreferences = appContext.getSharedPreferences(appContext.getPackageName() + "customEqPresets", Context.MODE_PRIVATE);
                // Only the keys of the preset preferences are used; their values are ignored.
                Set<String> keySet = customEQsharedPreferences.getAll().keySet();
                for (String path : keySet) {
                    map.put(path, true);
                }
                // Sends one refresh with the finished map. With no presets, no message is sent
                // and the list is not refreshed from here.
                if (!map.isEmpty())
                    handlerWeakReference.get().obtainMessage(0, map).sendToTarget();
            } catch (Throwable t) {
                Log.e("eq set thread", t + "");
            }
        }
    }

}
