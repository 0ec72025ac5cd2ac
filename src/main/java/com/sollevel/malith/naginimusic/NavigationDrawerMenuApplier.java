/*
 * Callback fired when the navigation drawer's menu selection changes.
 */
package com.sollevel.malith.naginimusic;

public interface NavigationDrawerMenuApplier {
     void onNavigationDrawerMenuItemChanged();
}
