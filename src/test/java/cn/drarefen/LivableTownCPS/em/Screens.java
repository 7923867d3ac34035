package cn.drarefen.LivableTownCPS.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;
import cn.drarefen.LivableTownCPS.em.util.NetWork;

/** Test helper: the stand-in server, a signed-in staff, and waiting for what a screen shows. */
public class Screens {

	public static void server() {
		try {
			BackEnd.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Idles the main looper, letting its clock run, until the condition holds (15 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline uses wall-clock time. The looper's clock moves 50 ms per round, but answers
		// come in on real threads, so real time has to pass as well.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				if (condition.getAsBoolean())
					return;
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			} catch (RuntimeException e) {
				// the screen is not there yet
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Idles the main looper for ms, so the answers on their way come in. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Runs through waitFor so the looper keeps turning. ms must stay below the 15 s limit or
		// the wait fails.
		waitFor(ms + " ms", () -> System.currentTimeMillis() > end);
	}

	/** Signs the staff with this phone and password in, saving what LoginActivity saves. */
	public static SharedPreferences as(String phone, String pwd) throws Exception {
		server();
		// Sends the same login request the screen sends. Only the password is URL-encoded, so the
		// phone must already be URL-safe. Every staff field is saved as a string.
		JSONObject staff = new JSONObject(NetWork.req(RuntimeEnvironment.getApplication().getString(R.string.url)
				+ "login.php", "username=" + phone + "&pwd=" + URLEncoder.encode(pwd, "UTF-8"))).getJSONObject("staff");
		SharedPreferences.Editor e = prefs().edit();
		for (Iterator<String> k = staff.keys(); k.hasNext();) {
			String key = k.next();
			e.putString(key, staff.getString(key));
		}
		e.commit();
		return prefs();
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/** The activity that {@code from} started last, created and shown; fails when it is of another class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// Each started intent is handed out once; a second call sees the one after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The new screen is built from the started intent, so its extras reach it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void waitToast(String expected) {
		waitFor("toast " + expected, () -> expected.equals(toast()));
	}

	public static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Pulls the view down well past the refresh threshold and lets go, as a finger would. */
	public static void pull(View v) {
		// A touch at x 10 that moves from 5 to 60 to 400 and lifts at 400.
		drag(v, 10, 5, 60, 400, 400);
	}

	/** Taps the row through the list view that holds it, the finger drifting 3 px down as fingers do. */
	public static void tap(View list, View row) {
		int[] l = new int[2], r = new int[2];
		list.getLocationInWindow(l);
		row.getLocationInWindow(r);
		// Heights are relative to the list: the row's offset in the window minus the list's, plus
		// half the row.
		float y = r[1] - l[1] + row.getHeight() / 2f;
		drag(list, r[0] - l[0] + row.getWidth() / 2f, y, y + 3, y + 3);
	}

	/** Touches down at the first height, moves through the others and lifts at the last. */
	private static void drag(View v, float x, float... ys) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// All events share down time t and come 50 ms apart.
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, action, x, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Presses Back on a dialog, as on the loading dialog while its request runs. */
	public static void back(Dialog d) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Whether a pull-to-refresh list still shows its refresh header. */
	/**
	 * Pulls with the first page of page held for ms and presses Back on the loading dialog, which
	 * ends the refresh; once the held answer has come and been dropped, pulls again.
	 */
	public static void pullBackAndPullAgain(View pullList, Dialog dialog, String page, long ms) {
		BackEnd.hold(page, "page", "1", ms);
		pull(pullList);
		assertTrue(refreshing(pullList));
		assertTrue(dialog.isShowing());
		back(dialog);
		assertFalse(refreshing(pullList));
		settle(ms + 500); // the held answer comes and is dropped
		pull(pullList);
	}

	public static boolean refreshing(View pullList) {
		// The first child of the pull view is its refresh header.
		return ((ViewGroup) pullList).getChildAt(0).getVisibility() == View.VISIBLE;
	}

	/** Picks a spinner item as a user does: the selection is reported once, from the next layout. */
	public static void select(Activity a, int spinner, int position) {
		// The property is set only around this call and cleared after, so other spinner calls keep
		// the default behaviour.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			((Spinner) a.findViewById(spinner)).setSelection(position);
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	/** Scrolls the list to its footer and lets it come to rest, which asks the screen for the next page. */
	public static void loadMore(ListView lv, AbsListView.OnScrollListener screen) {
		// The last position is the footer. The idle state is reported by hand because no real
		// scroll takes place.
		lv.setSelection(lv.getCount() - 1);
		waitFor("footer on screen", () -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		screen.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
