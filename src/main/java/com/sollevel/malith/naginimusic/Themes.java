/*
 * Holds the app's current visual theme as public static values for other code to read: colors,
 * style and drawable resource ids, color filters, drawables and an ad unit id. loadTheme reads the
 * saved theme index once per process and passes it to setTheme. setTheme either fills the fields
 * itself through defaultTheme or hands the work to a per-theme copyTheme class. When the user
 * picks a theme, setTheme also saves the index and flags open screens. Until one of these calls
 * runs, the fields hold their Java defaults (0 or null) or the few initializers below, so
 * loadTheme must run before anything reads them.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.themes.ThemeCrimson;
import com.sollevel.malith.naginimusic.themes.ThemeDark;
import com.sollevel.malith.naginimusic.themes.ThemeHoloGreen;
import com.sollevel.malith.naginimusic.themes.ThemePink;
import com.sollevel.malith.naginimusic.themes.ThemeWhite;

public class Themes {

    /**
     * Guards loadTheme so the saved preference is read and applied only on the first successful
     * call in the process; setTheme calls made for a user choice never reset it.
     */
    private static boolean isLoaded = false;
    /**
     * Display names by theme index, where position i is the value setTheme switches on; for
     * example index 2 "Dark Green" leads to ThemeHoloGreen and index 5 "Vintage" to ThemeWhite.
     */
    static String[] themes = {"Default","Dark","Dark Green","Crimson","Pink","Vintage"};

    /**
     * Reads the index stored under key "theme" in the private preferences file named package name
     * plus "mainSettings". It defaults to 0, the default theme, when nothing was saved, and
     * applies the index with load true so nothing is written back.
     */
    static void loadTheme(Context context) {
        if(isLoaded) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "mainSettings", Context.MODE_PRIVATE);
        int i = sharedPreferences.getInt("theme", 0);
        setTheme(context,i,true);
        // Set only after setTheme returns, so if applying the theme throws, the next call tries
        // again.
        isLoaded = true;
    }

    // When load is false the theme was picked by the user, so it is saved and open screens are told to restyle.
    static void setTheme(Context context, int i,boolean load) {
        // Cases 1 to 5 hand the work to a theme class; 0 and any other value, including a negative
        // or out-of-range stored index, fall to defaultTheme.
        switch (i) {
            case 1:
                ThemeDark.copyTheme(context);
                break;
            case 2:
                ThemeHoloGreen.copyTheme(context);
                break;
            case 3:
                ThemeCrimson.copyTheme(context);
                break;
            case 4:
                ThemePink.copyTheme(context);
                break;
            case 5:
                ThemeWhite.copyTheme(context);
                break;
            default:
                defaultTheme(context);
                break;
        }
        if (!load) {
            // Uses the same preferences file and key that loadTheme reads, so the choice is
            // applied on the next process start; apply() queues the disk write without blocking
            // the caller.
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + "mainSettings", Context.MODE_PRIVATE).edit();
            editor.putInt("theme", i);
            editor.apply();
            // Each flag is set only when that screen's static reference is non-null, so with no
            // main or equalizer screen recorded only the saved value and the fields change.
            if (LoadStaticFields.mainActivity != null) {
                LoadStaticFields.mainActivity.shouldSetTheme = true;
            }
            if (MyEqualizerActivity.activity != null) {
                MyEqualizerActivity.shouldRestart = true;
            }
        }
    }

    /**
     * Assigns every public field below from the app's default resources. Some later values are
     * built from earlier ones, so the order of these assignments matters.
     */
    private static void defaultTheme(Context context){
        MAIN_ACTIVITY_STYLE = R.style.MyTheme;
        STATUS_BAR_COLOR = ContextCompat.getColor(context, R.color.A_Default_Status_Bar_Color);
        APP_BAR_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.A_Default_App_Bar_Background_Color);
        APP_BAR_TITLE_TEXT_COLOR = ContextCompat.getColor(context, R.color.A_Default_App_Bar_Title_Text_Color);
        // The overflow icon and the *_STYLE fields store resource ids for the caller to resolve,
        // unlike the color fields, which hold ARGB values from ContextCompat.getColor.
        APP_BAR_OVERFLOW_ICON = R.drawable.abc_ic_menu_overflow_material;
        APP_BAR_POPUP_STYLE = R.style.ThemeOverlay_AppCompat_Light;
        // SRC_ATOP paints the filter color only over the icon's existing pixels, so icons are
        // recolored while keeping their shape and transparency.
        APP_BAR_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.A_Default_App_Bar_Title_Text_Color), PorterDuff.Mode.SRC_ATOP);
        VIEWPAGER_TAB_TEXT_COLOR = ContextCompat.getColor(context, R.color.A_Default_App_Bar_Background_Color);
        VIEWPAGER_TAB_TEXT_SELECTED_COLOR = ContextCompat.getColor(context, R.color.B_Default_Fab_Background_Color);
        VIEWPAGER_TAB_SELECTED_INDICATOR_COLOR = ContextCompat.getColor(context, R.color.A_Default_App_Bar_Background_Color);
        VIEWPAGER_TAB_BACKGROUND = ContextCompat.getColor(context, R.color.A_Default_App_Bar_Title_Text_Color);
        AD_UNIT_ID = context.getResources().getString(R.string.ad_unit_id_prod);
        VIEWPAGER_BACKGROUND_COLOR = ContextCompat.getColor(context,R.color.C_Default_Page_Background_Color);
        // Always ten entries, one per Loader_Color resource in order.
        MY_LOADER_COLORS = new int[10];
        MY_LOADER_COLORS[0] = ContextCompat.getColor(context,R.color.Loader_Color_1);
        MY_LOADER_COLORS[1] = ContextCompat.getColor(context,R.color.Loader_Color_2);
        MY_LOADER_COLORS[2] = ContextCompat.getColor(context,R.color.Loader_Color_3);
        MY_LOADER_COLORS[3] = ContextCompat.getColor(context,R.color.Loader_Color_4);
        MY_LOADER_COLORS[4] = ContextCompat.getColor(context,R.color.Loader_Color_5);
        MY_LOADER_COLORS[5] = ContextCompat.getColor(context,R.color.Loader_Color_6);
        MY_LOADER_COLORS[6] = ContextCompat.getColor(context,R.color.Loader_Color_7);
        MY_LOADER_COLORS[7] = ContextCompat.getColor(context,R.color.Loader_Color_8);
        MY_LOADER_COLORS[8] = ContextCompat.getColor(context,R.color.Loader_Color_9);
        MY_LOADER_COLORS[9] = ContextCompat.getColor(context,R.color.Loader_Color_10);
        ELEVATION_IMITATOR_STATUS = 0;
        // Reads VIEWPAGER_BACKGROUND_COLOR, so it must stay after the page background color is
        // assigned; the gradient runs top to bottom from the elevation imitator color into the
        // page background.
        ELEVATION_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {ContextCompat.getColor(context, R.color.D_Default_Elevation_Imitator), VIEWPAGER_BACKGROUND_COLOR });
        NAVIGATION_VIEW_BACKGROUND = Color.WHITE;
        // A single empty state set matches every view state, so the navigation view uses one text
        // color whether an item is checked, pressed or idle.
        NAVIGATION_VIEW_COLOR_STATE_LIST = new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextCompat.getColor(context, R.color.E_Default_Text_Color_Primary)});
        // Left null in the default theme.
        SYNC_OFF_ARROWS_COLOR_FILTER = null;
        NAV_DRAWER_RESUME_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.A_Default_App_Bar_Background_Color);
        NAV_DRAWER_PLAYER_BACKGROUND_COLOR = Color.WHITE;
        LOADING_BACKGROUND_COLOR = ContextCompat.getColor(context,R.color.C_Default_Page_Background_Color);
        LOADING_TEXT_COLOR = ContextCompat.getColor(context,R.color.E_Default_Text_Color_Primary);
        SONG_LIST_ROW_TITLE_COLOR = ContextCompat.getColor(context,R.color.E_Default_Text_Color_Primary);
        EXPANDABLE_LIST_TITLE_COLOR = ContextCompat.getColor(context,R.color.A_Default_App_Bar_Background_Color);
        EXPANDABLE_LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.A_Default_App_Bar_Background_Color), PorterDuff.Mode.SRC_ATOP);
        EXPANDABLE_LIST_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.A_Default_App_Bar_Title_Text_Color);
        LIST_POPUP_STYLE = R.style.ThemeOverlay_AppCompat_Light;
        LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.A_Default_App_Bar_Background_Color), PorterDuff.Mode.SRC_ATOP);
        SONG_DISPLAY_ACTIVITY_STYLE = R.style.MySongDisplayActivityTheme;
        SONG_GRID_FRAGMENT_BACKGROUND = ContextCompat.getColor(context, R.color.A_Default_App_Bar_Title_Text_Color);
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {ContextCompat.getColor(context,R.color.A_Default_App_Bar_Background_Color), ContextCompat.getColor(context,R.color.colorPrimaryLight)});
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.mutate();
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setShape(GradientDrawable.RECTANGLE);
        float radius = LoadStaticFields.getPx(2,context);
        // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded by radius and the bottom edge stays square.
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setCornerRadii(new float[]{radius,radius,radius,radius,0,0,0,0});
        // Unlike the neighbouring color fields, this stores the R.color id, not a resolved color
        // value.
        GRID_BACKGROUND_CO_DRAWABLE_COLOR = R.color.E_Default_Text_Color_Primary;
        GRID_TITLE_COLOR = Color.WHITE;
        GRID_ICON_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // Built from VIEWPAGER_TAB_TEXT_COLOR, which is assigned earlier in this method.
        ALBUM_ART_DUMMY_COLOR_FILTER = new PorterDuffColorFilter(VIEWPAGER_TAB_TEXT_COLOR,PorterDuff.Mode.SRC_ATOP);
        DIALOG_ACTIVITY_STYLE = R.style.MyDialogActivityTheme;
        DIALOG_BACKGROUND = ContextCompat.getColor(context,R.color.A_Default_App_Bar_Title_Text_Color);
        DIALOG_BACKGROUND_DRAWABLE = ContextCompat.getDrawable(context,R.drawable.custom_normal_dialog_background);
        // Tints the dialog background drawable with DIALOG_BACKGROUND, so that color must be
        // assigned first.
        DIALOG_BACKGROUND_DRAWABLE.setColorFilter(new PorterDuffColorFilter(DIALOG_BACKGROUND,PorterDuff.Mode.SRC_ATOP));
        SPINNER_DROPDOWN_BACKGROUND_COLOR = Color.WHITE;
        ALERT_DIALOG_STYLE = R.style.AlertDialogCustom;
        ALERT_DIALOG_BUTTON_BACKGROUND = R.drawable.primary_dialog_button_ripple;
        SUGGESTION_TEXT_COLOR = ContextCompat.getColor(context,R.color.D_Default_Elevation_Imitator);
        SUGGESTION_BACKGROUND_COLOR = ContextCompat.getColor(context,R.color.A_Default_App_Bar_Title_Text_Color);
        FAB_STYLE = R.style.CustomMaterialFAB;
        FAB_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        TUTORIAL_ACTIVITY_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.A_Default_App_Bar_Background_Color);
    }

    public static int MAIN_ACTIVITY_STYLE;
    public static int STATUS_BAR_COLOR;
    public static int APP_BAR_BACKGROUND_COLOR;
    public static int APP_BAR_TITLE_TEXT_COLOR;
    public static int APP_BAR_OVERFLOW_ICON;
    public static int APP_BAR_POPUP_STYLE;
    public static PorterDuffColorFilter APP_BAR_ICON_COLOR_FILTER;
    public static int VIEWPAGER_TAB_TEXT_COLOR;
    public static int VIEWPAGER_TAB_TEXT_SELECTED_COLOR;
    public static int VIEWPAGER_TAB_SELECTED_INDICATOR_COLOR;
    public static int VIEWPAGER_TAB_BACKGROUND;
    public static String AD_UNIT_ID;
    public static int VIEWPAGER_BACKGROUND_COLOR;
    public static int[] MY_LOADER_COLORS;
    public static int ELEVATION_IMITATOR_STATUS;
    public static GradientDrawable ELEVATION_GRADIENT;
    public static int NAVIGATION_VIEW_BACKGROUND;
    public static ColorStateList NAVIGATION_VIEW_COLOR_STATE_LIST;
    public static PorterDuffColorFilter SYNC_OFF_ARROWS_COLOR_FILTER;
    public static int NAV_DRAWER_RESUME_BACKGROUND_COLOR;
    public static int NAV_DRAWER_PLAYER_BACKGROUND_COLOR;
    public static int LOADING_BACKGROUND_COLOR;
    public static int LOADING_TEXT_COLOR;
    public static int SONG_LIST_ROW_TITLE_COLOR;
    /**
     * Color.BLACK only until a theme is applied; defaultTheme replaces it.
     */
    public static int EXPANDABLE_LIST_TITLE_COLOR = Color.BLACK;
    public static PorterDuffColorFilter EXPANDABLE_LIST_ICON_COLOR_FILTER;
    public static int EXPANDABLE_LIST_BACKGROUND_COLOR;
    public static int LIST_POPUP_STYLE;
    public static PorterDuffColorFilter LIST_ICON_COLOR_FILTER;
    public static int SONG_DISPLAY_ACTIVITY_STYLE = R.style.MySongDisplayActivityTheme;
    public static int SONG_GRID_FRAGMENT_BACKGROUND;
    public static GradientDrawable SONG_GRID_FRAGMENT_TITLE_BACKGROUND;
    public static int GRID_BACKGROUND_CO_DRAWABLE_COLOR;
    public static int GRID_TITLE_COLOR = Color.WHITE;
    public static PorterDuffColorFilter GRID_ICON_COLOR_FILTER;
    public static PorterDuffColorFilter ALBUM_ART_DUMMY_COLOR_FILTER;
    public static int DIALOG_ACTIVITY_STYLE;
    public static int DIALOG_BACKGROUND;
    public static Drawable DIALOG_BACKGROUND_DRAWABLE;
    public static int SPINNER_DROPDOWN_BACKGROUND_COLOR;
    public static int ALERT_DIALOG_STYLE;
    public static int ALERT_DIALOG_BUTTON_BACKGROUND;
    public static int SUGGESTION_TEXT_COLOR;
    public static int SUGGESTION_BACKGROUND_COLOR;
    public static int FAB_STYLE = R.style.CustomMaterialFAB;
    public static PorterDuffColorFilter FAB_COLOR_FILTER;
    public static int TUTORIAL_ACTIVITY_BACKGROUND_COLOR;
}
