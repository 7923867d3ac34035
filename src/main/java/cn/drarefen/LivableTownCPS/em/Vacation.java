/*
 * Menu screen whose entries open other list and form screens. onCreate reads the stored
 * permissions string and, for each of the codes "08", "09" and "10" that it contains, reveals one
 * approval entry plus the jingduchaxun1 entry. Each public method taking a View opens one target
 * activity, and toback closes the screen.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class Vacation extends Activity {
	String url = "";
	LinearLayout empty = null;
	LinearLayout shenqing,deptshenpi,zongheshenpi,jingduchaxun,jingduchaxun1,managershenpi;
	@Override  
    public void onCreate(Bundle savedInstanceState)  {  
          
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vacation); 
        url = (String) this.getResources().getText(R.string.url);
        empty = (LinearLayout)findViewById(R.id.empty);
        shenqing = (LinearLayout)findViewById(R.id.shenqing);
        deptshenpi = (LinearLayout)findViewById(R.id.deptshenpi);
        zongheshenpi = (LinearLayout)findViewById(R.id.zongheshenpi);
        managershenpi = (LinearLayout)findViewById(R.id.managershenpi);
        jingduchaxun = (LinearLayout)findViewById(R.id.jingduchaxun);
        jingduchaxun1 = (LinearLayout)findViewById(R.id.jingduchaxun1);
        String permissions = this.getData("permissions");
        // The check is a plain substring search anywhere in the string, so "0810" reveals both
        // deptshenpi and managershenpi, and an empty string reveals nothing.
        if(permissions.indexOf("08")!=-1){
        	deptshenpi.setVisibility(View.VISIBLE);
        	// jingduchaxun1 becomes visible when any one of the three codes is present.
        	jingduchaxun1.setVisibility(View.VISIBLE);
        }
        if(permissions.indexOf("09")!=-1){
        	zongheshenpi.setVisibility(View.VISIBLE);
        	jingduchaxun1.setVisibility(View.VISIBLE);
        }
        if(permissions.indexOf("10")!=-1){
        	managershenpi.setVisibility(View.VISIBLE);
        	jingduchaxun1.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads from the private "user" preferences and returns an empty string when the key is
     * missing.
     */
    private String getData(String str){
		return this.getSharedPreferences("user",MODE_PRIVATE).getString(str, "");
	}
    /**
     * The View argument lets this work as a click handler; it opens Apply on top of this screen.
     */
    public void apply(View view){
    	Intent mainIntent = new Intent(Vacation.this,Apply.class); 
		Vacation.this.startActivity(mainIntent); 
    }
    public void vacationList(View view){
    	Intent mainIntent = new Intent(Vacation.this,Vacationlist.class); 
		Vacation.this.startActivity(mainIntent); 
    }
    public void vacationList1(View view){
    	Intent mainIntent = new Intent(Vacation.this,Vacationlist1.class); 
		Vacation.this.startActivity(mainIntent); 
    }
    public void vacationList2(View view){
    	Intent mainIntent = new Intent(Vacation.this,Vacationlist2.class); 
		Vacation.this.startActivity(mainIntent); 
    }
    public void perquery(View view){
    	Intent mainIntent = new Intent(Vacation.this,PerQueryList.class); 
		Vacation.this.startActivity(mainIntent); 
    }
    public void pubquery(View view){
    	Intent mainIntent = new Intent(Vacation.this,PubQueryList.class); 
		Vacation.this.startActivity(mainIntent); 
    }
    public void toback(View v) {
		this.finish();
	}
}
