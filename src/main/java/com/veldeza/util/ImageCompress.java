/*
 * Reads an image through a ContentResolver in two passes. The first pass reads only the size and
 * the second does a subsampled decode. The bitmap is then scaled to fit within the maxima and, if
 * destFile is set, written as JPEG at quality 80. The final bitmap is returned to the caller.
 */
package com.veldeza.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片压缩：按最大宽高缩小，存为 JPEG
 */

public class ImageCompress {

    public static class CompressOptions {
        public Uri uri;
        /**
         * Where the JPEG is written; when null, only the bitmap is returned.
         */
        public File destFile;
        public int maxWidth = 720;
        public int maxHeight = 1280;
    }

    /**
     * 读取 uri 的图片（content:// 或 file://），缩到 maxWidth x maxHeight 以内，写入 destFile
     */
    public Bitmap compressFromUri(Context context, CompressOptions options) {
        ContentResolver resolver = context.getContentResolver();
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // A bounds-only decode returns no bitmap and consumes the stream, so decode opens a
            // fresh stream for each pass.
            decode(resolver, options.uri, opts);
            int inSampleSize = 1;
            // The sample size doubles while either dimension would still reach its maximum after
            // halving again. A 4000x3000 image with limits 720x1280 gives 1, 2, 4 and stops at 4
            // because 500 < 720 and 375 < 1280, so it decodes at about 1000x750. The scale that
            // follows, min(0.72, 1.71), brings it to 720x540.
            while (opts.outWidth / (inSampleSize * 2) >= options.maxWidth
                    || opts.outHeight / (inSampleSize * 2) >= options.maxHeight) {
                inSampleSize *= 2;
            }
            opts.inSampleSize = inSampleSize;
            opts.inJustDecodeBounds = false;
            bitmap = decode(resolver, options.uri, opts);
            if (bitmap == null) {
                return null;
            }
            float scale = Math.min((float) options.maxWidth / bitmap.getWidth(),
                    (float) options.maxHeight / bitmap.getHeight());
            if (scale < 1) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                        (int) (bitmap.getHeight() * scale), true);
                // createScaledBitmap can return the source itself, and recycling it in that case
                // would destroy the result.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            if (options.destFile != null) {
                FileOutputStream fos = new FileOutputStream(options.destFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An IOException while decoding leaves null here. One while writing destFile still returns
        // the scaled bitmap.
        return bitmap;
    }

    private Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options opts) throws IOException {
        InputStream is = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(is, null, opts);
        } finally {
            is.close();
        }
    }
}
