/*
 * Drives the app under Robolectric as a user would: the test songs are put on the device, the
 * activity the manifest names as launcher is built and set up, and the main looper is pumped until
 * LoadStaticFields.status becomes 1. Later steps act on the returned MainActivity, with idle()
 * between them to run work posted to the main thread.
 */
package com.sollevel.malith.naginimusic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the program from the manifest's launcher with the test music on the device. */
public class TestApp {

    public static MainActivity start() throws Exception {
        // Written before the activity is built so that the files are on the device when it starts.
        TestMusic.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher is read from the package manager, so the manifest's entry point is what
        // gets tested; the cast below throws ClassCastException if it is not MainActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // Waits at most 200 rounds of 50 ms (about 10 s) for status 1, and then goes on without
        // failing.
        for (int i = 0; i < 200 && LoadStaticFields.status != 1; i++) {
            idle();
            Thread.sleep(50);
        }
        // Ten more rounds (about 200 ms) let work posted after status turns 1 run before the
        // caller looks at the screen.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(20);
        }
        return activity;
    }

    /** Taps the entry of MainActivity's navigation drawer that has this title. */
    public static void drawer(MainActivity main, String title) {
        MenuBuilder menu = (MenuBuilder) ((NavigationView) main.findViewById(R.id.mainNavigationView)).getMenu();
        // Only second-level items are searched, so every top-level entry is taken to be a group
        // with a submenu.
        for (int i = 0; i < menu.size(); i++)
            for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++) {
                MenuItem item = menu.getItem(i).getSubMenu().getItem(j);
                if (item.getTitle().toString().equals(title)) {
                    // Goes through the menu's callbacks as a tap would, so the drawer's
                    // item-selected listener runs.
                    menu.performItemAction(item, 0);
                    return;
                }
            }
        throw new AssertionError("no drawer item " + title);
    }

    /** The first view of this type in the tree, depth first. */
    public static <T extends View> T find(View v, Class<T> type) {
        // The view itself is tested before its children, and children are tried in index order, so
        // the first pre-order match wins; null when there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        // Runs only what is already queued and due. Work from background threads is seen only once
        // they have posted it, which the sleeps in start() leave time for.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
