/*
 * Loads a pink palette into the static fields of Themes by assigning each one in turn from the
 * Context's colors, strings, styles and drawables. Nothing is returned; callers read the fields
 * after copyTheme finishes, and a later call to another theme class's copyTheme replaces what was
 * written here. VIEWPAGER_BACKGROUND_COLOR, VIEWPAGER_TAB_TEXT_COLOR,
 * SONG_GRID_FRAGMENT_BACKGROUND and DIALOG_BACKGROUND are read again further down, so each must be
 * assigned before its uses.
 */
package com.sollevel.malith.naginimusic.themes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sollevel.malith.naginimusic.LoadStaticFields;
import com.sollevel.malith.naginimusic.R;

import static com.sollevel.malith.naginimusic.Themes.*;

public class ThemePink {
    /**
     * A missing resource id makes ContextCompat throw partway through, leaving earlier fields on
     * this palette and later ones on whatever they held before.
     */
    public static void copyTheme(Context context) {
        MAIN_ACTIVITY_STYLE = R.style.AppTheme_DefaultToolbar_pink;
        STATUS_BAR_COLOR = ContextCompat.getColor(context, R.color.primary_dark_pink);
        APP_BAR_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primary_pink);
        APP_BAR_TITLE_TEXT_COLOR = ContextCompat.getColor(context, R.color.primary_text);
        APP_BAR_POPUP_STYLE = R.style.popupMenuStyle_pink;
        APP_BAR_OVERFLOW_ICON = R.drawable.ic_menu_moreoverflow_holo_dark;
        APP_BAR_ICON_COLOR_FILTER =new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.primary_text), PorterDuff.Mode.SRC_ATOP);
        VIEWPAGER_TAB_TEXT_COLOR = Color.WHITE;
        VIEWPAGER_TAB_TEXT_SELECTED_COLOR = ContextCompat.getColor(context, R.color.accent);
        // The selected tab indicator is a fixed color here rather than a resource lookup.
        VIEWPAGER_TAB_SELECTED_INDICATOR_COLOR =  Color.BLACK;
        VIEWPAGER_TAB_BACKGROUND = ContextCompat.getColor(context, R.color.primary_pink);
        AD_UNIT_ID = context. getResources().getString(R.string.ad_unit_pink);
        VIEWPAGER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primary_pink);
        // Each call allocates a fresh ten-entry array; the slots run in order from loader_color_1
        // at index 0 to loader_color_10 at index 9.
        MY_LOADER_COLORS = new int[10];
        MY_LOADER_COLORS[0] = ContextCompat.getColor(context, R.color.loader_color_1);
        MY_LOADER_COLORS[1] = ContextCompat.getColor(context, R.color.loader_color_2);
        MY_LOADER_COLORS[2] = ContextCompat.getColor(context, R.color.loader_color_3);
        MY_LOADER_COLORS[3] = ContextCompat.getColor(context, R.color.loader_color_4);
        MY_LOADER_COLORS[4] = ContextCompat.getColor(context, R.color.loader_color_5);
        MY_LOADER_COLORS[5] = ContextCompat.getColor(context, R.color.loader_color_6);
        MY_LOADER_COLORS[6] = ContextCompat.getColor(context, R.color.loader_color_7);
        MY_LOADER_COLORS[7] = ContextCompat.getColor(context, R.color.loader_color_8);
        MY_LOADER_COLORS[8] = ContextCompat.getColor(context, R.color.loader_color_9);
        MY_LOADER_COLORS[9] = ContextCompat.getColor(context, R.color.loader_color_10);

        ELEVATION_IMITATOR_STATUS = View.VISIBLE;
        // The top color comes from Color.parseColor, which throws IllegalArgumentException if the
        // string is edited into a form it cannot parse; the bottom color is the view pager color
        // set above.
        ELEVATION_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#3f0701"), VIEWPAGER_BACKGROUND_COLOR});
        NAVIGATION_VIEW_BACKGROUND = ContextCompat.getColor(context, R.color.background_pink);
        // An empty state array matches all states, giving one white for every navigation item
        // state.
        NAVIGATION_VIEW_COLOR_STATE_LIST = new ColorStateList(new int[][]{new int[0]}, new int[]{Color.WHITE});
        SYNC_OFF_ARROWS_COLOR_FILTER =  new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        NAV_DRAWER_RESUME_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.background_pink_light);
        NAV_DRAWER_PLAYER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.pink);

        LOADING_TEXT_COLOR = Color.WHITE;
        LOADING_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primary_pink);

        SONG_LIST_ROW_TITLE_COLOR = ContextCompat.getColor(context, R.color.primary_text);
        EXPANDABLE_LIST_TITLE_COLOR = ContextCompat.getColor(context, R.color.reverse_primary_pink);
        EXPANDABLE_LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.reverse_secondary_text_pink), PorterDuff.Mode.SRC_ATOP);
        EXPANDABLE_LIST_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.reverse_background_pink);
        LIST_POPUP_STYLE = R.style.popupMenuStyle_pink;
        LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        SONG_DISPLAY_ACTIVITY_STYLE = R.style.PlayThemeDefault_pink;
        SONG_GRID_FRAGMENT_BACKGROUND=ContextCompat.getColor(context, R.color.background_pink_material_light);
        // Uses the grid background assigned on the previous line as the gradient's bottom color.
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#63024b"), SONG_GRID_FRAGMENT_BACKGROUND});
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.mutate();
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setShape(GradientDrawable.RECTANGLE);
        float tempPx = LoadStaticFields.getPx(2, context);
        // Radii are x/y pairs clockwise from top-left, so only the top-left and top-right corners
        // are rounded by tempPx.
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setCornerRadii(new float[]{tempPx, tempPx, tempPx, tempPx, 0, 0, 0, 0});
        // Holds the color resource id, not a resolved color like most fields here.
        GRID_BACKGROUND_CO_DRAWABLE_COLOR=R.color.primary_pink;
        GRID_TITLE_COLOR=Color.WHITE;
        GRID_ICON_COLOR_FILTER=new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.dummy_text_dark_pink), PorterDuff.Mode.SRC_ATOP);

        // Built from VIEWPAGER_TAB_TEXT_COLOR, so moving that assignment below this line would
        // tint with the previous palette's value.
        ALBUM_ART_DUMMY_COLOR_FILTER=new PorterDuffColorFilter(VIEWPAGER_TAB_TEXT_COLOR, PorterDuff.Mode.SRC_ATOP);

        DIALOG_ACTIVITY_STYLE=R.style.Theme_AppCompat_CompactMenu_Custom_Dialog_pink;
        DIALOG_BACKGROUND=ContextCompat.getColor(context, R.color.background_pink_material_light);
        DIALOG_BACKGROUND_DRAWABLE=ContextCompat.getDrawable(context, R.drawable.dialog_bg);
        // Tints dialog_bg with DIALOG_BACKGROUND from just above; SRC_ATOP keeps the drawable's
        // transparent areas transparent.
        DIALOG_BACKGROUND_DRAWABLE.setColorFilter(new PorterDuffColorFilter(DIALOG_BACKGROUND, PorterDuff.Mode.SRC_ATOP));
        SPINNER_DROPDOWN_BACKGROUND_COLOR=ContextCompat.getColor(context, R.color.background_pink_material_light);

        ALERT_DIALOG_STYLE=R.style.DialogStyle_pink;
        // Uses the same alert_dialog_green_selector drawable id that ThemeHoloGreen assigns.
        ALERT_DIALOG_BUTTON_BACKGROUND=R.drawable.alert_dialog_green_selector;

        SUGGESTION_TEXT_COLOR=ContextCompat.getColor(context, R.color.primary_text);
        SUGGESTION_BACKGROUND_COLOR=ContextCompat.getColor(context, R.color.background_pink_material_light);

        FAB_STYLE=R.style.fabFilterStyle_pink;
        FAB_COLOR_FILTER=new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Reuses VIEWPAGER_BACKGROUND_COLOR, resolved from primary_pink, instead of another
        // resource lookup.
        TUTORIAL_ACTIVITY_BACKGROUND_COLOR=VIEWPAGER_BACKGROUND_COLOR;
    }

}
