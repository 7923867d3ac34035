/*
 * Robolectric tests for the work-order screens: the works menu by permission, a staff member's own
 * list, the supervision and validation lists, and the detail forms. A test signs in, opens the
 * works entry from MainActivity and reaches a list from WorksMenu through its handlers. Rows are
 * read through the list adapter as order numbers. Changes are checked on screen and by asking the
 * server for the order directly through NetWork.req. Late-reply races are set up by holding page 2
 * in BackEnd and pulling or changing a filter while it is held.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;

import com.stay.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import backend.BackEnd;
import cn.drarefen.LivableTownCPS.em.util.NetWork;

/**
 * Work orders (seed: stubs/server/sql/20-works.sql, order id N has number WX........0NN). Tests
 * that change orders each use their own: 24 (accept), 27 (pause, finish), 21 (validate).
 */
@RunWith(RobolectricTestRunner.class)
public class WorksTest {

	@Test
	public void menuShowsTheEntriesOfTheStaffsPermissions() throws Exception {
		WorksMenu m = menu("13800000001", "123456"); // 01,...
		assertTrue(shown(m, R.id.gongdanchuli));
		// Entries outside the staff's permissions stay hidden, and so does the empty notice while
		// any entry shows.
		assertFalse(shown(m, R.id.gongdanjiandu) || shown(m, R.id.gongdanyanzheng) || shown(m, R.id.empty));

		m = menu("13800000002", "234567"); // 02,...,13
		assertTrue(shown(m, R.id.gongdanjiandu) && shown(m, R.id.gongdanyanzheng));
		assertFalse(shown(m, R.id.gongdanchuli) || shown(m, R.id.empty));

		m = menu("13800000004", "456789"); // none
		// With no permission, the empty notice alone shows.
		assertTrue(shown(m, R.id.empty));
		assertFalse(shown(m, R.id.gongdanchuli) || shown(m, R.id.gongdanjiandu) || shown(m, R.id.gongdanyanzheng));
	}

	@Test
	public void myOrdersFilterByProjectAndStatusPageAndRefresh() throws Exception {
		MyWorklist w = myWorklist();
		assertEquals("工单处理", text(w, R.id.title));
		// The list opens on this project with the newest orders first, numbers descending.
		assertEquals("阳光花园", ((Spinner) w.findViewById(R.id.spinner)).getSelectedItem());
		assertEquals(Arrays.asList("WX20240312012", "WX20240311011"), numbers(w).subList(0, 2));
		ListView lv = list(w);
		// Position 10 is just past the ten rows, the footer. Its pg view is visible while a next
		// page exists and gone after the last one.
		View pg = lv.getAdapter().getView(10, null, lv).findViewById(R.id.pg);
		assertEquals(View.VISIBLE, pg.getVisibility()); // more to load
		loadMore(lv, w);
		waitFor("second page", () -> numbers(w).size() == 12);
		// The twelfth and last order is the oldest.
		assertEquals("WX20240301001", numbers(w).get(11));
		assertEquals(View.GONE, pg.getVisibility());
		select(w, R.id.spinnerstatus, "暂缓维修"); // after a load-more: the new filter's first page
		waitFor("paused orders", () -> numbers(w).equals(Arrays.asList("WX20240218017")));
		select(w, R.id.spinnerstatus, "未接单");
		// Back on unaccepted, its first page of ten comes again, not the twelve loaded before.
		waitFor("unaccepted again", () -> numbers(w).size() == 10);

		w.findViewById(R.id.lv_backtotop).performClick();
		waitFor("top", () -> lv.getFirstVisiblePosition() == 0);
		// Pulled only once the list is at its top; the refresh brings back the first page of ten.
		pull(w.findViewById(R.id.worklist));
		waitFor("first page again", () -> numbers(w).size() == 10);

		select(w, R.id.spinnerstatus, "暂缓维修");
		waitFor("paused orders", () -> numbers(w).equals(Arrays.asList("WX20240218017")));
		select(w, R.id.spinnerstatus, "处理中");
		waitFor("orders in progress", () -> numbers(w).equals(Arrays.asList("WX20240221016", "WX20240220015")));
		select(w, R.id.spinner, "翠湖苑");
		waitFor("the other project", () -> numbers(w).contains("WX20240225026"));
		assertFalse(numbers(w).contains("WX20240227028")); // staff 3's
	}

	@Test
	public void backOnTheDialogOfAPullEndsTheRefresh() throws Exception {
		MyWorklist w = myWorklist();
		// Each of the three lists is pulled with its own endpoint held and its own dialog backed
		// out of, then must recover with the refresh ended.
		pullAndBack(w, w.myDialog, "app/getworklist.php");
		waitFor("first page again", () -> numbers(w).size() == 10 && !refreshing(w.findViewById(R.id.worklist)));

		WorksMenu m = menu("13800000002", "234567");
		m.queryWorks(null);
		WorklistQuery q = next(m, WorklistQuery.class);
		waitFor("first page", () -> numbers(q).size() == 10);
		pullAndBack(q, q.myDialog, "app/getworklistquery.php");
		waitFor("first page again", () -> numbers(q).size() == 10 && !refreshing(q.findViewById(R.id.worklist)));

		m.valWorks(null);
		ValWorklist vl = next(m, ValWorklist.class);
		// The validation list is checked by a known finished order rather than by a row count.
		waitFor("finished orders", () -> numbers(vl).contains("WX20240210018"));
		pullAndBack(vl, vl.myDialog, "app/getvalworklist.php");
		waitFor("finished orders again", () -> numbers(vl).contains("WX20240210018") && !refreshing(vl.findViewById(R.id.worklist)));
	}

	@Test
	public void aNextPageAskedForBeforeAFilterChangeIsDropped() throws Exception {
		MyWorklist w = myWorklist();
		// Both the own list and the supervision list must drop the late page, each on its own
		// endpoint.
		loadMoreThenFilter(w, "app/getworklist.php");
		WorksMenu m = menu("13800000002", "234567");
		m.queryWorks(null);
		WorklistQuery q = next(m, WorklistQuery.class);
		waitFor("first page", () -> numbers(q).size() == 10);
		loadMoreThenFilter(q, "app/getworklistquery.php");
	}

	@Test
	public void openingAnUnacceptedOrderAcceptsIt() throws Exception {
		MyWorklist w = myWorklist();
		select(w, R.id.spinner, "翠湖苑");
		waitFor("not accepted", () -> numbers(w).contains("WX20240303024"));
		ListView lv = list(w);
		// The on-screen child is the row's position minus the first visible position, so an order
		// at 13 with 8 first visible is child 5. tap goes through the pull list itself.
		tap(w.findViewById(R.id.worklist), lv.getChildAt(numbers(w).indexOf("WX20240303024") - lv.getFirstVisiblePosition()));
		// Opening an unaccepted order accepts it on the server, where the order then reads back
		// with status 0.
		waitFor("accepted", () -> order(24).optInt("status") == 0);

		WorkInfo info = next(w, WorkInfo.class);
		waitFor("detail", () -> "【待处理】".equals(text(info, R.id.status)));
		assertEquals("WX20240303024", text(info, R.id.repair_number));
		assertEquals("普通", text(info, R.id.urgency_level));
		// A pending order shows the form, hides the finished-work panel and has a processing date.
		assertTrue(shown(info, R.id.subform));
		assertFalse(shown(info, R.id.proinfo));
		assertFalse(text(info, R.id.processing_date).isEmpty());

		select(w, R.id.spinnerstatus, "处理中");
		// The accepted order now lists under the in-progress status.
		waitFor("listed in progress", () -> numbers(w).contains("WX20240303024"));
	}

	@Test
	public void pausingAndFinishingAnOrderStoreTheFormAndShowTheNewStatus() throws Exception {
		MyWorklist w = myWorklist();
		select(w, R.id.spinner, "翠湖苑");
		waitFor("project", () -> numbers(w).contains("WX20240304025"));
		select(w, R.id.spinnerstatus, "处理中");
		// Order 27 appears only with both the project and the status filters set.
		waitFor("in progress", () -> numbers(w).contains("WX20240226027"));
		row(w, "WX20240226027").performClick();
		WorkInfo info = next(w, WorkInfo.class);
		waitFor("detail", () -> "【待处理】".equals(text(info, R.id.status)));

		type(info, R.id.finfo1, "配件老化");
		type(info, R.id.finfo3, "等配件到货");
		// Pausing succeeds with only the cause and result filled. The content and time fields are
		// not needed, and the status changes on the same screen.
		press(info, "暂缓维修");
		waitFor("paused", () -> "【暂缓维修】".equals(text(info, R.id.status)));

		select(w, R.id.spinnerstatus, "暂缓维修");
		waitFor("listed as paused", () -> numbers(w).contains("WX20240226027"));
		row(w, "WX20240226027").performClick();
		WorkInfo again = next(w, WorkInfo.class);
		waitFor("paused again", () -> "【暂缓维修】".equals(text(again, R.id.status)));
		// The saved fields come back on reopening, and a paused order keeps its form editable.
		assertEquals("配件老化", text(again, R.id.finfo1));
		assertEquals("等配件到货", text(again, R.id.finfo3));
		assertTrue(shown(again, R.id.subform));

		type(again, R.id.finfo2, "更换三通阀");
		type(again, R.id.finfo3, "已修好");
		type(again, R.id.finfo4, "2小时");
		type(again, R.id.finfo5, "45");
		// finfo5 becomes real_amt. The other four are shown newline-joined in cause, content,
		// result, time order, with the result now replaced by the new text.
		press(again, "完工提交");
		waitFor("finished", () -> "【已完工】".equals(text(again, R.id.status)));
		assertTrue(shown(again, R.id.proinfo));
		assertFalse(shown(again, R.id.subform));
		assertEquals("45", text(again, R.id.real_amt));
		assertEquals("配件老化\n更换三通阀\n已修好\n2小时", text(again, R.id.processing_pinions));
		assertFalse(text(again, R.id.completed_date).isEmpty());

		select(w, R.id.spinnerstatus, "已完工");
		waitFor("listed as finished", () -> numbers(w).contains("WX20240226027"));
	}

	@Test
	public void workFormWantsItsFieldsInOrderAndSendsNothingWithoutThem() throws Exception {
		as("13800000001", "123456");
		// Built straight from an id, order 26 being pending.
		WorkInfo info = workInfo("26");
		waitFor("detail", () -> "【待处理】".equals(text(info, R.id.status)));
		String[] wanted = { "请填写故障原因", "请填写维修内容", "请填写维修结果", "请填写维修用时" };
		int[] fields = { R.id.finfo1, R.id.finfo2, R.id.finfo3, R.id.finfo4 };
		// Each press names the first empty field in cause, content, result, time order. Filling it
		// moves the toast on to the next field.
		for (int i = 0; i < 4; i++) {
			press(info, "完工提交");
			assertEquals(wanted[i], toast());
			type(info, fields[i], "x");
		}
		// With the result cleared, pausing is refused too and the server still holds status 0.
		type(info, R.id.finfo3, "");
		press(info, "暂缓维修");
		assertEquals("请填写维修结果", toast());
		assertEquals(0, order(26).getInt("status"));

		// An unknown id gives the failure toast and leaves the status empty.
		WorkInfo missing = workInfo("9999");
		waitToast("信息获取失败");
		assertEquals("", text(missing, R.id.status));
	}

	@Test
	public void supervisionListsAllStaffsOrdersAndShowsOneReadOnly() throws Exception {
		WorksMenu m = menu("13800000002", "234567");
		m.queryWorks(null);
		WorklistQuery q = next(m, WorklistQuery.class);
		waitFor("first page", () -> numbers(q).size() == 10);
		assertEquals("工单监督", text(q, R.id.title));
		assertTrue(numbers(q).containsAll(Arrays.asList("WX20240312012", "WX20240306014"))); // staff 1 and 3
		loadMore(list(q), q);
		// The supervision list spans every staff member: 14 orders over two pages.
		waitFor("second page", () -> numbers(q).size() == 14);

		select(q, R.id.spinnerstatus, "已验证");
		// Validated orders open read-only: the process and validation panels show, the form does
		// not.
		waitFor("validated", () -> numbers(q).containsAll(Arrays.asList("WX20240201020", "WX20240125023")));
		row(q, "WX20240125023").performClick();
		WorkInfoQuery d = next(q, WorkInfoQuery.class);
		waitFor("detail", () -> "【已验单】".equals(text(d, R.id.status)));
		assertEquals("王强", text(d, R.id.staff_name));
		assertEquals("不合格", text(d, R.id.validate_info));
		assertEquals("电话验证", text(d, R.id.validate_type));
		assertEquals("窗户仍漏风", text(d, R.id.validate_content));
		assertTrue(shown(d, R.id.proinfo) && shown(d, R.id.valinfo));
		assertFalse(shown(d, R.id.subform));
	}

	@Test
	public void validationWantsAReasonForFailureAndTakesTheOrderOffTheList() throws Exception {
		WorksMenu m = menu("13800000002", "234567");
		m.valWorks(null);
		ValWorklist vl = next(m, ValWorklist.class);
		waitFor("finished orders", () -> numbers(vl).contains("WX20240212021"));
		List<String> before = numbers(vl);
		assertTrue(before.contains("WX20240210018"));
		assertFalse(before.contains("WX20240201020")); // validated

		row(vl, "WX20240212021").performClick();
		// The started intent is taken and ValWorkInfo built from it by hand, so its result can be
		// handed back to the list later.
		IntentForResult started = shadowOf(vl).getNextStartedActivityForResult();
		ValWorkInfo v = Robolectric.buildActivity(ValWorkInfo.class, started.intent).setup().get();
		waitFor("detail", () -> "WX20240212021".equals(text(v, R.id.repair_number)));
		assertEquals("【已完工】", text(v, R.id.status));
		assertTrue(shown(v, R.id.valinfo));

		RadioGroup g = (RadioGroup) v.findViewById(R.id.radioGroup);
		g.getChildAt(1).performClick(); // 不合格
		v.submit(null);
		assertEquals("请填写不合格原因", toast());
		assertFalse(v.isFinishing());
		// Failing without a reason sends nothing: the screen stays and the order keeps status 1.
		assertEquals(1, order(21).getInt("status"));

		// 电话验证 is stored as validate_type 2, and a pass moves the order to status 2.
		select(v, R.id.validate_type, "电话验证");
		g.getChildAt(0).performClick(); // 合格
		v.submit(null);
		waitFor("sent", v::isFinishing);
		assertEquals("信息提交成功", toast());
		// Result code 300 is what is handed back below, after which the list reloads one order
		// shorter, without this one.
		assertEquals(300, shadowOf(v).getResultCode());
		JSONObject o = order(21);
		assertEquals(2, o.getInt("status"));
		assertEquals(2, o.getInt("validate_type"));
		assertEquals("合格", o.getString("validate_info"));

		shadowOf(vl).receiveResult(started.intent, 300, shadowOf(v).getResultIntent());
		waitFor("reloaded", () -> numbers(vl).size() == before.size() - 1);
		assertFalse(numbers(vl).contains("WX20240212021"));
	}

	// ---- helpers ----

	/** Pulls at the list's top and presses Back on the loading dialog while the page is held; pulls again. */
	private static void pullAndBack(Activity a, Dialog d, String page) throws Exception {
		View pl = a.findViewById(R.id.worklist);
		ListView lv = list(a);
		a.findViewById(R.id.lv_backtotop).performClick();
		// A first child top of at least 0 means the list is truly at its top, not scrolled partway
		// into the first row.
		waitFor("top", () -> lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= 0);
		settle(500);
		pullBackAndPullAgain(pl, d, page, 1000);
		// Right after pulling again the refresh is still running, and callers wait for it to end.
		assertTrue(refreshing(pl));
	}

	/** Asks for the next page of 未接单, held, and picks 处理中 meanwhile: only 处理中's rows stay. */
	private static void loadMoreThenFilter(Activity a, String page) throws Exception {
		settle(500);
		// Only page 2 of this endpoint is held, for 1500 ms, and settle(2500) outlasts it so the
		// late reply has come before the check.
		BackEnd.hold(page, "page", "2", 1500);
		loadMore(list(a), (AbsListView.OnScrollListener) a);
		Thread.sleep(300); // the request is on its way
		select(a, R.id.spinnerstatus, "处理中");
		settle(2500);
		// Only the two in-progress orders remain. An appended page 2 of the unaccepted filter
		// would add more numbers.
		assertEquals(Arrays.asList("WX20240221016", "WX20240220015"), numbers(a));
	}

	private static WorksMenu menu(String phone, String pwd) throws Exception {
		as(phone, pwd);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The handler is called with a null view to open WorksMenu.
		main.showWorks(null);
		return next(main, WorksMenu.class);
	}

	/** Staff 1's list, its first page (阳光花园, 未接单) loaded. */
	private static MyWorklist myWorklist() throws Exception {
		WorksMenu m = menu("13800000001", "123456");
		m.showMyWorks(null);
		MyWorklist w = next(m, MyWorklist.class);
		waitFor("first page", () -> numbers(w).size() == 10);
		return w;
	}

	private static WorkInfo workInfo(String id) {
		return Robolectric.buildActivity(WorkInfo.class, new Intent().putExtra("id", id)).setup().get();
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.worklist)).getRefreshableView();
	}

	/** The order numbers the list holds, in its order. */
	private static List<String> numbers(Activity a) {
		List<String> out = new ArrayList<String>();
		ListView lv = list(a);
		ListAdapter ad = lv.getAdapter();
		// Footers are left out. Each number is the repair_number text of a row made fresh by
		// getView.
		for (int i = 0; i < ad.getCount() - lv.getFooterViewsCount(); i++)
			out.add(((TextView) ad.getView(i, null, lv).findViewById(R.id.repair_number)).getText().toString());
		return out;
	}

	/** The row of that order, as the list binds it (its click listener included). */
	private static View row(Activity a, String number) {
		ListView lv = list(a);
		// Fails the test when the number is not listed. The row is a fresh getView, bound with the
		// list's click listener, so performClick opens the detail.
		int i = numbers(a).indexOf(number);
		assertTrue(number + " listed", i >= 0);
		return lv.getAdapter().getView(i, null, lv);
	}

	private static void select(Activity a, int spinner, String label) {
		Spinner s = (Spinner) a.findViewById(spinner);
		// Every item equal to the label is selected. A label the spinner lacks selects nothing and
		// raises no error.
		for (int i = 0; i < s.getCount(); i++)
			if (label.equals(s.getItemAtPosition(i)))
				Screens.select(a, spinner, i);
	}

	/** Taps the button with that label, as a finger would. */
	private static void press(Activity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view may carry the label, or the test fails naming it.
		assertEquals(label, 1, found.size());
		found.get(0).performClick();
	}

	/** The order as the server holds it. */
	private static JSONObject order(int id) {
		try {
			// Asks getworkinfo.php directly with wid, apart from any screen. Checked failures are
			// rethrown unchecked so waitFor lambdas can call this.
			return new JSONObject(NetWork.req(RuntimeEnvironment.getApplication().getString(R.string.url)
					+ "getworkinfo.php", "wid=" + id));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
