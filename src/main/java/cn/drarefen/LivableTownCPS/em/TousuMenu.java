/*
 * Shows the complaint-management menu, revealing each entry only when the stored user permissions
 * contain its code. Entry points open the handling list or the supervision query list. The
 * permission string is read once, when the activity is created: code "06" reveals the handling
 * panel, "07" the supervision panel, and neither reveals the empty panel.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Description:投诉菜单。用于显示投诉管理的所有功能入口
 */
public class TousuMenu extends Activity {
	String url="";
	LinearLayout tousuchuli = null;//投诉处理栏目对象
	LinearLayout tousujiandu = null;//投诉监督栏目对象
	LinearLayout empty = null;//无权限时显示的栏目对象
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tousumenu);
		
        url=(String) this.getResources().getText(R.string.url);
        //创建对象
        tousuchuli = (LinearLayout)findViewById(R.id.tousuchuli);
        tousujiandu = (LinearLayout)findViewById(R.id.tousujiandu);
        empty = (LinearLayout)findViewById(R.id.empty);
        
        //获取权限
        String permissions = getData("permissions");
        
        //投诉处理
        if(permissions.indexOf("06") !=-1){
        	// This is a substring test, so a permission string such as "0607" contains both codes
        	// and reveals both panels.
        	tousuchuli.setVisibility(View.VISIBLE);
        }
        //投诉监督情况查询
        if(permissions.indexOf("07") !=-1){
        	tousujiandu.setVisibility(View.VISIBLE);
        }
        // With no stored permissions the default empty string holds neither code, so only the
        // empty panel appears.
        if(permissions.indexOf("06") ==-1 && permissions.indexOf("07") ==-1){
        	empty.setVisibility(View.VISIBLE);
        }
        
	}
	/**
	 * 读取存储的用户信息
	 * @param datatype 所要读取的数据的名称
	 * @return 该名称的存储信息
	 */
	private String getData(String datatype){
		// Reads the private "user" preferences file; a missing key yields "" rather than null.
		SharedPreferences settings  = this.getSharedPreferences("user", MODE_PRIVATE);
		return settings.getString(datatype,""); 
	}

    /**
     * Opens the Tousulist screen from the handling entry.
     */
    public void showMyWorks(View view){
        Intent mainIntent = new Intent(TousuMenu.this,
                Tousulist.class);
        startActivity(mainIntent);
    }
    /**
     * Opens the TousulistQuery screen from the supervision entry.
     */
    public void queryWorks(View view){
        Intent mainIntent = new Intent(TousuMenu.this,
                TousulistQuery.class);
        startActivity(mainIntent);
    }
    public void toback(View v){
			finish();
	}
}
