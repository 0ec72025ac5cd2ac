package com.sollevel.malith.naginimusic;

import android.content.Intent;
import android.view.View;
import android.widget.*;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    @Before
    public void reset() {
        LoadStaticFields.status = 0;
        LoadStaticFields.nullifyFields();
        LoadStaticFields.lastViewPagerPosition = 0;
    }

    @After
    public void tearDown() {
        NewSongFinder.getInstance().exitTimers();
        NewSongFinder.getInstance().unregisterObserver(RuntimeEnvironment.getApplication());
        MyDataBaseHelper.closeConnections();
    }

    static ViewPagerFragment page(MainActivity main, int tab) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        TestApp.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ViewPagerFragment && f.isResumed() && ((ViewPagerFragment) f).view.equals(new String[]{"allSongs","artists","albums","genre","directories"}[tab])) return (ViewPagerFragment) f;
        return null;
    }

    static View row(AdapterView<?> list, int pos) {
        View v = list.getChildAt(pos);
        return v != null ? v : list.getAdapter().getView(pos, null, list);
    }

    /** Clicks the item with this title in the popup menu the program just showed. */
    static void pick(String title) {
        android.widget.PopupWindow w = org.robolectric.shadows.ShadowApplication.getInstance().getLatestPopupWindow();
        ListView menu = find(w.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals(title)) { menu.performItemClick(row(menu, i), i, i); return; }
        throw new AssertionError("no menu item " + title);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    static String toast() { return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString(); }

    @Test
    public void explore2() throws Exception {
        MainActivity main = TestApp.start();
        ViewPagerFragment all = page(main, 0);
        ListView list = all.simpleListView;
        System.out.println("rows " + list.getCount() + " children " + list.getChildCount());
        View r = row(list, 1);
        r.findViewById(R.id.listViewAlbumArt).performClick();
        pick("Details");
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("details " + next + " " + next.getExtras());
        SongDetailsActivity d = Robolectric.buildActivity(SongDetailsActivity.class, next).setup().get();
        for (int i = 0; i < 20; i++) { TestApp.idle(); Thread.sleep(50); }
        for (int id : new int[]{R.id.title, R.id.artist, R.id.album, R.id.genre, R.id.year, R.id.duration, R.id.trackNumber, R.id.discNumber, R.id.dateModified, R.id.path})
            System.out.println(" f " + ((TextView) d.findViewById(id)).getText());
        GridView g = d.findViewById(R.id.gridView);
        for (int i = 0; i < g.getCount(); i++) { View c = row(g, i); System.out.println(" fi " + ((TextView) c.findViewById(R.id.fileInfoName)).getText() + " " + ((TextView) c.findViewById(R.id.fileInfoValue)).getText()); }
        d.findViewById(R.id.album).performClick();
        System.out.println("album click -> " + shadowOf(d).getNextStartedActivity());

        row(list, 1).findViewById(R.id.listViewAlbumArt).performClick();
        pick("Search On...");
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        GridView sg = dlg.findViewById(R.id.playList_dialog_grid_view);
        sg.performItemClick(row(sg, 0), 0, 0);
        System.out.println("search -> " + shadowOf(main).getNextStartedActivity());

        row(list, 1).findViewById(R.id.listViewAlbumArt).performClick();
        pick("Share");
        System.out.println("share -> " + shadowOf(main).getNextStartedActivity());

        row(list, 1).findViewById(R.id.listViewAlbumArt).performClick();
        pick("Add To Favourites");
        TestApp.idle();
        System.out.println("fav playlist " + java.util.Arrays.toString(LoadStaticFields.getSongsInPlayList(main, "My Favorites", false)));

        row(list, 1).findViewById(R.id.listViewAlbumArt).performClick();
        pick("Set As Ringtone");
        androidx.appcompat.app.AlertDialog ad = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ad.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        System.out.println("ringtone -> " + shadowOf(main).getNextStartedActivity() + " toast " + toast());
    }

    @Test
    public void explore_() throws Exception {
        MainActivity main = TestApp.start();
        ViewPagerFragment artists = page(main, 1);
        System.out.println("artists grid " + artists.gridView + " count " + artists.gridView.getCount() + " children " + artists.gridView.getChildCount());
        artists.gridView.performItemClick(row(artists.gridView, 0), 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("next " + next + " " + next.getExtras());
        SongListDisplayActivity sld = Robolectric.buildActivity(SongListDisplayActivity.class, next).setup().get();
        System.out.println("title " + ((TextView) sld.findViewById(R.id.title)).getText());
        GridView grid = sld.findViewById(R.id.grid);
        System.out.println("grid " + grid.getCount());
        for (int i = 0; i < grid.getCount(); i++) System.out.println(" g " + grid.getAdapter().getItem(i));
        grid.performItemClick(row(grid, 1), 1, 1);
        TestApp.idle();
        ListView lv = sld.findViewById(R.id.song_list);
        System.out.println("list " + lv + " " + (lv == null ? -1 : lv.getCount()));
        if (lv != null) for (int i = 0; i < lv.getCount(); i++) System.out.println(" s " + lv.getAdapter().getItem(i));

        ViewPagerFragment dirs = page(main, 4);
        System.out.println("dirs " + dirs.expandableListView.getCount());
        ViewPagerFragment albums = page(main, 2);
        albums.gridView.performItemClick(row(albums.gridView, 1), 1, 1);
        next = shadowOf(main).getNextStartedActivity();
        sld = Robolectric.buildActivity(SongListDisplayActivity.class, next).setup().get();
        System.out.println("title " + ((TextView) sld.findViewById(R.id.title)).getText());
        lv = sld.findViewById(R.id.song_list);
        System.out.println("album list " + (lv == null ? -1 : lv.getCount()));

        // search
        SearchView sv = (SearchView) LoadStaticFields.itemForSearch.getActionView();
        LoadStaticFields.itemForSearch.expandActionView();
        sv.setQuery("b", false);
        for (int i = 0; i < 10; i++) { TestApp.idle(); Thread.sleep(50); }
        androidx.cursoradapter.widget.CursorAdapter ca = sv.getSuggestionsAdapter();
        System.out.println("suggestions " + ca.getCount());
        android.database.Cursor c = ca.getCursor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) System.out.println(" r " + c.getString(1) + " " + c.getInt(3));
    }
}
