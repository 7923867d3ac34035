/*
 * Robolectric tests that drive the daily-check screens end to end against the backend started
 * before each test. They cover the permission menu, adding a check with a camera photo, querying
 * with a status filter and paging, rectifying, and verifying with pass or fail. Each test signs a
 * staff member in, clicks through screens, takes the activity each click started, and polls with
 * waitFor until the asynchronous replies land. Screens share state only through the backend, so a
 * change made on one screen is confirmed by opening a fresh query detail for the same check id.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class DayChecksTest {
	/**
	 * The checker creates and verifies checks and the rectifier handles checks assigned to them,
	 * so each test signs in as whichever account's menu holds the entry it needs.
	 */
	static final String CHECKER = "13800000001", CHECKER_PWD = "123456"; // 张伟, permission 11
	static final String RECTIFIER = "13800000002", RECTIFIER_PWD = "234567"; // 李娜, permission 12

	@Before
	public void setUp() {
		// Runs before every test; the check ids the tests look up (1, 4, 6, 7, 9 and others) are
		// expected among the backend's seeded checks.
		server();
	}

	@Test
	public void menuShowsEntriesByPermission() throws Exception {
		RJMenu m = menu(CHECKER, CHECKER_PWD);
		// The checker's and rectifier's menus are mirror images around the shared query entry, and
		// an account with neither permission sees only the empty placeholder.
		assertTrue(shown(m, R.id.rijianadd) && shown(m, R.id.rijianyanzheng) && shown(m, R.id.rijianquery));
		assertFalse(shown(m, R.id.rijianzhenggai) || shown(m, R.id.empty));

		m = menu(RECTIFIER, RECTIFIER_PWD);
		assertTrue(shown(m, R.id.rijianquery) && shown(m, R.id.rijianzhenggai));
		assertFalse(shown(m, R.id.rijianadd) || shown(m, R.id.rijianyanzheng) || shown(m, R.id.empty));

		m = menu("13800000003", "345678"); // permission 10 only
		assertTrue(shown(m, R.id.empty));
		assertFalse(shown(m, R.id.rijianadd) || shown(m, R.id.rijianquery) || shown(m, R.id.rijianzhenggai));
	}

	@Test
	public void addedCheckWithPhotoIsToRectifyAndShowsItsPicture() throws Exception {
		RJMenu m = menu(CHECKER, CHECKER_PWD);
		m.findViewById(R.id.rijianadd).performClick();
		RJAdd add = next(m, RJAdd.class);
		Spinner staff = (Spinner) add.findViewById(R.id.rectify_user);
		// The staff spinner fills asynchronously, so the test waits for more than two items before
		// searching it for the rectifier to assign; if no name matches, the selection stays at its
		// default and the later rectify_user assertion fails.
		waitFor("staff list", () -> staff.getCount() > 2);
		for (int i = 0; i < staff.getCount(); i++)
			if ("王强".equals(staff.getItemAtPosition(i)))
				staff.setSelection(i);
		type(add, R.id.area, "7号楼地下室");
		type(add, R.id.info, "排水沟堵塞");

		add.findViewById(R.id.button_pic).performClick();
		// The photo button must launch an image-capture intent for result; the test answers it
		// with a 64x48 red bitmap under the "data" extra and expects the preview to hold that
		// exact bitmap.
		ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(photo, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.areapic)).getDrawable()).getBitmap());

		add.submit(null);
		waitToast("日检单提交成功");
		assertTrue(add.isFinishing());

		m.findViewById(R.id.rijianquery).performClick();
		QueryRJList q = next(m, QueryRJList.class);
		// Ten rows means the first page has loaded; the new check is expected at row 0, so the
		// list runs newest first.
		waitFor("query list", () -> q.list.size() == 10);
		assertEquals("检查区域：7号楼地下室", cell(q.lv, 0, R.id.area));
		assertEquals("[待整改]", cell(q.lv, 0, R.id.status));
		row(q.lv, 0).performClick();
		QueryRJDetail d = next(q, QueryRJDetail.class);
		waitFor("detail", () -> "7号楼地下室".equals(text(d, R.id.area)));
		assertEquals("排水沟堵塞", text(d, R.id.info));
		assertEquals("王强", text(d, R.id.rectify_user));
		assertEquals("[待整改]", text(d, R.id.status));
		// The picture arrives after the text fields, so the test polls until the bitmap width is
		// 64, the width of the uploaded bitmap; width gives -1 until a bitmap drawable is set.
		waitFor("the photo", () -> width((ImageView) d.findViewById(R.id.areapic)) == 64);
	}

	@Test
	public void queryFiltersByStatusPagesAndOpensPicture() throws Exception {
		RJMenu m = menu(RECTIFIER, RECTIFIER_PWD);
		m.findViewById(R.id.rijianquery).performClick();
		QueryRJList q = next(m, QueryRJList.class);
		waitFor("first page", () -> q.list.size() == 10);

		// With the page-2 reply held for 1500 ms, a load-more issued under 全部 answers only after
		// the filter moves to 合格 (spinner index 4); the settle and second assertion show that late
		// page is not mixed into the filtered list.
		BackEnd.hold("app/getdaychecklist.php", "page", "2", 1500);
		loadMore(q.lv, q); // its page of 全部 comes after the filter change
		select(q, R.id.spinnerstatus, 4); // 合格
		waitFor("passed checks", () -> q.list.size() > 0 && column(q.lv, R.id.status).stream().allMatch("[合格]"::equals));
		settle(2000);
		assertTrue(column(q.lv, R.id.status).stream().allMatch("[合格]"::equals));
		assertTrue(column(q.lv, R.id.vaid).contains("日检单编号：1"));

		select(q, R.id.spinnerstatus, 0); // 全部
		// Going back to 全部 must restart at a ten-row first page containing a 待整改 check, and the
		// following load-more must add rows without repeating any id, which comparing the list
		// size with the HashSet size checks.
		waitFor("all checks", () -> q.list.size() == 10 && column(q.lv, R.id.status).contains("[待整改]"));
		loadMore(q.lv, q);
		waitFor("second page", () -> q.list.size() > 10);
		List<String> ids = column(q.lv, R.id.vaid);
		assertEquals(ids.size(), new HashSet<String>(ids).size());
		assertEquals("检查区域：1号楼大堂", cell(q.lv, ids.size() - 1, R.id.area)); // the oldest

		row(q.lv, ids.indexOf("日检单编号：1")).performClick();
		QueryRJDetail d = next(q, QueryRJDetail.class);
		waitFor("detail", () -> "1号楼大堂".equals(text(d, R.id.area)));
		// The two arrays are parallel: each field id is compared with the value at the same index,
		// covering the check from creation through rectification to completion.
		int[] fields = { R.id.info, R.id.create_time, R.id.user, R.id.rectify_user, R.id.receive_time, R.id.measure,
				R.id.rectify_time, R.id.notes, R.id.complete_time, R.id.status };
		String[] values = { "地面瓷砖破损两块", "2026-03-01 08:30:00", "张伟", "李娜", "2026-03-01 09:10:00", "已更换破损瓷砖",
				"2026-03-01 14:20:00", "更换完好，合格", "2026-03-01 17:45:00", "[合格]" };
		for (int i = 0; i < fields.length; i++)
			assertEquals(values[i], text(d, fields[i]));
		ImageView pic = (ImageView) d.findViewById(R.id.areapic);
		// The seeded picture is 104 px wide, so both the detail and the full-screen view wait for
		// that width.
		waitFor("picture", () -> width(pic) == 104);

		pic.performClick();
		PicDetail full = next(d, PicDetail.class);
		// The full-screen screen gets the picture URL through the "image" extra, built from the
		// url string resource and a relative path ending in the check id; clicking the image must
		// finish it.
		assertEquals(getString(R.string.url) + "../daycheckImg/1.png", full.getIntent().getStringExtra("image"));
		waitFor("full picture", () -> width(full.imageView) == 104);
		full.imageView.performClick();
		assertTrue(full.isFinishing());

		// After 全部 was paged to its second page, switching to 待整改 must begin again from that
		// filter's first page, so every row shows 待整改.
		select(q, R.id.spinnerstatus, 1); // 待整改, from its first page after the second of 全部
		waitFor("checks to rectify", () -> q.list.size() > 0 && column(q.lv, R.id.status).stream().allMatch("[待整改]"::equals));
	}

	@Test
	public void rectifyingMovesCheckToVerify() throws Exception {
		RJMenu m = menu(RECTIFIER, RECTIFIER_PWD);
		m.findViewById(R.id.rijianzhenggai).performClick();
		ProRJList p = next(m, ProRJList.class);
		// The rectify list may hold only 待整改 or 不合格 checks assigned to this rectifier, which the
		// loop and the two id assertions test from both sides.
		waitFor("rectify list", () -> column(p.lv, R.id.vaid).contains("日检单编号：9"));
		for (String s : column(p.lv, R.id.status))
			assertTrue(s, s.equals("[待整改]") || s.equals("[不合格]"));
		assertTrue(column(p.lv, R.id.vaid).contains("日检单编号：4")); // failed, back to rectify
		assertFalse(column(p.lv, R.id.vaid).contains("日检单编号：11")); // another rectifier's

		row(p.lv, column(p.lv, R.id.vaid).indexOf("日检单编号：9")).performClick();
		ProRJDetail d = next(p, ProRJDetail.class);
		waitFor("detail", () -> "4号楼单元门".equals(text(d, R.id.area)));
		// Agree without a measure only toasts a prompt; once the measure is typed, it submits,
		// toasts success and finishes.
		d.agree(null);
		assertEquals("请填写整改措施", toast());
		type(d, R.id.measure, "已更换闭门器");
		d.agree(null);
		waitToast("信息提交成功");
		assertTrue(d.isFinishing());
		// Passing the detail's result back to the list makes it reload, and check 9 must be gone.
		backTo(p, d);
		waitFor("list without it", () -> p.list.size() > 0 && !column(p.lv, R.id.vaid).contains("日检单编号：9"));

		// A fresh query detail confirms the backend moved check 9 to 待验证 with the measure saved
		// and both receive and rectify times filled.
		QueryRJDetail q = detail("9");
		assertEquals("[待验证]", text(q, R.id.status));
		assertEquals("已更换闭门器", text(q, R.id.measure));
		assertNotEquals("", text(q, R.id.receive_time));
		assertNotEquals("", text(q, R.id.rectify_time));
	}

	@Test
	public void failingWithNotesSendsCheckBackToRectifier() throws Exception {
		RJMenu m = menu(CHECKER, CHECKER_PWD);
		m.findViewById(R.id.rijianyanzheng).performClick();
		ValRJList v = next(m, ValRJList.class);
		waitFor("verify list", () -> column(v.lv, R.id.vaid).contains("日检单编号：6"));
		assertFalse(column(v.lv, R.id.vaid).contains("日检单编号：8")); // created by another checker
		int at = column(v.lv, R.id.vaid).indexOf("日检单编号：6");
		assertEquals("[待验证]", cell(v.lv, at, R.id.status));

		row(v.lv, at).performClick();
		ValRJDetail d = next(v, ValRJDetail.class);
		waitFor("detail", () -> "已更换水泵轴承".equals(text(d, R.id.measure)));
		// Choosing 不合格 makes the notes mandatory: agree without them only toasts the prompt.
		d.findViewById(android.R.id.button2).performClick(); // 不合格
		d.agree(null);
		assertEquals("请填写不合格原因", toast());
		type(d, R.id.notes, "水泵仍有异响");
		d.agree(null);
		waitToast("信息提交成功");
		backTo(v, d);
		// A failed check stays in the checker's verify list with its status changed to 不合格, unlike
		// a passed one, which leaves it.
		waitFor("failed in list", () -> {
			int i = column(v.lv, R.id.vaid).indexOf("日检单编号：6");
			return i >= 0 && "[不合格]".equals(cell(v.lv, i, R.id.status));
		});

		// Signing in as the rectifier must show check 6 back in the rectify list, and its detail
		// must carry the checker's note.
		m = menu(RECTIFIER, RECTIFIER_PWD);
		m.findViewById(R.id.rijianzhenggai).performClick();
		ProRJList p = next(m, ProRJList.class);
		waitFor("back with the rectifier", () -> column(p.lv, R.id.vaid).contains("日检单编号：6"));
		assertEquals("水泵仍有异响", text(detail("6"), R.id.notes));
	}

	@Test
	public void passingClosesCheck() throws Exception {
		RJMenu m = menu(CHECKER, CHECKER_PWD);
		m.findViewById(R.id.rijianyanzheng).performClick();
		ValRJList v = next(m, ValRJList.class);
		waitFor("verify list", () -> column(v.lv, R.id.vaid).contains("日检单编号：7"));
		row(v.lv, column(v.lv, R.id.vaid).indexOf("日检单编号：7")).performClick();
		ValRJDetail d = next(v, ValRJDetail.class);
		waitFor("detail", () -> "北门道闸".equals(text(d, R.id.area)));
		type(d, R.id.notes, "抬杆正常");
		// Agree submits with the notes, after which the check leaves the verify list and its query
		// detail shows 合格 with a completion time.
		d.agree(null); // 合格 is checked
		waitToast("信息提交成功");
		backTo(v, d);
		waitFor("list without it", () -> v.list.size() > 0 && !column(v.lv, R.id.vaid).contains("日检单编号：7"));

		QueryRJDetail q = detail("7");
		assertEquals("[合格]", text(q, R.id.status));
		assertEquals("抬杆正常", text(q, R.id.notes));
		assertNotEquals("", text(q, R.id.complete_time));
	}

	@Test
	public void rectifyListPullsAgainAfterBackAndPagesOwnChecks() throws Exception {
		as("13900000005", "567890"); // 孙浩: 13 checks to rectify among 周婷's
		ProRJList p = Robolectric.buildActivity(ProRJList.class).setup().get();
		waitFor("first page", () -> p.list.size() == 10);

		// A pull only starts at the top, so the list is scrolled there first; after the pull is
		// backed out and repeated, the list must settle at exactly ten rows with no refresh
		// running.
		p.findViewById(R.id.lv_backtotop).performClick();
		waitFor("top", () -> p.lv.getFirstVisiblePosition() == 0);
		pullBackAndPullAgain(p.pullListView, p.myDialog, "app/getdaycheckprolist.php", 1500);
		waitFor("first page again", () -> p.list.size() == 10 && !refreshing(p.pullListView));

		// This account has 13 checks to rectify, so load-more adds three to the first ten, and
		// every row must name the signed-in staff as rectifier.
		loadMore(p.lv, p);
		waitFor("second page", () -> p.list.size() > 10);
		assertEquals(13, p.list.size());
		for (JSONObject c : p.list)
			assertEquals("孙浩", c.getString("rectify_user"));
	}

	@Test
	public void verifyListDropsNextPageAcrossPullAndPagesOwnChecks() throws Exception {
		as("13900000005", "567890"); // 孙浩: made 12 checks to verify among 周婷's
		ValRJList v = Robolectric.buildActivity(ValRJList.class).setup().get();
		waitFor("first page", () -> v.list.size() == 10);

		v.findViewById(R.id.lv_backtotop).performClick();
		waitFor("top", () -> v.lv.getFirstVisiblePosition() == 0);
		pullBackAndPullAgain(v.pullListView, v.myDialog, "app/getdaycheckvallist.php", 1500);
		waitFor("first page again", () -> v.list.size() == 10 && !refreshing(v.pullListView));
		// The page-2 reply is held while a pull refreshes the list; the late page must be dropped,
		// so ten rows remain after settling, and a fresh load-more brings the total to 12.
		BackEnd.hold("app/getdaycheckvallist.php", "page", "2", 1500);
		loadMore(v.lv, v); // its page comes after the pull
		v.findViewById(R.id.lv_backtotop).performClick();
		waitFor("top", () -> v.lv.getFirstVisiblePosition() == 0);
		pull(v.pullListView);
		waitFor("first page again", () -> v.list.size() == 10 && !refreshing(v.pullListView));
		settle(2000);
		assertEquals(10, v.list.size());

		loadMore(v.lv, v);
		waitFor("second page", () -> v.list.size() > 10);
		assertEquals(12, v.list.size());
		for (JSONObject c : v.list)
			assertEquals("孙浩", c.getString("user"));
	}

	@Test
	public void addNeedsAreaAndProblem() throws Exception {
		RJMenu m = menu(CHECKER, CHECKER_PWD);
		m.findViewById(R.id.rijianadd).performClick();
		RJAdd add = next(m, RJAdd.class);
		add.submit(null);
		// Submit checks the area before the problem; each empty field only toasts, and the screen
		// neither finishes nor starts another activity.
		assertEquals("请填写检查区域", toast());
		type(add, R.id.area, "8号楼门厅");
		add.submit(null);
		assertEquals("请填写存在问题", toast());
		assertFalse(add.isFinishing());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	// ---- helpers ----

	/** Signs the staff in and opens the daily-check menu from MainActivity's entry. */
	private static RJMenu menu(String phone, String pwd) throws Exception {
		// Signs in, then finds the view under ll1 whose text is 日检单 and clicks its parent, not the
		// text view itself; get(0) throws if no such entry exists.
		as(phone, pwd);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ArrayList<View> found = new ArrayList<View>();
		main.findViewById(R.id.ll1).findViewsWithText(found, "日检单", View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		return next(main, RJMenu.class);
	}

	/** A check's detail as QueryRJDetail shows it, loaded. */
	private static QueryRJDetail detail(String id) {
		QueryRJDetail d = Robolectric.buildActivity(QueryRJDetail.class,
				new Intent().putExtra("id", id)).setup().get();
		// A non-empty status text is taken as the sign that the detail has loaded.
		waitFor("detail " + id, () -> !text(d, R.id.status).isEmpty());
		return d;
	}

	/** Hands the list the result the finished detail set. */
	private static void backTo(Activity list, Activity detail) {
		// Failing here if the detail is still open keeps a stalled submit from passing silently;
		// the detail's own intent serves as the request intent, which receiveResult matches
		// against the activities the list started.
		assertTrue(detail.isFinishing());
		shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(),
				shadowOf(detail).getResultIntent());
	}

	private static View row(ListView lv, int position) {
		// Passing no convertView makes the adapter build a fresh row from its current data,
		// independent of which rows are on screen.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String cell(ListView lv, int position, int id) {
		return ((TextView) row(lv, position).findViewById(id)).getText().toString();
	}

	/** The texts of one view in every row, footer left out. */
	private static List<String> column(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		// Footer views such as the load-more row are left out, so every index refers to a data
		// row.
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			out.add(cell(lv, i, id));
		return out;
	}

	private static int width(ImageView v) {
		// -1 stands for "no bitmap yet" and never equals a real width.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static String getString(int id) {
		// Reads a string resource through the application.
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
