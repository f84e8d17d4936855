/*
 * Downloads a URL to a file path in the background, then reports both to a listener on the main
 * thread.
 */
package com.garvitra.task;

import android.os.AsyncTask;

import com.veldeza.util.FileUtils;

public class DownloadTask extends AsyncTask<String, Void, String[]> {
	private DownloadListener listener;

	public DownloadTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params) {
		// params[0] is the URL and params[1] the destination path; both are returned unchanged for
		// the listener.
		FileUtils.DownloadFile(params[0], params[1]);
		return params;
	}

	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);
		String url = result[0];
		String file = result[1];
		listener.onDownloadCompleted(url, file);
	}
}
