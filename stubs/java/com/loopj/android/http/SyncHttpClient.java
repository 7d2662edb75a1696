// Stand-in for the SyncHttpClient of older android-async-http releases (1.4.3 and before), whose
// API RvetAPI calls: new SyncHttpClient(SchemeRegistry) { String onRequestFailed(Throwable, String) },
// String get(url, params) and String post(url, params). android-async-http 1.4.4 (the served
// library) ships a class of the same name with a different API; this source class takes its place
// because the project's own classes come before the dependency jars on every class path (nothing
// inside the 1.4.4 jar refers to its SyncHttpClient). The HTTP work is done by 1.4.4 itself: the
// request runs on the calling thread and the handler is called back synchronously.
package com.loopj.android.http;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public abstract class SyncHttpClient extends AsyncHttpClient {
	/** Reply text of the last request, or what onRequestFailed returned for it. */
	protected String result;

	public SyncHttpClient(SchemeRegistry schemeRegistry) {
		super(schemeRegistry);
	}

	/** Called on a failed request; its return value is what get/post return. */
	public abstract String onRequestFailed(Throwable error, String content);

	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
			HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
			Context context) {
		if (contentType != null) {
			uriRequest.addHeader("Content-Type", contentType);
		}
		// Run on this thread and deliver the callbacks at once, not through a Looper.
		responseHandler.setUseSynchronousMode(true);
		new AsyncHttpRequest(client, httpContext, uriRequest, responseHandler).run();
		return new RequestHandle(null);
	}

	private AsyncHttpResponseHandler newHandler() {
		result = null;
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				result = content;
			}

			@Override
			public void onFailure(Throwable error, String content) {
				result = onRequestFailed(error, content);
			}
		};
		handler.setUseSynchronousMode(true);
		return handler;
	}

	/** Blocking GET; returns the reply body, or onRequestFailed's value on failure. */
	public String get(String url, RequestParams params) {
		get(url, params, newHandler());
		return result;
	}

	/** Blocking POST; returns the reply body, or onRequestFailed's value on failure. */
	public String post(String url, RequestParams params) {
		post(url, params, newHandler());
		return result;
	}
}
