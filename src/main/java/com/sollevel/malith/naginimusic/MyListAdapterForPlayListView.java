/*
 * Builds the rows of a playlist's song list. Each row shows a title, an artist, a check mark from
 * a per-position selection map, an equalizer icon when the song path has a saved custom preset, a
 * bookmark icon, and a popup menu of song actions. Titles, paths and artists are three parallel
 * lists read by the same position, so they must keep the same length and order. Preset status is
 * loaded on a background thread into a static map, and getView reads it through hasEqPreset.
 * Removing a song starts a Remover thread for the stored deletes, then drops that position from
 * the lists and refreshes.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

class MyListAdapterForPlayListView extends ArrayAdapter<String> {

	Context c;
	private List<String> items;
	private List<String> itemPaths;
	private List<String> artists;
	/**
	 * Maps row position to checked state. getView unboxes the entry, so every shown position needs
	 * a key; the constructor and resetSelection fill 0 to size-1 with false.
	 */
	private HashMap<Integer,Boolean> isSelected;
	final String playListName;
	final String playListTableName;
	final boolean shouldLimit;
	/**
	 * Static, so it is shared by every adapter instance, and each new adapter replaces it with an
	 * empty map.
	 */
	static HashMap<String,Boolean> eqStatus;
	MyListAdapterForPlayListView(Context c, List<String> items, List<String> itemPaths,List<String> artists,String playListName,boolean shouldLimit) {
		super(c, -1, items);
		this.c=c;
		this.items = items;
		this.itemPaths=itemPaths;
		isSelected=new HashMap<>();
		// One unchecked entry per path; for example, 4 paths give keys 0 to 3.
		for(int i=0;i< this.itemPaths.size();i++){
			isSelected.put(i,false);
		}
		this.artists=artists;
		this.playListName=playListName;
		// Table name derived from the playlist name; the Remover deletes from this table.
		this.playListTableName= LoadStaticFields.getTableName(playListName);
		this.shouldLimit=shouldLimit;
		updateEqStatus();
	}

	// Marks every song path that has a saved custom equalizer preset, refreshing the list as they load
	 private void updateEqStatus(){
		eqStatus=new HashMap<>();
		// Local reference, so the worker thread keeps filling this map even if a later adapter
		// replaces eqStatus; hasEqPreset locks on the same map object.
		final HashMap<String,Boolean> status=eqStatus;
		// Refreshes go through this handler instead of calling notifyDataSetChanged from the
		// worker thread.
		final CommonStaticHandler handler =new CommonStaticHandler(new CommonStaticHandlerMethod() {
			@Override
			public void runMethod() {
				notifyDataSetChanged();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every key in this preferences file counts as a path with a preset; getView
				// matches keys against itemPaths.
				SharedPreferences customEq = c.getSharedPreferences(c.getPackageName() + "customEqPresets", Context.MODE_PRIVATE);
				Set<String> keys = customEq.getAll().keySet();
				for (String key : keys) {
					synchronized (status) {
						status.put(key, true);
					}
					try {
						// One refresh message per key, so 5 saved presets trigger 5 redraws as
						// they load.
						handler.obtainMessage().sendToTarget();
					} catch (Throwable e) {
						Log.e("eqNotifyError", "" + e);
					}
				}
			}
		}).start();
	}
	/**
	 * Returns false until the first adapter has created the map, so rows then show no equalizer
	 * icon.
	 */
	private static boolean hasEqPreset(String path){
		HashMap<String,Boolean> status=eqStatus;
		if(status==null){
			return false;
		}
		synchronized (status) {
			return status.containsKey(path);
		}
	}
	void setSelected(int position){
		isSelected.remove(position);
		isSelected.put(position,true);
		this.notifyDataSetChanged();
	}
	void removeSelection(int position){
		isSelected.remove(position);
		isSelected.put(position,false);
		this.notifyDataSetChanged();
	}
	/**
	 * Rebuilds from the current itemPaths size, so the map keeps up after the lists shrink.
	 */
	void resetSelection(){
		isSelected.clear();
		for(int i=0;i< itemPaths.size();i++){
			isSelected.put(i,false);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			// A new row layout is inflated only when there is no recycled view; recycled rows have
			// every icon and listener set again below.
			convertView = ((LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_song, parent, false);
		}
		ImageView selectedImage=convertView.findViewById(R.id.selected_image);
		// Unboxing a missing entry here would throw, which is why isSelected needs a key for each
		// position.
		if(isSelected.get(position)){
			selectedImage.setImageResource(R.drawable.ic_checked);
		}else {
			selectedImage.setImageResource(R.drawable.ic_unchecked);
		}
		selectedImage.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);
		final ImageView customEqStatus=convertView.findViewById(R.id.customEqStatus);
		if(hasEqPreset(itemPaths.get(position))){
			customEqStatus.setImageResource(R.drawable.ic_eq_pink);
			customEqStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clears the icon right away; removing the stored preset is left to
					// LoadStaticFields.
					customEqStatus.setImageBitmap(null);
					LoadStaticFields.notifyCustomEqRemoval(itemPaths.get(position),getContext());
				}
			});
		}else {
			customEqStatus.setImageBitmap(null);
			customEqStatus.setOnClickListener(null);
		}
		ImageView bookMarkStatus=convertView.findViewById(R.id.bookMarkStatus);
		// The bookmark map may not be loaded yet, so null means no bookmark icon.
		if(LoadStaticFields.bookMarkMap!=null&&LoadStaticFields.bookMarkMap.containsKey(itemPaths.get(position))){
			bookMarkStatus.setVisibility(View.VISIBLE);
			bookMarkStatus.setImageResource(R.drawable.ic_bookmark);
			bookMarkStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LoadStaticFields.setBookmark(c,itemPaths.get(position));
				}
			});
		}else {
			bookMarkStatus.setVisibility(View.GONE);
		}
		TextView title=convertView.findViewById(R.id.songNameTV);
		title.setText(items.get(position));
		// The playing song's row gets the accent colour. playList is indexed with playingPosition
		// only when playerStatus is not 0.
		if(MusicPlayerService.playerStatus!=0) {
			if (MusicPlayerService.playList.get(MusicPlayerService.playingPosition).equals(itemPaths.get(position))) {
				title.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
			} else {
				title.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
			}
		}else {
			title.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);
		}

		TextView artist=convertView.findViewById(R.id.albumArtistTV);
		artist.setText(artists.get(position));
		ImageView popupImage=convertView.findViewById(R.id.popup_image);
		popupImage.setColorFilter(Themes.LIST_ICON_COLOR_FILTER);
		// In playlist multi-select mode the row shows no menu icon.
		if(!LoadStaticFields.isPlayListInMultiSelect){
				popupImage.setImageResource(R.drawable.ic_popup_menu);
				popupImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						PopupMenu popup = new PopupMenu(new ContextThemeWrapper(c,Themes.LIST_POPUP_STYLE), view);
						Menu menu=popup.getMenu();
						// Menu item ids 0 to 9 are the cases of the switch below; the titles are
						// only labels.
						menu.add(0,0,1,"Play");
						menu.add(0,1,1,"Play Next");
						menu.add(0,2,1,"Push Now");
						menu.add(0,3,1,"Add To Now Playing");
						menu.add(0,4,1,"Custom Equalizer");
						menu.add(0,5,1,"Set Bookmarks");
						menu.add(0,6,1,"Share");
						menu.add(0,7,1,"Set As Ringtone");
						menu.add(0,8,1,"Details");
						menu.add(0,9,1,"Remove");
							popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								switch (menuItem.getItemId()){
									case 0:
										// Starts the player service with a one-song playlist made
										// of this row's path and title, starting at index 0.
										Intent playIntent = new Intent(getContext(), MusicPlayerService.class);
										Bundle bdl = new Bundle();
										bdl.putBoolean("isCommand", false);
										bdl.putBoolean("playNow", true);
										ArrayList<String> plsF = new ArrayList<>();
										ArrayList<String> plsT = new ArrayList<>();
										plsF.add(itemPaths.get(position));
										plsT.add(items.get(position));
										bdl.putStringArrayList("playList", plsF);
										bdl.putStringArrayList("playListTitles", plsT);
										bdl.putInt("startPosition", 0);
										playIntent.putExtra("args", bdl);
										getContext().startService(playIntent);
										break;
									case 1:
										LoadStaticFields.playNext(itemPaths.get(position), getContext()).show();
										break;
									case 2:
										LoadStaticFields.pushSong(itemPaths.get(position),view.getContext());
										break;
									case 3:
										LoadStaticFields.addToPlayList(getContext(), view, new String[]{itemPaths.get(position)}).show();
										break;
									case 4:
										List<String> pathList=new ArrayList<>();
										pathList.add(itemPaths.get(position));
										Bundle bundle=new Bundle();
										bundle.putString("playListName",playListName);
										bundle.putBoolean("shouldLimit",shouldLimit);
										// Opens the custom equalizer screen for this one path,
										// passing the playlist name and shouldLimit in a bundle.
										c.startActivity(new Intent(c, CustomEqActivity.class)
												.putExtra("paths",(ArrayList<String>) pathList)
												.putExtra("callMethod",true)
												.putExtra("methodParams",bundle));
										break;
									case 5:
										LoadStaticFields.setBookmark(c,itemPaths.get(position));
										break;
									case 6:
										List<String> paths=new ArrayList<>();
										paths.add(itemPaths.get(position));
										LoadStaticFields.shareSongs(paths,getContext());
										break;
									case 7:
										final String path=itemPaths.get(position);
										// Asks for confirmation before the song becomes the
										// ringtone.
										AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(getContext(),Themes.ALERT_DIALOG_STYLE));
										builder.setMessage("Are you sure to set this as ringtone?");
										builder.setPositiveButton("Set Ringtone", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												// The URI is made before the permission check, so it
												// is also made when the method returns early.
												Uri newUri=LoadStaticFields.getNewUriForRingtone(path,getContext());
												try {
													// From API 23 on, writing system settings needs the
													// user's grant. Without it, the settings screen
													// opens, a toast is shown and nothing is set; below
													// API 23 the ringtone is set directly.
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
														if (Settings.System.canWrite(getContext())) {
															Log.e("settings", "canWrite");

														} else {
															// Writing system settings needs the user's permission first
															Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" +getContext().getPackageName()));
															getContext().startActivity(intent);
															LoadStaticFields.getToast(getContext(), Toast.LENGTH_LONG, "Grant Permission And Try Again !", true).show();
															Log.e("Settings", "cant write");
															return;
														}
													}
													LoadStaticFields.setAsRingtone(newUri, getContext());
												}catch (Throwable e){
													Log.e("Error",""+e);
												}
											}
										});
										builder.show();
										break;
									case 8:
										Intent intent=new Intent(getContext(), SongDetailsActivity.class);
										intent.putExtra("path",itemPaths.get(position));
										getContext().startActivity(intent);
										break;
									case 9:
										// Tracks cannot be removed from this playlist; returning
										// true marks the menu click as handled.
										if(playListName.equals("Recently Added")){
											LoadStaticFields.getToast(getContext(),Toast.LENGTH_LONG,"Cannot remove tracks from this playlist",true).show();
											return true;
										}
										// If the playing song is removed from My Favorites, the
										// favorite icon is switched off through message 1 to the
										// favorites handler.
										if(MusicPlayerService.playerStatus==MusicPlayerService.PLAYING&&playListName.equals("My Favorites")&&MusicPlayerService.playList.get(MusicPlayerService.playingPosition).equals(itemPaths.get(position))){
											LoadStaticFields.favoriteImage=R.drawable.ic_favorite_no;
											LoadStaticFields.handlerForFavorites.obtainMessage(1).sendToTarget();
										}
										// The application context is passed so the thread does not
										// hold the row's context.
										new Remover(c.getApplicationContext(),itemPaths.get(position),playListTableName,playListName).start();
										// A size of 1 means this removal empties the playlist, so
										// the dialog closes. For Last Play List, the saved flag is
										// cleared and the navigation drawer is rebuilt.
										if(LoadStaticFields.playListSongPaths.size()==1) {
												LoadStaticFields.playListViewDialog.dismiss();
												if (playListName.equals("Last Play List")) {
													SharedPreferences savedStatus = c.getSharedPreferences(c.getPackageName() + "lastSaveStatus", Context.MODE_PRIVATE);
													SharedPreferences.Editor editor = savedStatus.edit();
													editor.putBoolean("isSaved", false);
													editor.apply();
													if (LoadStaticFields.mainActivity != null) {
														LoadStaticFields.mainActivity.setNavigationDrawer();
													}
												}
										}
										// Removes the same position from the shared path and title
										// lists and from artists so they stay aligned.
										LoadStaticFields.playListSongPaths.remove(position);
										LoadStaticFields.playListSongTitles.remove(position);
										artists.remove(position);
										LoadStaticFields.getToast(c, Toast.LENGTH_SHORT, "Song Removed !", true).show();
										notifyDataSetChanged();
										break;
								}
								return true;
							}
						});
						popup.show();
					}
				});
		}else {
			popupImage.setImageBitmap(null);
		}
		return convertView;
	}

	// Deletes the song from the playlist table and the MediaStore playlist off the UI thread
	private static class Remover extends Thread{
		private Context context;
		private String path;
		private String playlistTableName;
		private String playlistName;
		Remover(Context context,String path,String playlistTableName,String playlistName ){
			this.context=context;
			this.path=path;
			this.playlistTableName=playlistTableName;
			this.playlistName=playlistName;
		}

		@Override
		public void run() {
			try {
				// Deletes every row in this playlist's table whose songPath equals the path.
				// Errors from either delete are logged and not rethrown.
				SQLiteDatabase database = MyDataBaseHelper.getDBHelper(context, "playLists").getWritableDatabase();
				database.delete(playlistTableName,"songPath =?",new String[]{path});
				LoadStaticFields.deleteSongFromMediaStorePlayList(path,playlistName,context);
			}catch (Throwable e){
				Log.e("remover",""+e);
			}
		}
	}
}
