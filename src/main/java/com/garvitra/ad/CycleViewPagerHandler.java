/*
 * A Handler subclass that only stores the Context passed to its constructor.
 */
package com.garvitra.ad;

import android.content.Context;
import android.os.Handler;

public class CycleViewPagerHandler extends Handler {
    Context context;

    public CycleViewPagerHandler(Context context){
        this.context=context;
    }
}
