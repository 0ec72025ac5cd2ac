/*
 * Wraps android.util.Log.e, replacing a null or whitespace-only message with fixed placeholder
 * text so the entry still carries words.
 */
package com.sollevel.malith.naginimusic.Log;

/**
 * Logs
 */
public class Log {



    public static void e(String tag, String msg) {
        if (msg == null) msg = "Null message";
        else if (msg.trim().length() == 0) msg = "Zero length";
        android.util.Log.e(tag, msg);
    }
}
