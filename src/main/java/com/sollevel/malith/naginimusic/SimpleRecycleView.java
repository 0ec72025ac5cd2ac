/*
 * Shows a list of strings as removable rows. Tapping a row's close icon deletes that entry as a
 * key from one of three SharedPreferences files: whitelisted folders, blacklisted folders, or, in
 * manual-command mode with action 0, blacklisted song paths. The three-argument constructor
 * chooses between the whitelist and blacklist folder files, and the four-argument one selects the
 * manual-command path. After a folder removal the list refreshes either in place or through an
 * optional DataSetNotifier, and the reload flags on LoadStaticFields are raised.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.List;

public class SimpleRecycleView extends RecyclerView.Adapter<SimpleRecycleView.ViewHolder> {
    List<String> items;
    Context context;

    /**
     * The click handler tests this before manualCommand, so an adapter built as a whitelist never
     * reaches the song-path branch.
     */
    boolean whiteList;
    boolean manualCommand;
    /**
     * Only action 0 has a branch; with manualCommand set and any other action, a tap changes
     * nothing.
     */
    int action = -1;
    private DataSetNotifier dataSetNotifier;


    public SimpleRecycleView(List<String> items, Context c, boolean whiteList) {
        this.items = items;
        this.context = c;
        this.whiteList = whiteList;
        this.manualCommand = false;
    }

    public SimpleRecycleView(List<String> items, Context c, boolean manualCommand, int action) {
        this.items = items;
        this.context = c;
        this.whiteList = false;
        this.manualCommand = manualCommand;
        this.action = action;
    }

    /**
     * When a notifier is set, folder removals ask it to rebuild the data instead of removing the
     * row from items here.
     */
    void setDataSetNotifier(DataSetNotifier dataSetNotifier) {
        this.dataSetNotifier = dataSetNotifier;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.blacklist_simple_item, parent, false);
        // These params replace the ones from the inflated XML, so each row fills the parent's
        // width, with the margin getPx returns for 5 above and below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = LoadStaticFields.getPx(5, context);
        params.topMargin = LoadStaticFields.getPx(5, context);
        view.setLayoutParams(params);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.tv.setText(items.get(position));
        if (manualCommand) {
            holder.tv.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
        } else {
            holder.tv.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        }
        // The row layout is shared: its repeat label is hidden, and its more button becomes a
        // close icon that removes the row.
        holder.tvRepeat.setVisibility(View.INVISIBLE);
        holder.getRvSongRowMore.setImageResource(R.drawable.close_gray);

        holder.getRvSongRowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the row was bound, so the
                // index is still right after earlier removals have shifted the rows.
                String toRemove = items.get(holder.getAdapterPosition());
                if (whiteList) {
                    // Each preferences file is named as the package name plus a suffix, and each
                    // folder is stored under its own string as the key, so removing that key drops
                    // the entry.
                    SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName() + "whiteListedFolders", Context.MODE_PRIVATE).edit();
                    edit.remove(toRemove);
                    edit.apply();

                    // Without a notifier, the row is removed by its current position and the whole
                    // list is then rebound.
                    if (dataSetNotifier == null) {
                        items.remove(holder.getAdapterPosition());
                        notifyDataSetChanged();
                    } else {
                        dataSetNotifier.updateDataSet();
                    }

                    LoadStaticFields.blackListUpdated = true;
                    LoadStaticFields.shouldReload = true;
                } else if (manualCommand) {
                    if (action == 0) {
                        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "blackListedSongPaths", Context.MODE_PRIVATE);
                        try {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove(toRemove);
                            // This removal is by value rather than by position, so if a path
                            // appears twice only its first occurrence leaves items.
                            items.remove(toRemove);
                            notifyDataSetChanged();
                            editor.apply();
                            LoadStaticFields.shouldReload = true;
                            // When the last entry is removed, a toast is shown and the dialog held
                            // in LoadStaticFields is made cancelable and dismissed.
                            if (items.size() == 0) {
                                LoadStaticFields.getToast(context, Toast.LENGTH_SHORT, "No More Hidden Files", true).show();
                                LoadStaticFields.currentDisplayingDialog.setCancelable(true);
                                LoadStaticFields.currentDisplayingDialog.dismiss();
                            }

                        } catch (Throwable t) {
                            Log.e("", "" + t);
                        }
                    }
                } else {
                    SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName() + "blackListedFolders", Context.MODE_PRIVATE).edit();
                    edit.remove(toRemove);
                    edit.apply();

                    if (dataSetNotifier == null) {
                        items.remove(holder.getAdapterPosition());
                        notifyDataSetChanged();
                    } else {
                        dataSetNotifier.updateDataSet();
                    }

                    LoadStaticFields.blackListUpdated = true;
                    LoadStaticFields.shouldReload = true;
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv, tvRepeat;
        ImageView rvSongRowImage;
        ImageView getRvSongRowMore;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tv = itemView.findViewById(R.id.song_row_txt);
            this.tvRepeat = itemView.findViewById(R.id.tvRepeat);
            this.rvSongRowImage = itemView.findViewById(R.id.rlImageContiner);


            getRvSongRowMore = itemView.findViewById(R.id.rvSongRowMore);

        }
    }
}
