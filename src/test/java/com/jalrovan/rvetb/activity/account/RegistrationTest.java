/*
 * Walks registration from start to end: the agreement screen, the mobile screen, the detail screen
 * with four photos through the crop screen, and finally the audit screen. The SMS code reaches the
 * mobile screen through a provider registered under the "sms" authority. Each screen is built from
 * the intent its predecessor started for result. At the end, results are handed back by hand so
 * the earlier screens finish. The stub server's record of the new user is then checked, including
 * the order in which the photos were uploaded.
 */
package com.jalrovan.rvetb.activity.account;

import static com.jalrovan.rvetb.activity.account.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import com.example.getimagetest.ActivityCutPhoto;
import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;

import stubserver.StubBackend;

/** Agreement, mobile (SMS code), details with photos via the crop screen, audit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {
	private static final String PHONE = "13900001234";
	private final StubBackend server = StubBackend.start();

	/** Stands in for the phone's SMS inbox (content://sms): it holds the newest message. */
	public static class SmsInbox extends ContentProvider {
		/**
		 * Only the latest inserted body is kept; query returns one row holding it, which is null
		 * before any insert.
		 */
		private Object body;

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "body" });
			c.addRow(new Object[] { body });
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) {
			body = v.get("body");
			// Observers registered on the inserted uri are told of the change; the test then waits
			// until the code appears in et_code.
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		public boolean onCreate() { return true; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public String getType(Uri u) { return null; }
	}

	@Test
	public void registrationReachesAuditAndUnwinds() throws Exception {
		server.reset();
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		var agree = open(RegisterAgreementActivity.class, null);
		// Cancel on the agreement must raise a dialog rather than leave; only OK starts the mobile
		// screen for result.
		click(agree, R.id.register_agreement_btn_cancel);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		click(agree, R.id.register_agreement_btn_ok);
		var toMobile = shadowOf(agree).getNextStartedActivityForResult();

		var mobile = open(Register_mobileActivity.class, toMobile.intent);
		set(mobile, R.id.et_phone, PHONE);
		set(mobile, R.id.et_pwd, "pass12");
		click(mobile, R.id.btn_get_code);
		// The code exists only after the server has handled the request, so the test waits before
		// writing the message that carries it.
		TestUtil.waitFor(() -> server.codeFor(PHONE) != null);
		ContentValues sms = new ContentValues();
		sms.put("body", "验证码" + server.codeFor(PHONE) + "，5分钟内有效");
		mobile.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		TestUtil.waitFor(() -> server.codeFor(PHONE).equals(text(mobile, R.id.et_code)));
		click(mobile, R.id.register_mobile_okbtn);
		TestUtil.waitFor(() -> shadowOf(mobile).peekNextStartedActivityForResult() != null);
		var toDetail = shadowOf(mobile).getNextStartedActivityForResult();

		var d = open(RegisterDetailActivity.class, toDetail.intent);
		click(d, R.id.register_ok_btn);
		toast(d, R.string.register_image_error);
		// The ID card front is photographed twice, so the upload-order check below can show that
		// the second upload replaced the first.
		for (int id : new int[] { R.id.register__detail_id_card_front, R.id.register__detail_id_card_reverse,
				R.id.register__detail_id_card_front, R.id.register_detail_license_image }) { // the front retaken
			photo(d, id);
		}
		// errs[i] and ids[i] pair up in the order the screen validates them. Each OK click toasts
		// the error for the first field still empty, and that field is then filled before the next
		// click.
		int[] errs = { R.string.register_license_error, R.string.register_username_error,
				R.string.register_worktime_error, R.string.register_level_error, R.string.register_hosptal_error };
		int[] ids = { R.id.register_detail_license_ed, R.id.register_detail_username_ed,
				R.id.register_detail_worktime_ed, R.id.register_detail_level_ed, R.id.register_detail_hosptal_ed };
		for (int i = 0; i < errs.length; i++) {
			click(d, R.id.register_ok_btn);
			toast(d, errs[i]);
			// Indices 2 (work time) and 3 (level) are picker fields. For level, the subject popup
			// also gets two subjects ticked and confirmed; the other fields take typed text.
			if (i == 2 || i == 3) { // 3年, or the specialist level and its subjects
				pick(d, ids[i], 2);
				for (int id : i == 3 ? new int[] { R.id.r_yanke, R.id.r_yake, R.id.r_table_ok_btn } : new int[0]) {
					popup().getContentView().findViewById(id).performClick();
				}
				after(0);
			} else {
				set(d, ids[i], "VET1234567890");
			}
		}
		assertEquals("专科(眼科,牙科)", text(d, ids[3]));
		// The picker shows one more than its value: value 14 reads "15年", and the top value 15 is
		// stored as "15年以上".
		pick(d, ids[2], 14);
		assertEquals("15年", text(d, ids[2]));
		pick(d, ids[2], 15); // time_top, stored as it is
		click(d, R.id.register_detail_sex_image);
		click(d, R.id.register_ok_btn);
		TestUtil.waitFor(d::isFinishing);

		assertEquals(AuditActivity.class.getName(), started(d));
		var u = server.user(PHONE);
		// Several server fields are joined into one string, so a single assert checks them all
		// together.
		assertEquals("1 0 2 15年以上 眼科,牙科 pass12", String.join(" ", u.get("is_audit"), u.get("sex"),
				u.get("qualifications"), u.get("working_time"), u.get("subject"), u.get("password")));
		// Uploads are numbered in turn: the retaken front (third) is eid_a, the licence (fourth) certificate.
		assertTrue(upload(u.get("eid_b")) < upload(u.get("eid_a")) && upload(u.get("eid_a")) < upload(u.get("certificate")));
		open(AuditActivity.class, null);
		shadowOf(mobile).receiveResult(toDetail.intent, shadowOf(d).getResultCode(), null);
		shadowOf(agree).receiveResult(toMobile.intent, shadowOf(mobile).getResultCode(), null);
		assertTrue(mobile.isFinishing() && agree.isFinishing());
	}

	/**
	 * Takes N from a URL ending in /fN.ext; for example ".../f3.png" gives 3, and the numbers grow
	 * in upload order.
	 */
	private static int upload(String url) {
		return Integer.parseInt(url.replaceAll(".*/f(\\d+)\\.\\w+$", "$1"));
	}

	/**
	 * Clicking the field opens its picker popup; the first wheel is set to value and the choice is
	 * submitted.
	 */
	private static void pick(Activity a, int field, int value) {
		click(a, field);
		View p = popup().getContentView();
		((NumberPicker) p.findViewById(R.id.options1)).setValue(value);
		p.findViewById(R.id.btnSubmit).performClick();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The gallery (rvet_17) answers with a picture the test writes, then the real crop screen. */
	private void photo(RegisterDetailActivity d, int image) throws Exception {
		// The toast count is taken first, so the wait at the end ends only on a toast shown after
		// this upload.
		int toasts = ShadowToast.shownToastCount();
		click(d, image);
		ViewGroup items = popup().getContentView().findViewById(R.id.container);
		((ViewGroup) items.getChildAt(1)).getChildAt(0).performClick();
		var pick = shadowOf(d).getNextStartedActivityForResult();
		// The file is named after the view id, so each photo has its own file in the cache
		// directory.
		File f = new File(d.getCacheDir(), image + ".png");
		try (OutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returning the file's uri as the pick result makes the detail screen start the crop
		// screen, which is read next.
		shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		var cut = shadowOf(d).getNextStartedActivityForResult();
		var crop = open(ActivityCutPhoto.class, cut.intent);
		crop.findViewById(com.example.getimagetest.R.id.ok_btn).performClick();
		// The crop screen's own result code and intent are forwarded, just as they would return to
		// the detail screen.
		shadowOf(d).receiveResult(cut.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		TestUtil.waitFor(() -> ShadowToast.shownToastCount() > toasts); // 图片上传成功
	}
}
