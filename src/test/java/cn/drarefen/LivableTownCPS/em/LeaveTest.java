/*
 * Robolectric tests for the leave-request screens: the menu by approval permission, applying with
 * the wheel date dialog, department, general and manager approval, the own and company queries,
 * marking a return from leave, and ending a pull-to-refresh with Back. Each test signs in, opens
 * the vacation menu from MainActivity, takes each started activity and waits for backend replies.
 * Approval outcomes are checked by signing in as the applicant and reading that staff member's own
 * list. Rows are rebuilt from the adapter on demand and found by their 请假单编号 id text.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.stay.pull.lib.PullToRefreshListView;

import java.time.Duration;
import java.time.YearMonth;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;
import cn.drarefen.LivableTownCPS.em.wheelview.WheelView;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
	// seeded staff: 张伟 dept 1 (08), 李娜 (09), 王强 dept 1 (10), 赵敏 dept 3 (none)
	static final String[] ZHANG = { "13800000001", "123456" }, LI = { "13800000002", "234567" },
			WANG = { "13800000003", "345678" }, ZHAO = { "13800000004", "456789" };

	@Before
	public void setUp() {
		server();
	}

	@Test
	public void menuShowsApprovalEntriesByPermission() throws Exception {
		int[] entries = { R.id.deptshenpi, R.id.zongheshenpi, R.id.managershenpi };
		String[][] staff = { ZHANG, LI, WANG, ZHAO };
		for (int s = 0; s < staff.length; s++) {
			Vacation menu = menu(staff[s]);
			assertTrue(shown(menu, R.id.shenqing) && shown(menu, R.id.jingduchaxun));
			for (int e = 0; e < entries.length; e++)
				assertEquals(staff[s][0] + " entry " + e, s == e, shown(menu, entries[e]));
			// The second query entry appears only for the first three accounts.
			assertEquals(s < 3, shown(menu, R.id.jingduchaxun1));
		}
	}

	@Test
	public void applyForThreeDaysShowsWaitingWithPickedDates() throws Exception {
		Vacation menu = menu(ZHAO);
		menu.apply(null);
		Apply apply = next(menu, Apply.class);
		assertEquals("赵敏", text(apply, R.id.staff_name));
		assertEquals("综合办公室", text(apply, R.id.dept_name));
		((Spinner) apply.findViewById(R.id.spinner)).setSelection(2);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The start year is dragged one item and the end year two from the current year; the start
		// must also end in ":00" seconds.
		Dialog d = pick(apply, R.id.startDateBt);
		drag(d, R.id.year, 1);
		d.findViewById(R.id.btn_datetime_sure).performClick();
		d = pick(apply, R.id.endDateBt);
		drag(d, R.id.year, 2);
		d.findViewById(R.id.btn_datetime_sure).performClick();
		String start = text(apply, R.id.startDate), end = text(apply, R.id.endDate);
		assertTrue(start, start.startsWith((year + 1) + "-") && start.endsWith(":00"));
		assertTrue(end, end.startsWith((year + 2) + "-"));
		type(apply, R.id.time_total, "3");
		type(apply, R.id.leave_reason, "回家探亲");
		apply.submit(null);
		waitToast("信息提交成功");
		assertTrue(apply.isFinishing());

		menu.perquery(null);
		PerQueryList progress = next(menu, PerQueryList.class);
		waitFor("progress list", () -> count(progress) > 0);
		View top = row(progress, 0);
		assertEquals("[3.0天][待审核]", cell(top, R.id.time_total));
		assertEquals(start, cell(top, R.id.startDate));
		top.performClick();
		VacationDetail3 detail = next(progress, VacationDetail3.class);
		waitFor("detail", () -> text(detail, R.id.status).equals("[待审核]"));
		assertEquals(start, text(detail, R.id.start_time));
		assertEquals(end, text(detail, R.id.end_time));
		assertEquals("事假", text(detail, R.id.leave_type));
		assertEquals("回家探亲", text(detail, R.id.leave_reason));
		assertFalse(shown(detail, R.id.ll_backwork));
	}

	@Test
	public void applyAsksForEachEmptyField() throws Exception {
		Vacation menu = menu(ZHAO);
		menu.apply(null);
		Apply apply = next(menu, Apply.class);
		apply.submit(null);
		assertEquals("请选择开始时间", toast());
		pick(apply, R.id.startDateBt).findViewById(R.id.btn_datetime_sure).performClick();
		apply.submit(null);
		assertEquals("请选择结束时间", toast());
		pick(apply, R.id.endDateBt).findViewById(R.id.btn_datetime_sure).performClick();
		apply.submit(null);
		assertEquals("请填写请假天数", toast());
		type(apply, R.id.time_total, "2");
		apply.submit(null);
		assertEquals("请填写请假事由", toast());
		assertFalse(apply.isFinishing());
	}

	@Test
	public void timeDialogDaysFollowMonthAndCancelKeepsTime() throws Exception {
		Vacation menu = menu(ZHAO);
		menu.apply(null);
		Apply apply = next(menu, Apply.class);
		Dialog d = pick(apply, R.id.startDateBt);
		WheelView month = (WheelView) d.findViewById(R.id.month), day = (WheelView) d.findViewById(R.id.day);
		// Dragging the month by minus its current index lands on January; the day drag overshoots,
		// so it must stop at index 30, the 31st.
		drag(d, R.id.month, -month.getCurrentItem()); // January
		drag(d, R.id.day, 40); // stops at the 31st
		assertEquals(30, day.getCurrentItem());
		// Moving to February must clamp the day to that month's last day, computed with YearMonth
		// for the shown year, 28 or 29.
		drag(d, R.id.month, 1); // February
		d.findViewById(R.id.btn_datetime_sure).performClick();
		String start = text(apply, R.id.startDate);
		int year = Integer.parseInt(start.substring(0, 4));
		assertEquals(year + "-02-" + YearMonth.of(year, 2).lengthOfMonth(), start.substring(0, 10));

		d = pick(apply, R.id.startDateBt);
		drag(d, R.id.month, 3);
		// Cancel must close the dialog and leave the earlier start time in place.
		d.findViewById(R.id.btn_datetime_cancel).performClick();
		assertFalse(d.isShowing());
		assertEquals(start, text(apply, R.id.startDate));
	}

	@Test
	public void deptApprovalApprovesOneDayAndForwardsLongerLeave() throws Exception {
		Vacation menu = menu(ZHANG);
		menu.vacationList(null);
		Vacationlist list = next(menu, Vacationlist.class);
		waitFor("dept list", () -> row(list, "14") != null);
		// Holding request 13's info reply for 1000 ms and backing out of the loading dialog leaves
		// the detail without its leave length, so agree only toasts the failure and the screen
		// stays open.
		BackEnd.hold("app/getvacationrequestinfo.php", "id", "13", 1000);
		row(list, "13").performClick();
		VacationDetail unloaded = next(list, VacationDetail.class);
		Screens.back(unloaded.myDialog);
		unloaded.agree(null); // the leave length never came: nothing is approved
		assertEquals("信息获取失败", toast());
		assertFalse(unloaded.isFinishing());
		// After each department approval the list reloads without that id while 14 stays; the
		// outcomes checked at the end are that 11 is approved outright, 12 reaches the general
		// approver and 13 the manager.
		for (String id : new String[] { "11", "12", "13" }) {
			VacationDetail detail = open(list, id, VacationDetail.class);
			detail.agree(null);
			waitFor("back to the list", detail::isFinishing);
			back(list, detail);
			waitFor("list without " + id, () -> row(list, "14") != null && row(list, id) == null);
		}
		VacationDetail detail = open(list, "14", VacationDetail.class);
		// Rejecting without a reason only toasts a prompt.
		detail.rejected(null);
		assertEquals("请输入拒绝原因", toast());
		assertFalse(detail.isFinishing());

		assertEquals("[1.0天][已批准]", cell(row(ownList(WANG), "11"), R.id.time_total));
		Activity general = approvalList(LI);
		assertNotNull(row(general, "12"));
		assertNull(row(general, "13"));
		assertNotNull(row(approvalList(WANG), "13"));
	}

	@Test
	public void generalApprovalAgreesWithNote() throws Exception {
		Vacationlist1 list = (Vacationlist1) approvalList(LI);
		VacationDetail1 detail = open(list, "6", VacationDetail1.class);
		// The general detail names the department approver who passed request 6.
		assertEquals("张伟", text(detail, R.id.check_person));
		type(detail, R.id.approve_note, "同意，做好交接");
		detail.agree(null);
		waitFor("back to the list", detail::isFinishing);
		back(list, detail);
		waitFor("list without 6", () -> row(list, "7") != null && row(list, "6") == null);
		PerQueryList own = ownList(WANG);
		assertEquals("[2.0天][已批准]", cell(row(own, "6"), R.id.time_total));
		assertEquals("同意，做好交接", text(open(own, "6", VacationDetail3.class), R.id.approve_note));
	}

	@Test
	public void managerApprovalRejectsWithNote() throws Exception {
		Vacationlist2 list = (Vacationlist2) approvalList(WANG);
		VacationDetail2 detail = open(list, "8", VacationDetail2.class);
		type(detail, R.id.approve_note, "项目工期紧");
		detail.rejected(null);
		waitFor("back to the list", detail::isFinishing);
		// The page-1 reply is held, so idling 100 ms lays out the emptied list before it lands;
		// the first child having no vaid view proves the old rows were cleared before the reload.
		BackEnd.hold("app/getvacationrequestlist3.php", "page", "1", 1000);
		back(list, detail);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the emptied list out before the reply
		assertNull(lv(list).getChildAt(0).findViewById(R.id.vaid)); // no old row left on screen
		waitFor("list without 8", () -> row(list, "9") != null && row(list, "8") == null);
		PerQueryList own = ownList(WANG);
		assertEquals("[3.0天][拒绝]", cell(row(own, "8"), R.id.time_total));
		assertEquals("项目工期紧", text(open(own, "8", VacationDetail3.class), R.id.approve_note));
	}

	@Test
	public void queriesShowOwnAndCompanyRequestsAndBackFromLeave() throws Exception {
		Vacation menu = menu(ZHANG);
		menu.pubquery(null);
		PubQueryList pub = next(menu, PubQueryList.class);
		waitFor("company list", () -> count(pub) == 10);
		assertNotNull(row(pub, "14"));
		assertNotNull(row(pub, "15"));
		// Request 16 belongs to another company, so the company query must not list it.
		assertNull(row(pub, "16")); // the other company's

		PerQueryList own = ownList(ZHAO);
		for (int i = 0; i < count(own); i++)
			assertEquals("申请人：赵敏", cell(row(own, i), R.id.staff_name));
		VacationDetail3 detail = open(own, "10", VacationDetail3.class);
		// An approved request shows the back-to-work section with an empty back time; confirming
		// the dialog must set the status to 销假, fill the time and hide the section.
		waitFor("approved", () -> shown(detail, R.id.ll_backwork));
		assertEquals("[已批准]", text(detail, R.id.status));
		assertEquals("", text(detail, R.id.back_time));
		detail.backwork(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("提交信息成功");
		waitFor("back from leave", () -> text(detail, R.id.status).equals("[销假]"));
		assertFalse(text(detail, R.id.back_time).isEmpty());
		assertFalse(shown(detail, R.id.ll_backwork));
	}

	@Test
	public void backOnTheLoadingDialogEndsThePullOfEachList() throws Exception {
		Vacation menu = menu(ZHANG);
		menu.vacationList(null);
		Vacationlist dept = next(menu, Vacationlist.class);
		waitFor("dept list", () -> count(dept) > 0);
		// Each list reaching alertFlag 0 is taken as the sign that its held reply was dropped.
		pullAndBack(dept, "getvacationrequestlist.php", () -> dept.alertFlag == 0);
		Vacationlist1 general = (Vacationlist1) approvalList(LI);
		pullAndBack(general, "getvacationrequestlist2.php", () -> general.alertFlag == 0);
		Vacationlist2 manager = (Vacationlist2) approvalList(WANG);
		pullAndBack(manager, "getvacationrequestlist3.php", () -> manager.alertFlag == 0);
		PerQueryList own = ownList(WANG);
		pullAndBack(own, "getvacationrequestlist4.php", () -> own.alertFlag == 0);
		menu = menu(ZHANG);
		menu.pubquery(null);
		PubQueryList pub = next(menu, PubQueryList.class);
		waitFor("company list", () -> count(pub) > 0);
		pullAndBack(pub, "getvacationrequestlist4.php", () -> pub.alertFlag == 0);
	}

	// ---- helpers ----

	/**
	 * Pulls the loaded list while its first page is held: Back on the loading dialog ends the
	 * refresh, and once the held reply is dropped a new pull loads the rows again.
	 */
	private static void pullAndBack(Activity list, String page, BooleanSupplier dropped) {
		View pullList = list.findViewById(R.id.worklist);
		int rows = count(list);
		list.findViewById(R.id.lv_backtotop).performClick();
		// A pull only starts from the top, so the test waits until the first child sits at offset
		// 0.
		waitFor("list at its top", () -> lv(list).getChildAt(0).getTop() == 0);
		BackEnd.hold("app/" + page, "page", "1", 1000);
		pull(pullList);
		// The pull must start a refresh, and Back on the newest dialog must end it at once rather
		// than after the held reply.
		assertTrue(refreshing(pullList));
		Screens.back(ShadowDialog.getLatestDialog());
		assertFalse(refreshing(pullList));
		waitFor("held reply dropped", dropped);
		pull(pullList);
		// A second pull must restore exactly the row count seen before.
		waitFor("rows again", () -> !refreshing(pullList) && count(list) == rows);
	}

	private static Vacation menu(String[] staff) throws Exception {
		as(staff[0], staff[1]);
		// Clears toasts left by earlier screens before this sign-in.
		ShadowToast.reset();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.vacation(null);
		return next(main, Vacation.class);
	}

	/** The approval list the staff's permission opens (general for 09, manager for 10), loaded. */
	private static Activity approvalList(String[] staff) throws Exception {
		Vacation menu = menu(staff);
		Activity list;
		// Compares array references: only LI opens the general list, and any other account opens
		// the manager list.
		if (staff == LI) {
			menu.vacationList1(null);
			list = next(menu, Vacationlist1.class);
		} else {
			menu.vacationList2(null);
			list = next(menu, Vacationlist2.class);
		}
		waitFor("approval list", () -> count(list) > 0);
		return list;
	}

	private static PerQueryList ownList(String[] staff) throws Exception {
		Vacation menu = menu(staff);
		menu.perquery(null);
		PerQueryList list = next(menu, PerQueryList.class);
		waitFor("progress list", () -> count(list) > 0);
		return list;
	}

	private static ListView lv(Activity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.worklist)).getRefreshableView();
	}

	/** Rows held, the footer left out. */
	private static int count(Activity list) {
		ListAdapter a = lv(list).getAdapter();
		// One row is subtracted for the footer; a list with no adapter yet counts as empty.
		return a == null ? 0 : a.getCount() - 1;
	}

	private static View row(Activity list, int position) {
		return lv(list).getAdapter().getView(position, null, lv(list));
	}

	private static View row(Activity list, String id) {
		// Scans every row by its id text and returns a fresh copy of the match, or null when the
		// id is absent.
		for (int i = 0; i < count(list); i++)
			if (cell(row(list, i), R.id.vaid).equals("请假单编号：" + id))
				return row(list, i);
		return null;
	}

	private static String cell(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the row and waits until the detail it opens has loaded. */
	private static <T extends Activity> T open(Activity list, String id, Class<T> type) {
		row(list, id).performClick();
		T detail = next(list, type);
		// A non-empty applicant name is taken as the sign that the detail has loaded.
		waitFor("detail " + id, () -> !text(detail, R.id.staff_name).isEmpty());
		return detail;
	}

	/** Hands the finished detail's result back to the list that started it. */
	private static void back(Activity list, Activity detail) {
		// Unlike DayChecksTest's backTo, this does not first check that the detail is finishing,
		// so callers wait for that themselves.
		shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
	}

	private static Dialog pick(Apply apply, int button) {
		apply.findViewById(button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	/** Drags the wheel with a finger until it has moved by that many items or reached its end. */
	private static void drag(Dialog d, int wheelId, int items) {
		WheelView wheel = (WheelView) d.findViewById(wheelId);
		// The target is counted from the current index, so a negative count drags backwards.
		int target = wheel.getCurrentItem() + items;
		long t = SystemClock.uptimeMillis();
		float y = 500;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Each move shifts the finger 4 px, upward for a positive count and downward for a
		// negative one; the loop stops at the target or after 2000 moves, which is how a wheel
		// that has reached its end leaves it.
		for (int i = 0; i < 2000 && wheel.getCurrentItem() != target; i++) {
			y += items > 0 ? -4 : 4;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, y, 0));
	}
}
