/*
 * Shows one work order fetched from getworkinfo.php with the id extra, and posts its validation to
 * addvalworkinfo.php. onCreate wires the views and the wait dialog, then calls initData(). Its
 * worker thread stores the response in the shared result field and sends handler message 0 to fill
 * the fields. submit() checks the form and sends the request on another worker thread, followed by
 * message 1. That message treats any non-empty response as success, returns code 300 and closes
 * the screen. Neither message carries data, so the handler reads whatever text result last held.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ValWorkInfo extends Activity {

	RadioGroup group ;
	String url = "";
	Dialog myDialog = null;
	/**
	 * Set by Back on the wait dialog so the running request posts no message. Each request thread
	 * sets it back to 0 in its finally block.
	 */
	int alertFlag = 0; // 标记匿名函数里的 子线程是否在dialog后退后退出了
	/**
	 * Written on the worker threads and read by the handler on the UI thread. initData and submit
	 * both overwrite it.
	 */
	String result = "";
	private boolean reload = false;// http 线程重入标记
 
			
	private int page = 1;
	private int totalCount = 0; // 总数据量
    String id="";
    LinearLayout bascinfo=null;
    LinearLayout proinfo=null;
    LinearLayout valinfo=null;
    LinearLayout subform=null;
    
    
    TextView repair_number=null;
    TextView order_type=null;
    TextView urgency_level=null;
    TextView repair_date=null;
    TextView representative=null;
    TextView dispatching_personnel=null;
    TextView repair_unit=null;
    TextView repair_info=null;
    TextView owner_name=null;
    TextView owner_phone=null;
    TextView repair_personnel=null;
    TextView repair_type=null;
    TextView appointed_time=null;
    TextView notes=null;
    TextView staff_name=null;
    TextView status=null;
    TextView dispatching_date=null;
    TextView processing_date=null;
    TextView completed_date=null;
    TextView processing_pinions=null;
    TextView real_amt=null;
    TextView validate_personnel=null;
    
    
  
    Spinner validate_type=null;
    private ArrayAdapter<String> arr_adapters;
    private List<String> data_list;
    
    EditText validate_content=null;
	
    
   /**
    * Starts at 0, so until the pass button is chosen the form counts as a fail and needs a reason.
    */
   int validateResult=0;  //0 为不合格   1 为合格
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.valworkinfo);
		
		// The caller must supply extras holding "id". Without extras, getExtras() returns null and
		// onCreate throws.
		id = this.getIntent().getExtras().getString("id");
		
		url = (String) this.getResources().getText(R.string.url);
		bascinfo=(LinearLayout)findViewById(R.id.bascinfo);
		proinfo=(LinearLayout)findViewById(R.id.proinfo);
		valinfo=(LinearLayout)findViewById(R.id.valinfo);
		subform=(LinearLayout)findViewById(R.id.subform);
		repair_number=(TextView)findViewById(R.id.repair_number);
		 order_type=(TextView)findViewById(R.id.order_type);
		 urgency_level=(TextView)findViewById(R.id.urgency_level);
		 repair_date=(TextView)findViewById(R.id.repair_date);
		 representative=(TextView)findViewById(R.id.representative);
		 dispatching_personnel=(TextView)findViewById(R.id.dispatching_personnel);
		 repair_unit=(TextView)findViewById(R.id.repair_unit);
		 repair_info=(TextView)findViewById(R.id.repair_info);
		 owner_name=(TextView)findViewById(R.id.owner_name);
		 owner_phone=(TextView)findViewById(R.id.owner_phone);
		 repair_personnel=(TextView)findViewById(R.id.repair_personnel);
		 repair_type=(TextView)findViewById(R.id.repair_type);
		 appointed_time=(TextView)findViewById(R.id.appointed_time);
		 notes=(TextView)findViewById(R.id.notes);		
		 staff_name=(TextView)findViewById(R.id.staff_name);		
		 status=(TextView)findViewById(R.id.status);		
		 dispatching_date=(TextView)findViewById(R.id.dispatching_date);		
		 processing_date=(TextView)findViewById(R.id.processing_date);		
		 completed_date=(TextView)findViewById(R.id.completed_date);		
		 processing_pinions=(TextView)findViewById(R.id.processing_pinions);		
		 real_amt=(TextView)findViewById(R.id.real_amt);		
		 validate_personnel=(TextView)findViewById(R.id.validate_personnel);	
		 
		 validate_type=(Spinner)findViewById(R.id.validate_type);
		 data_list= new ArrayList<String>();
		    // submit maps these labels by their text to codes 1, 2 and 3, so a renamed label falls
		    // through to 3.
		    data_list.add("上门/现场验证");
		    data_list.add("电话验证"); 
		    data_list.add("其他");
		    arr_adapters= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, data_list);
		    arr_adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    validate_type.setAdapter(arr_adapters);
		    
		    
		    validate_content=(EditText)findViewById(R.id.validate_content);	
		    group = (RadioGroup) this.findViewById(R.id.radioGroup);
		    
		    //设置一个监听器
		    group.setOnCheckedChangeListener (new OnCheckedChangeListener() {

		    	   @Override
		    	   public void onCheckedChanged(RadioGroup group, int checkedId) {
		    	    //获取变更后的选中项的ID
		    	    int radioButtonId = group.getCheckedRadioButtonId();
		    	    //根据ID获取RadioButton的实例
		    	    RadioButton rb = (RadioButton)ValWorkInfo.this.findViewById(radioButtonId);
		    	    // Matches the button's label text, so renaming the label in the layout changes
		    	    // which choice sets validateResult to 1.
		    	    if(rb.getText().equals("合格"))
		    	    {
		    	    	validateResult = 1;	//合格
		    	    }
		    	    else
		    	    {
		    	    	validateResult = 0;	//不合格  
		    	    }
		    	   }

		    	});
		    
		// 等待dialog
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {

					// Back closes the dialog and flags the request so its result is not shown. The
					// thread still runs to completion.
					myDialog.dismiss();
					alertFlag = 1; // 后退动作标记
				}
				return false;
			}

		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0); // 去掉dialog的动画
		
		
		
		initData();
	}
    

	private void initData() {

		result = "";
		reload = true;
		// 等待dialog显示
		myDialog.show();
		new Thread() {

			public void run() {
				Looper.prepare();
				try {
					// 网络请求
					reload = true;
					// The work order id goes out as the wid parameter.
					String para = "wid=" + URLEncoder.encode(id, "UTF-8");
					result = NetWork.req(url+ "getworkinfo.php", para);

					if (alertFlag == 0) {
						// The message carries no payload, and case 0 reads the shared result
						// field.
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myDialog.dismiss();
					alertFlag = 0;
					reload = false;
				}
				;

			}

		}.start();

	}

	/**
	 * Created on the UI thread, so its messages run there. Case 0 fills the detail views from
	 * result, and case 1 handles the submit response.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				
					// An empty response shows the failure toast and leaves every field as laid
					// out.
					if (!"".equals(result)) {
						// A missing or mistyped key throws into the catch, so later fields stay
						// unset. The process and validation sections also stay hidden, since they
						// are made visible last.
						try {
							JSONObject jsonobj = new JSONObject(result);
							
							int statusCode = jsonobj.getInt("status");
							repair_number.setText(jsonobj.getString("repair_number"));		  
							// Only types 0 and 1 have labels. Other values leave the view's text
							// from the layout.
							if(jsonobj.getInt("order_type")==0)
								order_type.setText("【普通维修】");
							else if(jsonobj.getInt("order_type")==1)
								order_type.setText("【有偿服务】");
							// Levels 1 to 3 map to labels, and levels 2 and 3 also change the text
							// color. Other levels leave the view unchanged.
							if(jsonobj.getInt("urgency_level")==1){
								urgency_level.setText("普通");
							}else if(jsonobj.getInt("urgency_level")==2){
								urgency_level.setText("紧急");
								urgency_level.setTextColor(Color.parseColor("#F0AD4E"));								
							}else if(jsonobj.getInt("urgency_level")==3){
								urgency_level.setText("加急");
								urgency_level.setTextColor(Color.parseColor("#D9534F"));								
							}
							
							repair_date.setText(jsonobj.getString("repair_date"));		  
							representative.setText(jsonobj.getString("representative"));	
							dispatching_personnel.setText(jsonobj.getString("dispatching_personnel"));	
							repair_unit.setText(jsonobj.getString("repair_unit"));	
							repair_info.setText(jsonobj.getString("repair_info"));
							owner_name.setText(jsonobj.getString("owner_name"));	
							owner_phone.setText(jsonobj.getString("owner_phone"));		  
							repair_personnel.setText(jsonobj.getString("repair_personnel"));	
							repair_type.setText(jsonobj.getString("repair_type"));	
							appointed_time.setText(jsonobj.getString("appointed_time"));
							notes.setText(jsonobj.getString("notes"));	
							staff_name.setText(jsonobj.getString("staff_name"));		  
							dispatching_date.setText(jsonobj.getString("dispatching_date"));	
							processing_date.setText(jsonobj.getString("processing_date"));	
							completed_date.setText(jsonobj.getString("completed_date"));	
							// processing_pinions is rendered as HTML, while the other fields are
							// shown as plain text.
							processing_pinions.setText(Html.fromHtml(jsonobj.getString("processing_pinions")));		  
							real_amt.setText(jsonobj.getString("real_amt"));
							validate_personnel.setText(jsonobj.getString("validate_personnel"));	
							
							// The status label is fixed here rather than read from the response.
							status.setText("【已完工】");		  
							status.setTextColor(Color.RED);	
							proinfo.setVisibility(View.VISIBLE);
							valinfo.setVisibility(View.VISIBLE);

							
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						Toast.makeText(ValWorkInfo.this,
								"信息提交失败", Toast.LENGTH_SHORT).show();
					}

				}
				break;
				
				
			case 1: {
				
				// The response body is not parsed, so any non-empty text counts as success.
				if (!"".equals(result)) {
					Toast.makeText(ValWorkInfo.this,
							"信息提交成功", Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();
					 // Code 300 is what the caller receives on success. ValWorklist reloads on
					 // 300, so a change to either side needs matching.
					 ValWorkInfo.this.setResult(300, intent);
					ValWorkInfo.this.finish();
				} else {
					Toast.makeText(ValWorkInfo.this,
							"信息提交失败", Toast.LENGTH_SHORT).show();
				}

			}
			break;
			
			}
		}
	};

	
	 public void submit(View view) {

		 // A fail result needs a non-empty reason. A pass may be submitted with the reason field
		 // blank.
		 if(validateResult==0&&(validate_content.getText().toString()==null||validate_content.getText().toString().equals(""))) {
			    Toast.makeText(ValWorkInfo.this, "请填写不合格原因", Toast.LENGTH_SHORT).show();
		}
		else {
			// 等待dialog显示
			reload = true;
			myDialog.show();

			new Thread() {

				public void run() {
					Looper.prepare();
					try {
						// 网络请求
						reload = true;				
						
						int int_validate_type;
						// Example: choosing the second label sends validate_type=2, and any label
						// not matched sends 3.
						if(validate_type.getSelectedItem().toString().equals("上门/现场验证")){
							int_validate_type=1;
						}else if(validate_type.getSelectedItem().toString().equals("电话验证")){
							int_validate_type=2;}
						else{
							int_validate_type=3;}
						
						// Every value is URL-encoded. validate_result is 1 for pass and 0 for
						// fail, as set by the radio listener.
						String para = "validate_type="
								+ URLEncoder.encode(int_validate_type + "", "UTF-8")
								+ "&validate_result="
								+ URLEncoder.encode(validateResult + "", "UTF-8")+ "&validate_content="
								+ URLEncoder.encode(validate_content.getText().toString(), "UTF-8")
								+ "&id="
								+ URLEncoder.encode(id+"", "UTF-8");
						result = NetWork.req(url + "addvalworkinfo.php",
								para);
						// 把 http请求结果发消息给 ui线程
						if (alertFlag == 0) {
							// Message 1 is posted only if Back was not pressed while the request
							// ran.
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {// 不管有没有发生异常都会执行的代码块
						myDialog.dismiss();
						alertFlag = 0;
						reload = false;
					}
					;
				}
			}.start();

		}
	}
	
	 
	 /**
	  * Finishes without setResult, so the caller gets the default cancelled result rather than
	  * 300.
	  */
	 public void toback(View v) {
			finish();// 点击返回按钮 关闭当前activity
		}

	
}
