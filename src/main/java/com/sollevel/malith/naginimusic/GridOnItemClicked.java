/*
 * Callback for a grid item click, receiving fragment, heading and parent names.
 */
package com.sollevel.malith.naginimusic;

interface GridOnItemClicked {
    void onItemClick(String fragmentName, String headingName, String parentName);
}
