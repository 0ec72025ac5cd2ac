/*
 * Two static int fields with no logic; interval starts at -1.
 */
package com.sollevel.malith.naginimusic;

public class MyMediaKeyPressReceiver {
    static int counter;
    static int interval=-1;
}
