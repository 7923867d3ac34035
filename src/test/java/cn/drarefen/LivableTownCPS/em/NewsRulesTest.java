/*
 * Tests the news and rules tabs of the main screen. Each tab fills a pull-to-refresh list ten
 * items per page, asks for the next page when scrolled to its footer, reloads page one on a pull,
 * and opens a detail screen whose WebView loads the item's content URL. Tests sign in through
 * as(), build MainActivity, switch tabs through its handlers, and wait for the fragment in
 * realtabcontent. BackEnd.hold delays one page to check that a late reply is dropped after a
 * refresh.
 */
package cn.drarefen.LivableTownCPS.em;

import static cn.drarefen.LivableTownCPS.em.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.stay.pull.lib.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import backend.BackEnd;
import cn.drarefen.LivableTownCPS.em.util.NetWork;

@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {
	/**
	 * Base paths of the local backend: news content comes from the first, rules content from the
	 * second.
	 */
	private static final String GOV = "http://127.0.0.1:18080/gov/";
	private static final String APP = "http://127.0.0.1:18080/app/";

	private MainActivity main(String phone, String pwd) throws Exception {
		as(phone, pwd);
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger works the screen
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Both tabs use the same list id, so this finds the inner ListView of whichever tab is shown.
	 */
	private static ListView list(MainActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.my_list)).getRefreshableView();
	}

	/** Waits until the list holds that many rows (plus its footer) and answers the row's title. */
	private static String rows(ListView lv, int n, int row) {
		// getCount includes the footer, so ten items means a count of 11. getChildCount > row
		// makes sure the row is laid out before its title is read.
		waitFor(n + " rows", () -> lv.getCount() == n + 1 && lv.getChildCount() > row);
		return ((TextView) lv.getChildAt(row).findViewById(R.id.name)).getText().toString();
	}

	private static FragmentPage1 newsTab(MainActivity main) {
		// The fragment swap is committed on the looper, so the tab exists only after the wait.
		main.showNews(null);
		waitFor("news tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof FragmentPage1);
		return (FragmentPage1) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	@Test
	public void newsTabPagesRefreshesAndOpensItem() throws Exception {
		MainActivity main = main("13800000001", "123456");
		FragmentPage1 tab = newsTab(main);
		// The home panel mrl is hidden while a tab is shown.
		assertFalse(shown(main, R.id.mrl));
		ListView lv = list(main);
		assertEquals("物业管理区域疫情防控常态化工作指南", rows(lv, 10, 0));
		BackEnd.hold("gov/getmsglistall.php", "page", "2", 3000); // page 2 still loading when the user pulls
		loadMore(lv, tab);
		// Returns to the top first, because a pull only refreshes from there.
		main.findViewById(R.id.lv_backtotop).performClick();
		waitFor("top", () -> lv.getFirstVisiblePosition() == 0);
		pull(main.findViewById(R.id.my_list));
		rows(lv, 10, 0);
		// Sleeps past the 3000 ms hold, then idles so the late page 2 is delivered before the
		// count is checked.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(11, lv.getCount()); // the late page 2 is not appended to the new first page
		// 23 items load as 10, 20 and 23. The last page holds 3, so the final count is 24 with the
		// footer.
		loadMore(lv, tab);
		rows(lv, 20, 0);
		loadMore(lv, tab);
		rows(lv, 23, 0);
		View pg = lv.findViewById(R.id.pg);
		// The footer's progress view hides once the last page is in.
		assertEquals(View.GONE, pg.getVisibility());
		loadMore(lv, tab); // all 23 held: no further load
		assertEquals(View.GONE, pg.getVisibility());

		main.findViewById(R.id.lv_backtotop).performClick();
		waitFor("top", () -> lv.getFirstVisiblePosition() == 0);
		pull(main.findViewById(R.id.my_list));
		assertEquals("物业管理区域疫情防控常态化工作指南", rows(lv, 10, 0));

		// Keeps the row's time to compare it with the detail screen.
		String time = ((TextView) lv.getChildAt(0).findViewById(R.id.time)).getText().toString();
		lv.getChildAt(0).performClick();
		ActivitiesInfoActivity info = next(main, ActivitiesInfoActivity.class);
		assertEquals("政策详情", text(info, R.id.title));
		waitFor("news item", () -> text(info, R.id.titietext).equals("物业管理区域疫情防控常态化工作指南"));
		assertEquals(time, text(info, R.id.create_time));
		assertEquals("2024-08-10 09:23:00", time);
		assertEquals("区房屋管理局", text(info, R.id.project_name));
		// The office row shows for an item that has an office; the next test covers one that has
		// none.
		assertTrue(shown(info, R.id.luser));
		String page = shadowOf((WebView) info.findViewById(R.id.content)).getLastLoadedUrl();
		assertEquals(GOV + "getmsgcontent.php?id=23", page);
		// Fetches the loaded URL directly to check that the server serves that item's text there.
		assertTrue(NetWork.req(page, "").contains("全文第23号"));
	}

	@Test
	public void newsItemWithoutOfficeHidesOfficeRow() throws Exception {
		MainActivity main = main("13800000001", "123456");
		newsTab(main);
		ListView lv = list(main);
		// Row 2 is an item without an office.
		assertEquals("关于规范小区停车收费的通知", rows(lv, 10, 2));
		lv.getChildAt(2).performClick();
		ActivitiesInfoActivity info = next(main, ActivitiesInfoActivity.class);
		waitFor("news item", () -> text(info, R.id.titietext).equals("关于规范小区停车收费的通知"));
		assertFalse(shown(info, R.id.luser));
	}

	@Test
	public void rulesTabReplacesNewsPagesAndOpensRule() throws Exception {
		MainActivity main = main("13800000001", "123456");
		newsTab(main);
		rows(list(main), 10, 0);
		main.showRules(null);
		waitFor("rules tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof FragmentPage2);
		FragmentPage2 tab = (FragmentPage2) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		// A single child in the container shows the rules fragment replaced the news one rather
		// than stacking on it.
		assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.realtabcontent)).getChildCount());
		ListView lv = list(main);
		assertEquals("员工请销假管理办法", rows(lv, 10, 0));
		loadMore(lv, tab);
		// 13 rules arrive as a page of 10 and then 3, ending at 14 with the footer.
		rows(lv, 13, 0);
		assertEquals(View.GONE, lv.findViewById(R.id.pg).getVisibility());
		main.findViewById(R.id.lv_backtotop).performClick();
		waitFor("top", () -> lv.getFirstVisiblePosition() == 0);
		pull(main.findViewById(R.id.my_list));
		assertEquals("员工请销假管理办法", rows(lv, 10, 0));

		String title = rows(lv, 10, 1);
		lv.getChildAt(1).performClick();
		RulesInfoActivity info = next(main, RulesInfoActivity.class);
		waitFor("rule", () -> text(info, R.id.titietext).equals(title));
		assertEquals("仓库物资领用办法", title);
		assertEquals("2024-12-15 08:12:00", text(info, R.id.create_time));
		assertEquals("安居物业服务有限公司", text(info, R.id.project_name));
		String page = shadowOf((WebView) info.findViewById(R.id.content)).getLastLoadedUrl();
		// Rule content comes from the app path, unlike news under gov.
		assertEquals(APP + "getrulescontent.php?id=12", page);
		assertTrue(NetWork.req(page, "").contains("第一条 仓库物资领用办法"));

		main.showHome(null);
		// Going home removes the tab fragment, so the container holds none.
		waitFor("home", () -> main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) == null);
		assertTrue(shown(main, R.id.mrl));
		assertFalse(shown(main, R.id.realtabcontent));
	}

	@Test
	public void otherCompanyListsOnlyItsOwnRules() throws Exception {
		// A staff member of another company.
		MainActivity main = main("13900000005", "567890");
		main.showRules(null);
		// list() would fail on a missing view, so this waits for the tab's list to exist first.
		waitFor("rules tab", () -> main.findViewById(R.id.my_list) != null);
		ListView lv = list(main);
		waitFor("rules tab", () -> lv.getCount() > 1);
		// Two rules only, so the count is 3 with the footer and no further page is fetched.
		assertEquals("城南物业设备巡检制度", rows(lv, 2, 0));
		assertEquals("城南物业员工守则", rows(lv, 2, 1));
		assertEquals(View.GONE, lv.findViewById(R.id.pg).getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
