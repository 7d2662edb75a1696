/*
 * Follows a fresh install's start: the welcome screen, the guide, and then the login screen after
 * the guide's start button. Each screen is handed to show(), which prints its visible text,
 * gathered by collectText's walk of the view tree, and saves a PNG of its decor view.
 */
package com.jalrovan.rvetb.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.account.LoginActivity;
import com.jalrovan.rvetb.activity.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start as a user on a fresh install sees it: welcome, then the guide, then login after the
 * start button. README's start command runs this class: it prints each screen's visible text and
 * saves a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void freshInstallShowsWelcomeThenGuideThenLogin() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		show(welcome, "1-welcome");
		// Two seconds of looper time let the welcome screen's delayed start of the guide run.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		Activity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// Jumps to the last of the three pages without animation; idling the looper lets the pages
		// settle.
		pager.setCurrentItem(2, false);
		ShadowLooper.idleMainLooper();
		show(guide, "2-guide");
		View start = null;
		// The pager keeps more than one page as children, so the button looked for is the start
		// button that is shown. If none is shown, start stays null.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.start_btn);
			if (button != null && button.isShown()) {
				start = button;
			}
		}
		start.performClick();
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The default of 1 passed here means a value of 2 can only have been written by the guide.
		assertEquals(2, guide.getSharedPreferences("app_config", 0).getInt("first_login", 1));

		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		show(login, "3-login");
		assertTrue(login.findViewById(R.id.login_btn).isShown());
	}

	/** Prints the screen's visible text and saves it as target/screens/NAME.png. */
	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collectText(root, text);
		System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ":" + text);
		// The bitmap takes the decor view's laid-out size; native graphics mode draws real pixels
		// into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The directory is created if it is missing, relative to the working directory.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collectText(View view, StringBuilder text) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// An empty text falls back to the hint, so an empty input still shows what it asks
			// for.
			CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (shown != null && shown.length() > 0) {
				text.append(" | ").append(shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
