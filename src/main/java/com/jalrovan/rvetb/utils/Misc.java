package com.jalrovan.rvetb.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;

import com.jalrovan.rvetb.application.RvetApplication;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers: toasts, bitmaps, dates, hashes and the page animation.
 */
public class Misc {
	private static final char[] BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

	/** A short toast on the application context. */
	public static void alert(int resId) {
		Toast.makeText(RvetApplication.getContext(), resId, Toast.LENGTH_SHORT).show();
	}

	public static void alert(String msg) {
		Toast.makeText(RvetApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/** The bitmap cut to a circle (centred square of its shorter side). */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
				new Rect(0, 0, side, side), paint);
		return output;
	}

	/** The bitmap with rounded corners (radius a tenth of its shorter side). */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, width, height);
		float roundPx = Math.min(width, height) / 10f;
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Decodes a drawable resource with little memory (RGB_565). */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/** Formats a Unix time in seconds, e.g. ("1700000000", "yyyy-MM-dd"). */
	public static String getDate(String seconds, String pattern) {
		try {
			long millis = Long.parseLong(seconds.trim()) * 1000L;
			return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/** The csrf-token: RFC 4648 Base32 (A-Z2-7, no padding) of the MD5 of the UTF-8 bytes. */
	public static String md5andbase32(String str) {
		byte[] md5 = md5(str);
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : md5) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(BASE32[(buffer >> (bits - 5)) & 0x1f]);
				bits -= 5;
			}
		}
		if (bits > 0) {
			sb.append(BASE32[(buffer << (5 - bits)) & 0x1f]);
		}
		return sb.toString();
	}

	/** Lowercase hex MD5 of the UTF-8 bytes. */
	public static String getMd5Value(String str) {
		StringBuilder sb = new StringBuilder();
		for (byte b : md5(str)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] md5(String str) {
		try {
			return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The page change animation after startActivity. */
	public static void ShowPageAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
