/*
 * Builds fixed paths under external storage for photos, avatars and APK downloads. Each directory
 * is created when it is asked for.
 */
package com.veldeza.util;

import android.os.Environment;

import java.io.File;

/**
 * 文件路径与文件操作。每个目录在返回前建好，调用者直接在其中写文件
 */

public class FileUtils {
    /**
     * 外部存储根目录，以 "/" 结尾
     */
    public static String BasePath = Environment.getExternalStorageDirectory().getPath() + "/";

    /**
     * 照片目录，也是“清除缓存”所清的 BasePath + "_ESApp/photo"
     */
    public static String GetPhotoPath() {
        return makeDir(BasePath + "_ESApp/photo/");
    }

    public static String GetAvatarPath() {
        return makeDir(BasePath + "_ESApp/avatar/");
    }

    public static String GetApkPath() {
        return makeDir(BasePath + "_ESApp/apk/");
    }

    public static String GetApkFile(int versionCode) {
        // For versionCode 12 the path ends in apk/esapp_12.apk, so each version is saved under its
        // own name.
        return GetApkPath() + "esapp_" + versionCode + ".apk";
    }

    public static boolean Exists(String path) {
        return new File(path).exists();
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // The path is returned whether or not mkdirs succeeds, so a caller learns of a failure
            // only when it tries to write.
            dir.mkdirs();
        }
        return path;
    }
}
