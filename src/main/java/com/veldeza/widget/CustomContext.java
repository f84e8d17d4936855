/*
 * Wraps a context so that getResources returns an EdgeEffectResources built from the base
 * context's assets, display metrics and configuration, which blanks the overscroll edge and glow
 * drawables.
 */
package com.veldeza.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * 边界提示
 */

public class CustomContext extends ContextWrapper {

    private Resources mResources;

    public CustomContext(Context base) {
        super(base);
        Resources resources = base.getResources();
        mResources = new EdgeEffectResources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration());
    }

    @Override
    public Resources getResources() {
        return mResources;
    }
}
