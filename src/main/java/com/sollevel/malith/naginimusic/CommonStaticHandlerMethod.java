/*
 * A no-argument callback that CommonStaticHandler runs on each message it handles.
 */
package com.sollevel.malith.naginimusic;

public interface CommonStaticHandlerMethod  {
    void runMethod();
}
