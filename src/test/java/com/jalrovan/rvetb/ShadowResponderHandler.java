package com.jalrovan.rvetb;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * loopj 1.4.4's ResponderHandler holds its response handler only weakly: a GC between a reply being
 * posted and the paused looper running it drops the callback. This keeps the handler reachable.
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
		Shadow.invokeConstructor((Class<Handler>) real.getClass(), real, ClassParameter.from(AsyncHttpResponseHandler.class, service));
	}
}
