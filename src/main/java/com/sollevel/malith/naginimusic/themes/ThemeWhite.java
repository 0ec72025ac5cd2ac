/*
 * Assigns a white palette to the static fields of Themes, mostly from the _white color and style
 * resources, with black used for tab text, loading text, list icons and navigation items while
 * grid titles and the floating button tint stay white. copyTheme resolves everything from the
 * Context in one pass and reads some fields it has just written, so those assignments must stay
 * ahead of their readers. Callers see the new values once the method returns.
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

public class ThemeWhite {
    /**
     * Runs start to finish with no branching; every assignment happens on each call unless a
     * resource lookup throws.
     */
    public static void copyTheme(Context context) {
        MAIN_ACTIVITY_STYLE = R.style.AppTheme_DefaultToolbar_white;
        STATUS_BAR_COLOR = ContextCompat.getColor(context, R.color.primary_dark_white);
        APP_BAR_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primary_white);
        APP_BAR_TITLE_TEXT_COLOR = ContextCompat.getColor(context, R.color.primary_text_white);
        APP_BAR_POPUP_STYLE = R.style.popupMenuStyle_white;
        // Uses ic_menu_moreoverflow_holo, where the pink and green themes use the _dark variant.
        APP_BAR_OVERFLOW_ICON = R.drawable.ic_menu_moreoverflow_holo;
        APP_BAR_ICON_COLOR_FILTER =new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.primary_text_white), PorterDuff.Mode.SRC_ATOP);
        VIEWPAGER_TAB_TEXT_COLOR = Color.BLACK;
        VIEWPAGER_TAB_TEXT_SELECTED_COLOR = ContextCompat.getColor(context, R.color.accent);
        VIEWPAGER_TAB_SELECTED_INDICATOR_COLOR =  Color.BLACK;
        VIEWPAGER_TAB_BACKGROUND = ContextCompat.getColor(context, R.color.primary_white);
        AD_UNIT_ID = context. getResources().getString(R.string.ad_unit_white);
        VIEWPAGER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primary_white);
        // A new ten-entry array per call; index i takes white_loader_color_(i+1), so index 0 holds
        // white_loader_color_1.
        MY_LOADER_COLORS = new int[10];
        MY_LOADER_COLORS[0] = ContextCompat.getColor(context, R.color.white_loader_color_1);
        MY_LOADER_COLORS[1] = ContextCompat.getColor(context, R.color.white_loader_color_2);
        MY_LOADER_COLORS[2] = ContextCompat.getColor(context, R.color.white_loader_color_3);
        MY_LOADER_COLORS[3] = ContextCompat.getColor(context, R.color.white_loader_color_4);
        MY_LOADER_COLORS[4] = ContextCompat.getColor(context, R.color.white_loader_color_5);
        MY_LOADER_COLORS[5] = ContextCompat.getColor(context, R.color.white_loader_color_6);
        MY_LOADER_COLORS[6] = ContextCompat.getColor(context, R.color.white_loader_color_7);
        MY_LOADER_COLORS[7] = ContextCompat.getColor(context, R.color.white_loader_color_8);
        MY_LOADER_COLORS[8] = ContextCompat.getColor(context, R.color.white_loader_color_9);
        MY_LOADER_COLORS[9] = ContextCompat.getColor(context, R.color.white_loader_color_10);

        ELEVATION_IMITATOR_STATUS = View.VISIBLE;
        // The parsed top color fades down into VIEWPAGER_BACKGROUND_COLOR, which must be assigned
        // before this line.
        ELEVATION_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#585858"), VIEWPAGER_BACKGROUND_COLOR});
        NAVIGATION_VIEW_BACKGROUND = ContextCompat.getColor(context, R.color.background_white);
        // With a single empty state set, black applies to navigation items in every state.
        NAVIGATION_VIEW_COLOR_STATE_LIST = new ColorStateList(new int[][]{new int[0]}, new int[]{Color.BLACK});
        // Sync-off arrows are tinted gray here, and SRC_ATOP keeps each arrow's alpha.
        SYNC_OFF_ARROWS_COLOR_FILTER =  new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        NAV_DRAWER_RESUME_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.background_white_light);
        NAV_DRAWER_PLAYER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.dummy_icon_bg_7);

        LOADING_TEXT_COLOR = Color.BLACK;
        LOADING_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primary_white);

        SONG_LIST_ROW_TITLE_COLOR = ContextCompat.getColor(context, R.color.primary_text_white);
        EXPANDABLE_LIST_TITLE_COLOR = ContextCompat.getColor(context, R.color.reverse_primary_white);
        EXPANDABLE_LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.reverse_secondary_text_white), PorterDuff.Mode.SRC_ATOP);
        EXPANDABLE_LIST_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.reverse_background_white);
        LIST_POPUP_STYLE = R.style.popupMenuStyle_white;
        LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        SONG_DISPLAY_ACTIVITY_STYLE = R.style.PlayThemeDefault_white;

        SONG_GRID_FRAGMENT_BACKGROUND=ContextCompat.getColor(context, R.color.background_white_material_light);
        // SONG_GRID_FRAGMENT_BACKGROUND from the line above is the gradient's bottom color; the
        // top color is parsed from a fixed string.
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#c8c8c8"), SONG_GRID_FRAGMENT_BACKGROUND});
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.mutate();
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setShape(GradientDrawable.RECTANGLE);
        float tempPx = LoadStaticFields.getPx(2, context);
        // Eight radii form four x/y pairs from top-left clockwise; tempPx fills the top two
        // corners and the zeros leave the bottom two square.
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setCornerRadii(new float[]{tempPx, tempPx, tempPx, tempPx, 0, 0, 0, 0});
        // Stores a color resource id rather than a resolved color value.
        GRID_BACKGROUND_CO_DRAWABLE_COLOR=R.color.primary_light_white;
        GRID_TITLE_COLOR=Color.WHITE;
        GRID_ICON_COLOR_FILTER=new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.dummy_text_dark_white), PorterDuff.Mode.SRC_ATOP);

        // VIEWPAGER_TAB_TEXT_COLOR is black in this palette, so the album art placeholder is
        // tinted black.
        ALBUM_ART_DUMMY_COLOR_FILTER=new PorterDuffColorFilter(VIEWPAGER_TAB_TEXT_COLOR, PorterDuff.Mode.SRC_ATOP);

        DIALOG_ACTIVITY_STYLE=R.style.Theme_AppCompat_CompactMenu_Custom_Dialog_white;
        DIALOG_BACKGROUND=ContextCompat.getColor(context, R.color.background_white_material_light);
        DIALOG_BACKGROUND_DRAWABLE=ContextCompat.getDrawable(context, R.drawable.dialog_bg);
        // DIALOG_BACKGROUND must be set first, since the int is copied into the filter when it is
        // created and later changes to the field do not reach it.
        DIALOG_BACKGROUND_DRAWABLE.setColorFilter(new PorterDuffColorFilter(DIALOG_BACKGROUND, PorterDuff.Mode.SRC_ATOP));
        SPINNER_DROPDOWN_BACKGROUND_COLOR=ContextCompat.getColor(context, R.color.background_white_material_light);

        ALERT_DIALOG_STYLE=R.style.DialogStyle_white;
        // Same button selector id as the other two theme classes.
        ALERT_DIALOG_BUTTON_BACKGROUND=R.drawable.alert_dialog_green_selector;

        SUGGESTION_TEXT_COLOR=ContextCompat.getColor(context, R.color.primary_text_white);
        SUGGESTION_BACKGROUND_COLOR=ContextCompat.getColor(context, R.color.background_white_material_light);

        FAB_STYLE=R.style.fabFilterStyle_white;
        FAB_COLOR_FILTER=new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Copies the already resolved view pager color, so the tutorial background matches
        // primary_white.
        TUTORIAL_ACTIVITY_BACKGROUND_COLOR=VIEWPAGER_BACKGROUND_COLOR;
    }

}
