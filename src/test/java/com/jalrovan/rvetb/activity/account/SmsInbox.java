package com.jalrovan.rvetb.activity.account;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the phone's SMS inbox (content://sms): insert a message, query the newest first. */
public class SmsInbox extends ContentProvider {
	private final List<String> bodies = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { "body" });
		for (int i = bodies.size() - 1; i >= 0; i--) {
			c.addRow(new Object[] { bodies.get(i) });
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		bodies.add(values.getAsString("body"));
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
