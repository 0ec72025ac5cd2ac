package com.sollevel.malith.naginimusic;

import android.os.Handler;
import android.os.Message;

public class CommonStaticHandler extends Handler {
    CommonStaticHandlerMethod method;

    /*
     * This can be used as static handler with changeable method
     * */

    public CommonStaticHandler(CommonStaticHandlerMethod method) {
        this.method = method;
    }

    @Override
    public void handleMessage(Message msg) {
        method.runMethod();
    }
}
