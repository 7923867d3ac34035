/*
 * Tests sign-in under Robolectric. The splash screen opens the login screen when nothing is saved,
 * or signs in again and opens the main screen when auto-login is saved. The login screen checks
 * field lengths before it asks the server. Each test builds an activity, uses waitFor until that
 * activity finishes, and uses next to build the screen it started. The tests share the "user"
 * preferences that as() and the login write.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		// Runs before each test so every request reaches the local backend.
		server();
	}

	@Test
	public void splashWithoutSavedLoginOpensLogin() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The splash moves on only as the main looper runs, so the test idles until it finishes
		// before asking which screen it started.
		waitFor("login screen", splash::isFinishing);
		next(splash, LoginActivity.class);
	}

	@Test
	public void splashWithAutologinSignsInAgainAndOpensMain() throws Exception {
		// as() saves the full staff record, and staff_name is then blanked. So the main screen can
		// only show the right name if the splash signed in again and saved the reply.
		as("13800000002", "234567").edit().putString("autologin", "1").putString("staff_name", "").commit();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures standard output so the test can search it for the password; the finally block
		// restores it even when the wait fails.
		System.setOut(new PrintStream(log, true));
		MainActivity main;
		try {
			Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
			waitFor("auto-login", splash::isFinishing);
			main = next(splash, MainActivity.class);
		} finally {
			System.setOut(out);
		}
		assertFalse(log.toString().contains("234567")); // the reply holds the password: not logged
		assertEquals("李娜", text(main, R.id.empname));
	}

	@Test
	public void loginChecksLengthsAndShowsServerMessage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, "1380000");
		type(login, R.id.pwd, "123456");
		// The seven-digit phone fails the 11-digit check, so a toast appears at once and no
		// request is made.
		login.toLogin(null);
		assertEquals("请填写11位手机号码", toast());
		type(login, R.id.username, "13800000001");
		type(login, R.id.pwd, "123");
		login.toLogin(null);
		assertEquals("请填写6位登录密码", toast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// Clears earlier toasts so waitToast matches only the server's answer.
		ShadowToast.reset();
		type(login, R.id.pwd, "999999");
		login.toLogin(null);
		waitToast("帐号或密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginOpensMainWithStaffCard() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.autologin(null); // unchecks auto-login
		type(login, R.id.username, "13800000001");
		type(login, R.id.pwd, "123456");
		login.toLogin(null);
		waitFor("main screen", login::isFinishing);
		MainActivity main = next(login, MainActivity.class);
		assertEquals("张伟", text(main, R.id.empname));
		assertEquals("安居物业服务有限公司", text(main, R.id.comname));
		assertEquals("E001", text(main, R.id.empno));
		// Because auto-login was unchecked before signing in, the saved flag is 0 rather than 1.
		assertEquals("0", prefs().getString("autologin", ""));
		ImageView photo = (ImageView) main.findViewById(R.id.cover_user_photo);
		// The photo arrives after the screen is built. The wait requires a bitmap 96 px wide, not
		// just any drawable.
		waitFor("staff photo", () -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 96);
		assertNotNull(photo.getDrawable());
	}
}
