// Stands in for AsyncHttpResponseHandler of android-async-http 1.4.4 (the served library), with the
// same members and behaviour but one change: the Handler that carries the replies to the caller's
// Looper holds this handler strongly. In 1.4.4 it holds it through a WeakReference, so when a garbage
// collection falls between the worker thread posting a reply and the Looper handling it, the
// anonymous handler that RvetAPI and the screens pass is already gone and neither onSuccess nor
// onFailure is ever called (loopj issue #453, fixed upstream in 1.4.5 by PR #425). The rest of 1.4.4
// is used as served; this source class takes the jar's place like SyncHttpClient does.
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

public class AsyncHttpResponseHandler implements ResponseHandlerInterface {
	private static final String LOG_TAG = "AsyncHttpResponseHandler";
	protected static final int SUCCESS_MESSAGE = 0;
	protected static final int FAILURE_MESSAGE = 1;
	protected static final int START_MESSAGE = 2;
	protected static final int FINISH_MESSAGE = 3;
	protected static final int PROGRESS_MESSAGE = 4;
	protected static final int RETRY_MESSAGE = 5;
	protected static final int BUFFER_SIZE = 4096;
	public static final String DEFAULT_CHARSET = "UTF-8";

	private Handler handler;
	private String responseCharset = DEFAULT_CHARSET;
	private Boolean useSynchronousMode = false;
	private URI requestURI = null;
	private Header[] requestHeaders = null;

	/** Delivers the messages on the Looper of the thread that made the handler. */
	private static class ResponderHandler extends Handler {
		private final AsyncHttpResponseHandler mResponder;

		ResponderHandler(AsyncHttpResponseHandler responder) {
			mResponder = responder;
		}

		@Override
		public void handleMessage(Message msg) {
			mResponder.handleMessage(msg);
		}
	}

	public AsyncHttpResponseHandler() {
		if (Looper.myLooper() != null) {
			handler = new ResponderHandler(this);
		}
	}

	public URI getRequestURI() {
		return requestURI;
	}

	public Header[] getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestURI(URI requestURI) {
		this.requestURI = requestURI;
	}

	public void setRequestHeaders(Header[] requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public boolean getUseSynchronousMode() {
		return useSynchronousMode;
	}

	public void setUseSynchronousMode(boolean value) {
		useSynchronousMode = value;
	}

	public void setCharset(String charset) {
		responseCharset = charset;
	}

	public String getCharset() {
		return responseCharset == null ? DEFAULT_CHARSET : responseCharset;
	}

	public void onProgress(int bytesWritten, int totalSize) {
	}

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onSuccess(String content) {
	}

	public void onSuccess(int statusCode, Header[] headers, String content) {
		onSuccess(statusCode, content);
	}

	public void onSuccess(int statusCode, String content) {
		onSuccess(content);
	}

	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			onSuccess(statusCode, headers, responseBody == null ? null : new String(responseBody, getCharset()));
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, e.toString());
			onFailure(statusCode, headers, e, null);
		}
	}

	public void onFailure(Throwable error) {
	}

	public void onFailure(Throwable error, String content) {
		onFailure(error);
	}

	public void onFailure(int statusCode, Throwable error, String content) {
		onFailure(error, content);
	}

	public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
		onFailure(statusCode, error, content);
	}

	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		try {
			onFailure(statusCode, headers, error, responseBody == null ? null : new String(responseBody, getCharset()));
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, e.toString());
			onFailure(statusCode, headers, e, null);
		}
	}

	public void onRetry() {
	}

	public final void sendProgressMessage(int bytesWritten, int bytesTotal) {
		sendMessage(obtainMessage(PROGRESS_MESSAGE, new Object[] { bytesWritten, bytesTotal }));
	}

	public final void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
		sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { statusCode, headers, responseBody }));
	}

	public final void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { statusCode, headers, responseBody, error }));
	}

	public final void sendStartMessage() {
		sendMessage(obtainMessage(START_MESSAGE, null));
	}

	public final void sendFinishMessage() {
		sendMessage(obtainMessage(FINISH_MESSAGE, null));
	}

	public final void sendRetryMessage() {
		sendMessage(obtainMessage(RETRY_MESSAGE, null));
	}

	protected void handleMessage(Message msg) {
		Object[] r = msg.obj instanceof Object[] ? (Object[]) msg.obj : null;
		switch (msg.what) {
		case SUCCESS_MESSAGE:
			if (r != null && r.length >= 3) {
				onSuccess((Integer) r[0], (Header[]) r[1], (byte[]) r[2]);
			} else {
				Log.e(LOG_TAG, "SUCCESS_MESSAGE didn't got enough params");
			}
			break;
		case FAILURE_MESSAGE:
			if (r != null && r.length >= 4) {
				onFailure((Integer) r[0], (Header[]) r[1], (byte[]) r[2], (Throwable) r[3]);
			} else {
				Log.e(LOG_TAG, "FAILURE_MESSAGE didn't got enough params");
			}
			break;
		case START_MESSAGE:
			onStart();
			break;
		case FINISH_MESSAGE:
			onFinish();
			break;
		case PROGRESS_MESSAGE:
			if (r != null && r.length >= 2) {
				try {
					onProgress((Integer) r[0], (Integer) r[1]);
				} catch (Throwable t) {
					Log.e(LOG_TAG, "custom onProgress contains an error", t);
				}
			} else {
				Log.e(LOG_TAG, "PROGRESS_MESSAGE didn't got enough params");
			}
			break;
		case RETRY_MESSAGE:
			onRetry();
			break;
		default:
		}
	}

	protected void sendMessage(Message msg) {
		if (getUseSynchronousMode() || handler == null) {
			handleMessage(msg);
		} else if (!Thread.currentThread().isInterrupted()) { // a cancelled request sends nothing
			handler.sendMessage(msg);
		}
	}

	protected void postRunnable(Runnable runnable) {
		if (runnable != null) {
			handler.post(runnable);
		}
	}

	protected Message obtainMessage(int responseMessageId, Object responseMessageData) {
		if (handler != null) {
			return handler.obtainMessage(responseMessageId, responseMessageData);
		}
		Message msg = Message.obtain();
		if (msg != null) {
			msg.what = responseMessageId;
			msg.obj = responseMessageData;
		}
		return msg;
	}

	public void sendResponseMessage(HttpResponse response) throws IOException {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		StatusLine status = response.getStatusLine();
		byte[] responseBody = getResponseData(response.getEntity());
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), responseBody,
					new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
		} else {
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
		}
	}

	byte[] getResponseData(HttpEntity entity) throws IOException {
		if (entity == null) {
			return null;
		}
		InputStream in = entity.getContent();
		if (in == null) {
			return null;
		}
		long contentLength = entity.getContentLength();
		if (contentLength > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}
		if (contentLength < 0) {
			contentLength = BUFFER_SIZE;
		}
		try {
			ByteArrayBuffer buffer = new ByteArrayBuffer((int) contentLength);
			try {
				byte[] tmp = new byte[BUFFER_SIZE];
				int l, count = 0;
				while ((l = in.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
					count += l;
					buffer.append(tmp, 0, l);
					sendProgressMessage(count, (int) contentLength);
				}
			} finally {
				in.close();
			}
			return buffer.toByteArray();
		} catch (OutOfMemoryError e) {
			System.gc();
			throw new IOException("File too large to fit into available memory");
		}
	}
}
