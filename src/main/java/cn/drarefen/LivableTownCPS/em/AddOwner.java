/*
 * Lets the user register a property owner under one of their company's projects. At start a worker
 * thread fetches the project list for the company_id stored in "user" preferences and sends
 * message 2. Its handler keeps the project objects in listprojects and their pname values in the
 * spinner's list. When name and mobile are filled in, submit shows the loading dialog and posts
 * name, phone, notes and the chosen project's id to addowner.php. Message 1 then toasts the
 * server's msg and clears the form when success is "1".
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddOwner extends Activity {
	String url="";
	private Spinner spinner;
	private List<String> data_list;
	private ArrayAdapter<String> arr_adapter;
	Dialog myDialog=null;
	List<JSONObject> listprojects=new ArrayList<JSONObject>();
	/**
	 * Set to 1 when Back closes the loading dialog, which suppresses the handler message of the
	 * request in flight. Submit's worker resets it to 0 when done.
	 */
	int alertFlag=0;
	String result="";  
	private boolean reload=false;
	EditText ownername=null,ownermobile=null,info=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.addowner);
		url=(String) this.getResources().getText(R.string.url);
		ownername=(EditText)this.findViewById(R.id.ownername);
		ownermobile=(EditText)this.findViewById(R.id.ownermobile);
		info=(EditText)this.findViewById(R.id.info);
		spinner = (Spinner) findViewById(R.id.spinner);
        //数据  
        data_list = new ArrayList<String>();       
 
 
        //适配器  
        arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list);
 
        //加载适配器  
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arr_adapter); 
		
		
		
		
		myDialog = new Dialog(AddOwner.this,R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
					if(keyCode== KeyEvent.KEYCODE_BACK){
						myDialog.dismiss();
						alertFlag=1;
					} 
		 			return false;
			}
 		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		result="";
		new Thread(){
			public void run(){
				Looper.prepare();
				try{
					reload=true;
					String para = "company_id=" + URLEncoder.encode(getData("company_id"),"UTF-8");
					result=NetWork.req(url+"getprojectslist1.php",para);
					if(alertFlag==0) handler.sendEmptyMessage(2);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	Handler handler = new Handler(){
 		public void handleMessage(Message msg){
			JSONObject jsonobj;
			int num;
 			switch(msg.what){
 			case 1://录入数据
 				try {
 					jsonobj=new JSONObject(result);
					if(jsonobj.getString("success").equals("1")){ 
						ownername.setText(null);
						ownermobile.setText(null);
						info.setText(null);
					} 
					Toast.makeText(AddOwner.this,jsonobj.getString("msg"), Toast.LENGTH_SHORT).show();
				}catch (Exception e) {
					e.printStackTrace();
				}
 				break;
 			case 2:
 				try {
					jsonobj=new JSONObject(result);
					// An empty "result" string means no projects and leaves the spinner empty. Any
					// other value must be a JSON array.
					if(!"".equals(jsonobj.getString("result"))){
						JSONArray jsonarray=jsonobj.getJSONArray("result");
						num=jsonarray.length();
						for(int i=0;i<num;i++){
							listprojects.add(jsonarray.getJSONObject(i));
						}
						// data_list is rebuilt from listprojects so that spinner position i
						// matches project object i, which submit relies on to look up the id.
						data_list.clear();
						for(int i=0;i<listprojects.size();i++){
							JSONObject project=listprojects.get(i);
							data_list.add(project.getString("pname"));
						}
						// The adapter was built on data_list itself, so notifying it is enough for
						// the spinner to show the new names.
						arr_adapter.notifyDataSetChanged();
					}
					}catch (Exception e) {
						e.printStackTrace();
					}
 				break;
 			}
		}
	};
	public void submit(View view)
	{
		// Notes are optional. Only name and mobile are checked, name first, and each failure shows
		// its own toast.
		if(ownername.getText().toString()==null||ownername.getText().toString().equals("")){
			Toast.makeText(AddOwner.this, "请填写业主姓名", Toast.LENGTH_SHORT).show();
		}else if(ownermobile.getText().toString()==null||ownermobile.getText().toString().equals("")){
			Toast.makeText(AddOwner.this, "请填写业主手机号码", Toast.LENGTH_SHORT).show();
		}
		else {
			reload=true;
			myDialog.show();
			new Thread(){
				public void run(){
					Looper.prepare();
					String pid;
					try{
						reload=true;
						// The project id comes from listprojects at the index given by the
						// spinner. With no projects loaded, get throws and no request is sent.
						pid=listprojects.get(spinner.getFirstVisiblePosition()).getString("id");
						String para = "username=" + URLEncoder.encode(ownername.getText().toString(),"UTF-8")
								+ "&userphone=" + URLEncoder.encode(ownermobile.getText().toString(),"UTF-8")
								+ "&notes=" + URLEncoder.encode(info.getText().toString(),"UTF-8")+"&pid=" + URLEncoder.encode(pid,"UTF-8");
						result=NetWork.req(url+"addowner.php",para); 
						if(alertFlag==0) handler.sendEmptyMessage(1);
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						myDialog.dismiss();
						alertFlag=0; 
						reload=false;
					}
				}
			}.start();
		}
	 
	}
	
	public void toback(View v) {
		this.finish();
	}
	/**
	 * Reads a string from the private "user" preferences and returns an empty string when the key
	 * is absent.
	 */
	private String getData(String key){
		return getSharedPreferences("user",MODE_PRIVATE).getString(key, "");
	}

}
