/*
 * Measures and empties directory trees by walking them recursively with File.listFiles. A missing
 * or unreadable directory is treated as empty.
 */
package com.veldeza.util;

import android.content.Context;

import java.io.File;

/**
 * 缓存大小与清除缓存
 */

public class DataCleanManager {

    /**
     * 目录中所有文件的大小，单位 k；目录不存在时为 0
     */
    public static long getFolderSize(File file) {
        // Integer division rounds down, so 1500 bytes report as 1 and anything under 1024 bytes
        // reports as 0.
        return getSize(file) / 1024;
    }

    private static long getSize(File file) {
        long size = 0;
        File[] files = file.listFiles();
        // listFiles returns null for a missing path or a plain file, which yields 0.
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    size += getSize(f);
                } else {
                    size += f.length();
                }
            }
        }
        return size;
    }

    /**
     * 清除本应用内部缓存 (/data/data/包名/cache)
     */
    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    /**
     * 清除指定目录下的文件
     */
    public static void cleanCustomCache(String dirPath) {
        deleteFilesByDirectory(new File(dirPath));
    }

    /**
     * Deletes what the directory holds and keeps the directory itself.
     */
    private static void deleteFilesByDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // The subdirectory is emptied first because File.delete fails on a directory
                    // that still has contents.
                    deleteFilesByDirectory(f);
                }
                f.delete();
            }
        }
    }
}
