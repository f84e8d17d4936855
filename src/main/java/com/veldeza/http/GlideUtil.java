/*
 * Loads an image URL into an ImageView with Glide, showing a fixed placeholder drawable until the
 * load finishes.
 */
package com.veldeza.http;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garvitra.ui.R;

/**
 * 图片加载工具
 */

public class GlideUtil {
	public static void loadImg(ImageView img,String url){
		RequestOptions ro = new RequestOptions().placeholder(R.drawable.message_user);
		Glide.with(img).load(url).apply(ro).into(img);
	}
}
