/*
 * Base class for the app's activities, providing a toast helper, an OkHttp POST that delivers
 * results on the UI thread, a runtime-permission check, and a way to copy a content Uri into the
 * app's cache directory. doPost turns RequestParams' text and file maps into a multipart form,
 * enqueues it, and posts each callback through runOnUiThread so subclasses can touch views
 * directly. getRealPathFromURI names its cache copy with getFileName and returns null for names
 * that would resolve outside the cache directory.
 */
package com.garvitra.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.Utils;
import com.garvitra.utils.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In debug mode each activity prints its class name to standard error when created.
        if (Utils.isDebugMode(this)) {
            System.err.println(getClass().getSimpleName());
        }
    }

    public void showToast(String text) {
        Utils.showToast(this, text);
    }

    /**
     * A null params is treated as empty, and entries with null values are skipped and not counted.
     * Each call builds its own client with 1800-second (30-minute) connect, write and read
     * timeouts.
     */
    public void doPost(String url, RequestParams params, HttpCallback callback) {
        okhttp3.MultipartBody.Builder builder = new okhttp3.MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (params == null) {
            params = new RequestParams();
        }

        int length = 0;

        ConcurrentHashMap<String, String> urlParams = params.getUrlParams();
        ConcurrentHashMap<String, RequestParams.FileWrapper> fileParams = params.getFileParams();

        for (String key : urlParams.keySet()) {
            String value = urlParams.get(key);
            if (value != null) {
                builder.addFormDataPart(key, value);
                length++;
            }
        }
        for (String key : fileParams.keySet()) {
            RequestParams.FileWrapper value = fileParams.get(key);
            if (value != null) {
                builder.addFormDataPart(key, value.getFileName(),
                        RequestBody.create(MediaType.parse("multipart/form-data"), value.getFile()));
                length++;
            }
        }
        // With no parts, an empty JSON body is sent instead of a multipart body
        RequestBody body = length == 0
                ? FormBody.create(MediaType.get("application/json; charset=utf-8"), "{}")
                : builder.build();
        Request request = new Request.Builder().url(url).post(body).build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1800, TimeUnit.SECONDS)
                .writeTimeout(1800, TimeUnit.SECONDS)
                .readTimeout(1800, TimeUnit.SECONDS)
                .build();
        // Enqueued asynchronously. OkHttp calls onFailure only for transport errors, while HTTP
        // error statuses arrive in onResponse with their body.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) {
                final ResponseBody body = response.body();
                // With no body, neither callback runs.
                if (body == null) {
                    return;
                }

                try {
                    // The body is read on OkHttp's thread and only the resulting string is handed
                    // to the UI thread. A read error is logged and no callback runs.
                    final String string = body.string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResponse(string);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows a toast naming
     * the permission when a rationale should be shown, or opens the system request dialog, and
     * returns false. The user's answer arrives later in onRequestPermissionsResult with
     * requestCode. Permissions not listed get the generic name.
     */
    public boolean hasPermission(String permission, int requestCode) {
        String name = "相关";
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                name = "获取手机识别码";
                break;
            case Manifest.permission.RECORD_AUDIO:
                name = "录音";
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                name = "读写手机存储";
                break;
            case Manifest.permission.CAMERA:
                name = "拍照和录像";
                break;
        }
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showToast("应用需要" + name + "权限，请在系统设置中开启权限");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            return false;
        }
        return true;
    }

    protected Uri getUri(String path){
        return UriUtils.getUri(this, path);
    }

    public Uri getUri(File file) {
        return UriUtils.getUri(this, file);
    }

    /**
     * 获取指定uri的文件名
     *
     * @param uri uri
     * @return 文件名
     */
    private String getFileName(Uri uri) {
        // For content Uris the display name comes from the first row of the query. If that is
        // absent or the scheme differs, the Uri path is used instead, and an absent path returns
        // "".
        String path = null;
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(cursor
                                .getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        if (path == null) {
            path = uri.getPath();
            if (path == null) {
                return "";
            }
        }

        int index = path.lastIndexOf('/');
        if (index != -1) {
            // Keeps only the last segment, so a path ending in /a/b.jpg yields b.jpg.
            path = path.substring(index + 1);
        }

        return path;
    }

    /**
     * Copies the Uri's stream into a cache file and returns it. It returns null when the stream
     * cannot be opened, when the name resolves outside the cache directory, or when copying fails.
     */
    protected File getRealPathFromURI(Uri contentUri) {
        try {
            InputStream in = getContentResolver().openInputStream(contentUri);
            if (in != null) {
                File cacheDir = getCacheDir();
                File target = new File(cacheDir, getFileName(contentUri));
                File parent = target.getCanonicalFile().getParentFile();
                // A name such as ".." resolves to the cache directory's parent, so its own parent
                // is not the cache directory and the copy is refused.
                if (parent == null || !parent.equals(cacheDir.getCanonicalFile())) {
                    in.close();
                    return null;
                }
                String path = target.getPath();
                // An existing cache file with the same name is overwritten, and the data is copied
                // in 1024-byte chunks.
                FileOutputStream fos=new FileOutputStream(path);
                //设置一个，每次 装载信息的容器
                byte[] buf = new byte[1024];
                int len;
                //开始读出
                while((len = in.read(buf))!=-1){
                    //开始写入
                    fos.write(buf, 0, len);
                }
                fos.flush();
                fos.close();

                return new File(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
