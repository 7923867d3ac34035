/*
 * Shows the work-order menu. Sections are revealed by permission codes found in the "permissions"
 * string from the "user" preferences, and three click handlers open the own-orders, query and
 * verification screens. toback closes the screen.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class WorksMenu extends Activity {
    
	String url="";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worksmenu);
        url=(String) getResources().getText(R.string.url);
        gongdanchuli=(LinearLayout)findViewById(R.id.gongdanchuli);
        gongdanjiandu=(LinearLayout)findViewById(R.id.gongdanjiandu);
        gongdanyanzheng=(LinearLayout)findViewById(R.id.gongdanyanzheng);
        empty=(LinearLayout)findViewById(R.id.empty);
        String permissions=getData("permissions");
		// Codes are matched as substrings, so for example "0113" reveals both the first and the
		// third sections.
		if(permissions.indexOf("01")!=-1){
			gongdanchuli.setVisibility(View.VISIBLE);
		}
		if(permissions.indexOf("02")!=-1){
			gongdanjiandu.setVisibility(View.VISIBLE);
		}
		if(permissions.indexOf("13")!=-1){
			gongdanyanzheng.setVisibility(View.VISIBLE);
		}
		// The empty notice depends only on codes "01" and "02", so a user with only "13" sees the
		// verification section and the notice together.
		if(permissions.indexOf("01")==-1&&permissions.indexOf("02")==-1){
			empty.setVisibility(View.VISIBLE);
		}
    }
    
    private String getData(String name){
		SharedPreferences share=getSharedPreferences("user",MODE_PRIVATE);
		return share.getString(name,"");
	}
	
	 LinearLayout gongdanjiandu=null,gongdanchuli=null,gongdanyanzheng=null,empty=null;
	
	public void showMyWorks(View view){
		Intent mainIntent = new Intent(this,MyWorklist.class);
		startActivity(mainIntent);
	}
	
	public void queryWorks(View view){
		Intent mainIntent = new Intent(this,WorklistQuery.class);
		startActivity(mainIntent);
	}
	
	public void valWorks(View view){
		Intent mainIntent = new Intent(this,ValWorklist.class);
		startActivity(mainIntent);
	}
	
	public void toback(View v){
    	finish();
    }
}
