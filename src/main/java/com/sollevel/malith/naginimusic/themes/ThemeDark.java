/*
 * Loads the dark look into the shared static fields of Themes, the same fields the crimson copier
 * fills. Colours are resolved through the given context into colour ints, style and drawable
 * entries are kept as resource ids, and filters, gradients and a colour state list are built for
 * readers to apply. Several backgrounds here come from one print_welcome_button_color resource.
 * Nothing is returned, and a later call to a theme copier overwrites these values.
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
 * Theme Dark
 */
public class ThemeDark {

    /**
     * Order matters where fields reuse earlier ones: the elevation gradient and tutorial
     * background read VIEWPAGER_BACKGROUND_COLOR, the album-art filter reads
     * VIEWPAGER_TAB_TEXT_COLOR and the dialog drawable reads DIALOG_BACKGROUND, so each source
     * must be set before its use.
     */
    public static void copyTheme(Context context){

        Themes.MAIN_ACTIVITY_STYLE = R.style.DarkAppTheme;
        // Status bar, app bar, tab strip, pager and loading backgrounds all resolve to the same
        // print_welcome_button_color resource in this theme.
        Themes.STATUS_BAR_COLOR = ContextCompat.getColor(context, R.color.print_welcome_button_color);

        // App Style
        Themes.APP_BAR_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.print_welcome_button_color);
        Themes.APP_BAR_TITLE_TEXT_COLOR = ContextCompat.getColor(context, R.color.primaryTextColor);
        Themes.APP_BAR_POPUP_STYLE = R.style.DarkGrayPopUpMenuTheme;

        Themes.APP_BAR_OVERFLOW_ICON = R.drawable.ic_action_overflow_dark;
        // SRC_ATOP keeps each icon pixel's alpha and swaps its colour, so app bar icons take the
        // primary text colour.
        Themes.APP_BAR_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.primaryTextColor), PorterDuff.Mode.SRC_ATOP);

        // View Pager Style
        Themes.VIEWPAGER_TAB_TEXT_COLOR = ContextCompat.getColor(context, R.color.tab_text_color_dark);
        // The selected tab text and the selected tab indicator share one highlight colour
        // resource, while unselected tab text uses a resource rather than plain white.
        Themes.VIEWPAGER_TAB_TEXT_SELECTED_COLOR = ContextCompat.getColor(context, R.color.tab_text_highlight_color_dark);
        Themes.VIEWPAGER_TAB_SELECTED_INDICATOR_COLOR = ContextCompat.getColor(context, R.color.tab_text_highlight_color_dark);
        Themes.VIEWPAGER_TAB_BACKGROUND = ContextCompat.getColor(context, R.color.print_welcome_button_color);
        Themes.AD_UNIT_ID = context.getResources().getString(R.string.dark_ad_unit_id);
        Themes.VIEWPAGER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.print_welcome_button_color);

        // Progress Animation color
        Themes.MY_LOADER_COLORS = new int[10];
        // A fresh ten-element array is built on every call and all indexes 0 to 9 are filled,
        // giving readers these ten accent colours in this order.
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
        Themes.ELEVATION_IMITATOR_STATUS = View.GONE;
        // The imitator status is View.GONE here, yet the gradient is still built, running from the
        // crimson tab highlight colour into VIEWPAGER_BACKGROUND_COLOR, which must already be set.
        Themes.ELEVATION_GRADIENT = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ContextCompat.getColor(context, R.color.tab_text_highlight_color_crimson), Themes.VIEWPAGER_BACKGROUND_COLOR});

        // Nav Drawer
        Themes.NAVIGATION_VIEW_BACKGROUND = Color.parseColor("#201d1d");
        // An empty state spec matches every view state, so navigation items stay white in all
        // states.
        Themes.NAVIGATION_VIEW_COLOR_STATE_LIST = new ColorStateList(
                new int[][]{
                        new int[0]
                },
                new int[]{
                        Color.WHITE
                }
        );
        Themes.SYNC_OFF_ARROWS_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        Themes.NAV_DRAWER_RESUME_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.drawable_dark_bg);
        Themes.NAV_DRAWER_PLAYER_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.secondaryGraphiteColor);

        // Loading fragment Style
        Themes.LOADING_TEXT_COLOR = Color.WHITE;
        Themes.LOADING_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.print_welcome_button_color);

        // Song List Row
        Themes.SONG_LIST_ROW_TITLE_COLOR = ContextCompat.getColor(context, R.color.primaryTextColor);

        // Expandable List View
        Themes.EXPANDABLE_LIST_TITLE_COLOR = ContextCompat.getColor(context, R.color.secondaryTextColorDark);
        Themes.EXPANDABLE_LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.tertiaryTextColorDark), PorterDuff.Mode.SRC_ATOP);
        Themes.EXPANDABLE_LIST_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.secondaryDividerColorDark);

        // List view Style
        Themes.LIST_POPUP_STYLE = R.style.DarkGrayPopUpMenuTheme;
        Themes.LIST_ICON_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Song Display Activity
        Themes.SONG_DISPLAY_ACTIVITY_STYLE = R.style.DarkSongDisplayTheme;

        // Song grid view fragment
        Themes.SONG_GRID_FRAGMENT_BACKGROUND = ContextCompat.getColor(context, R.color.android_auto_background);
        // Unlike the crimson copier, the gradient ends in the same literal colour used for the
        // navigation view background rather than in SONG_GRID_FRAGMENT_BACKGROUND.
        Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ContextCompat.getColor(context, R.color.print_welcome_button_color),
                        Color.parseColor("#201d1d")}
        );

        // mutate() gives this drawable its own state before its shape and corner radii are
        // changed.
        Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND.mutate();
        Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setShape(GradientDrawable.RECTANGLE);
        float r = LoadStaticFields.getPx(2, context);
        // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners curve; if getPx returned 3, the array would be {3,3,3,3,0,0,0,0}.
        Themes.SONG_GRID_FRAGMENT_TITLE_BACKGROUND.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});

        // This holds the colour resource id, not a resolved colour int, so readers must resolve it
        // themselves.
        Themes.GRID_BACKGROUND_CO_DRAWABLE_COLOR = R.color.print_welcome_button_color;
        Themes.GRID_TITLE_COLOR = Color.WHITE;
        Themes.GRID_ICON_COLOR_FILTER = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.icon_color_dark), PorterDuff.Mode.SRC_ATOP);
        // Built from VIEWPAGER_TAB_TEXT_COLOR, so placeholder album art takes the dark tab text
        // colour set above rather than white.
        Themes.ALBUM_ART_DUMMY_COLOR_FILTER = new PorterDuffColorFilter(Themes.VIEWPAGER_TAB_TEXT_COLOR, PorterDuff.Mode.SRC_ATOP);

        // Dialog
        Themes.DIALOG_ACTIVITY_STYLE = R.style.DarkDialogTheme;
        Themes.DIALOG_BACKGROUND = ContextCompat.getColor(context, R.color.android_auto_background);
        Themes.DIALOG_BACKGROUND_DRAWABLE = ContextCompat.getDrawable(context, R.drawable.background_floating_material_light);
        // The floating background keeps its shape and alpha but is recoloured to DIALOG_BACKGROUND
        // through SRC_ATOP, so DIALOG_BACKGROUND must be assigned first.
        Themes.DIALOG_BACKGROUND_DRAWABLE.setColorFilter(new PorterDuffColorFilter(Themes.DIALOG_BACKGROUND, PorterDuff.Mode.SRC_ATOP));
        Themes.SPINNER_DROPDOWN_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.android_auto_background);
        Themes.ALERT_DIALOG_STYLE = R.style.DarkAlertDialogTheme;
        Themes.ALERT_DIALOG_BUTTON_BACKGROUND = R.drawable.ripple_alert_dialog_light_fragment_activity_background;

        // Suggestion Box
        Themes.SUGGESTION_TEXT_COLOR = ContextCompat.getColor(context, R.color.primaryTextColor);
        Themes.SUGGESTION_BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.android_auto_background);


        // FAB
        Themes.FAB_STYLE = R.style.DarkFabStyle;
        Themes.FAB_COLOR_FILTER = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Copies the pager background so the tutorial screen shares the print_welcome_button_color
        // background in this theme.
        Themes.TUTORIAL_ACTIVITY_BACKGROUND_COLOR = Themes.VIEWPAGER_BACKGROUND_COLOR;

    }

}
