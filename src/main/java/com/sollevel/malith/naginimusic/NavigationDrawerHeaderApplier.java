/*
 * Contract for a component that sets up the navigation drawer header.
 */
package com.sollevel.malith.naginimusic;

public interface NavigationDrawerHeaderApplier {
     void setNavigationDrawer();
}
