package com.sollevel.malith.naginimusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.media.audiofx.EnvironmentalReverb;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundJobsTest.ShadowReverb.class)
public class SoundJobsTest {

    /** A device answers a reverb level it was never given with 0, in the size that level has. */
    @Implements(EnvironmentalReverb.class)
    public static class ShadowReverb extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            int p = param.order(ByteOrder.nativeOrder()).getInt(0);
            return Optional.of(ByteBuffer.wrap(new byte[p == 2 || p == 5 || p == 7 ? 4 : 2]));
        }
    }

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
        System.out.println("next " + intent);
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

    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        MainActivity main = TestApp.start();
        System.out.println("start took " + (System.currentTimeMillis() - t0));
        drawer(main, "New Recipe");
        RecipeCreatingActivity creator = follow(main, RecipeCreatingActivity.class);
        EditText name = creator.findViewById(R.id.recipeNameEditText);
        System.out.println("name " + name);
        name.setText("Mix");
        creator.findViewById(R.id.button2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d);
        ((EditText) d.findViewById(R.id.setAllEditText)).setText("100");
        d.findViewById(R.id.setAllButton).performClick();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        creator.findViewById(R.id.createRecipeButton).performClick();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " finished " + creator.isFinishing());
        SharedPreferences p = creator.getSharedPreferences(creator.getPackageName() + "recipe_Mix", 0);
        System.out.println("prefs " + p.getAll());
        System.out.println("list " + creator.getSharedPreferences(creator.getPackageName() + "recipes", 0).getAll());
        drawer(main, "Mix");
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView lv = ((AlertDialog) choice).getListView();
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        RecipePlayerActivity player = follow(main, RecipePlayerActivity.class);
        settle();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " finished " + player.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("service " + service + " " + (service == null ? "" : service.getBundleExtra("args")));
        Robolectric.buildService(MusicPlayerService.class, service).create().startCommand(0, 1);
        settle();
        System.out.println("status " + MusicPlayerService.playerStatus + " eq " + MusicPlayerService.equalizer + " bass " + MusicPlayerService.bassBoost + " rev " + MusicPlayerService.reverb + " custom " + MusicPlayerService.customEqualizer);
        System.out.println("effects " + org.robolectric.shadows.ShadowAudioEffect.getAudioEffects());
        Equalizer eq = MusicPlayerService.equalizer;
        System.out.println("bands " + eq.getNumberOfBands() + " presets " + eq.getNumberOfPresets() + " range " + java.util.Arrays.toString(eq.getBandLevelRange()) + " enabled " + eq.getEnabled());
        drawer(main, "Equalizer");
        MyEqualizerActivity e = follow(main, MyEqualizerActivity.class);
        System.out.println("status " + MusicPlayerService.playerStatus + " playing " + MusicPlayerService.mediaPlayer.isPlaying() + " rev " + MusicPlayerService.reverb.getRoomLevel());
        System.out.println("eq finishing " + e.isFinishing() + " toast " + ShadowToast.getTextOfLatestToast() + " presets " + MyEqualizerActivity.presetNames);
    }
}
