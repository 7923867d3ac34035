/*
 * Loads one repair work order from a server, fills a detail screen with its fields, and lets the
 * user post processing details for that order. onCreate binds the views, builds a modal waiting
 * dialog and calls initData, which fetches the order on a background thread. The worker threads
 * and the main-thread handler share the response through the result field and the alertFlag field.
 * Each worker posts message 0, and the handler then parses the JSON and renders it. submit follows
 * the same path, so its reply is rendered exactly as a fetch reply would be.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;

import org.json.JSONObject;

public class WorkInfoQuery extends Activity{

	/**
	 * Base address read from resources in onCreate; script names such as getworkinfo.php are
	 * appended to it directly.
	 */
	String url = "";
	Dialog myDialog = null;
	

	/**
	 * Set to 1 when the back key closes the waiting dialog, which stops the worker from posting
	 * its result. Each worker's finally block resets it to 0.
	 */
	int alertFlag = 0;
	/**
	 * Raw response text, written by a worker thread and read by the handler; an empty value makes
	 * the handler show a failure toast instead of parsing.
	 */
	String result = "";
	private boolean reload = false; // 是否重新加载
	private int page = 1; // 页码	
	private int totalCount = 0;	
	/**
	 * Order identifier taken from the launching intent; it is sent as wid when fetching and as id
	 * when submitting.
	 */
	String id = "";
	
	LinearLayout bascinfo = null;
	LinearLayout proinfo = null;
	LinearLayout valinfo = null;
	LinearLayout subform = null;
	
	TextView repair_number = null;
	TextView order_type = null;
	TextView urgency_level = null;
	TextView repair_date = null;
	TextView representative = null;
	TextView dispatching_personnel = null;
	TextView repair_unit = null;
	TextView repair_info = null;
	TextView owner_name = null;
	TextView owner_phone = null;
	TextView repair_personnel = null;
	TextView repair_type = null;
	TextView appointed_time = null;
	TextView notes = null;
	TextView staff_name = null;
	TextView status = null;
	TextView dispatching_date = null;
	TextView processing_date = null;
	TextView completed_date = null;
	TextView processing_pinions = null;
	TextView real_amt = null;
	TextView validate_time = null;
	TextView validate_personnel = null;
	TextView validate_type = null;
	TextView validate_info = null;
	TextView validate_content = null;
	EditText finfo1 = null;
	EditText finfo2 = null;
	EditText finfo3 = null;
	EditText finfo4 = null;
	EditText finfo5 = null;

	/**
	 * Created during activity construction without a Looper argument, so it binds to the main
	 * thread's looper and can safely touch views posted from the worker threads.
	 */
	Handler handler = new Handler() { // 拦截消息
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!"".equals(result)) {
					try {

						JSONObject jsonobj = new JSONObject(result);
						
						// Read first but applied only at the end, so if any earlier key is
						// missing, the status label and panel visibility are never updated.
						int statusCode = jsonobj.getInt("status");
						repair_number.setText(jsonobj.getString("repair_number"));
						// Codes other than 0 and 1 leave the previous text in place; the same
						// holds for urgency levels outside 1 to 3.
						if(jsonobj.getInt("order_type")==0){
							order_type.setText("【普通维修】");
						}
						else if(jsonobj.getInt("order_type")==1){
							order_type.setText("【有偿服务】");
						}
						
						// Only levels 2 and 3 set a colour; level 1 keeps whatever colour the view
						// already had.
						if(jsonobj.getInt("urgency_level")==1){
							urgency_level.setText("普通");
						}
						else if(jsonobj.getInt("urgency_level")==2){
							urgency_level.setText("紧急");
							urgency_level.setTextColor(Color.parseColor("#F0AD4E"));
						}
						else if(jsonobj.getInt("urgency_level")==3){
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
						// The processing notes are treated as HTML markup, so tags in the server
						// text are rendered rather than shown literally.
						processing_pinions.setText(Html.fromHtml(jsonobj.getString("processing_pinions")));
						real_amt.setText(jsonobj.getString("real_amt"));
						validate_time.setText(jsonobj.getString("validate_time"));
						validate_personnel.setText(jsonobj.getString("validate_personnel"));
						if(jsonobj.getInt("validate_type")==1){
							validate_type.setText("上门验证");
						}
						else if(jsonobj.getInt("validate_type")==2){
							validate_type.setText("电话验证");
						}
						else {
							validate_type.setText("其他");
						}
						// Any value other than 0, including 2 or -1, is shown as a pass.
						if(jsonobj.getInt("validate_result")==0){
							validate_info.setText("不合格");
						}
						else {
							validate_info.setText("合格");
						}
						validate_content.setText(jsonobj.getString("validate_content"));
						
						// Each known status hides the submission form. Status 4 and 1 also reveal
						// the processing panel, and 2 reveals both the processing and validation
						// panels. Any other code, such as 3, leaves the label and all panels
						// unchanged.
						if(statusCode==-1){
							status.setText("【未接单】");
							status.setTextColor(Color.RED);
							subform.setVisibility(View.GONE);
						} else if(statusCode==0){
							status.setText("【待处理】");
							status.setTextColor(Color.RED);
							subform.setVisibility(View.GONE);
						} else if(statusCode==4){
							status.setText("【暂缓维修】");
							status.setTextColor(Color.RED);
							subform.setVisibility(View.GONE);
							proinfo.setVisibility(View.VISIBLE);
						}else if(statusCode==1){
							status.setText("【已完工】");
							status.setTextColor(Color.RED);
							subform.setVisibility(View.GONE);
							proinfo.setVisibility(View.VISIBLE);
						}else if(statusCode==2){
							status.setText("【已验单】");
							status.setTextColor(Color.RED);
							subform.setVisibility(View.GONE);
							proinfo.setVisibility(View.VISIBLE);
							valinfo.setVisibility(View.VISIBLE);
						}

					} catch (Exception e) {
						// A JSONException from a missing or mistyped key stops rendering midway;
						// views set before that key keep their new values.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(WorkInfoQuery.this, "信息提交失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workinfo);
		
		// Requires the launching intent to carry extras with a string id; without extras,
		// getExtras returns null and this line throws.
		id = getIntent().getExtras().getString("id");
		
		url = (String) getResources().getText(R.string.url);
		
		bascinfo = (LinearLayout)findViewById(R.id.bascinfo);
		proinfo = (LinearLayout)findViewById(R.id.proinfo);
		valinfo = (LinearLayout)findViewById(R.id.valinfo);
		subform = (LinearLayout)findViewById(R.id.subform);
		
		repair_number = (TextView)findViewById(R.id.repair_number);
		order_type = (TextView)findViewById(R.id.order_type);
		urgency_level = (TextView)findViewById(R.id.urgency_level);
		repair_date = (TextView)findViewById(R.id.repair_date);
		representative = (TextView)findViewById(R.id.representative);
		dispatching_personnel = (TextView)findViewById(R.id.dispatching_personnel);
		repair_unit = (TextView)findViewById(R.id.repair_unit);
		repair_info = (TextView)findViewById(R.id.repair_info);
		owner_name = (TextView)findViewById(R.id.owner_name);
		owner_phone = (TextView)findViewById(R.id.owner_phone);
		repair_personnel = (TextView)findViewById(R.id.repair_personnel);
		repair_type = (TextView)findViewById(R.id.repair_type);
		appointed_time = (TextView)findViewById(R.id.appointed_time);
		notes = (TextView)findViewById(R.id.notes);
		staff_name = (TextView)findViewById(R.id.staff_name);
		status = (TextView)findViewById(R.id.status);
		dispatching_date = (TextView)findViewById(R.id.dispatching_date);
		processing_date = (TextView)findViewById(R.id.processing_date);
		completed_date = (TextView)findViewById(R.id.completed_date);
		processing_pinions = (TextView)findViewById(R.id.processing_pinions);
		real_amt = (TextView)findViewById(R.id.real_amt);
		validate_time = (TextView)findViewById(R.id.validate_time);
		validate_personnel = (TextView)findViewById(R.id.validate_personnel);
		validate_type = (TextView)findViewById(R.id.validate_type);
		validate_info = (TextView)findViewById(R.id.validate_info);
		validate_content = (TextView)findViewById(R.id.validate_content);
		finfo1 = (EditText)findViewById(R.id.finfo1);
		finfo2 = (EditText)findViewById(R.id.finfo2);
		finfo3 = (EditText)findViewById(R.id.finfo3);
		finfo4 = (EditText)findViewById(R.id.finfo4);
		finfo5 = (EditText)findViewById(R.id.finfo5);

		// 创建进等待条
		myDialog = new Dialog(this, R.style.Transparent1);
		// Pressing back closes the dialog and raises alertFlag, so an in-flight request still
		// finishes but its result is not rendered.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				// Returning false leaves the key event unconsumed, so the dialog's default
				// handling still runs.
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);


		// Runs only after the views and dialog exist, because the handler and worker use both.
		initData();
		
	}
	
	
	private void initData(){

		// Cleared before the request so that a failed request leaves it empty, and the handler
		// then shows the failure toast.
		result = "";
		reload = true;
		myDialog.show();
		// 启动线程加载数据
		new Thread() {
			public void run() {
				// Each request runs on a fresh thread, so this is called once per thread, which
				// Looper allows.
				Looper.prepare();
				try {
					reload = true;
					// For an id of 12 this builds wid=12; URLEncoder turns spaces into + and
					// reserved characters such as & into %26.
					String para = "wid="+URLEncoder.encode(id, "UTF-8");
					result = NetWork.req(
							url + "getworkinfo.php", para);
					// If NetWork.req throws, this check is skipped, so no message is sent and the
					// screen keeps its previous content.
					if (alertFlag == 0) { // 如果等待框没有被返回键关闭，发送消息
						handler.sendEmptyMessage(0);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on success, on error and after a back-key cancel, so the dialog always
					// closes and the flag is ready for the next request.
					myDialog.dismiss();
					alertFlag = 0;
					reload = false;
				}
			}
		}.start();
	
	
		
	}
	
	public void submit(View view){
		// The first four fields are required and checked in order, so only the first empty one is
		// reported; finfo5 may be left blank.
		if(finfo1.getText().toString()==null||finfo1.getText().toString().equals("")){
			Toast.makeText(this, "请填写故障原因", Toast.LENGTH_SHORT).show();
		}else if(finfo2.getText().toString()==null||finfo2.getText().toString().equals("")){
			Toast.makeText(this, "请填写维修内容", Toast.LENGTH_SHORT).show();
		}else if(finfo3.getText().toString()==null||finfo3.getText().toString().equals("")){
			Toast.makeText(this, "请填写维修结果", Toast.LENGTH_SHORT).show();
		}else if(finfo4.getText().toString()==null||finfo4.getText().toString().equals("")){
			Toast.makeText(this, "请填写维修用时", Toast.LENGTH_SHORT).show();
		}else{
			reload = true;
			myDialog.show();
			// 启动线程提交数据
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						// Example: a fault reason of pipe leak&fixed is sent as
						// finfo1=pipe+leak%26fixed, which keeps a user-typed & from splitting the
						// form body.
						String para = "finfo1="+URLEncoder.encode(finfo1.getText().toString(), "UTF-8")+"&finfo2="+URLEncoder.encode(finfo2.getText().toString(), "UTF-8")+
						"&finfo3="+URLEncoder.encode(finfo3.getText().toString(), "UTF-8")+"&finfo4="+URLEncoder.encode(finfo4.getText().toString(), "UTF-8")+
						"&finfo5="+URLEncoder.encode(finfo5.getText().toString(), "UTF-8")+"&id="+URLEncoder.encode(""+id, "UTF-8");
						// Stored in the same field the fetch uses, so the handler re-renders the
						// screen from this reply; it must carry the same keys as getworkinfo.php,
						// or rendering stops at the first missing one.
						result = NetWork.req(
								url + "addworkproinfo.php", para);
						if (alertFlag == 0) { // 如果等待框没有被返回键关闭，发送消息
							handler.sendEmptyMessage(0);
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						myDialog.dismiss();
						alertFlag = 0;
						reload = false;
					}
				}
			}.start();
		}
		
	
	}
	

	
	/**
	 * Closes this screen and returns to the previous activity in the back stack.
	 */
	public void toback(View v){
		finish();
	}
	
}
