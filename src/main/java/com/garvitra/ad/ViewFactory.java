/*
 * Builds a center-cropped ImageView for a carousel page and hands the url to the shared Universal
 * Image Loader instance, which fills the view.
 */
package com.garvitra.ad;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 生成轮播用的图片控件。图片由 ImageLoader 按调用方初始化时的默认选项加载，
 * url 为空时显示其中的占位图。
 */
public class ViewFactory {

    public static ImageView getImageView(Context context, String url) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(url, imageView);
        return imageView;
    }
}
