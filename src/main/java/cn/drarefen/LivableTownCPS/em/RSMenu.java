/*
 * Shows the requisition menu. Its public methods open the office-supply and materials order forms,
 * the user's own requisitions, and the full lists for administrators. The two administrator
 * release entries appear only when the permissions string from the "user" shared preferences
 * contains "14" or "15".
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

// 领取单菜单
public class RSMenu extends Activity {

	LinearLayout officesupplies;    //办公用品领用单
	LinearLayout materials;         //零部件领用
	LinearLayout rsquery;  //查看领用单
	LinearLayout releasesupplies;  //管理员办公用品领取工单
	LinearLayout releasemetarials;  //管理员零部件领取工单
	String url = ""; //请求地址

	LinearLayout empty = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rsmenu);

		url = (String)getResources().getText(R.string.url);

		empty = (LinearLayout)findViewById(R.id.empty);
		officesupplies = (LinearLayout)findViewById(R.id.officesupplies);
		materials = (LinearLayout)findViewById(R.id.materials);
		rsquery = (LinearLayout)findViewById(R.id.rsquery);
		releasesupplies = (LinearLayout)findViewById(R.id.releasesupplies);
		releasemetarials = (LinearLayout)findViewById(R.id.releasemetarials);
		
		String permissions = getData("permissions");
		
		// The two checks are independent, so "14,15" shows both release entries. Like any
		// substring match, "114" would also count as "14".
		if(permissions.indexOf("14") != -1) {
			releasesupplies.setVisibility(View.VISIBLE);
		}
		
		if(permissions.indexOf("15") != -1) {
			releasemetarials.setVisibility(View.VISIBLE);
		}
	}

	//获取sharepreferences参数
	private String getData(String key){
		// Returns "" when no permissions are stored, which leaves both administrator entries
		// hidden.
		return getSharedPreferences("user", MODE_PRIVATE).getString(key, "");
	}

	//新建办公用品订单
	public void addOSOrder(View view) {
		Intent mainIntent = new Intent(RSMenu.this, OSOrder.class);
		startActivity(mainIntent);
	}

	//新建材料订单订单
	public void addMaterialOrder(View view) {
		Intent mainIntent = new Intent(RSMenu.this, MaterialsOrder.class);
		startActivity(mainIntent);
	}

	//查看个人领用单
	public void queryRS(View view) {
		Intent mainIntent = new Intent(RSMenu.this, QueryMyRS.class);
		startActivity(mainIntent);
	}

	//查看全部办公用品领用单
	public void releaseOS(View view) {
		Intent mainIntent = new Intent(RSMenu.this, OfficeSuppliesList.class);
		startActivity(mainIntent);
	}


	//查看全部材料订单订单
	public void releaseMaterials(View view) {
		Intent mainIntent = new Intent(RSMenu.this, MaterialsList.class);
		startActivity(mainIntent);
	}

	public void toback(View v) {
		finish();
	}
}
