/*
 * Performs one HTTP GET and streams the response body into a new file under the app's cache
 * directory, whether the server reports success or an error. It can also call a listener with a
 * percentage as bytes arrive. A request is built by the static factory with its redirect, timeout
 * and header settings, may be given a listener, and is then run by execute. execute blocks the
 * calling thread until the body ends or an I/O error occurs. It returns a response pairing the
 * file with a success flag, and never deletes that file, even when it is partial, holds an error
 * page or was never created.
 */
package com.fenradex.android.common.http;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * An HTTP GET whose body is streamed to a file in the app's cache folder, reporting how much of
 * it has arrived.
 */
public class EasyHttpRequest {

	/**
	 * Called on the thread running execute after each buffer is written, but only when the server
	 * sent a positive Content-Length; the percentage is truncated, so it reads 100 only once every
	 * announced byte has arrived.
	 */
	public interface EasyHttpRequestProgressListener {
		public void onHttpRequestProgressUpdate(EasyHttpRequest request, int percentComplete);
	}

	/**
	 * The cache file may hold an error body or a cut-off body, so callers check the flag before
	 * using it.
	 */
	public static class EasyHttpResponse {
		private final File mResponseFile;
		private final boolean mSuccessful;

		private EasyHttpResponse(File responseFile, boolean successful) {
			mResponseFile = responseFile;
			mSuccessful = successful;
		}

		public File getResponseFile() {
			return mResponseFile;
		}

		public boolean wasSuccesful() {
			return mSuccessful;
		}
	}

	private final Context mContext;
	private final String mUrl;
	private final boolean mFollowRedirects;
	private final int mTimeoutMillis;
	/**
	 * May be null, in which case no request properties are added.
	 */
	private final Map<String, String> mHeaders;
	/**
	 * Not final, so it can be set after construction; it is read for each buffer, and null means
	 * no progress calls.
	 */
	private EasyHttpRequestProgressListener mProgressListener;

	private EasyHttpRequest(Context context, String url, boolean followRedirects, int timeoutMillis, Map<String, String> headers) {
		mContext = context;
		mUrl = url;
		mFollowRedirects = followRedirects;
		mTimeoutMillis = timeoutMillis;
		mHeaders = headers;
	}

	/**
	 * A timeout of 0 waits as long as it takes; headers may be null.
	 */
	public static EasyHttpRequest generateGetRequest(Context context, String url, boolean followRedirects, int timeoutMillis, Map<String, String> headers) {
		return new EasyHttpRequest(context, url, followRedirects, timeoutMillis, headers);
	}

	public void setProgressListener(EasyHttpRequestProgressListener listener) {
		mProgressListener = listener;
	}

	/**
	 * Successful only when the server answers 2xx and the whole body is saved; otherwise the file
	 * holds whatever arrived.
	 */
	public EasyHttpResponse execute() {
		// System.nanoTime gives each call its own name, so repeated requests don't write into one
		// file; the file only comes into being when the output stream opens.
		File file = new File(mContext.getCacheDir(), "easyhttp-" + System.nanoTime());
		boolean successful = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setInstanceFollowRedirects(mFollowRedirects);
			conn.setConnectTimeout(mTimeoutMillis);
			conn.setReadTimeout(mTimeoutMillis);
			if (mHeaders != null) {
				for (Map.Entry<String, String> header : mHeaders.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			int code = conn.getResponseCode();
			// For a non-2xx code the error stream is saved instead, and it can be null when there
			// is no body, which still leaves an empty file.
			InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			// -1 when the server sends no Content-Length; progress calls are then skipped and any
			// 2xx body counts as complete.
			long length = conn.getContentLengthLong();
			long done = 0;
			try (OutputStream out = new FileOutputStream(file)) {
				if (in != null) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						if (length > 0 && mProgressListener != null) {
							// With length 100000, reads totalling 8192 bytes report
							// 8192*100/100000 = 8; multiplying as a long keeps large bodies from
							// overflowing.
							mProgressListener.onHttpRequestProgressUpdate(this, (int) (done * 100 / length));
						}
					}
					in.close();
				}
			}
			// A 2xx with length 100000 succeeds only if done is exactly 100000; a body that ends
			// early or runs long fails.
			successful = code / 100 == 2 && (length < 0 || done == length);
		} catch (IOException e) {
			// Refused connections, timeouts and write errors all end here with successful still
			// false, and the response is still returned.
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
		return new EasyHttpResponse(file, successful);
	}
}
