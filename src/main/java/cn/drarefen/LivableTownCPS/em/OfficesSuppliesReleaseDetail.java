/*
 * Shows one supplies-release record, chosen by the "id" intent extra, and lets the user approve or
 * reject it. onCreate binds the views and a loading dialog, then getinfo posts the id on a worker
 * thread. The worker stores the server reply in the shared result field and sends handler message
 * 0, which parses it as JSON and fills the form. agree and reject post a status code, a note and
 * the stored user's id and name, then send message 1; a reply of exactly "1" returns result code
 * 200 and closes the screen.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;

import org.json.JSONObject;

public class OfficesSuppliesReleaseDetail extends Activity {
	TextView title=null;
	EditText staff_name = null;
	EditText dept_name = null;
	EditText itemname = null;
	EditText itemnumber = null;
	EditText unit=null;
	EditText uses = null;
	EditText jointime = null;
	EditText status = null;
	EditText admin_name = null;
	EditText releasetime = null;
	EditText info=null;
	EditText infoarea=null;
	LinearLayout releaseinfo=null;
	LinearLayout submitinfo=null;
	/**
	 * Loading dialog shown before each request and dismissed in the worker's finally block, so it
	 * closes whether the request succeeds or throws.
	 */
	Dialog myDialog=null;
	String url = "";
	/**
	 * Raw reply of the last request, written by worker threads and read in handler; it holds a
	 * JSON record after a fetch and a status reply after a decision.
	 */
	String result="";
	String id="";
	/**
	 * Note sent with a decision; it is set on the UI thread before the worker starts, so the
	 * worker sends the text from that click.
	 */
	String beizhu="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.officessuppliesreleasedetail);
		// Base server address; request names such as getrsdetail.php are appended to it with no
		// separator added.
		url = (String) getResources().getText(R.string.url);
		// Requires the launching intent to carry extras; without them getExtras() returns null and
		// this line throws.
		id=this.getIntent().getExtras().getString("id");
		staff_name = (EditText) findViewById(R.id.staff_name);
		dept_name = (EditText) findViewById(R.id.dept_name);
		itemname = (EditText) findViewById(R.id.itemname);
		itemnumber = (EditText) findViewById(R.id.itemnumber);
		uses = (EditText) findViewById(R.id.uses);
		unit=(EditText) findViewById(R.id.unit);
		jointime = (EditText) findViewById(R.id.jointime);
		status = (EditText) findViewById(R.id.status);
		admin_name=(EditText) findViewById(R.id.admin_name);
		releasetime = (EditText) findViewById(R.id.releasetime);
		info=(EditText) findViewById(R.id.info);
		infoarea=(EditText) findViewById(R.id.infoarea);
		releaseinfo=(LinearLayout) findViewById(R.id.releaseinfo);
		submitinfo=(LinearLayout) findViewById(R.id.submitinfo);
		title=(TextView) findViewById(R.id.title);
		myDialog=new Dialog(OfficesSuppliesReleaseDetail.this,R.style.Transparent1);
		 // The back key closes only the dialog; returning false leaves the event unconsumed.
		 myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  
	            public boolean onKey(
	                    DialogInterface dialog,int keyCode, KeyEvent event) {  
	                if (keyCode == KeyEvent.KEYCODE_BACK) {  
	                	myDialog.dismiss();
	                }  
	  
	                return false;  
	            }  
	        });
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		// The fetch starts only after the views and the dialog exist, because handler writes into
		// these fields.
		getinfo();
	}
	public void getinfo(){
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// The id is URL-encoded as UTF-8 so characters such as & or spaces cannot
					// break the form body.
					String para = "id="
							+ URLEncoder.encode(OfficesSuppliesReleaseDetail.this.id, "UTF-8");
					result = NetWork.req(url+"getrsdetail.php", para);
					// Message 0 is sent only when the request returns without throwing; otherwise
					// handler is not called and the form stays empty.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myDialog.dismiss();
				}
			}
		}.start();
	}
	public void agree(View view){
		// A blank note falls back to a fixed approval text, so approving never needs typed input.
		if(infoarea.getText()!=null && !infoarea.getText().toString().equals("")){
			beizhu=infoarea.getText().toString();
		}else{
			beizhu="同意发放";
		}
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// Status 1 marks approval and 2 rejection, the same codes handler shows on
					// fetch; staff_id and staff_name come from the "user" preferences and are
					// empty when absent.
					String para = "id="
							+ URLEncoder.encode(id, "UTF-8")+"&status="
							+ URLEncoder.encode("1", "UTF-8")+"&staff_id="
							+ URLEncoder.encode(getData("id"), "UTF-8")+"&staff_name="
							+ URLEncoder.encode(""+getData("staff_name"), "UTF-8")+"&info="
							+ URLEncoder.encode(""+beizhu, "UTF-8");
					result = NetWork.req(
							url+"updatersorder.php", para);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myDialog.dismiss();
				}
			}
		}.start();
	}
	public void reject(View view){
		// Unlike agree, rejection needs a typed reason; blank input shows a toast and sends
		// nothing.
		if(infoarea.getText()!=null && !infoarea.getText().toString().equals("")){
			beizhu=infoarea.getText().toString();
		}else{
			Toast.makeText(this, "请填写拒绝理由", Toast.LENGTH_SHORT).show();
			return;
		}
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					String para = "id="
							+ URLEncoder.encode(id, "UTF-8")+"&status="
							+ URLEncoder.encode("2", "UTF-8")+"&staff_id="
							+ URLEncoder.encode(getData("id"), "UTF-8")+"&staff_name="
							+ URLEncoder.encode(""+getData("staff_name"), "UTF-8")+"&info="
							+ URLEncoder.encode(""+beizhu, "UTF-8");
					result = NetWork.req(
							url+"updatersorder.php", para);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myDialog.dismiss();
				}
			}
		}.start();
	}
	/**
	 * Runs on the thread that created the activity, so view updates from worker results happen
	 * here; message 0 follows a detail fetch and message 1 a decision post.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An empty reply counts as a failed fetch; malformed JSON or a missing key throws
				// instead and is only logged, which can leave fields partly filled.
				if(!"".equals(result)){
				JSONObject jsonobj;
				try {
					jsonobj = new JSONObject(result);
					// Type "1" selects the first title; every other value selects the second.
					if(jsonobj.getString("type").equals("1")){
						title.setText("办公用品领用单");
					}else{
						title.setText("材料领用单");
					}
					staff_name.setText(jsonobj.getString("staff_name"));
					dept_name.setText(jsonobj.getString("dept_name"));
					itemname.setText(jsonobj.getString("itemname"));
					// Quantity and unit are joined with no separator, so "5" and "box" show as
					// "5box".
					itemnumber.setText(jsonobj.getString("itemnumber")+jsonobj.getString("unit"));
					uses.setText(jsonobj.getString("uses"));
					jointime.setText(jsonobj.getString("jointime"));
					// Status 1 or 2 shows the decision panel and hides the submit panel, 0 shows
					// only the submit panel, and any other value hides both, so no action is
					// offered.
					if(jsonobj.getInt("status")==1){
						status.setText("[已领取]");
						admin_name.setText(jsonobj.getString("admin_name"));
						releasetime.setText(jsonobj.getString("releasetime"));
						info.setText(jsonobj.getString("info"));
						releaseinfo.setVisibility(View.VISIBLE);
						submitinfo.setVisibility(View.GONE);
					}else if(jsonobj.getInt("status")==2){
						status.setText("[拒绝]");
						admin_name.setText(jsonobj.getString("admin_name"));
						releasetime.setText("无");
						info.setText(jsonobj.getString("info"));
						releaseinfo.setVisibility(View.VISIBLE);
						submitinfo.setVisibility(View.GONE);
					}else if(jsonobj.getInt("status")==0){
						status.setText("[未领取]");
						admin_name.setText("无");
						releasetime.setText("无");
						info.setText("无");
						releaseinfo.setVisibility(View.GONE);
						submitinfo.setVisibility(View.VISIBLE);
					}else{
						status.setText("[未知状态]");
						admin_name.setText("无");
						releasetime.setText("无");
						info.setText("无");
						releaseinfo.setVisibility(View.GONE);
						submitinfo.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				}else{
					Toast.makeText(OfficesSuppliesReleaseDetail.this, "信息获取失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				// Only the exact reply "1" counts as success; any other text, including an empty
				// reply, is reported as failure.
				if("1".equals(result)){
					Toast.makeText(OfficesSuppliesReleaseDetail.this, "信息提交成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// Result code 200 tells the caller a decision was saved; on failure no result
					// is set and the screen stays open.
					OfficesSuppliesReleaseDetail.this.setResult(200, intent);
					OfficesSuppliesReleaseDetail.this.finish();
				}else{
					Toast.makeText(OfficesSuppliesReleaseDetail.this, "信息提交失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			
		}
	};
	/**
	 * Reads from the private "user" preferences file and returns an empty string for a missing
	 * key.
	 */
	private String getData(String key) {
		return this.getSharedPreferences("user", this.MODE_PRIVATE)
				.getString(key, "");
	}
	public void toback(View v) {
		finish();
	}
}
