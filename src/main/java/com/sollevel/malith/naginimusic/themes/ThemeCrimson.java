/*
 * Loads the crimson look into the shared static fields of Themes, from which views read their
 * styling. Colour resources are resolved through the given context into colour ints, while style,
 * drawable and some colour entries are stored as resource ids. It also builds the colour filters,
 * gradients and colour state list those readers apply. Nothing is returned, and a later call to a
 * theme copier overwrites what this one set.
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
import com.sollevel.malith.naginimusic.Themes;

/**
 * Theme Crimson
 */
public class ThemeCrimson {

    /**
     * Order matters where fields are built from earlier ones: the elevation gradient and tutorial
     * background read VIEWPAGER_BACKGROUND_COLOR, the album-art filter reads
     * VIEWPAGER_TAB_TEXT_COLOR, the grid title gradient reads SONG_GRID_FRAGMENT_BACKGROUND and
     * the dialog drawable reads DIALOG_BACKGROUND, so each source must be assigned first.
     */
    public static void copyTheme(Context context) {

        // Style fields hold style resource ids for the reader to apply, while colour fields hold
        // colour ints already resolved through ContextCompat.
        Themes.MAIN_ACTIVITY_STYLE = R.style.RedAppTheme;
        Themes.STATUS_BAR_COLOR = ContextCompat.getColor(context, R.color.primaryDarkerCrimsonColor);

        // App Bar Style
        Themes.APP_BAR_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primaryLightCrimsonColor);
        Themes.APP_BAR_TITLE_TEXT_COLOR = ContextCompat.getColor(context, R.color.primaryTextColor);
        Themes.APP_BAR_POPUP_STYLE = R.style.RedPopUpMenuTheme;

        Themes.APP_BAR_OVERFLOW_ICON = R.drawable.ic_action_overflow_dark;
        // SRC_ATOP keeps each icon pixel's alpha and replaces its colour, so app bar icons take
        // the primary text colour without losing their shape.
        Themes.APP_BAR_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.primaryTextColor), PorterDuff.Mode.SRC_ATOP);

        // View Pager Style
        Themes.VIEWPAGER_TAB_TEXT_COLOR = Color.WHITE;
        Themes.VIEWPAGER_TAB_TEXT_SELECTED_COLOR = ContextCompat.getColor(context, R.color.tab_text_highlight_color_crimson);
        Themes.VIEWPAGER_TAB_SELECTED_INDICATOR_COLOR = Color.BLACK;
        Themes.VIEWPAGER_TAB_BACKGROUND = ContextCompat.getColor(context, R.color.primaryLightCrimsonColor);
        // Each theme copier reads its own ad unit id string from resources, so switching theme
        // also switches this id.
        Themes.AD_UNIT_ID = context.getResources().getString(R.string.dark_red_ad_unit_id);
        Themes.VIEWPAGER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primaryLightCrimsonColor);

        // Progress Animation color
        Themes.MY_LOADER_COLORS = new int[10];
        // A new array of ten is made on every call and indexes 0 to 9 are all filled, so readers
        // get exactly these ten accent colours in this order.
        Themes.MY_LOADER_COLORS[0] = ContextCompat.getColor(context, R.color.accentPurple);
        Themes.MY_LOADER_COLORS[1] = ContextCompat.getColor(context, R.color.accentCyan);
        Themes.MY_LOADER_COLORS[2] = ContextCompat.getColor(context, R.color.accentGreen);
        Themes.MY_LOADER_COLORS[3] = ContextCompat.getColor(context, R.color.accentOrange);
        Themes.MY_LOADER_COLORS[4] = ContextCompat.getColor(context, R.color.accentPink);
        Themes.MY_LOADER_COLORS[5] = ContextCompat.getColor(context, R.color.accentRed);
        Themes.MY_LOADER_COLORS[6] = ContextCompat.getColor(context, R.color.accentRoyalBlue);
        Themes.MY_LOADER_COLORS[7] = ContextCompat.getColor(context, R.color.accentSeaGreen);
        Themes.MY_LOADER_COLORS[8] = ContextCompat.getColor(context, R.color.accentTeal);
        Themes.MY_LOADER_COLORS[9] = ContextCompat.getColor(context, R.color.accentPrimaryColor);

        // Imitator
        Themes.ELEVATION_IMITATOR_STATUS = View.VISIBLE;
        // Must follow the VIEWPAGER_BACKGROUND_COLOR assignment: the gradient runs from a literal
        // colour at the top into that pager background at the bottom.
        Themes.ELEVATION_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#3f0701"), Themes.VIEWPAGER_BACKGROUND_COLOR});

        // NavDrawer
        Themes.NAVIGATION_VIEW_BACKGROUND = ContextCompat.getColor(context, R.color.primaryDarkCrimsonColor);
        // An empty state spec matches every view state, so this one-entry list makes navigation
        // items white whether checked, pressed or idle.
        Themes.NAVIGATION_VIEW_COLOR_STATE_LIST = new ColorStateList(
                new int[][]{
                        new int[0]
                },
                new int[]{
                        Color.WHITE
                }
        );
        Themes.SYNC_OFF_ARROWS_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        Themes.NAV_DRAWER_RESUME_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primaryDarkCrimsonColor);
        Themes.NAV_DRAWER_PLAYER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primaryLighterCrimsonColor);

        // Loading fragment Style
        Themes.LOADING_TEXT_COLOR = Color.WHITE;
        Themes.LOADING_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primaryLightCrimsonColor);

        // Song List Row
        Themes.SONG_LIST_ROW_TITLE_COLOR = ContextCompat.getColor(context, R.color.primaryTextColor);

        // Expandable List View
        Themes.EXPANDABLE_LIST_TITLE_COLOR = ContextCompat.getColor(context, R.color.secondaryTextColorLight);
        Themes.EXPANDABLE_LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.tertiaryTextColorLight), PorterDuff.Mode.SRC_ATOP);
        Themes.EXPANDABLE_LIST_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primaryDarkerCrimsonColor);

        // List view Style
        Themes.LIST_POPUP_STYLE = R.style.RedPopUpMenuTheme;
        Themes.LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Song Display Activity
        Themes.SONG_DISPLAY_ACTIVITY_STYLE = R.style.RedSongDisplayTheme;

        // Song grid view fragment
        Themes.SONG_GRID_FRAGMENT_BACKGROUND = ContextCompat.getColor(context, R.color.primaryDarkerGraphiteColor);
        Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ContextCompat.getColor(context, R.color.print_welcome_button_color),
                        Themes.SONG_GRID_FRAGMENT_BACKGROUND}
        );
        // mutate() gives this drawable its own state, so the shape and corner radii set next
        // belong to this instance.
        Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND.mutate();
        Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setShape(GradientDrawable.RECTANGLE);
        float r = LoadStaticFields.getPx(2, context);
        // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners are rounded; if getPx returned 4, the array would be
        // {4,4,4,4,0,0,0,0}.
        Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});

        // Unlike the colour fields around it, this stores the colour resource id itself, so a
        // reader must resolve it before use.
        Themes.GRID_BACKGROUND_CO_DRAWABLE_COLOR = R.color.primaryLightCrimsonColor;
        Themes.GRID_TITLE_COLOR = Color.WHITE;
        Themes.GRID_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.primaryLightGraphiteColor), PorterDuff.Mode.SRC_ATOP);
        // Built from VIEWPAGER_TAB_TEXT_COLOR, which is white in this theme, so placeholder album
        // art is tinted white.
        Themes.ALBUM_ART_DUMMY_COLOR_FILTER = new PorterDuffColorFilter(Themes.VIEWPAGER_TAB_TEXT_COLOR, PorterDuff.Mode.SRC_ATOP);

        // Dialog
        Themes.DIALOG_ACTIVITY_STYLE = R.style.RedDialogTheme;
        Themes.DIALOG_BACKGROUND = ContextCompat.getColor(context, R.color.primaryDarkerGraphiteColor);
        Themes.DIALOG_BACKGROUND_DRAWABLE = ContextCompat.getDrawable(context, R.drawable.background_floating_material_light);
        // Tints the floating background with DIALOG_BACKGROUND through SRC_ATOP, keeping its shape
        // and alpha, which is why DIALOG_BACKGROUND is assigned on the line above.
        Themes.DIALOG_BACKGROUND_DRAWABLE.setColorFilter(new PorterDuffColorFilter(Themes.DIALOG_BACKGROUND, PorterDuff.Mode.SRC_ATOP));
        Themes.SPINNER_DROPDOWN_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primaryDarkerGraphiteColor);
        Themes.ALERT_DIALOG_STYLE = R.style.RedAlertDialogTheme;
        Themes.ALERT_DIALOG_BUTTON_BACKGROUND = R.drawable.ripple_alert_dialog_light_fragment_activity_background;

        // Suggestion Box
        Themes.SUGGESTION_TEXT_COLOR = ContextCompat.getColor(context, R.color.primaryTextColor);
        Themes.SUGGESTION_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.primaryDarkerGraphiteColor);


        // FAB
        Themes.FAB_STYLE = R.style.RedFabStyle;
        Themes.FAB_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Reuses the pager background so the tutorial screen matches the main pager colour in this
        // theme.
        Themes.TUTORIAL_ACTIVITY_BACKGROUND_COLOR = Themes.VIEWPAGER_BACKGROUND_COLOR;

    }
}
