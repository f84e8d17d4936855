/*
 * Finds the platform's internal overscroll edge and glow drawable ids by reflection and answers
 * requests for either with the transparent colour drawable; every other id goes to the normal
 * lookup.
 */
package com.veldeza.widget;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class EdgeEffectResources extends Resources {
	private int edgeDrawableId;
	private int glowDrawableId;

    public EdgeEffectResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
		try {
			Class<?> drawableRes = Class.forName("com.android.internal.R$drawable");
			edgeDrawableId = drawableRes.getField("overscroll_edge").getInt(null);
			glowDrawableId = drawableRes.getField("overscroll_glow").getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
		Drawable result;
		if (id == edgeDrawableId || id == glowDrawableId) {
			// The recursion is one level deep: the transparent id matches neither field, so the
			// nested call falls through to super.
			result = getDrawable(android.R.color.transparent);
		} else {
			result = super.getDrawable(id);
		}
        return result;
    }
}
