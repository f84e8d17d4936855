package com.veldeza.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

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
        return GetApkPath() + "esapp_" + versionCode + ".apk";
    }

    public static boolean Exists(String path) {
        return new File(path).exists();
    }

    /**
     * 同步下载 url 到 path，成功返回 true
     */
    public static boolean DownloadFile(String url, String path) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                response.close();
                return false;
            }
            is = body.byteStream();
            fos = new FileOutputStream(path);
            byte[] buf = new byte[10240];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }
}
