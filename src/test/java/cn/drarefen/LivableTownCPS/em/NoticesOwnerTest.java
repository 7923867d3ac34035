/*
 * Tests the notice list and the add-owner form. Notices open from the main screen into
 * NoticeListActivity, where each row shows an unread or read mark. Opening a notice marks it read,
 * and a leftward swipe reveals a delete button. Building the list again through notices() checks
 * that the server kept each change. A held page 2 checks that an open during a load adds no notice
 * twice. AddOwner loads the staff's projects into a spinner and submits name, phone and info; the
 * form clears on success and keeps its input when refused.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.stay.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import backend.BackEnd;
import cn.drarefen.LivableTownCPS.em.util.NetWork;

@RunWith(RobolectricTestRunner.class)
public class NoticesOwnerTest {

	private MainActivity main(String phone, String pwd) throws Exception {
		as(phone, pwd);
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger works the screen
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static NoticeListActivity notices(MainActivity main) {
		main.toNotice(null);
		NoticeListActivity list = next(main, NoticeListActivity.class);
		// A count above 1 means at least one notice besides the footer; a child count above 1
		// means the rows are laid out.
		waitFor("notices", () -> lv(list).getCount() > 1 && lv(list).getChildCount() > 1);
		return list;
	}

	private static ListView lv(NoticeListActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.my_list)).getRefreshableView();
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	/** The titles the list shows now (the rows on screen). */
	private static List<String> titles(ListView lv) {
		// Skips children without a name view, such as the footer.
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i).findViewById(R.id.name) != null)
				t.add(title(lv.getChildAt(i)));
		return t;
	}

	private static boolean unread(View row) {
		ImageView mark = (ImageView) row.findViewById(R.id.left);
		// The shadow records the resource a drawable came from; the notice_yes mark counts as
		// unread.
		return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.notice_yes;
	}

	/**
	 * Searches only laid-out rows and fails the test when no row has the title.
	 */
	private static View row(ListView lv, String title) {
		for (int i = 0; i < lv.getChildCount(); i++)
			if (title.equals(title(lv.getChildAt(i))))
				return lv.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	private static void touch(View v, int action, float x) {
		// Down time and event time are both now, at height 10 inside the row.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void swipe(View row) {
		// Down at x 200 and up at x 40 is a 160 px leftward move with no moves between. The row
		// takes this as a swipe and shows its delete button.
		touch(row, MotionEvent.ACTION_DOWN, 200);
		touch(row, MotionEvent.ACTION_UP, 40);
	}

	@Test
	public void noticesMarkReadOnOpenAndDeleteBySwipe() throws Exception {
		MainActivity main = main("13800000001", "123456");
		NoticeListActivity list = notices(main);
		ListView lv = lv(list);
		assertEquals(11, lv.getCount()); // a page of 10 and the footer
		View row = null, read = null;
		// Stops at the first child without a mark, which is the footer. It keeps the first unread
		// row and the last read one.
		for (int i = 0; i < lv.getChildCount() && lv.getChildAt(i).findViewById(R.id.left) != null; i++)
			if (unread(lv.getChildAt(i)))
				row = row == null ? lv.getChildAt(i) : row;
			else
				read = lv.getChildAt(i);
		assertTrue(row != null && read != null); // both marks show
		String title = title(row), time = ((TextView) row.findViewById(R.id.time)).getText().toString();

		row.performClick();
		// Rows can be rebuilt after the click, so the row is found again by title.
		waitFor("read mark", () -> !unread(row(lv, title)));
		NoticeInfoActivity info = next(list, NoticeInfoActivity.class);
		waitFor("notice", () -> text(info, R.id.titietext).equals(title));
		assertEquals(time, text(info, R.id.create_time));
		assertEquals("安居物业服务有限公司", text(info, R.id.project_name));
		assertTrue(shown(info, R.id.luser));
		String page = shadowOf((WebView) info.findViewById(R.id.content)).getLastLoadedUrl();
		// The content URL carries the id that the list passed in the intent.
		assertEquals("http://127.0.0.1:18080/app/getnoticecontent.php?id=" + info.getIntent().getStringExtra("id"), page);
		assertTrue(NetWork.req(page, "").contains(title));

		assertFalse(unread(row(lv(notices(main)), title))); // loaded again

		// Deletes the first row shown.
		View gone = lv.getChildAt(0);
		String deleted = title(gone);
		swipe(gone);
		assertEquals(View.VISIBLE, gone.findViewById(R.id.del).getVisibility());
		gone.findViewById(R.id.del).performClick();
		waitFor("row gone", () -> !titles(lv).contains(deleted));
		// A freshly loaded list lacks the deleted notice too, so the server removed it.
		assertFalse(titles(lv(notices(main))).contains(deleted));
	}

	@Test
	public void openingANoticeWhileTheNextPageLoadsLoadsItOnce() throws Exception {
		NoticeListActivity list = notices(main("13800000001", "123456"));
		ListView lv = lv(list);
		// Delays the page 2 reply by 3000 ms so the open happens while that page loads.
		BackEnd.hold("app/getnoticelist.php", "page", "2", 3000);
		loadMore(lv, list);
		View row = null;
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i).findViewById(R.id.left) != null && unread(lv.getChildAt(i)))
				row = lv.getChildAt(i);
		row.performClick(); // marked read on the server while page 2 is held
		Thread.sleep(1000);
		loadMore(lv, list); // the page is still loading: no second load
		Thread.sleep(3000);
		// list.list holds the notices the activity has loaded.
		waitFor("page 2", () -> list.list.size() > 10);
		shadowOf(Looper.getMainLooper()).idle();
		// Collects the oid of each loaded notice. If page 2 were added twice, 30 entries would
		// give only 20 distinct ids and the sizes would differ.
		Set<String> oids = new HashSet<String>();
		for (JSONObject n : list.list)
			oids.add(n.getString("oid"));
		assertEquals(list.list.size(), oids.size());
	}

	@Test
	public void staffSeesOnlyOwnUndeletedNotices() throws Exception {
		NoticeListActivity list = notices(main("13800000002", "234567"));
		ListView lv = lv(list);
		// Three notices plus the footer makes a count of 4.
		waitFor("3 notices", () -> lv.getCount() == 4 && titles(lv).size() == 3);
		assertEquals("[办公室搬迁通知, 本周五停水检修安排, 关于开展夏季消防演练的通知]", titles(lv).toString());
		// The first notice is still unread and the third already read.
		assertTrue(unread(lv.getChildAt(0)));
		assertFalse(unread(lv.getChildAt(2)));
		assertEquals(View.GONE, lv.findViewById(R.id.pg).getVisibility());
	}

	@Test
	public void touchWhileDeleteShowsOnlyHidesIt() throws Exception {
		NoticeListActivity list = notices(main("13800000002", "234567"));
		ListView lv = lv(list);
		View first = lv.getChildAt(0);
		swipe(first);
		View del = first.findViewById(R.id.del);
		assertEquals(View.VISIBLE, del.getVisibility());
		// A tap on another row without horizontal movement only hides the shown delete button and
		// opens nothing.
		touch(lv.getChildAt(1), MotionEvent.ACTION_DOWN, 100);
		touch(lv.getChildAt(1), MotionEvent.ACTION_UP, 100);
		assertEquals(View.GONE, del.getVisibility());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	private static AddOwner addOwner(MainActivity main) {
		main.toAddOwner(null);
		AddOwner add = next(main, AddOwner.class);
		Spinner spinner = (Spinner) add.findViewById(R.id.spinner);
		// This staff member's company has two projects to choose from.
		waitFor("projects", () -> spinner.getCount() == 2);
		return add;
	}

	@Test
	public void addOwnerToChosenProjectThenSamePhoneRefused() throws Exception {
		AddOwner add = addOwner(main("13800000001", "123456"));
		Spinner spinner = (Spinner) add.findViewById(R.id.spinner);
		assertEquals("阳光花园", spinner.getItemAtPosition(0));
		spinner.setSelection(1);
		// The selected view updates only after a layout, so the test waits for the second
		// project's name.
		waitFor("project chosen", () -> "翠湖苑".equals(((TextView) spinner.getSelectedView()).getText().toString()));
		type(add, R.id.ownername, "吴刚");
		type(add, R.id.ownermobile, "13711110001");
		type(add, R.id.info, "5栋302");
		add.submit(null);
		waitToast("业主添加成功");
		// A successful add clears all three fields.
		assertEquals("", text(add, R.id.ownername));
		assertEquals("", text(add, R.id.ownermobile));
		assertEquals("", text(add, R.id.info));

		type(add, R.id.ownername, "吴刚");
		type(add, R.id.ownermobile, "13711110001");
		add.submit(null);
		// Submitting the same phone again is refused, with the project's name in the message, and
		// the typed phone stays.
		waitToast("该手机号码已是翠湖苑的业主");
		assertEquals("13711110001", text(add, R.id.ownermobile));
	}

	@Test
	public void ownerNeedsNameAndPhone() throws Exception {
		AddOwner add = addOwner(main("13800000001", "123456"));
		type(add, R.id.ownermobile, "13711110002");
		add.submit(null);
		// The name is checked before the phone.
		assertEquals("请填写业主姓名", toast());
		type(add, R.id.ownername, "郑洁");
		type(add, R.id.ownermobile, "");
		add.submit(null);
		assertEquals("请填写业主手机号码", toast());
		type(add, R.id.ownermobile, "13700000002");
		add.submit(null);
		// A phone the server already holds as an owner is refused, and the typed name is kept.
		waitToast("该手机号码已是翠湖苑的业主");
		assertEquals("郑洁", text(add, R.id.ownername));
	}
}
