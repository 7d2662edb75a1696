/*
 * Robolectric tests for ActivityCutPhoto, run with native graphics so PNG and JPEG files really
 * get encoded and decoded. Each test writes its own pictures into the cache dir with picture and
 * opens the crop screen through open with the OUT_PATH and OUT_SIZE extras. It then clicks buttons
 * and checks whether the screen finishes, its result code, and the file named by the DATA result
 * extra. The last test registers GalleryProvider and a shadow input stream, so a gallery result
 * can be turned into a path in each of its forms: content Uri naming a file, file Uri, content
 * stream without a file, and no data.
 */
package com.example.getimagetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The crop screen as the registration and avatar steps use it, with pictures the test writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCutPhotoTest {

	/** A 400x200 picture: left half red, right half blue (or all one colour when right is 0). */
	private static File picture(String name, int left, int right) throws Exception {
		// Left colour fills x 0 to 199 and right colour fills x 200 to 399. A right of 0 repeats
		// left, so the picture comes out one colour.
		Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(left);
		c.drawRect(0, 0, 200, 200, p);
		p.setColor(right == 0 ? left : right);
		c.drawRect(200, 0, 400, 200, p);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the crop screen reads exactly these colours; the quality 100 has
			// no effect for PNG.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static ActivityCutPhoto open(String path, int size) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCutPhoto.class);
		intent.putExtra(ActivityCutPhoto.OUT_PATH, path);
		intent.putExtra(ActivityCutPhoto.OUT_SIZE, size);
		// setup() runs create, start, resume and visible, so the screen has read its extras and
		// laid out before the test clicks anything.
		return Robolectric.buildActivity(ActivityCutPhoto.class, intent).setup().get();
	}

	/** Decodes through a stream: decodeFile's file-descriptor path needs java.io opened to Robolectric. */
	private static Bitmap decode(File f, BitmapFactory.Options opts) throws Exception {
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			return BitmapFactory.decodeStream(in, null, opts);
		}
	}

	/**
	 * Each of red, green and blue may differ by up to 39, which leaves room for JPEG loss and
	 * smoothing; alpha is not compared.
	 */
	private static boolean near(int pixel, int color) {
		return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
	}

	@Test
	public void okSavesTheFramedSquareAsJpegOfTheAskedSize() throws Exception {
		ActivityCutPhoto activity = open(picture("wide.png", Color.RED, Color.BLUE).getPath(), 120);
		activity.findViewById(R.id.ok_btn).performClick();

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The DATA result extra carries the saved file's path.
		File saved = new File(shadow.getResultIntent().getStringExtra("DATA"));
		assertTrue(saved.isFile());
		assertTrue(saved.getPath().startsWith(activity.getExternalCacheDir().getPath()));
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Bitmap out = decode(saved, opts);
		// outMimeType is filled in by the decode, so it reports the real saved format, whatever
		// the file name says.
		assertEquals("image/jpeg", opts.outMimeType);
		assertEquals(120, out.getWidth());
		assertEquals(120, out.getHeight());
		// The frame holds the middle square of the wide picture: red on its left, blue on its right.
		assertTrue(near(out.getPixel(20, 60), Color.RED));
		// The framed square covers source x 100 to 300, with the seam at 200. Scaled to 120
		// pixels, the seam lands at x 60, so x 20 and x 100 sit well clear of it on each side.
		assertTrue(near(out.getPixel(100, 60), Color.BLUE));
	}

	@Test
	public void missingOrUnreadablePictureIsRefusedAndBackCancels() throws Exception {
		String failed = RuntimeEnvironment.getApplication().getString(R.string.imagereadfailed);
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.jpg");
		Files.write(text.toPath(), "not a picture".getBytes());
		// Three refusals: a file holding text, a path that does not exist, and no path extra at
		// all. Each must toast imagereadfailed and finish the screen.
		for (String path : new String[] { text.getPath(), "/no/such/file.jpg", null }) {
			// Resetting makes each pass check its own toast, not one left over from the previous
			// pass.
			ShadowToast.reset();
			Activity activity = open(path, 100);
			assertEquals(failed, ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		}

		Activity activity = open(picture("back.png", Color.RED, 0).getPath(), 100);
		activity.findViewById(R.id.back_btn).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// A fresh screen is needed because the first one has already finished; it checks that the
		// system back key gives the same cancel result as the back button.
		activity = open(picture("back.png", Color.RED, 0).getPath(), 100);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	/** Stands in for the gallery's provider: names the file of each picture in its _data column. */
	public static class GalleryProvider extends ContentProvider {
		/**
		 * Static so the test can change the row between queries. query returns one row holding
		 * this value, null included.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Only query and getType take part in these tests; insert, delete and update change
			// nothing.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void chooseImagePicksFromTheGalleryAndUriBecomesAPath() throws Exception {
		ActivityCutPhoto activity = open(picture("first.png", Color.RED, 0).getPath(), 80);
		activity.findViewById(R.id.choose_image).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// 10002 is the request code the screen starts its gallery pick with; the test passes the
		// same number to getResultUriToPath.
		assertEquals(10002, pick.requestCode);

		// A content Uri whose provider names the file.
		GalleryProvider.path = picture("green.png", Color.GREEN, 0).getPath();
		Robolectric.setupContentProvider(GalleryProvider.class, "test.gallery");
		Uri content = Uri.parse("content://test.gallery/images/7");
		// Delivering the result makes the screen load the provider's green picture, which the OK
		// click below saves at 80 pixels.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(content));
		assertEquals(GalleryProvider.path, activity.getResultUriToPath(10002, new Intent().setData(content)));
		activity.findViewById(R.id.ok_btn).performClick();
		Bitmap out = decode(new File(shadowOf(activity).getResultIntent().getStringExtra("DATA")), null);
		assertEquals(80, out.getWidth());
		assertTrue(near(out.getPixel(40, 40), Color.GREEN));

		// A file Uri gives its path; a content Uri without a file is copied into the cache.
		assertEquals("/sdcard/DCIM/a.jpg", activity.getResultUriToPath(10002, new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.jpg"))));
		// With the _data column null, the provider names no file, so the screen has to read the
		// content stream itself. registerInputStream supplies those bytes.
		GalleryProvider.path = null;
		shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("pixels".getBytes()));
		String copy = activity.getResultUriToPath(10002, new Intent().setData(content));
		assertEquals("pixels", new String(Files.readAllBytes(new File(copy).toPath())));
		// An intent without data yields null.
		assertNull(activity.getResultUriToPath(10002, new Intent()));
	}
}
