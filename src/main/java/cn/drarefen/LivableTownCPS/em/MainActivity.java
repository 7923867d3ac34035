package cn.drarefen.LivableTownCPS.em;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
		new AsyncHandler().loadDrawable(url + "../" + getData("img"),
				new CallbackImp(photo, metric, 0));
	}

	public void showTousu(View v) {
		startActivity(new Intent(this, TousuMenu.class));
	}

	private String getData(String key) {
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		return sp.getString(key, "");
	}
}
