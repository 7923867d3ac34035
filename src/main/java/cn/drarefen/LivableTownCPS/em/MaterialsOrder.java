/*
 * Lets staff submit a materials request. submit() requires an item name, a quantity other than
 * "0", a unit and a use. It then shows a loading dialog and posts the form, along with staff,
 * department and company values from the "user" preferences, on a worker thread. The handler
 * reports success and clears the item fields when the reply is non-empty, and failure when it is
 * empty.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;

public class MaterialsOrder extends Activity{
	
	
	EditText staff_name=null,dept_name=null,itemname=null,itemnumber=null,uses=null,unit=null;
	Dialog myDialog=null;
	
	String url="";
	/**
	 * Reply written by the worker thread and read by the handler after message 0.
	 */
	String result = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.materialsorder);
		url=(String) getResources().getText(R.string.url);
		staff_name = (EditText)findViewById(R.id.staff_name);
		dept_name = (EditText)findViewById(R.id.dept_name);
		itemname = (EditText)findViewById(R.id.itemname);
		itemnumber = (EditText)findViewById(R.id.itemnumber);
		uses = (EditText)findViewById(R.id.uses);
		unit = (EditText)findViewById(R.id.unit);
		// Staff and department names are filled in from the saved login values.
		staff_name.setText(getData("staff_name"));
		dept_name.setText(getData("deptname"));
		myDialog = new Dialog(MaterialsOrder.this, R.style.Transparent1);;
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  
            @Override  
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
                // Back only closes the dialog; the request keeps running and still reports its
                // result.
                if (keyCode == KeyEvent.KEYCODE_BACK) {   
                    myDialog.dismiss();
                }    
                return false;  
            }             
        }); 
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}

	public void submit(View view){
		
		if(itemname.getText()==null||itemname.getText().toString().equals("")){
			Toast.makeText(MaterialsOrder.this, "请填写物品名称", Toast.LENGTH_SHORT).show();
		}else if(itemnumber.getText()==null||itemnumber.getText().toString().equals("")||itemnumber.getText().toString().equals("0")){
			Toast.makeText(MaterialsOrder.this, "请填写物品数量", Toast.LENGTH_SHORT).show();
		}else if(unit.getText()==null||unit.getText().toString().equals("")){
			Toast.makeText(MaterialsOrder.this, "请填写单位", Toast.LENGTH_SHORT).show();
		}else if(uses.getText()==null||uses.getText().toString().equals("")){
			Toast.makeText(MaterialsOrder.this, "请填写物品用途", Toast.LENGTH_SHORT).show();
		}else{
			myDialog.show();
			new Thread(){
				public void run(){
					Looper.prepare();
					try{
						String para = "staff_id="+URLEncoder.encode(getData("id"), "UTF-8")+
								"&staff_name="+URLEncoder.encode(""+getData("staff_name"), "UTF-8")+
								"&dept_id="+URLEncoder.encode(""+getData("dept"), "UTF-8")+
								"&dept_name="+URLEncoder.encode(""+getData("deptname"), "UTF-8")+
								"&itemname="+URLEncoder.encode(""+itemname.getText().toString(), "UTF-8")+
								"&itemnumber="+URLEncoder.encode(""+itemnumber.getText().toString(), "UTF-8")+
								"&unit="+URLEncoder.encode(""+unit.getText().toString(), "UTF-8")+
								"&uses="+URLEncoder.encode(""+uses.getText().toString(), "UTF-8")+
								"&type="+URLEncoder.encode("2", "UTF-8")+
								"&company_id="+URLEncoder.encode(""+getData("company_id"), "UTF-8");
						
						result = NetWork.req(url+"addosorder.php", para);
						// Sent only when the request returns without throwing, so a failed request
						// shows no toast.
						handler.sendEmptyMessage(0);
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						myDialog.dismiss();
					}
				}
			}.start();
		}
				
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				// Any non-empty reply counts as success; its contents are not inspected.
				if(!"".equals(result)){
					try {
						// Unit and the filled-in staff and department stay for the next entry.
						itemname.setText(null);
						itemnumber.setText(null);
						uses.setText(null);
						Toast.makeText(MaterialsOrder.this, "信息提交成功", Toast.LENGTH_SHORT).show();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
        		}else{
        			Toast.makeText(MaterialsOrder.this, "信息提交失败", Toast.LENGTH_SHORT).show();
        		}
				break;
			}
		}
	};
	/**
	 * Missing keys yield an empty string, which is still encoded and sent.
	 */
	private String getData(String key){
		return getSharedPreferences("user", MODE_PRIVATE).getString(key, "");
		
	}
	public void toback(View v) {
		this.finish();
	}
}
