package com.veldeza.http;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 请求参数：文本参数和文件参数，由 BaseActivity.doPost 组成表单
 */

public class RequestParams {
    private final ConcurrentHashMap<String, String> urlParams = new ConcurrentHashMap<String, String>();
    private final ConcurrentHashMap<String, FileWrapper> fileParams = new ConcurrentHashMap<String, FileWrapper>();

    /**
     * A null value is skipped, so the key is not sent.
     */
    public void put(String key, String value) {
        if (value != null) {
            urlParams.put(key, value);
        }
    }

    /**
     * A null file is skipped, so the key is not sent.
     */
    public void put(String key, File file) {
        if (file != null) {
            fileParams.put(key, new FileWrapper(file));
        }
    }

    public ConcurrentHashMap<String, String> getUrlParams() {
        return urlParams;
    }

    public ConcurrentHashMap<String, FileWrapper> getFileParams() {
        return fileParams;
    }

    /**
     * 文件参数：文件及其上传时的文件名
     */
    public static class FileWrapper {
        private final File file;

        public FileWrapper(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public String getFileName() {
            return file.getName();
        }
    }
}
