/*
 * Fills the shared static fields of Themes, reached through the static import, with one fixed
 * palette, resolving each color, string and drawable from the given Context's resources. Each call
 * to copyTheme overwrites every field it names, and any Themes field it does not assign keeps its
 * earlier value. Several later assignments read fields set earlier in the same call, so the order
 * of the statements matters.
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

public class ThemeHoloGreen {
    /**
     * The Context must resolve every referenced resource; ContextCompat.getColor and getDrawable
     * throw Resources.NotFoundException for a missing id, which leaves the fields only partly
     * updated.
     */
    public static void copyTheme(Context context) {
        // Style, popup, icon and selector fields hold resource ids, not resolved values, so the
        // code that reads them resolves or applies them later.
        MAIN_ACTIVITY_STYLE = R.style.AppTheme_DefaultToolbar;
        STATUS_BAR_COLOR = ContextCompat.getColor(context, R.color.primary_dark);
        APP_BAR_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primary);
        APP_BAR_TITLE_TEXT_COLOR = ContextCompat.getColor(context, R.color.primary_text);
        APP_BAR_POPUP_STYLE = R.style.popupMenuStyle;
        APP_BAR_OVERFLOW_ICON = R.drawable.ic_menu_moreoverflow_holo_dark;
        // SRC_ATOP recolors only the icon's drawn pixels and keeps its shape and transparency.
        APP_BAR_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.primary_text), PorterDuff.Mode.SRC_ATOP);
        VIEWPAGER_TAB_TEXT_COLOR = Color.WHITE;
        VIEWPAGER_TAB_TEXT_SELECTED_COLOR = ContextCompat.getColor(context, R.color.accent);
        VIEWPAGER_TAB_SELECTED_INDICATOR_COLOR =  ContextCompat.getColor(context, R.color.accent_dark);
        VIEWPAGER_TAB_BACKGROUND = ContextCompat.getColor(context, R.color.primary);
        AD_UNIT_ID = context. getResources().getString(R.string.ad_unit_holo_green);
        VIEWPAGER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primary);
        // A new ten-slot array is built on every call, so code still holding the previous array
        // keeps the old colors; index 0 takes loader_color_1 and index 9 takes loader_color_10.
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
        // VIEWPAGER_BACKGROUND_COLOR must already be set above; the gradient runs from black at
        // the top to that color at the bottom.
        ELEVATION_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.BLACK, VIEWPAGER_BACKGROUND_COLOR});
        NAVIGATION_VIEW_BACKGROUND = ContextCompat.getColor(context, R.color.background);
        // The single empty state set matches every view state, so navigation items are white
        // whether checked, pressed or neither.
        NAVIGATION_VIEW_COLOR_STATE_LIST = new ColorStateList(new int[][]{new int[0]}, new int[]{Color.WHITE});
        SYNC_OFF_ARROWS_COLOR_FILTER =  new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        NAV_DRAWER_RESUME_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.background_light);
        NAV_DRAWER_PLAYER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.dummy_icon_bg_3);

        LOADING_TEXT_COLOR = Color.WHITE;
        LOADING_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primary);

        SONG_LIST_ROW_TITLE_COLOR = ContextCompat.getColor(context, R.color.primary_text);
        EXPANDABLE_LIST_TITLE_COLOR = ContextCompat.getColor(context, R.color.reverse_primary);
        EXPANDABLE_LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.reverse_secondary_text), PorterDuff.Mode.SRC_ATOP);
        EXPANDABLE_LIST_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.reverse_background);

        LIST_POPUP_STYLE = R.style.popupMenuStyle;
        LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        SONG_DISPLAY_ACTIVITY_STYLE = R.style.PlayThemeDefault;

        SONG_GRID_FRAGMENT_BACKGROUND=ContextCompat.getColor(context, R.color.background_material_light);
        // Reads SONG_GRID_FRAGMENT_BACKGROUND from the line above as the gradient's bottom color.
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ContextCompat.getColor(context, R.color.primary_text_white), SONG_GRID_FRAGMENT_BACKGROUND});
        // mutate is called before the shape and radii are set so those settings belong to this
        // drawable's own state.
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.mutate();
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setShape(GradientDrawable.RECTANGLE);
        float tempPx = LoadStaticFields.getPx(2, context);
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so tempPx in the first four rounds only the two top corners and the bottom
        // edge stays square.
        SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setCornerRadii(new float[]{tempPx, tempPx, tempPx, tempPx, 0, 0, 0, 0});
        // Unlike the resolved colors around it, this stores the color resource id itself.
        GRID_BACKGROUND_CO_DRAWABLE_COLOR=R.color.primary;
        GRID_TITLE_COLOR=Color.WHITE;
        GRID_ICON_COLOR_FILTER=new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.dummy_text_dark), PorterDuff.Mode.SRC_ATOP);

        // Depends on VIEWPAGER_TAB_TEXT_COLOR, white in this palette, being assigned earlier in
        // the method.
        ALBUM_ART_DUMMY_COLOR_FILTER=new PorterDuffColorFilter(VIEWPAGER_TAB_TEXT_COLOR, PorterDuff.Mode.SRC_ATOP);
        DIALOG_ACTIVITY_STYLE=R.style.Theme_AppCompat_CompactMenu_Custom_Dialog_green;
        DIALOG_BACKGROUND=ContextCompat.getColor(context, R.color.background_material_light);
        DIALOG_BACKGROUND_DRAWABLE=ContextCompat.getDrawable(context, R.drawable.dialog_bg);
        // Tints the dialog_bg drawable with DIALOG_BACKGROUND from the line above.
        DIALOG_BACKGROUND_DRAWABLE.setColorFilter(new PorterDuffColorFilter(DIALOG_BACKGROUND, PorterDuff.Mode.SRC_ATOP));
        SPINNER_DROPDOWN_BACKGROUND_COLOR=ContextCompat.getColor(context, R.color.background_material_light);

        ALERT_DIALOG_STYLE=R.style.DialogStyle;
        ALERT_DIALOG_BUTTON_BACKGROUND=R.drawable.alert_dialog_green_selector;

        SUGGESTION_TEXT_COLOR=ContextCompat.getColor(context, R.color.primary_text);
        SUGGESTION_BACKGROUND_COLOR=ContextCompat.getColor(context, R.color.background_material_light);

        FAB_STYLE=R.style.fabFilterStyle;
        FAB_COLOR_FILTER=new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // Copies the view pager color instead of resolving it again, so both stay equal.
        TUTORIAL_ACTIVITY_BACKGROUND_COLOR=VIEWPAGER_BACKGROUND_COLOR;
    }

}
