/*
 * Displays network images through the shared Universal-Image-Loader instance, initialising it
 * lazily. It also decodes local files at a reduced sample size and stretches bitmaps to exact
 * sizes.
 */
package com.veldeza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片工具：网络图片显示（Universal-Image-Loader）、本地图片解码与缩放
 */

public class ImageUtil {

    public static void displayImage(Context context, String url, ImageView imageView) {
        initImageLoader(context);
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public static void displayImage(Context context, String url, ImageView imageView, DisplayImageOptions options) {
        initImageLoader(context);
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Some screens show images before any home screen has set up the loader.
     */
    private static void initImageLoader(Context context) {
        // The shared loader is initialised with the default configuration only on first use, and
        // later calls reuse it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    /**
     * 按目标大小抽样解码图片文件，用作缩略图
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Unlike ImageCompress, this uses &&, so it halves only while both sides stay at least the
        // requested size. For 4000x3000 with 200x200 it stops at 8, because 3000/16 = 187 < 200,
        // and decodes 500x375.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 把图片缩放到 newWidth x newHeight
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        Matrix matrix = new Matrix();
        // The axes scale independently, so the aspect ratio is not kept. 400x200 to 100x100 scales
        // by 0.25 across and 0.5 down.
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
    }
}
