package com.sollevel.malith.naginimusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GateAndScreensJobsTest {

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

    private static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("next " + intent + " " + (intent == null ? "" : intent.getExtras()));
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

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) return "none";
        TextView m = d.findViewById(android.R.id.message);
        return d + " showing=" + d.isShowing() + " msg=" + (m == null ? null : m.getText());
    }

    @After
    public void basic() {
        StatusInteractor.setStatus(RuntimeEnvironment.getApplication(), 0);
    }

    @Test
    public void explore53() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        StatusInteractor.setStatus(c, 1);
        c.getSharedPreferences(c.getPackageName() + "pc", 0).edit().putBoolean("ica", true).putString("json", "{\"productId\":\"x\"}").putString("sig", "s").commit();
        c.getSharedPreferences(c.getPackageName() + "mainSettings", 0).edit().putBoolean("detectHeadsetFourthClick", true).putInt("minDuration", 5).commit();
        MainActivity main = TestApp.start();
        settle();
        System.out.println("pro " + StatusInteractor.isPro(c) + " toast " + ShadowToast.getTextOfLatestToast() + " pc " + c.getSharedPreferences(c.getPackageName() + "pc", 0).getAll()
            + " main " + c.getSharedPreferences(c.getPackageName() + "mainSettings", 0).getAll());
        drawer(main, "Buy Full Version");
    }

    @Test
    public void exploreScreens() throws Exception {
        MainActivity main = TestApp.start();
        drawer(main, "Themes");
        ThemeSelectionActivity t = follow(main, ThemeSelectionActivity.class);
        android.widget.ListView lv = t.findViewById(R.id.main_listView);
        System.out.println("themes " + lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(1);
        System.out.println("pref " + c().getSharedPreferences(c().getPackageName() + "mainSettings", 0).getAll() + " should " + main.shouldSetTheme + " sb " + Integer.toHexString(Themes.STATUS_BAR_COLOR));
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        settle();
        System.out.println("main after " + LoadStaticFields.mainActivity + " was " + main + " color " + Integer.toHexString(LoadStaticFields.mainActivity.getWindow().getStatusBarColor()));
        drawer(LoadStaticFields.mainActivity, "Tutorial");
        TutorialActivity tu = follow(LoadStaticFields.mainActivity, TutorialActivity.class);
        androidx.viewpager.widget.ViewPager vp = tu.findViewById(R.id.viewPagerHelpTips);
        System.out.println("pages " + vp.getAdapter().getCount() + " cur " + vp.getCurrentItem());
        drawer(LoadStaticFields.mainActivity, "About");
        AboutPlayerActivity ab = follow(LoadStaticFields.mainActivity, AboutPlayerActivity.class);
        ab.findViewById(R.id.facebook_link).performClick();
        System.out.println("fb " + shadowOf(ab).getNextStartedActivity());
        ab.findViewById(R.id.jAudioTaggerLink).performClick();
        System.out.println("dlg " + ShadowDialog.getLatestDialog());
        System.out.println("version " + ((TextView) ab.findViewById(R.id.version_code)).getText());
        new PlayListZipActivity.SaveZip(c(), androidx.documentfile.provider.DocumentFile.fromFile(new java.io.File("/nonexistent")), "Favorites", null).run();
        android.app.NotificationManager nm = (android.app.NotificationManager) c().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(245);
        System.out.println("notif " + n);
        Intent err = shadowOf(n.contentIntent).getSavedIntent();
        ErrorDisplayingActivity e = Robolectric.buildActivity(ErrorDisplayingActivity.class, err).setup().get();
        System.out.println("err " + ((TextView) e.findViewById(R.id.stackTraceContent)).getText());
    }

    private static Context c() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void explore0() throws Exception {
        MainActivity main = TestApp.start();
        System.out.println("pro " + StatusInteractor.isPro(main));
        drawer(main, "Settings");
        MainSettingsActivity s = follow(main, MainSettingsActivity.class);
        ((SwitchCompat) s.findViewById(R.id.settingsDetectFourthClick)).performClick();
        System.out.println("finishing " + s.isFinishing());
        AdNotifyActivity gate = follow(s, AdNotifyActivity.class);
        System.out.println("title " + ((TextView) gate.findViewById(R.id.title)).getText());
        gate.findViewById(R.id.ad_button).performClick();
        settle();
        System.out.println("after ad: finishing " + gate.isFinishing() + " toast " + ShadowToast.getTextOfLatestToast() + " scan " + gate.findViewById(R.id.artist_scan_title));
        gate.findViewById(R.id.buy_button);
        AdNotifyActivity gate2 = Robolectric.buildActivity(AdNotifyActivity.class, new Intent(main, AdNotifyActivity.class).putExtra("action", "durationFilter")).setup().get();
        gate2.findViewById(R.id.buy_button).performClick();
        System.out.println("buy dialog " + dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        System.out.println("after buy " + dialogText());
        drawer(main, "Buy Full Version");
        settle();
        System.out.println("main buy " + dialogText());
        drawer(main, "Hide Ads For A Day");
        settle();
        System.out.println("hide ads " + dialogText());
    }
}
