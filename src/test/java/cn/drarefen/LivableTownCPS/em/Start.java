/*
 * Builds Splash under Robolectric after server(), follows the activity Splash starts once it
 * finishes, and hands that screen to show, which renders it to a PNG and prints its visible texts.
 * When a phone property is given and the screen reached is LoginActivity, the test types phone and
 * password, calls toLogin, and waits until either the screen finishes or a toast appears. A toast
 * means the login was refused, so the test stops. A finish is followed into MainActivity, which is
 * shown the same way.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: the stand-in server, then Splash; saves a screenshot of the
 * screen it reaches under target/screens/ and prints that screen's texts. With -Dphone and -Dpwd
 * it logs in and does the same for MainActivity. Run: mvn test -Dtest=Start [-Dphone=.. -Dpwd=..]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		server();
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Splash only hands over once it is finishing, so the next started activity is read only
		// after this wait.
		waitFor("the screen after Splash", splash::isFinishing);
		// The started intent names the next screen's class. The class is loaded by that name and
		// built with the same intent so its extras reach it.
		Intent intent = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		show(screen);
		String phone = System.getProperty("phone");
		// Login is skipped when no phone is given or when Splash led anywhere but LoginActivity. A
		// missing pwd is typed as an empty string.
		if (phone != null && screen instanceof LoginActivity) {
			type(screen, R.id.username, phone);
			type(screen, R.id.pwd, System.getProperty("pwd", ""));
			((LoginActivity) screen).toLogin(null);
			Activity login = screen;
			// Both outcomes end the wait: finishing means the login went through, a toast carries
			// the refusal message.
			waitFor("login", () -> login.isFinishing() || toast() != null);
			if (!login.isFinishing()) {
				System.out.println("login refused: " + toast());
				return;
			}
			show(next(login, MainActivity.class));
		}
	}

	private static void show(Activity a) throws Exception {
		waitFor("drawing", () -> true);
		View root = a.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 480x800 so it fills the bitmap of the
		// same size below. NATIVE graphics mode is what makes the draw produce real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The result of mkdirs is ignored. A file named after the activity class is written fresh
		// each run, replacing the last one.
		dir.mkdirs();
		File file = new File(dir, a.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality of 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + a.getClass().getSimpleName() + " (" + file + ")");
		print(root);
	}

	private static void print(View v) {
		// A hidden or gone view is skipped together with its whole subtree. Empty TextViews print
		// nothing, but a visible group's children are still visited in order.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
