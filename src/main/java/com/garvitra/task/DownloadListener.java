/*
 * Callback that receives a finished download's URL and its local file path.
 */
package com.garvitra.task;

public interface DownloadListener {
	void onDownloadCompleted(String url, String filePath);
}
