/*
 * Shows songs grouped under headings in an expandable list and lets the user play, queue, push,
 * save, favorite or share them. `headings` fixes the group order. `headingContents` maps each
 * heading to song paths, and `titleMap` maps the same heading to display titles at the same
 * indexes. Child rows read the static `MusicPlayerService` fields on every bind to highlight the
 * playing song. Their clicks either start that service with a one-song play list or, when the
 * player is active, open a choice dialog. Group rows show a song count and an icon picked by
 * heading text, and offer a menu that acts on every path in the group.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Child and group views are rebuilt from the three collections on every bind, so they reflect the
 * collections' contents at that moment.
 */
class AdvancedGroupPlayListViewExpandableListAdapter extends BaseExpandableListAdapter {

    Context context;
    List<String> headings;
    /**
     * For each heading, the list here and the list under the same key in `titleMap` must line up
     * index by index, because both are read with the same `childPosition`.
     */
    HashMap<String,List<String>> headingContents;
    HashMap<String,List<String>> titleMap;

    /**
     * Keeps the caller's collections by reference, so changes the caller makes to them later
     * appear on the next bind.
     */
    AdvancedGroupPlayListViewExpandableListAdapter(Context context,List<String> headings,HashMap<String,List<String>> headingContents,HashMap<String,List<String>> titleMap){
        this.context=context;
        this.headings=headings;
        this.headingContents=headingContents;
        this.titleMap=titleMap;

    }

    /**
     * Caches the child row's looked-up views in the row's tag, so a recycled row skips
     * `findViewById`.
     */
    static class ViewHolderForChildren{
        ImageView imageView;
        TextView tv;
        ImageView moreImage;
    }

    /**
     * Same caching for a group row; `rootCard`, `iconImage` and `moreImage` are restyled on every
     * bind.
     */
    static class ViewHolderForGroup{
        TextView tvHeader;
        TextView tvCount;
        CardView rootCard;
        ImageView iconImage;
        ImageView moreImage;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the song path, not the title, for the child at this position.
        return headingContents.get(headings.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only child positions, unique within one group; `hasStableIds` reports false to
        // match.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ViewHolderForChildren holder;
        // A fresh row is inflated only when the list has none to recycle; otherwise the holder
        // stored in its tag is reused.
        if(convertView==null){
            convertView=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_view_element_layout,parent,false);
            holder = new ViewHolderForChildren();
            holder.imageView=convertView.findViewById(R.id.imageView);
            holder.tv=convertView.findViewById(R.id.titleTextView);
            holder.moreImage=convertView.findViewById(R.id.moreImageView);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolderForChildren) convertView.getTag();
        }

        // Icon and tint are set again on every bind because a recycled row may have been styled
        // for another song.
        holder.imageView.setImageResource(R.drawable.ic_child_music_note);
        holder.imageView.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);

        holder.tv.setText(titleMap.get(headings.get(groupPosition)).get(childPosition));
        // A `playerStatus` of 0 is handled as "no player running" here and in the click handler,
        // so nothing is highlighted then. Otherwise the path at `playingPosition` in the service's
        // play list is compared with this child's path, and only an equal path gets the primary
        // color.
        if(MusicPlayerService.playerStatus!=0){
            if(MusicPlayerService.playList.get(MusicPlayerService.playingPosition).equals(headingContents.get(headings.get(groupPosition)).get(childPosition))){
                holder.tv.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
            }else{
                holder.tv.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
            }
        }else{
            // The default color must be set in both branches, or a recycled row could keep a
            // previous highlight.
            holder.tv.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
        }

        // A new listener is attached on every bind, so it always captures the positions of the
        // child this row now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Path and title are looked up when the click happens, using the captured group
                // and child positions.
                final String songPath=headingContents.get(headings.get(groupPosition)).get(childPosition);
                final String songTitle=titleMap.get(headings.get(groupPosition)).get(childPosition);
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.rescan_anim));

                // With no player running, the song plays at once. The service gets `isCommand`
                // false, `playNow` true, one-item path and title lists and `startPosition` 0, all
                // wrapped in a bundle under "args".
                if(MusicPlayerService.playerStatus==0) {
                    Intent intent = new Intent(v.getContext(), MusicPlayerService.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCommand", false);
                    bundle.putBoolean("playNow", true);
                    ArrayList<String> paths = new ArrayList<>();
                    ArrayList<String> titles = new ArrayList<>();
                    paths.add(songPath);
                    titles.add(songTitle);
                    bundle.putStringArrayList("playList", paths);
                    bundle.putStringArrayList("playListTitles", titles);
                    bundle.putInt("startPosition", 0);
                    intent.putExtra("args", bundle);
                    v.getContext().startService(intent);
                    paths.clear();
                    titles.clear();
                }else{
                    // With a player running, a dialog offers three choices. Play sends the same
                    // one-song start request as above. Queue adds the path through `addToPlayList`
                    // and shows the object it returns. Push Now hands the path to `pushSong` with
                    // the dialog theme.
                    AlertDialog.Builder alertDialog=new AlertDialog.Builder(new ContextThemeWrapper(v.getContext(),Themes.ALERT_DIALOG_STYLE));
                    alertDialog.setMessage("Music player is active. Select an option.");
                    alertDialog.setPositiveButton("Play", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(v.getContext(), MusicPlayerService.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isCommand", false);
                            bundle.putBoolean("playNow", true);
                            ArrayList<String> paths = new ArrayList<>();
                            ArrayList<String> titles = new ArrayList<>();
                            paths.add(songPath);
                            titles.add(songTitle);
                            bundle.putStringArrayList("playList", paths);
                            bundle.putStringArrayList("playListTitles", titles);
                            bundle.putInt("startPosition", 0);
                            intent.putExtra("args", bundle);
                            v.getContext().startService(intent);
                            paths.clear();
                            titles.clear();
                        }
                    });
                    alertDialog.setNeutralButton("Queue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoadStaticFields.addToPlayList(v.getContext(),v.getRootView(),new String[]{songPath}).show();
                        }
                    });
                    alertDialog.setNegativeButton("Push Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoadStaticFields.pushSong(songPath,new ContextThemeWrapper(v.getContext(), Themes.ALERT_DIALOG_STYLE));
                        }
                    });
                    // The dialog returned by `show()` is passed to `setAlertDialogTheme`, so
                    // theming is applied after the dialog is on screen.
                    LoadStaticFields.setAlertDialogTheme(alertDialog.show());
                }

            }
        });

        // The row's menu button is restyled and given a new listener on every bind, for the same
        // recycling reason as the row itself.
        holder.moreImage.setImageResource(R.drawable.ic_child_menu);
        holder.moreImage.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);
        holder.moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Menu item ids 0 to 5 are what the switch below dispatches on, so a new item
                // needs a matching new case.
                PopupMenu popupMenu=new PopupMenu(new ContextThemeWrapper(v.getContext(),Themes.LIST_POPUP_STYLE),v);
                Menu menu=popupMenu.getMenu();
                menu.add(Menu.NONE,0,Menu.NONE,"Play");
                menu.add(Menu.NONE,1,Menu.NONE,"Play Next");
                menu.add(Menu.NONE,2,Menu.NONE,"Push Now");
                menu.add(Menu.NONE,3,Menu.NONE,"Add To Play List");
                menu.add(Menu.NONE,4,Menu.NONE,"Add To Favorites");
                menu.add(Menu.NONE,5,Menu.NONE,"Share");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // One-element path and title lists are built for every choice; the
                        // single-song cases read `paths.get(0)`.
                        ArrayList<String> paths=new ArrayList<>();
                        ArrayList<String>titles=new ArrayList<>();
                        paths.add(headingContents.get(headings.get(groupPosition)).get(childPosition));
                        titles.add(titleMap.get(headings.get(groupPosition)).get(childPosition));
                        Intent intent;
                        Bundle bundle;
                        switch(item.getItemId()){
                            case 0:
                                intent=new Intent(v.getContext(), MusicPlayerService.class);
                                bundle=new Bundle();
                                bundle.putBoolean("isCommand",false);
                                bundle.putBoolean("playNow",true);
                                bundle.putStringArrayList("playList",paths);
                                bundle.putStringArrayList("playListTitles",titles);
                                bundle.putInt("startPosition",0);
                                intent.putExtra("args",bundle);
                                v.getContext().startService(intent);
                                break;
                            case 1:
                                // Play Next and Push Now use the adapter's stored context, while
                                // the other cases use the clicked view's context.
                                LoadStaticFields.playNext(paths.get(0),context).show();
                                break;
                            case 2:
                                LoadStaticFields.pushSong(paths.get(0), context);
                                break;
                            case 3:
                                LoadStaticFields.addToPlayListInDatabase(new String[]{paths.get(0)}, v.getContext());
                                break;
                            case 4:
                                LoadStaticFields.addToFavorites(v.getRootView(),new String[]{paths.get(0)},v.getContext()).show();
                                break;
                            case 5:
                                LoadStaticFields.shareSongs(paths,v.getContext());
                                break;
                        }
                        // Returns true for every item, so the click is consumed even for an id
                        // with no case.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count comes from the path list only, so the title list for the same heading must be
        // at least this long.
        return headingContents.get(headings.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headings.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return headings.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, so they change if `headings` is reordered.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderForGroup holder;
        if(convertView==null){
            // Inflates a group row only when none is recycled, mirroring the child view logic.
            convertView=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_view_group_layout,parent,false);
            holder=new ViewHolderForGroup();
            holder.tvHeader=convertView.findViewById(R.id.tvHeading);
            holder.tvCount=convertView.findViewById(R.id.tvCount);
            holder.moreImage=convertView.findViewById(R.id.moreImageView);
            holder.iconImage=convertView.findViewById(R.id.imageView);
            holder.rootCard=convertView.findViewById(R.id.listGroupRootLayout);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolderForGroup) convertView.getTag();
        }

        // Background, margins and colors are all reapplied per bind so recycled group rows take
        // the current theme values.
        holder.rootCard.setCardBackgroundColor(Themes.EXPANDABLE_LIST_BACKGROUND_COLOR);

        // Each text view gets its own LayoutParams object with its own left margin.
        // The pixel values come from getPx(5) and getPx(20).
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(LoadStaticFields.getPx(5,context),0,0,0);
        holder.tvHeader.setLayoutParams(layoutParams);
        layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(LoadStaticFields.getPx(20,context),0,0,0);
        holder.tvCount.setLayoutParams(layoutParams);
        holder.tvHeader.setText(headings.get(groupPosition));
        int count;
        // The count label is chosen by size, for example 0 gives "No Songs", 1 gives "1 Song" and
        // 7 gives "7 Songs".
        if((count=headingContents.get(headings.get(groupPosition)).size())==0){
            holder.tvCount.setText("No Songs");
        }else if(count==1){
            holder.tvCount.setText("1 Song");
        }else{
            holder.tvCount.setText(count+" Songs");
        }
        holder.tvHeader.setTextColor(Themes.EXPANDABLE_LIST_TITLE_COLOR);
        int imageRes;
        // The icon is picked by exact heading text. These strings must match the headings the
        // caller builds; any other heading, such as "Earlier", falls to the history icon.
        switch(headings.get(groupPosition)){
            case "Today":
                imageRes=R.drawable.ic_add_to_favorites;
                break;
            case "Yesterday":
                imageRes=R.drawable.ic_favorites;
                break;
            case "This Week":
                imageRes=R.drawable.ic_music_library;
                break;
            case "This Month":
                imageRes=R.drawable.ic_music_storage;
                break;
            default:
                imageRes=R.drawable.ic_history;
        }
        holder.iconImage.setImageResource(imageRes);
        holder.iconImage.setColorFilter(Themes.EXPANDABLE_LIST_ICON_COLOR_FILTER);
        final ImageView moreImage=holder.moreImage;
        // The group menu appears only for a non-empty group. For an empty group the image is
        // cleared and the listener removed, so a recycled row cannot keep the menu of a group it
        // showed before.
        if(headingContents.get(headings.get(groupPosition)).size()>0){
            moreImage.setImageResource(R.drawable.ic_menu);
            moreImage.setColorFilter(Themes.EXPANDABLE_LIST_ICON_COLOR_FILTER);
            moreImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Item ids 0 to 3 here match the switch below, the same pairing rule as in the
                    // child menu.
                    PopupMenu popupMenu=new PopupMenu(new ContextThemeWrapper(v.getContext(),Themes.LIST_POPUP_STYLE),v);
                    Menu menu=popupMenu.getMenu();
                    menu.add(Menu.NONE,0,Menu.NONE,"Play");
                    menu.add(Menu.NONE,1,Menu.NONE,"Add To Play List");
                    menu.add(Menu.NONE,2,Menu.NONE,"Add To Favorites");
                    menu.add(Menu.NONE,3,Menu.NONE,"Share");
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The group's paths are copied into an array for the calls that take
                            // `String[]`; a group of 3 songs gives an array of length 3.
                            final List<String> paths=headingContents.get(headings.get(groupPosition));
                            final String[] path=new String[paths.size()];
                            for(int i=0;i<paths.size();i++){
                                path[i]=paths.get(i);
                            }
                            Intent intent;
                            Bundle bundle;
                            switch(item.getItemId()){
                                case 0:
                                    intent=new Intent(v.getContext(),MusicPlayerService.class);
                                    bundle=new Bundle();
                                    bundle.putBoolean("isCommand",false);
                                    bundle.putBoolean("playNow",true);
                                    // The casts succeed only when the maps hold `ArrayList`
                                    // instances, as the lists built by the grouping activity are.
                                    // Play starts the service with the whole group from position
                                    // 0.
                                    bundle.putStringArrayList("playList",(ArrayList<String>) headingContents.get(headings.get(groupPosition)));
                                    bundle.putStringArrayList("playListTitles",(ArrayList<String>)titleMap.get(headings.get(groupPosition)));
                                    bundle.putInt("startPosition",0);
                                    intent.putExtra("args",bundle);
                                    v.getContext().startService(intent);
                                    break;
                                case 1:
                                    LoadStaticFields.addToPlayListInDatabase(path, v.getContext());
                                    break;
                                case 2:
                                    LoadStaticFields.addToFavorites(v.getRootView(),path,v.getContext()).show();
                                    break;
                                case 3:
                                    // Share passes the group's list itself, with the adapter's
                                    // stored context.
                                    LoadStaticFields.shareSongs(paths,context);
                                    break;
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }else{
            moreImage.setImageBitmap(null);
            moreImage.setOnClickListener(null);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are plain positions and do not follow an item when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports itself as selectable.
        return true;
    }




}
