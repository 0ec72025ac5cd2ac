/*
 * Prints, rather than asserts, what the launched program shows. The output covers the started
 * activity's component, label and target SDK, then its window's view tree with resource ids and
 * non-empty texts, then each ViewPager page visited in turn with its fragment's views.
 */
package com.sollevel.malith.naginimusic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.sollevel.malith.naginimusic.TestApp.find;

/**
 * Starts the program as a home screen would: a few tagged songs on the device's storage, the
 * manifest's LAUNCHER activity through create, start and resume, then its screen and each tab
 * printed with ids and texts. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // TestApp.start returns the running launcher activity; its label is loaded through the
        // package manager.
        Activity activity = TestApp.start();
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo info = context.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        System.out.println("Started " + activity.getComponentName().flattenToShortString() + " (label \""
                + info.loadLabel(context.getPackageManager()) + "\", targetSdk " + context.getApplicationInfo().targetSdkVersion + ")");
        View root = activity.getWindow().getDecorView();
        print(root, "  ", true);
        ViewPager pager = find(root, ViewPager.class);
        // Without a pager only the window is printed.
        if (pager == null) return;
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // The pager jumps without animation and the test idles so the page's fragment exists.
            // instantiateItem then hands back the fragment for that page.
            pager.setCurrentItem(page, false);
            TestApp.idle();
            Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            System.out.println("Tab " + page + " \"" + pager.getAdapter().getPageTitle(page) + "\":");
            if (fragment.getView() != null) print(fragment.getView(), "  ", false);
        }
    }

    private static void print(View view, String indent, boolean skipPager) {
        if (view.getVisibility() == View.GONE) return;
        // Only ids above 0xffffff are named: resource ids carry a package byte in those high bits,
        // while View.generateViewId stays below them and NO_ID (-1) fails the test.
        String id = view.getId() > 0xffffff ? "#" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // With skipPager the window dump stops at the pager, so each page prints once under its
        // own tab heading.
        if (skipPager && view instanceof ViewPager) return;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ", skipPager);
    }
}
