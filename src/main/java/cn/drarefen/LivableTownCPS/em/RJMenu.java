/*
 * Shows the daily-inspection menu. The entries that appear depend on a permissions string read
 * from the "user" shared preferences. The public methods that take a View each start one
 * inspection activity, and toback closes the menu.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

// 日检单菜单
public class RJMenu extends Activity {

	LinearLayout rijianadd;    //日检添加单
	LinearLayout rijianquery;  //日检查看单
	LinearLayout rijianyanzheng;  //日检验证单
	LinearLayout rijianzhenggai;  //日检整改单

	String url = ""; //请求地址

	/**
	 * Panel that is shown only when the permissions string holds neither "11" nor "12".
	 */
	LinearLayout empty = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rijiandan);

		url = (String)getResources().getText(R.string.url);

		empty = (LinearLayout)findViewById(R.id.empty);
		rijianadd = (LinearLayout)findViewById(R.id.rijianadd);
		rijianquery = (LinearLayout)findViewById(R.id.rijianquery);
		rijianyanzheng = (LinearLayout)findViewById(R.id.rijianyanzheng);
		rijianzhenggai = (LinearLayout)findViewById(R.id.rijianzhenggai);

		String permissions = getData("permissions");

		// These are substring checks, and "11" is tested first. For "11,12", add, verify and query
		// are shown while rectify stays hidden. A code such as "112" would also match "11".
		if(permissions.indexOf("11") != -1) {
			rijianadd.setVisibility(View.VISIBLE);
			rijianyanzheng.setVisibility(View.VISIBLE);
			rijianquery.setVisibility(View.VISIBLE);
		} else if(permissions.indexOf("12") != -1) {
			rijianquery.setVisibility(View.VISIBLE);
			rijianzhenggai.setVisibility(View.VISIBLE);
		} else
			empty.setVisibility(View.VISIBLE);
	}

	//获取sharepreferences参数
	private String getData(String key){
		// Returns "" when the key is missing. With no permissions, neither check matches and the
		// empty panel is shown.
		return getSharedPreferences("user", MODE_PRIVATE).getString(key, "");
	}

	//添加日检单
	public void addRJ(View view) {
		Intent mainIntent = new Intent(RJMenu.this, RJAdd.class);
		startActivity(mainIntent);
	}

	//查看日检单
	public void queryRJ(View view) {
		Intent mainIntent = new Intent(RJMenu.this, QueryRJList.class);
		startActivity(mainIntent);
	}

	//验证日检单
	public void valRJ(View view) {
		Intent mainIntent = new Intent(RJMenu.this, ValRJList.class);
		startActivity(mainIntent);
	}

	public void proRJ(View view) {
		Intent mainIntent = new Intent(RJMenu.this, ProRJList.class);
		startActivity(mainIntent);
	}

	public void toback(View v) {
		finish();
	}
}
