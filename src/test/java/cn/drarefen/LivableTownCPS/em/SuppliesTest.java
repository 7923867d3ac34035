/*
 * Robolectric tests for the supplies requisition screens. Each test signs a staff member in by
 * phone and password and opens RSMenu from MainActivity. From there it moves screen to screen with
 * next, types into fields and calls the activities' handlers directly with null views. Lists are
 * read through their adapters as rows whose texts are joined by bars. Results are checked through
 * toasts and by reopening lists or detail screens. The pull-and-Back and filter-during-load-more
 * races are shared by three list screens through one helper that holds a page reply in BackEnd.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.stay.pull.lib.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackEnd;

/** Supplies requisitions: RSMenu, the two order forms, my requisitions and the two release lists. */
@RunWith(RobolectricTestRunner.class)
public class SuppliesTest {

	@Before
	public void setUp() {
		// Called before each test, ahead of any activity the test builds.
		server();
	}

	@Test
	public void releaseEntriesFollowPermissions14And15() throws Exception {
		// The trailing numbers give the permission each account has. Each release entry shows only
		// for its own permission, while the three requisition entries show for every account,
		// including the one with none.
		RSMenu menu = menu("13800000001", "123456"); // 14
		assertTrue(shown(menu, R.id.releasesupplies));
		assertFalse(shown(menu, R.id.releasemetarials));
		menu = menu("13800000002", "234567"); // 15
		assertFalse(shown(menu, R.id.releasesupplies));
		assertTrue(shown(menu, R.id.releasemetarials));
		menu = menu("13800000004", "456789"); // none
		assertFalse(shown(menu, R.id.releasesupplies));
		assertFalse(shown(menu, R.id.releasemetarials));
		assertTrue(shown(menu, R.id.officesupplies) && shown(menu, R.id.materials) && shown(menu, R.id.rsquery));
	}

	@Test
	public void officeSuppliesOrderIsStoredAndListedAsNotReceived() throws Exception {
		RSMenu menu = menu("13800000003", "345678");
		menu.findViewById(R.id.officesupplies).performClick();
		OSOrder order = next(menu, OSOrder.class);
		assertEquals("王强", text(order, R.id.staff_name));
		assertEquals("工程部", text(order, R.id.dept_name));
		// The nanoTime suffix, 0 to 99999, keeps the item name distinct between runs, so the
		// single-match count in assertOnTopOfOwnList finds only this order.
		String item = "白板笔" + System.nanoTime() % 100000;
		type(order, R.id.itemnumber, "3");
		type(order, R.id.unit, "支");
		type(order, R.id.uses, "会议室");
		// The name is still empty, so submit stops at validation. The toast names the missing
		// field and the progress dialog never opens.
		order.submit(null);
		assertEquals("请填写物品名称", toast());
		assertFalse(order.myDialog.isShowing());
		type(order, R.id.itemname, item);
		order.submit(null);
		waitToast("信息提交成功");
		// After success the name is cleared but the unit keeps its value for the next item.
		assertEquals("", text(order, R.id.itemname));
		assertEquals("支", text(order, R.id.unit));
		// Item, number and unit sit in one text of the row. For example, item 白板笔12345 with 3 and
		// 支 gives 办公用品：白板笔123453支.
		assertOnTopOfOwnList(menu, "办公用品：" + item + "3支");
	}

	@Test
	public void materialsOrderIsStoredAndListedAsNotReceived() throws Exception {
		RSMenu menu = menu("13800000003", "345678");
		menu.findViewById(R.id.materials).performClick();
		MaterialsOrder order = next(menu, MaterialsOrder.class);
		String item = "水泵" + System.nanoTime() % 100000;
		type(order, R.id.itemname, item);
		// A count of 0 is refused with the count toast even though every other field is filled.
		type(order, R.id.itemnumber, "0");
		type(order, R.id.unit, "台");
		type(order, R.id.uses, "地下室排水");
		order.submit(null);
		assertEquals("请填写物品数量", toast());
		assertFalse(order.myDialog.isShowing());
		type(order, R.id.itemnumber, "2");
		order.submit(null);
		waitToast("信息提交成功");
		assertOnTopOfOwnList(menu, "材料：" + item + "2台");
	}

	@Test
	public void myRequisitionsFilterByStatusLoadTheNextPageAndRefilter() throws Exception {
		RSMenu menu = menu("13800000004", "456789"); // 17 orders: 12 pending, 3 received, 2 refused
		menu.findViewById(R.id.rsquery).performClick();
		QueryMyRS q = next(menu, QueryMyRS.class);
		// Ten rows is a full first page, the footer left out. The joined rows serve as the failure
		// message, so a miss shows what was listed.
		waitFor("first page of all", () -> rows(q).size() == 10);
		String all = String.join("\n", rows(q));
		assertTrue(all, all.contains("[未领取]") && all.contains("[已领取]") && all.contains("[拒绝]"));
		// No row may name another staff member, so only the signed-in staff's orders are listed.
		assertTrue(all, all.contains("办公用品：") && all.contains("材料：") && !all.contains("领用人：王强"));

		// Spinner position 1 is the pending status here, and each row must end with its tag.
		select(q, R.id.spinnerstatus, 1); // 未领取
		waitFor("first page of pending", () -> rows(q).size() == 10 && allEnd(rows(q), "[未领取]"));
		// There are 12 pending orders, so page two adds only 2 to the 10, all still pending.
		loadMore(list(q), q);
		waitFor("second page", () -> rows(q).size() == 12 && allEnd(rows(q), "[未领取]"));

		select(q, R.id.spinnerstatus, 2); // 已领取, from its first page
		waitFor("received orders", () -> !rows(q).isEmpty() && allEnd(rows(q), "[已领取]"));
	}

	@Test
	public void myRequisitionsPullBackAndRefilterDuringLoadMore() throws Exception {
		RSMenu menu = menu("13800000004", "456789");
		menu.findViewById(R.id.rsquery).performClick();
		QueryMyRS q = next(menu, QueryMyRS.class);
		waitFor("first page of all", () -> rows(q).size() == 10);
		// Status positions differ by screen: the refused filter is position 3 here and position 2
		// on the two release lists.
		pullBackAndRefilterDuringLoadMore(q, q.myDialog, "app/getrslist.php", 3, "[拒绝]");
	}

	@Test
	public void remarkTakesCopiedWorkOrderNumberAndIsKept() throws Exception {
		RSMenu menu = menu("13800000004", "456789");
		menu.findViewById(R.id.rsquery).performClick();
		QueryMyRS q = next(menu, QueryMyRS.class);
		waitFor("all own orders", () -> !rows(q).isEmpty()); // else their late reply can replace 已领取's
		select(q, R.id.spinnerstatus, 2); // 已领取
		waitFor("received orders", () -> rows(q).size() == 3 && allEnd(rows(q), "[已领取]"));
		// This account has 3 received orders, and the first row opens its RSDetail.
		tapFirstRow(q);
		RSDetail d = next(q, RSDetail.class);
		waitFor("detail", () -> "[已领取]".equals(text(d, R.id.status)));
		assertEquals("赵敏", text(d, R.id.staff_name));
		// A received order has a release time, so the 无 placeholder must not show.
		assertFalse("无".equals(text(d, R.id.releasetime)));
		String remark = text(d, R.id.info) + "维修单号WX" + System.nanoTime() % 100000;
		// Only the WX part is copied. pastnumber appends the 维修单号 label and the number to the
		// shown remark, so old text 无 and WX12345 would give 无维修单号WX12345.
		clipboard().setPrimaryClip(ClipData.newPlainText("no", remark.substring(remark.lastIndexOf("WX"))));
		d.pastnumber(null);
		assertEquals(remark, text(d, R.id.info));
		d.submitnumber(null);
		waitToast("信息提交成功");

		// The list is tapped again without a reload. The new detail must read the saved remark
		// back.
		tapFirstRow(q);
		RSDetail again = next(q, RSDetail.class);
		waitFor("remark read back", () -> remark.equals(text(again, R.id.info)));
	}

	@Test
	public void pasteNeedsACopiedNumberAndARemarkIsRequired() throws Exception {
		as("13800000004", "456789");
		// Built straight from an intent with id 1 instead of from a list, after signing in with
		// as.
		RSDetail d = Robolectric.buildActivity(RSDetail.class, new Intent().putExtra("id", "1")).setup().get();
		waitFor("detail", () -> "[未领取]".equals(text(d, R.id.status)));
		// No clip exists yet, so the first paste has nothing to take and the remark keeps 无.
		assertFalse(clipboard().hasPrimaryClip());
		d.pastnumber(null);
		assertEquals("必须先复制维修单号，才能粘贴", toast());
		assertEquals("无", text(d, R.id.info));
		// A clip holding a URI, not plain text, is refused the same way.
		clipboard().setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/external/images/1")));
		d.pastnumber(null);
		assertEquals("必须先复制维修单号，才能粘贴", toast());
		assertEquals("无", text(d, R.id.info));
		// An empty remark makes submit stop at validation, with no progress dialog.
		type(d, R.id.info, "");
		d.submitnumber(null);
		assertEquals("备注信息不能为空", toast());
		assertFalse(d.myDialog.isShowing());
	}

	@Test
	public void releaseOfficeSuppliesOnceAndFilterByStatus() throws Exception {
		RSMenu menu = menu("13800000001", "123456");
		menu.findViewById(R.id.releasesupplies).performClick();
		OfficeSuppliesList l = next(menu, OfficeSuppliesList.class);
		// The release list opens on the pending status, ten rows to a page, office supplies only.
		waitFor("pending office supplies", () -> rows(l).size() == 10 && allEnd(rows(l), "[未领取]"));
		assertTrue(rows(l).stream().allMatch(r -> r.contains("|办公用品：")));
		String id = id(rows(l).get(0));
		tapFirstRow(l);
		// The intent is peeked, not consumed, so next can still start the detail from it and a
		// second detail can be built from the same intent.
		Intent open = shadowOf(l).peekNextStartedActivityForResult().intent;
		OfficesSuppliesReleaseDetail d = next(l, OfficesSuppliesReleaseDetail.class);
		// A second detail of the same order, opened before the first one releases it. Its later
		// reject must fail because the order is no longer pending.
		OfficesSuppliesReleaseDetail stale = Robolectric.buildActivity(OfficesSuppliesReleaseDetail.class, open).setup().get();
		waitFor("detail", () -> "[未领取]".equals(text(d, R.id.status)) && "[未领取]".equals(text(stale, R.id.status)));
		assertTrue(shown(d, R.id.submitinfo));
		assertFalse(shown(d, R.id.releaseinfo));
		d.agree(null);
		waitToast("信息提交成功");
		// Agreeing finishes the detail, so its result code and intent exist to hand back to the
		// list.
		assertTrue(d.isFinishing());
		type(stale, R.id.infoarea, "已无库存");
		stale.reject(null);
		waitToast("信息提交失败");

		// The detail's result is delivered to the list as on return. The list reloads, and the
		// released order has left the pending first page, so the top id changes.
		shadowOf(l).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		waitFor("list reloaded", () -> rows(l).size() == 10 && !id.equals(id(rows(l).get(0))));
		// Opened again from the same intent to read the order as it stands after release.
		OfficesSuppliesReleaseDetail released = Robolectric.buildActivity(OfficesSuppliesReleaseDetail.class, open).setup().get();
		waitFor("released order", () -> "[已领取]".equals(text(released, R.id.status)));
		assertEquals("张伟", text(released, R.id.admin_name));
		assertEquals("同意发放", text(released, R.id.info));
		// The release time must be a full stamp such as 2024-03-12 08:30:00.
		assertTrue(text(released, R.id.releasetime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(shown(released, R.id.releaseinfo));
		assertFalse(shown(released, R.id.submitinfo));

		select(l, R.id.spinnerstatus, 1); // 已领取
		waitFor("received office supplies", () -> !rows(l).isEmpty() && allEnd(rows(l), "[已领取]"));
		assertTrue(rows(l).stream().allMatch(r -> r.contains("|办公用品：")));
	}

	@Test
	public void officeSuppliesPullBackAndRefilterDuringLoadMore() throws Exception {
		RSMenu menu = menu("13800000001", "123456");
		menu.findViewById(R.id.releasesupplies).performClick();
		OfficeSuppliesList l = next(menu, OfficeSuppliesList.class);
		waitFor("pending office supplies", () -> rows(l).size() == 10);
		pullBackAndRefilterDuringLoadMore(l, l.myDialog, "app/getoslist.php", 2, "[拒绝]");
	}

	@Test
	public void refuseMaterialsNeedsAReasonAndFilterByStatus() throws Exception {
		RSMenu menu = menu("13800000002", "234567");
		menu.findViewById(R.id.releasemetarials).performClick();
		MaterialsList l = next(menu, MaterialsList.class);
		waitFor("pending materials", () -> rows(l).size() == 10 && allEnd(rows(l), "[未领取]"));
		assertTrue(rows(l).stream().allMatch(r -> r.contains("|材料：")));
		String id = id(rows(l).get(0));
		tapFirstRow(l);
		Intent open = shadowOf(l).peekNextStartedActivityForResult().intent;
		MaterialsReleaseDetail d = next(l, MaterialsReleaseDetail.class);
		waitFor("detail", () -> "[未领取]".equals(text(d, R.id.status)));
		assertEquals("材料领用单", text(d, R.id.title));
		// An empty reason is refused before anything is sent. With a reason typed, the refusal
		// goes through.
		d.reject(null);
		assertEquals("请填写拒绝理由", toast());
		assertFalse(d.myDialog.isShowing());
		type(d, R.id.infoarea, "库存不足，下月补货");
		d.reject(null);
		waitToast("信息提交成功");

		shadowOf(l).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		waitFor("list reloaded", () -> rows(l).size() == 10 && !id.equals(id(rows(l).get(0))));
		MaterialsReleaseDetail refused = Robolectric.buildActivity(MaterialsReleaseDetail.class, open).setup().get();
		waitFor("refused order", () -> "[拒绝]".equals(text(refused, R.id.status)));
		assertEquals("李娜", text(refused, R.id.admin_name));
		// A refused order shows 无 as its release time and the typed reason as its info.
		assertEquals("无", text(refused, R.id.releasetime));
		assertEquals("库存不足，下月补货", text(refused, R.id.info));

		select(l, R.id.spinnerstatus, 2); // 拒绝
		waitFor("refused materials", () -> !rows(l).isEmpty() && allEnd(rows(l), "[拒绝]"));
		assertTrue(rows(l).stream().allMatch(r -> r.contains("|材料：")));
	}

	@Test
	public void materialsPullBackAndRefilterDuringLoadMore() throws Exception {
		RSMenu menu = menu("13800000002", "234567");
		menu.findViewById(R.id.releasemetarials).performClick();
		MaterialsList l = next(menu, MaterialsList.class);
		waitFor("pending materials", () -> rows(l).size() == 10);
		pullBackAndRefilterDuringLoadMore(l, l.myDialog, "app/getmaterialslist.php", 2, "[拒绝]");
	}

	// ---- helpers ----

	/**
	 * With a first page of 10 rows shown: Back on the dialog of a pull whose reply is held ends the
	 * refresh and a new pull brings the rows back; then a filter change while a held next page is on
	 * its way shows the new filter's rows alone.
	 */
	private static void pullBackAndRefilterDuringLoadMore(Activity l, Dialog dialog, String page, int filter,
			String status) throws Exception {
		View pullList = l.findViewById(R.id.worklist);
		// Back to top first so the pull starts with the list at its top.
		l.findViewById(R.id.lv_backtotop).performClick();
		waitFor("rows on screen", () -> list(l).getFirstVisiblePosition() == 0 && list(l).getChildCount() > 1);
		pullBackAndPullAgain(pullList, dialog, page, 1500);
		// The refresh must have ended too, not just the rows come back.
		waitFor("first page again", () -> rows(l).size() == 10 && !refreshing(pullList));

		// Only the request for page 2 of this endpoint is held, for 1500 ms, so its reply arrives
		// after the filter change below.
		BackEnd.hold(page, "page", "2", 1500);
		// The activity itself is the scroll listener that loadMore drives.
		loadMore(list(l), (AbsListView.OnScrollListener) l);
		select(l, R.id.spinnerstatus, filter);
		waitFor("new filter", () -> !rows(l).isEmpty() && allEnd(rows(l), status));
		// Sleeps past the 1500 ms hold in real time, then idles the main looper so work posted by
		// the late reply runs before the check.
		Thread.sleep(2000); // the next page of the old filter comes meanwhile
		shadowOf(Looper.getMainLooper()).idle();
		// Every row still carries the new status, so the old filter's page was dropped rather than
		// appended.
		assertTrue(String.join("\n", rows(l)), allEnd(rows(l), status));
	}

	/** Signs the staff in, opens MainActivity and presses its supplies entry. */
	private static RSMenu menu(String phone, String pwd) throws Exception {
		as(phone, pwd);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup entries = (ViewGroup) main.findViewById(R.id.ll1);
		// The entry is found by its texts among ll1's children, not by id. Every matching child is
		// clicked, since the loop does not stop at the first.
		for (int i = 0; i < entries.getChildCount(); i++)
			if (texts(entries.getChildAt(i)).contains("物品领用"))
				entries.getChildAt(i).performClick();
		return next(main, RSMenu.class);
	}

	/** Opens my requisitions from the menu and checks the newest row. */
	private static void assertOnTopOfOwnList(RSMenu menu, String itemAndNumber) {
		menu.findViewById(R.id.rsquery).performClick();
		QueryMyRS q = next(menu, QueryMyRS.class);
		// Waits for any row, then the newest one must be the order just made, pending and listed
		// under the signed-in staff.
		waitFor("own list", () -> !rows(q).isEmpty());
		String top = rows(q).get(0);
		assertTrue(top, top.contains("|" + itemAndNumber + "|领用人：王强|") && top.endsWith("[未领取]"));
		// Exactly one row may contain the item, which the nanoTime suffix makes possible.
		assertEquals(1, rows(q).stream().filter(r -> r.contains(itemAndNumber)).count());
	}

	private static ListView list(Activity a) {
		// The rows and the footer live in the ListView wrapped by the PullToRefreshListView.
		return ((PullToRefreshListView) a.findViewById(R.id.worklist)).getRefreshableView();
	}

	/** Scrolls the list back to its top with the screen's back-to-top button and taps the first row. */
	private static void tapFirstRow(Activity a) {
		ListView lv = list(a);
		a.findViewById(R.id.lv_backtotop).performClick();
		// Waits until the top is in view and more than one child is laid out before clicking child
		// 0.
		waitFor("first row in view", () -> lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 1);
		lv.getChildAt(0).performClick();
	}

	/** What the list screen's adapter shows for each row (the footer left out), fields joined by |. */
	private static List<String> rows(Activity a) {
		ListView lv = list(a);
		List<String> out = new ArrayList<String>();
		// Footers sit at the end of the adapter and are left out, so 11 items with one footer give
		// 10 rows. Each row comes from a fresh getView with no convertView, so off-screen rows are
		// read too.
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			out.add(texts(lv.getAdapter().getView(i, null, lv)));
		return out;
	}

	private static String texts(View v) {
		// A TextView gives its text, and a group joins its children's texts with bars, depth
		// first. Other views give an empty string that still takes a slot, so a group of text a,
		// an image and text b gives a||b.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(i > 0 ? "|" : "").append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static boolean allEnd(List<String> rows, String status) {
		return rows.stream().allMatch(r -> r.endsWith(status));
	}

	private static String id(String row) {
		// The id starts right after the 5-character 领用单号： label and ends at the next bar, so
		// …|领用单号：123|… gives 123.
		return row.substring(row.indexOf("领用单号：") + 5, row.indexOf('|', row.indexOf("领用单号：")));
	}

	private static ClipboardManager clipboard() {
		return (ClipboardManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
	}
}
