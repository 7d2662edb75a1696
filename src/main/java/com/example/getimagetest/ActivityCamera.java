package com.example.getimagetest;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the screens that take a picture: the camera (10001) writes to a file of its own, the
 * gallery (10002) returns a content or file Uri, the crop screen (10003) returns a file path in
 * "DATA", and so does the preview (10004). getResultUriToPath turns any of these results into a
 * file path.
 */
public class ActivityCamera extends Activity {

	public static final int REQUEST_CAMERA = 10001;
	public static final int REQUEST_PHOTO = 10002;
	public static final int REQUEST_CUT = 10003;
	public static final int REQUEST_PREVIEW = 10004;

	private static final String KEY_CAMERA_PATH = "camera_path";

	/** File the camera writes into; kept over a restart of the activity. */
	private String cameraPath;
	private int lastRequestCode;
	private Intent lastData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cameraPath = savedInstanceState.getString(KEY_CAMERA_PATH);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CAMERA_PATH, cameraPath);
	}

	/**
	 * Opens the camera; the picture is written to a new file in the cache (request 10001).
	 */
	public void toCamare() {
		File f = new File(getPictureDir(), createDataName());
		cameraPath = f.getAbsolutePath();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
		} else {
			uri = Uri.fromFile(f);
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(intent, REQUEST_CAMERA);
	}

	/**
	 * Opens the gallery to pick one picture (request 10002).
	 */
	public void toPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		start(intent, REQUEST_PHOTO);
	}

	private void start(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.imagereadfailed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The path of the picture a result brings: the camera's own file for 10001, the "DATA" extra
	 * for the crop (10003) and the preview (10004), otherwise the data Uri (gallery): a file Uri
	 * gives its path, a content Uri the file its provider names, or a copy of its stream in the
	 * cache when the provider names none. Null when there is nothing to read.
	 */
	public String getResultUriToPath(int requestCode, Intent data) {
		if (requestCode == REQUEST_CAMERA) {
			return cameraPath;
		}
		if (data == null) {
			return null;
		}
		if (requestCode == REQUEST_CUT || requestCode == REQUEST_PREVIEW) {
			return data.getStringExtra("DATA");
		}
		Uri uri = data.getData();
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equals(uri.getScheme())) {
			return null;
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index >= 0) {
					path = cursor.getString(index);
				}
			}
		} catch (RuntimeException e) {
			path = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (path != null && new File(path).canRead()) {
			return path;
		}
		return copyToCache(uri);
	}

	private String copyToCache(Uri uri) {
		File f = new File(getPictureDir(), createDataName());
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return f.getAbsolutePath();
		} catch (Exception e) {
			f.delete();
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Opens the crop screen with the picture of this result (request 10003); its result carries
	 * the cropped file's path in "DATA".
	 */
	public void toCatPicture(Intent data, int requestCode) {
		String path = getResultUriToPath(requestCode, data);
		Intent intent = new Intent(this, ActivityCutPhoto.class);
		intent.putExtra(ActivityCutPhoto.OUT_PATH, path);
		startActivityForResult(intent, REQUEST_CUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The last picture taken or picked, for toPreview.
		if (resultCode == RESULT_OK && requestCode != REQUEST_PREVIEW) {
			lastRequestCode = requestCode;
			lastData = data;
		}
	}

	/**
	 * Shows the last picture taken or picked (activity_photo_preview_layout). Send hands it on as
	 * the result of request 10004 with its path in "DATA"; cancel closes the preview.
	 */
	public void toPreview() {
		final String path = lastRequestCode == 0 ? null : getResultUriToPath(lastRequestCode, lastData);
		Bitmap bitmap = path == null ? null : decode(path, getResources().getDisplayMetrics().widthPixels);
		if (bitmap == null) {
			Toast.makeText(this, R.string.imagereadfailed, Toast.LENGTH_LONG).show();
			return;
		}
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_photo_preview_layout);
		((ImageView) dialog.findViewById(R.id.imageview)).setImageBitmap(bitmap);
		dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent result = new Intent();
				result.putExtra("DATA", path);
				onActivityResult(REQUEST_PREVIEW, RESULT_OK, result);
			}
		});
		dialog.show();
	}

	/**
	 * A new file name for a picture, from the time: IMG_yyyyMMdd_HHmmss_SSS.jpg.
	 */
	public String createDataName() {
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
	}

	private File getPictureDir() {
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * Decodes a picture file scaled down by powers of two until its larger side is at most
	 * maxSide; null when the file is not a picture.
	 */
	static Bitmap decode(String path, int maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decodeStream(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return decodeStream(path, opts);
	}

	private static Bitmap decodeStream(String path, BitmapFactory.Options opts) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
	}
}
