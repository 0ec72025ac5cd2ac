package com.sollevel.malith.naginimusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    @After
    public void tearDown() {
        MyDataBaseHelper.closeConnections();
    }

    private static void drawer(MainActivity main, String title) {
        MenuBuilder menu = (MenuBuilder) ((NavigationView) main.findViewById(R.id.mainNavigationView)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++) {
                MenuItem item = menu.getItem(i).getSubMenu().getItem(j);
                if (item.getTitle().toString().equals(title)) {
                    menu.performItemAction(item, 0);
                    return;
                }
            }
        throw new AssertionError("no drawer item " + title);
    }

    private static <T extends Activity> T follow(Class<T> cls) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            TestApp.idle();
            Thread.sleep(30);
        }
    }

    /** Clicks the item of the popup menu shown last (androidx PopupMenu shows a ListView in its own window). */
    @SuppressWarnings("unchecked")
    private static void popup(String title) throws Exception {
        Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> views = (List<View>) f.get(WindowManagerGlobal.getInstance());
        ListView list = find(views.get(views.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        throw new AssertionError("no popup item " + title);
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> songs(String playList) {
        return Arrays.asList(LoadStaticFields.getSongsInPlayList(RuntimeEnvironment.getApplication(), playList, false));
    }

    /** Drawer playlist -> the dialog's menu -> option; returns the dialog. */
    private static AlertDialog playList(MainActivity main, String name, String option) throws Exception {
        drawer(main, name);
        settle();
        AlertDialog dialog = (AlertDialog) LoadStaticFields.playListViewDialog;
        if (option != null) {
            find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
            popup(option);
        }
        return dialog;
    }

    /** A new playlist made in AddTrackToPlaylistActivity (reached as the song menus reach it) holding paths. */
    private static AddTrackToPlaylistActivity newPlayList(MainActivity main, String name, String... paths) throws Exception {
        LoadStaticFields.addToPlayListInDatabase(paths, main);
        AddTrackToPlaylistActivity add = follow(AddTrackToPlaylistActivity.class);
        add.findViewById(R.id.create_play_list_fab).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ListView lists = add.findViewById(R.id.lv);
        for (int i = 0; i < lists.getAdapter().getCount(); i++)
            if (lists.getAdapter().getItem(i).equals(name)) lists.performItemClick(null, i, i);
        settle();
        return add;
    }

    private static MainActivity startWithRoadTrip() throws Exception {
        MainActivity main = TestApp.start();
        newPlayList(main, "Road Trip", LoadStaticFields.songs.subList(0, 3).toArray(new String[0]));
        return main;
    }

    /** Follows the premium screen: unpaid it ends at AdNotifyActivity, paid it runs the action. */
    private static <T extends Activity> T gated(Class<T> cls, String adTitle) throws Exception {
        follow(cls);
        AdNotifyActivity ad = follow(AdNotifyActivity.class);
        if (!StatusInteractor.isPro(ad)) {
            assertEquals(adTitle, ((TextView) ad.findViewById(R.id.title)).getText().toString());
            return null;
        }
        return follow(cls);
    }

    @Test
    public void job29CreatesAPlaylistAndAddsSongs() throws Exception {
        MainActivity main = TestApp.start();
        List<String> all = LoadStaticFields.songs;
        ListView list = find(main.getWindow().getDecorView(), ListView.class);
        LoadStaticFields.listAdapter.getView(0, null, list).findViewById(R.id.listViewAlbumArt).performClick();
        popup("Add To Play List");
        AddTrackToPlaylistActivity add = follow(AddTrackToPlaylistActivity.class);
        add.findViewById(R.id.create_play_list_fab).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = find(d.getWindow().getDecorView(), EditText.class);
        name.setText("My Favorites");
        assertEquals("Invalid Name", name.getError().toString());
        name.setText("Road/Trip");
        assertEquals("Invalid Characters", name.getError().toString());
        name.setText("Road Trip");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ((ListView) add.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        settle();
        assertEquals("1 track  was added", toast());

        playList(main, "Road Trip", "Add Songs");
        SongSelectionActivity selection = follow(SongSelectionActivity.class);
        RecyclerView rows = selection.findViewById(R.id.main_listView);
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 480);
        rows.getChildAt(1).performClick();
        rows.getChildAt(2).performClick();
        selection.findViewById(R.id.fab).performClick();
        settle();
        assertEquals("Songs were added to Road Trip", toast());
        assertEquals(all.subList(0, 3), songs("Road Trip"));
    }

    @Test
    public void job30PlaysAndEditsAPlaylistFromItsView() throws Exception {
        MainActivity main = TestApp.start();
        playList(main, "My Favorites", null);
        assertEquals("No Tracks !", toast());
        main = startWithRoadTrip();
        List<String> all = LoadStaticFields.songs;
        AlertDialog dialog = playList(main, "Road Trip", null);
        ListView rows = find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(3, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, 1);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MusicPlayerService.class, play).create().startCommand(0, 1);
        settle();
        assertEquals(all.subList(0, 3), MusicPlayerService.playList);
        assertEquals(1, MusicPlayerService.playingPosition);

        dialog = playList(main, "Road Trip", null);
        rows = find(dialog.getWindow().getDecorView(), ListView.class);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.popup_image).performClick();
        popup("Remove");
        assertEquals("Song Removed !", toast());
        Thread.sleep(200);
        assertEquals(all.subList(1, 3), songs("Road Trip"));
    }

    @Test
    public void job31ReordersAndRemovesSongs() throws Exception {
        MainActivity main = startWithRoadTrip();
        List<String> all = LoadStaticFields.songs;
        playList(main, "Road Trip", "Re-arrange");
        gated(PlayListReOrderActivity.class, "Re-arrange playlist - Premium Feature");
        StatusInteractor.setStatus(main, 1);
        playList(main, "Most Played", "Re-arrange");
        follow(PlayListReOrderActivity.class);
        assertEquals("The order of this playlist cannot be changed", toast());

        playList(main, "Road Trip", "Re-arrange");
        PlayListReOrderActivity reorder = gated(PlayListReOrderActivity.class, null);
        RecyclerView rows = reorder.findViewById(R.id.listView);
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 480);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field(rows.getItemDecorationAt(0), "mCallback");
        callback.onMove(rows, rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(0));
        callback.onSwiped(rows.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT);
        reorder.findViewById(R.id.doneButton).performClick();
        settle();
        assertEquals("Re ordered", toast());
        assertEquals(Arrays.asList(all.get(2), all.get(1)), songs("Road Trip"));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void explore() throws Exception {
    }
}
