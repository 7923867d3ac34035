/*
 * Shows one complaint, chosen by the "id" extra, and sends a processing result for it. onCreate
 * binds the views, builds a loading dialog and calls initData, which fetches the complaint from
 * gettousufo.php on a worker thread. submit posts the text in finfo to addtousuproinfo.php in the
 * same way. Both requests store the reply in result and send message 0 unless the user dismissed
 * the dialog with back. Handler case 0 then fills the text fields and switches sections by status
 * code. alertFlag and reload are shared between the UI thread and the workers and are reset after
 * every request.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;

import org.json.JSONObject;

public class TousuInfo extends Activity {
	String url = "";
	Dialog myDialog = null;
	/**
	 * Set to 1 when back dismisses the loading dialog, so the running request skips message 0;
	 * each request's finally resets it to 0.
	 */
	int alertFlag = 0;
	// 从服务器端获取的数据
	String result = "";
	// 标记重复装载
	private boolean reload = false;
	private int page = 1;
	private int totalCount = 0;
	String id = "";
	// 布局
	LinearLayout bascinfo = null;
	LinearLayout subform = null;
	LinearLayout proresult = null;
	LinearLayout valresults = null;
	// 投诉基本信息
	TextView complaint_number = null;
	TextView complaint_obj = null;
	TextView complaint_time = null;
	TextView complaint_type = null;
	TextView reception_people = null;
	TextView complaint_info = null;
	TextView status = null;

	// 处理结果
	EditText finfo = null;
	TextView staff_name = null;
	TextView processing_date = null;
	TextView processing_results = null;

	// 回访结果
	TextView visit_people = null;
	TextView visit_time = null;
	TextView visit_type = null;
	TextView visit_results = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tousudetail);
		// The launching Intent must carry extras with an "id" string; both requests send it as
		// their key.
		id = this.getIntent().getExtras().getString("id");
		url = (String) getResources().getText(R.string.url);
		bascinfo = (LinearLayout) this.findViewById(R.id.bascinfo);
		subform = (LinearLayout) this.findViewById(R.id.subform);
		proresult = (LinearLayout) this.findViewById(R.id.proresult);
		valresults = (LinearLayout) this.findViewById(R.id.valresults);
		complaint_number = (TextView) this.findViewById(R.id.complaint_number);
		complaint_obj = (TextView) this.findViewById(R.id.complaint_obj);
		complaint_time = (TextView) this.findViewById(R.id.complaint_time);
		complaint_type = (TextView) this.findViewById(R.id.complaint_type);
		reception_people = (TextView) this
				.findViewById(R.id.reception_people);
		complaint_info = (TextView) this.findViewById(R.id.complaint_info);
		status = (TextView) this.findViewById(R.id.status);
		finfo = (EditText) this.findViewById(R.id.finfo);
		staff_name = (TextView) this.findViewById(R.id.staff_name);
		processing_date = (TextView) this.findViewById(R.id.processing_date);
		processing_results = (TextView) this
				.findViewById(R.id.processing_results);
		visit_people = (TextView) this.findViewById(R.id.visit_people);
		visit_time = (TextView) this.findViewById(R.id.visit_time);
		visit_type = (TextView) this.findViewById(R.id.visit_type);
		visit_results = (TextView) this.findViewById(R.id.visit_results);
		// 提示框
		myDialog = new Dialog(TousuInfo.this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false leaves the key event unconsumed; back only dismisses the dialog
				// and raises alertFlag.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		// Window animations are turned off so the dialog appears and disappears at once.
		myDialog.getWindow().setWindowAnimations(0);
		initData();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An empty reply shows a failure toast instead of parsing; initData clears result
				// first, so a fetch that returns nothing lands here.
				if (!"".equals(result)) {
					try {
						JSONObject jsonobj = new JSONObject(result);
						// The code is read as an int for the section logic below; the raw value
						// written to the status view is replaced by a label only for codes 0 to 2.
						int statusCode = jsonobj.getInt("status");
						complaint_number.setText(jsonobj
								.getString("complaint_number"));
						complaint_obj.setText(jsonobj
								.getString("complaint_obj"));
						complaint_time.setText(jsonobj
								.getString("complaint_time"));
						complaint_type.setText(jsonobj
								.getString("complaint_type"));
						reception_people.setText(jsonobj
								.getString("reception_people"));
						complaint_info.setText(jsonobj
								.getString("complaint_info"));
						status.setText(jsonobj.getString("status"));

						// 处理结果
						staff_name.setText(jsonobj.getString("staff_name"));
						processing_date.setText(jsonobj
								.getString("processing_date"));
						processing_results.setText(jsonobj
								.getString("processing_results"));
						// 回访结果
						visit_people
								.setText(jsonobj.getString("visit_people"));
						visit_time.setText(jsonobj.getString("visit_time"));
						// 1 shows a phone visit, 2 an on-site visit, and any other number "other";
						// a missing or non-numeric key throws and skips the rest of the rendering.
						if (jsonobj.getInt("visit_type") == 1)
							visit_type.setText("电话回访");
						else if (jsonobj.getInt("visit_type") == 2)
							visit_type.setText("上门回访");
						else
							visit_type.setText("其他");
						visit_results.setText(jsonobj
								.getString("visit_results"));

						// 0待处理,1已处理,2已回访
						if (statusCode == 0) {
							status.setText("【待处理】");
							subform.setVisibility(View.VISIBLE);
						} else if (statusCode == 1) {
							status.setText("【已处理】");
							subform.setVisibility(View.GONE);
							proresult.setVisibility(View.VISIBLE);
						} else if (statusCode == 2) {
							status.setText("【已回访】");
							subform.setVisibility(View.GONE);
							proresult.setVisibility(View.VISIBLE);
							valresults.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(TousuInfo.this, "信息提交失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	};

	private void initData() {
		// Clearing result before the thread starts keeps a reply from an earlier request from
		// being shown.
		result = "";
		reload = true;
		myDialog.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					String para;
					para = "id=" + URLEncoder.encode(id, "UTF-8");
					result = NetWork.req(url + "gettousufo.php", para);
					// Message 0 is skipped when the user backed out of the dialog, so the view is
					// not refreshed after a cancelled load.
					if (alertFlag == 0)
						handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after success or failure, so the dialog always closes and the flags are
					// ready for the next request.
					myDialog.dismiss();
					alertFlag = 0;
					reload = false;
				}

			}
		}.start();
	}

	/**
	 * Blank input is rejected with a toast before any thread starts.
	 */
	public void submit(View view) {
		if (finfo.getText().toString() == null
				|| finfo.getText().toString().equals("")) {
			Toast.makeText(TousuInfo.this, "请填写处理结果", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		reload = true;
		myDialog.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					String para;
					// Sends the processing text and the complaint id URL-encoded; the reply goes
					// through the same case 0, so the view is refreshed from whatever fields it
					// carries.
					para = "finfo="
							+ URLEncoder.encode(finfo.getText()
									.toString(), "UTF-8") + "&id="
							+ URLEncoder.encode(id + "", "UTF-8");
					result = NetWork.req(url + "addtousuproinfo.php", para);
					if (alertFlag == 0)
						handler.sendEmptyMessage(0);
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

	/**
	 * 返回父窗口
	 */
	public void toback(View v) {
		// Closes this screen and returns to the activity that opened it.
		finish();
	}
}
