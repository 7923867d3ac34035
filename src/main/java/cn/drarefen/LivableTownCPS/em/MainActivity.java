/*
 * Home screen: fills name, company and staff number from the "user" preferences, loads the staff
 * photo in the background and routes button clicks either to other activities or to showTab.
 * showTab toggles between the home panel mrl and the fragment container realtabcontent, so exactly
 * one of the two is visible at a time.
 */
package cn.drarefen.LivableTownCPS.em;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarefen.LivableTownCPS.em.util.AsyncHandler;
import cn.drarefen.LivableTownCPS.em.util.CallbackImp;

public class MainActivity extends FragmentActivity {
	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		url = (String) getResources().getText(R.string.url);

		((TextView) findViewById(R.id.empname)).setText(getData("staff_name"));
		((TextView) findViewById(R.id.comname)).setText(getData("company_name"));
		((TextView) findViewById(R.id.empno)).setText(getData("staff_empid"));

		ImageView photo = (ImageView) findViewById(R.id.cover_user_photo);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The photo path from preferences is resolved one level above the configured url, and
		// loading is handed to AsyncHandler with a CallbackImp built from the image view and the
		// screen metrics.
		new AsyncHandler().loadDrawable(url + "../" + getData("img"),
				new CallbackImp(photo, metric, 0));
	}

	public void toNotice(View v) {
		startActivity(new Intent(this, NoticeListActivity.class));
	}

	public void toAddOwner(View v) {
		startActivity(new Intent(this, AddOwner.class));
	}

	public void toPatrol(View v) {
		startActivity(new Intent(this, PatrolMuen.class));
	}

	public void vacation(View v) {
		startActivity(new Intent(this, Vacation.class));
	}

	public void showTousu(View v) {
		startActivity(new Intent(this, TousuMenu.class));
	}

	public void rijian(View v) {
		startActivity(new Intent(this, RJMenu.class));
	}

	public void receiveSupplies(View v) {
		startActivity(new Intent(this, RSMenu.class));
	}

	public void showWorks(View v) {
		startActivity(new Intent(this, WorksMenu.class));
	}

	/**
	 * Passing null returns to the home panel and drops any fragment left in the container.
	 */
	public void showHome(View v) {
		showTab(null);
	}

	public void showNews(View v) {
		showTab(new FragmentPage1());
	}

	public void showRules(View v) {
		showTab(new FragmentPage2());
	}

	/** Shows the home panel (tab null) or puts the tab's fragment alone in realtabcontent. */
	private void showTab(Fragment tab) {
		FragmentManager fm = getSupportFragmentManager();
		// Looked up before anything changes, so the remove branch targets the fragment that was
		// showing; when there was none, going home commits nothing.
		Fragment shown = fm.findFragmentById(R.id.realtabcontent);
		findViewById(R.id.mrl).setVisibility(tab == null ? View.VISIBLE : View.GONE);
		findViewById(R.id.realtabcontent).setVisibility(tab == null ? View.GONE : View.VISIBLE);
		// replace removes whatever fragment sat in the container, so each switch leaves only the
		// new page; no back stack entry is added, so back does not return to the previous tab.
		if (tab != null)
			fm.beginTransaction().replace(R.id.realtabcontent, tab).commit();
		else if (shown != null)
			fm.beginTransaction().remove(shown).commit();
	}

	/**
	 * Missing keys read as "", which leaves the labels blank.
	 */
	private String getData(String key) {
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		return sp.getString(key, "");
	}
}
