package com.jalrovan.rvetb;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * android-async-http 1.4.4's ResponderHandler holds its response handler only through a
 * WeakReference; the app passes anonymous handlers, so a GC between the reply being posted and the
 * paused main looper running it drops the callback. Tests idle the looper in steps, which makes
 * that window wide: this shadow keeps the handler reachable as long as its ResponderHandler.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class ShadowResponderHandler {
	@RealObject
	private Handler real;
	private AsyncHttpResponseHandler responder;

	@SuppressWarnings("unchecked")
	@Implementation
	protected void __constructor__(AsyncHttpResponseHandler service) {
		responder = service;
		Shadow.invokeConstructor((Class<Handler>) real.getClass(), real,
				ClassParameter.from(AsyncHttpResponseHandler.class, service));
	}
}
