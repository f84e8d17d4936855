package com.garvitra.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 文件的 Uri：Android 7.0 起经 GarviTraFileProvider 给出 content:// Uri
 */
public class UriUtils {
    /**
     * This must match the authority declared for the provider in the manifest, and the file must
     * lie under its configured paths, or getUriForFile throws.
     */
    private static final String AUTHORITY = "com.garvitra.ui.fileprovider";

    public static Uri getUri(Context context, String path) {
        return getUri(context, new File(path));
    }

    public static Uri getUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        }
        return Uri.fromFile(file);
    }
}
