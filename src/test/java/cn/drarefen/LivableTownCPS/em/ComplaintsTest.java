/*
 * Robolectric tests that walk the complaint screens against a backend started in setUp. They cover
 * the menu entries per account, the handler's own list filtered by project and status with paging,
 * handling a pending complaint, the read-only supervision list and detail, separation between
 * companies, and pulls that end when no project comes back. Screens are reached by clicking
 * through them and taking the started activity with next. List content is read back through the
 * helpers at the end, which rebuild each row from the adapter. Delays set with BackEnd.hold let
 * the tests check that a late page for a status that is no longer picked is not added.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.stay.pull.lib.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class ComplaintsTest {

	@Before
	public void setUp() {
		// Every screen loads its data from the backend, so each test starts with it running.
		server();
	}

	@Test
	public void menuShowsTheEntriesOfThePermissions() throws Exception {
		// Each account's permissions decide which entry is shown; with neither, only the empty
		// note is visible.
		TousuMenu staff1 = menu("13800000001", "123456"); // 06
		assertTrue(shown(staff1, R.id.tousuchuli));
		assertFalse(shown(staff1, R.id.tousujiandu));
		assertFalse(shown(staff1, R.id.empty));

		TousuMenu staff2 = menu("13800000002", "234567"); // 07
		assertFalse(shown(staff2, R.id.tousuchuli));
		assertTrue(shown(staff2, R.id.tousujiandu));
		assertFalse(shown(staff2, R.id.empty));

		TousuMenu staff4 = menu("13800000004", "456789"); // neither
		assertFalse(shown(staff4, R.id.tousuchuli));
		assertFalse(shown(staff4, R.id.tousujiandu));
		assertTrue(shown(staff4, R.id.empty));
	}

	@Test
	public void myComplaintsArePickedByProjectAndStatus() throws Exception {
		Tousulist list = myList();
		// The first project is picked by default and the status filter starts on pending, so only
		// pending rows appear.
		assertEquals("阳光花园", ((Spinner) list.findViewById(R.id.spinner)).getSelectedItem());
		// staff 1's pending ones only: project 1 holds 11 pending, 3 of them another staff's
		waitFor("pending rows", () -> rows(list).size() == 8);
		for (String r : rows(list))
			assertTrue(r, r.endsWith("[待处理]"));

		select(list, R.id.spinnerstatus, 3); // 全部
		// Pages hold ten rows; one more load brings the list to its full 15.
		waitFor("first page", () -> rows(list).size() == 10);
		loadMore(listView(list), (AbsListView.OnScrollListener) list);
		waitFor("second page", () -> rows(list).size() == 15);
		assertTrue(rows(list).containsAll(Arrays.asList("TS2024062001 [待处理]", "TS2024061802 [已处理]",
				"TS2024061404 [已回访]")));
		assertFalse(rows(list).contains("TS2024061916 [待处理]"));
		// The icon of a row depends on its status; rows 0, 1 and 3 carry three different flags.
		assertEquals(R.drawable.flag1, flag(list, 0));
		assertEquals(R.drawable.flag3, flag(list, 1));
		assertEquals(R.drawable.flag4, flag(list, 3));

		select(list, R.id.spinnerstatus, 2); // 已回访
		waitFor("visited rows", () -> rows(list).size() == 3);
		select(list, R.id.spinnerstatus, 3); // 全部 again: its next page still comes when 已回访 is picked
		waitFor("first page again", () -> rows(list).size() == 10);
		// Holds the page-2 reply for 1500 ms so the status can be changed while it is in flight;
		// the 500 ms sleep lets the request leave first, and the 2000 ms sleep outlasts the hold.
		BackEnd.hold("app/gettousulistquery1.php", "page", "2", 1500);
		loadMore(listView(list), (AbsListView.OnScrollListener) list);
		Thread.sleep(500); // the next page is asked for
		select(list, R.id.spinnerstatus, 2);
		waitFor("visited rows again", () -> rows(list).size() == 3);
		Thread.sleep(2000);
		// Runs the main-thread messages the late reply queued, so the assertion that follows sees
		// its effect; three rows mean the stale page was not appended.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rows(list).size());
		select(list, R.id.spinner, 1); // 翠湖苑: none visited
		// An empty result both clears the rows and hides the list view.
		waitFor("empty list hidden", () -> rows(list).isEmpty() && !listView(list).isShown());
	}

	@Test
	public void pendingComplaintTakesAResultAndTheListShowsItHandled() throws Exception {
		Tousulist list = myList();
		waitFor("project 1", () -> !rows(list).isEmpty());
		select(list, R.id.spinner, 1); // 翠湖苑
		// Waits for project 2's own rows: the project 1 number must be gone, not just the list
		// non-empty.
		waitFor("project 2 pending", () -> !rows(list).isEmpty() && !rows(list).contains("TS2024062001 [待处理]"));
		select(list, R.id.spinnerstatus, 3); // 全部
		waitFor("project 2", () -> rows(list).size() == 4);
		String number = null;
		// Takes the last pending number among project 2's rows, so the test does not depend on a
		// fixed number.
		for (String r : rows(list))
			if (r.endsWith("[待处理]"))
				number = r.substring(0, r.indexOf(' '));
		final String picked = number;
		TousuInfo info = open(list, picked, TousuInfo.class);
		waitFor("pending detail", () -> text(info, R.id.status).equals("【待处理】"));
		assertEquals(picked, text(info, R.id.complaint_number));
		assertTrue(shown(info, R.id.subform));
		assertFalse(shown(info, R.id.proresult));

		// The first call, with no result typed, only toasts the prompt.
		info.submit(null);
		assertEquals("请填写处理结果", toast());
		type(info, R.id.finfo, "已上门查看并修复");
		info.submit(null);
		waitFor("handled detail", () -> text(info, R.id.status).equals("【已处理】"));
		// After handling, the detail shows the typed result, the handler's name, today's date and
		// the result block in place of the form.
		assertEquals("已上门查看并修复", text(info, R.id.processing_results));
		assertEquals("张伟", text(info, R.id.staff_name));
		assertTrue(text(info, R.id.processing_date).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertTrue(shown(info, R.id.proresult));
		assertFalse(shown(info, R.id.subform));
		assertFalse(shown(info, R.id.valresults));
		info.toback(null);

		// The list has to be back at its top for the pull gesture to refresh it.
		list.findViewById(R.id.lv_backtotop).performClick();
		waitFor("list at its top", () -> listView(list).getFirstVisiblePosition() == 0);
		pullBackAndPullAgain(list.findViewById(R.id.worklist), list.myDialog, "app/gettousulistquery1.php", 1500);
		waitFor("row handled", () -> rows(list).contains(picked + " [已处理]"));
		// The refresh replaces the rows rather than adding to them, so the count stays 4 with the
		// new status.
		assertEquals(4, rows(list).size());
	}

	@Test
	public void supervisionListsTheProjectByStatusAndShowsOneReadOnly() throws Exception {
		TousuMenu menu = menu("13800000002", "234567");
		menu.findViewById(R.id.tousujiandu).performClick();
		TousulistQuery query = next(menu, TousulistQuery.class);
		waitFor("first page", () -> rows(query).size() == 10);
		loadMore(listView(query), (AbsListView.OnScrollListener) query);
		waitFor("second page", () -> rows(query).size() == 11);
		// The supervision list shows every staff member's complaints for the project, including
		// TS2024061916, which the handler's own list leaves out.
		assertTrue(rows(query).containsAll(Arrays.asList("TS2024062001 [待处理]", "TS2024061916 [待处理]")));

		TousuInfoQuery pending = open(query, "TS2024062001", TousuInfoQuery.class);
		waitFor("pending detail", () -> text(pending, R.id.status).equals("【待处理】"));
		// The supervision detail never offers the handling form.
		assertFalse(shown(pending, R.id.subform));
		assertFalse(shown(pending, R.id.proresult));

		select(query, R.id.spinnerstatus, 2); // 已回访
		waitFor("visited rows", () -> rows(query).size() == 5);
		pullBackAndPullAgain(query.findViewById(R.id.worklist), query.myDialog, "app/gettousulistquery.php", 1500);
		// A refresh under the visited filter returns the same five rows.
		waitFor("visited rows again", () -> rows(query).size() == 5);
		select(query, R.id.spinnerstatus, 0); // 待处理: its next page still comes when 已回访 is picked
		waitFor("pending page", () -> rows(query).size() == 10);
		// Same late-page check as for the handler's list, here on the supervision query.
		BackEnd.hold("app/gettousulistquery.php", "page", "2", 1500);
		loadMore(listView(query), (AbsListView.OnScrollListener) query);
		Thread.sleep(500); // the next page is asked for
		select(query, R.id.spinnerstatus, 2);
		waitFor("visited rows once more", () -> rows(query).size() == 5);
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, rows(query).size());
		// A visited complaint shows both the handling block and the visit block.
		TousuInfoQuery visited = open(query, "TS2024061717", TousuInfoQuery.class);
		waitFor("visited detail", () -> text(visited, R.id.status).equals("【已回访】"));
		assertEquals("王强", text(visited, R.id.staff_name));
		assertEquals("已加派人员清理完毕", text(visited, R.id.processing_results));
		assertEquals("上门回访", text(visited, R.id.visit_type));
		assertEquals("刘洋", text(visited, R.id.visit_people));
		assertEquals("业主基本满意，建议加强巡查", text(visited, R.id.visit_results));
		assertTrue(shown(visited, R.id.proresult));
		assertTrue(shown(visited, R.id.valresults));
		assertFalse(shown(visited, R.id.subform));
	}

	@Test
	public void anotherCompanysStaffSeesOnlyItsProjectAndComplaints() throws Exception {
		TousuMenu menu = menu("13900000005", "567890");
		menu.findViewById(R.id.tousuchuli).performClick();
		Tousulist list = next(menu, Tousulist.class);
		waitFor("pending rows", () -> rows(list).size() == 2);
		// Only the staff member's own company project is offered, and its pending rows come in the
		// server's order.
		assertEquals(1, ((Spinner) list.findViewById(R.id.spinner)).getCount());
		assertEquals("南湖小区", ((Spinner) list.findViewById(R.id.spinner)).getSelectedItem());
		assertEquals(Arrays.asList("TS2024061727 [待处理]", "TS2024061130 [待处理]"), rows(list));
	}

	@Test
	public void aPullEndsAlsoWhenNoProjectCameBack() throws Exception {
		as("13800000001", "123456").edit().putString("company_id", "9").commit(); // a company without projects
		Tousulist list = Robolectric.buildActivity(Tousulist.class).setup().get();
		TousulistQuery query = Robolectric.buildActivity(TousulistQuery.class).setup().get();
		pull(list.findViewById(R.id.worklist));
		pull(query.findViewById(R.id.worklist));
		// Both lists must be refreshing right after the pull, and the wait fails unless each pull
		// ends even though no project came back.
		assertTrue(refreshing(list.findViewById(R.id.worklist)) && refreshing(query.findViewById(R.id.worklist)));
		waitFor("both pulls ended", () -> !refreshing(list.findViewById(R.id.worklist))
				&& !refreshing(query.findViewById(R.id.worklist)));
	}

	/**
	 * Starts MainActivity for the account and opens the complaint menu through showTousu.
	 */
	private TousuMenu menu(String phone, String pwd) throws Exception {
		as(phone, pwd);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.showTousu(null);
		return next(main, TousuMenu.class);
	}

	private Tousulist myList() throws Exception {
		TousuMenu menu = menu("13800000001", "123456");
		menu.findViewById(R.id.tousuchuli).performClick();
		return next(menu, Tousulist.class);
	}

	/**
	 * The pull-to-refresh widget wraps the real ListView, which holds the adapter and the child
	 * rows.
	 */
	private static ListView listView(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.worklist)).getRefreshableView();
	}

	/** Each row as "number [status]", as the list binds it. */
	private static List<String> rows(Activity a) {
		ListView lv = listView(a);
		ListAdapter ad = lv.getAdapter();
		List<String> out = new ArrayList<String>();
		// Footer views sit at the end of the adapter and are left out; getView with no recycled
		// view binds each row fresh, so rows off screen are read too.
		for (int i = 0; i < ad.getCount() - lv.getFooterViewsCount(); i++) {
			View v = ad.getView(i, null, lv);
			out.add(((TextView) v.findViewById(R.id.repair_number)).getText() + " "
					+ ((TextView) v.findViewById(R.id.status)).getText());
		}
		return out;
	}

	private static int flag(Activity a, int position) {
		ListView lv = listView(a);
		ImageView left = (ImageView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.left);
		// Identifies the drawable by the resource it was created from.
		return shadowOf(left.getDrawable()).getCreatedFromResId();
	}

	/** Scrolls to the row of this complaint number, taps it and opens the detail it starts. */
	private static <T extends Activity> T open(Activity a, String number, Class<T> type) {
		ListView lv = listView(a);
		List<String> rows = rows(a);
		// setSelection scrolls the row into view so it gets a child view that can be clicked; the
		// wait retries until layout has placed it.
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(number + " "))
				lv.setSelection(i);
		waitFor("row " + number, () -> {
			for (int i = 0; i < lv.getChildCount(); i++) {
				TextView n = (TextView) lv.getChildAt(i).findViewById(R.id.repair_number);
				if (n != null && n.getText().toString().equals(number))
					return lv.getChildAt(i).performClick();
			}
			return false;
		});
		return next(a, type);
	}
}
