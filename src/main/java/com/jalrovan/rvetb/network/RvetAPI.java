/*
 * Sends requests to the backend and turns the replies into JSONObject results. The two
 * asynchronous methods POST or GET and report through APICallback: an "ok" of 1 counts as success,
 * 401 as an expired login that also raises a re-login dialog, and anything else as failure. The
 * two synchronous methods block and return the parsed reply, or an empty object when parsing
 * fails. All four share a lazily built scheme registry and cookie store held in static fields, add
 * a csrf-token header computed from the uri, use 30-second timeouts and target the host chosen by
 * isDebug.
 */
package com.jalrovan.rvetb.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.jalrovan.rvetb.activity.account.LoginActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.ToastDialog;
import com.jalrovan.rvetb.utils.LogUtil;
import com.jalrovan.rvetb.utils.Misc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RvetAPI {
    private static RvetAPI instance;
	// 调试模式将使用测试域名
    public static boolean isDebug = false;
    //日志开关
    public static boolean isNeedLog = false;
    
	/**
	 * Read only through getDomain, which picks the plain-http test host instead when isDebug is
	 * true.
	 */
	private static final String domainOnline = "https://api.backend.example";
    private static final String domainOffline = "http://api.test.backend.example";

    /**
     * Both methods may throw JSONException. A throw from onSuccess lands in the handler's catch,
     * which then also calls onFailure with an empty object.
     */
    public interface APICallback {
    	void onSuccess(JSONObject result) throws JSONException;
        void onFailure(Throwable error, JSONObject result) throws JSONException;
    }
    
    /**
     * Created on the first request and shared by every client, so cookies set by the server carry
     * over to later requests.
     */
    private static PersistentCookieStore mCookieStore;
    /**
     * If getSchemeRegistry returns null the field stays null, and the next request tries to build
     * it again.
     */
    private static SchemeRegistry mSchemeRegistry;

    /**
     * Creates the instance on first call; every request method is static, so the instance holds no
     * request state.
     */
    public static RvetAPI getInstance() {
        if (instance == null) {
            synchronized(RvetAPI.class) {
                instance = new RvetAPI();
            }
        }
        return instance;
    }

	public static void APICall(String uri, RequestParams params,
			final APICallback callback) {
		if (mSchemeRegistry == null) {
			mSchemeRegistry = getSchemeRegistry(RvetApplication.getContext());
		}
		// A new client is made per call; only the registry and the cookie store are shared between
		// calls.
		AsyncHttpClient client = new AsyncHttpClient(mSchemeRegistry);
		
		if (mCookieStore == null) {
			mCookieStore = new PersistentCookieStore(
					RvetApplication.getContext());
		}
		mCookieStore.getCookies();
		client.setCookieStore(mCookieStore);
		
		// The token depends only on uri, so one endpoint sends the same header whatever params are
		// passed.
		String csrf_token = Misc.md5andbase32(uri);
		client.addHeader("csrf-token", csrf_token);
		// 30 seconds, matching the connection and socket timeouts set in getSchemeRegistry.
		client.setTimeout(30 * 1000);

		// The uri is joined after a slash, so callers pass it without a leading one; uri "a/b"
		// becomes the chosen domain plus "/a/b".
		client.post(getDomain() + "/" + uri, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						LogUtil.e("aaa", "success" + content);
						JSONObject res;
						try {
							res = new JSONObject(content);
							// A missing or non-numeric "ok" makes getInt throw, which is handled
							// by the catch below. Any integer other than 1 or 401 passes the whole
							// reply to onFailure.
							if (res.getInt("ok") == 1) {
								if (callback != null)
									callback.onSuccess(res);
							} else if (res.getInt("ok") == 401) {
								// The caller is told before the dialog is built, so it learns of
								// the failure even if the dialog step throws.
								if (callback != null)
									callback.onFailure(null, res);
								Misc.alert(
										"用户名和密码失效，需要重新登录");
								// The dialog is tied to RvetApplication.currentActivity rather
								// than to the context of whoever made the request.
								ToastDialog toastDialog = new ToastDialog(RvetApplication.currentActivity);
								toastDialog.setTitle( "温馨提示");
								// If "message" is absent, getString throws here, so the dialog is
								// skipped and the callback hears of the failure a second time.
								toastDialog.setMessage("亲，由于您长时间没有使用软件，需要您重新登录???" + res.getString("message"));
								toastDialog.addOkBtn("重新登录", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(RvetApplication.getContext(), LoginActivity.class);
										intent.putExtra("re_login", true);
										// The activity is started from the application context,
										// not an activity, which Android only allows with
										// FLAG_ACTIVITY_NEW_TASK.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										RvetApplication.getContext().startActivity(intent);
										dialog.cancel();
									}
								});
								toastDialog.addCancelBtn("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});
								toastDialog.show();
							} else {
								if (callback != null)
									callback.onFailure(null, res);
							}
						} catch (JSONException e) {
							// A body that is not JSON or lacks "ok" is reported as a failure with
							// an empty result.
							e.printStackTrace();
							// The inner try is needed because onFailure itself may throw
							// JSONException; here it is only printed.
							try {
								if (callback != null)
									callback.onFailure(e, new JSONObject());
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
					
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						LogUtil.e("aaa", "fail:"+content);
						try {
							// Network and HTTP errors reach the callback with the throwable and an
							// empty object; the raw body goes only to the log.
							if (callback != null)
								callback.onFailure(error, new JSONObject());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				});
	}

	/**
	 * Same flow as APICall but sent as GET.
	 */
	public static void APICallGet(String uri, RequestParams params,
			final APICallback callback) {
		if (mSchemeRegistry == null) {
			mSchemeRegistry = getSchemeRegistry(RvetApplication.getContext());
		}
		AsyncHttpClient client = new AsyncHttpClient(mSchemeRegistry);
		
		if (mCookieStore == null) {
			mCookieStore = new PersistentCookieStore(
					RvetApplication.getContext());
		}
		mCookieStore.getCookies();
		client.setCookieStore(mCookieStore);
		
		String csrf_token = Misc.md5andbase32(uri);
		client.addHeader("csrf-token", csrf_token);
		client.setTimeout(30 * 1000);
		
		// GET sends params in the query string rather than the body; the reply handling below
		// follows APICall.
		client.get(getDomain() + "/" + uri, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						LogUtil.e("aaa", "success:"+content);
						JSONObject res;
						try {
							res = new JSONObject(content);
							if (res.getInt("ok") == 1) {
								if (callback != null)
									callback.onSuccess(res);
							} else if (res.getInt("ok") == 401) {
								if (callback != null)
									callback.onFailure(null, res);
								Misc.alert(
										"用户名和密码失效，需要重新登录");
								ToastDialog toastDialog = new ToastDialog(RvetApplication.currentActivity);
								toastDialog.setTitle( "温馨提示");
								toastDialog.setMessage("亲,由于您长时间没有使用软件，需要您重新登录???" + res.getString("message"));
								toastDialog.addOkBtn("重新登录", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(RvetApplication.getContext(),LoginActivity.class);
										intent.putExtra("re_login",true);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										RvetApplication.getContext().startActivity(intent);
										dialog.cancel();
									}
								});
								toastDialog.addCancelBtn("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});
								toastDialog.show();
							}else {
								if (callback != null)
									callback.onFailure(null, res);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							try {
								if (callback != null)
									callback.onFailure(e, new JSONObject());
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
					
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						LogUtil.e("aaa", "fail:"+content);
						try {
							if (callback != null)
								callback.onFailure(error, new JSONObject());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * Blocks until a reply or the timeout, so it cannot run on Android's main thread. It never
	 * returns null.
	 */
	public static JSONObject APISyncCallGet(String uri, RequestParams params) {
		if (mSchemeRegistry == null) {
			mSchemeRegistry = getSchemeRegistry(RvetApplication.getContext());
		}
		// On any failure onRequestFailed makes client.get return null, and new JSONObject(null)
		// then throws; the broad catch below turns that into an empty object.
		SyncHttpClient client = new SyncHttpClient(mSchemeRegistry){
			@Override
			public String onRequestFailed(Throwable error, String content) {
				return null;
			}
		};
	
		if (mCookieStore == null) {
			mCookieStore = new PersistentCookieStore(
					RvetApplication.getContext());
		}
		mCookieStore.getCookies();
		client.setCookieStore(mCookieStore);
		
		String csrf_token = Misc.md5andbase32(uri);
		client.addHeader("csrf-token", csrf_token);
		client.setTimeout(30 * 1000);
		String temp = client.get(getDomain() + "/" + uri, params);
		JSONObject res = null;
		// Unlike the asynchronous methods, "ok" is not examined, so server error replies come back
		// as ordinary objects.
		try {
			res = new JSONObject(temp);
		} catch (Exception e) {
			e.printStackTrace();
			res = new JSONObject();
		}
		return res;
	}

	/**
	 * POST version of APISyncCallGet, with the same null-on-failure handling and the same
	 * empty-object fallback.
	 */
	public static JSONObject APISyncCall(String uri, RequestParams params) {
		if (mSchemeRegistry == null) {
			mSchemeRegistry = getSchemeRegistry(RvetApplication.getContext());
		}
		SyncHttpClient client = new SyncHttpClient(mSchemeRegistry){
			@Override
			public String onRequestFailed(Throwable error, String content) {
				return null;
			}
		};
	
		if (mCookieStore == null) {
			mCookieStore = new PersistentCookieStore(
					RvetApplication.getContext());
		}
		mCookieStore.getCookies();
		client.setCookieStore(mCookieStore);
		
		String csrf_token = Misc.md5andbase32(uri);
		client.addHeader("csrf-token", csrf_token);
		client.setTimeout(30 * 1000);
		String temp = client.post(getDomain() + "/" + uri, params);
		JSONObject res = null;
		try {
			res = new JSONObject(temp);
		} catch (Exception e) {
			e.printStackTrace();
			res = new JSONObject();
		}
		return res;
	}
	/*
     * 获取域名
     */
    public static String getDomain() {
        // Read on every request, so changing isDebug at runtime redirects only the requests made
        // after the change.
        return isDebug ? domainOffline : domainOnline;
    }
	/**
	 * Maps http to port 80 and https to 443 using the default SSL socket factory. If any step
	 * throws it returns null, which callers store and retry on the next request.
	 */
	public static SchemeRegistry getSchemeRegistry(Context context) {
		SchemeRegistry registry;
		try {
			SSLSocketFactory sslSocketFactory = SSLSocketFactory
					.getSocketFactory();
	
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			
			registry = new SchemeRegistry();
			registry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sslSocketFactory, 443));
			
			Log.e("registry", registry.toString());
		} catch (Exception e) {
			registry = null;
		}
		return registry;
	}
}
