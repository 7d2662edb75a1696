package com.jalrovan.rvetb.configuration;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonMethod {
	/** A verification code: 4 to 8 digits standing alone (not part of a longer number). */
	private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

	/**
	 * The verification code in the newest SMS of the inbox (短信验证码). Throws when there is no
	 * message or it holds no code.
	 */
	public static String getsmsyzm(Context context) throws Exception {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "body" }, null, null, "date desc");
		if (cursor == null) {
			throw new Exception("no sms inbox");
		}
		try {
			if (!cursor.moveToFirst()) {
				throw new Exception("no sms");
			}
			String body = cursor.getString(cursor.getColumnIndex("body"));
			Matcher m = CODE.matcher(body == null ? "" : body);
			if (!m.find()) {
				throw new Exception("no code in sms");
			}
			return m.group(1);
		} finally {
			cursor.close();
		}
	}
}
