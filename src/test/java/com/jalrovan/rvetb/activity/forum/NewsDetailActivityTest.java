/*
 * Opens NewsDetailActivity with a case id extra, then checks the WebView URL and its page, the
 * collect and praise toggles, and the back result. It also checks which server name the URL uses
 * when RvetAPI.isDebug is set. open builds the screen through setup and waits for the title, so
 * every check runs after the detail has loaded. The test signs in first with
 * ForumListActivityTest.login.
 */
package com.jalrovan.rvetb.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.TestUtil;
import com.jalrovan.rvetb.network.RvetAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** NewsDetailActivity: the case page, collect and praise toggles, back with result 8. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {
	/**
	 * open waits for this title, which is case "2"'s title in the seed.
	 */
	private static final String TITLE = "猫泌尿结石病例分享";

	private static NewsDetailActivity open(String id) {
		NewsDetailActivity a = Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("id", id))
				.setup().get();
		TextView title = (TextView) a.findViewById(R.id.title);
		TestUtil.waitFor(() -> TITLE.equals(title.getText().toString()));
		return a;
	}

	@Test
	public void showsTheCaseAndTogglesCollectAndPraise() throws Exception {
		ForumListActivityTest.login();
		NewsDetailActivity a = open("2");
		WebView web = (WebView) a.findViewById(R.id.webview);
		// Robolectric records the loaded URL without fetching it, so the test fetches the page
		// itself with java.net.
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://api.forum.example/bbs-case/view?case_id=2", url);
		// no plain-http parts inside the https page
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(TITLE));
		}

		TextView collect = (TextView) a.findViewById(R.id.collect);
		TextView praise = (TextView) a.findViewById(R.id.praise);
		collect.performClick();
		// The button stops taking clicks while the request runs, and takes them again once the
		// reply marks it selected.
		assertFalse(collect.isClickable());
		TestUtil.waitFor(collect::isSelected);
		assertTrue(collect.isClickable());
		praise.performClick();
		TestUtil.waitFor(praise::isSelected);
		collect.performClick();
		// A second click takes the collect back.
		TestUtil.waitFor(() -> !collect.isSelected() && collect.isClickable());

		// Collected on another screen meanwhile: refused, state kept.
		NewsDetailActivity other = open("2");
		// The second screen reads its state from the server, so the earlier praise already shows
		// as selected.
		assertTrue(((TextView) other.findViewById(R.id.praise)).isSelected());
		TextView otherCollect = (TextView) other.findViewById(R.id.collect);
		otherCollect.performClick();
		TestUtil.waitFor(otherCollect::isSelected);
		// The first screen still shows the case as not collected, so this click asks to collect
		// again and the server refuses.
		collect.performClick();
		TestUtil.waitFor(() -> "您已收藏过该病例".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(collect.isSelected());
		assertTrue(collect.isClickable());

		a.findViewById(R.id.img_back).performClick();
		assertTrue(a.isFinishing());
		// Back finishes the screen with result code 8.
		assertEquals(8, shadowOf(a).getResultCode());

		RvetAPI.isDebug = true; // the test server's name
		WebView test = (WebView) Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("id", "5"))
				.create().get().findViewById(R.id.webview);
		RvetAPI.isDebug = false;
		assertEquals("http://api.test.forum.example/bbs-case/view?case_id=5", shadowOf(test).getLastLoadedUrl());
	}
}
