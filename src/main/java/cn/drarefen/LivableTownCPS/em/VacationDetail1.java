/*
 * Shows one leave request at the second review step, including who checked it first and when, and
 * lets the user approve or reject it. onCreate reads the base URL and the "id" extra, builds the
 * wait dialog and calls initData. initData loads the record on a worker thread and posts message 0
 * for the handler to fill the views. agree and rejected post to updatevacation2.php with this user
 * as approve_person and signal 1 or 2. The worker threads and the handler share result and
 * alertFlag, and a non-empty reply finishes the activity with result code 200.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;

import org.json.JSONObject;

public class VacationDetail1 extends Activity {
	TextView staff_name, dept_name, leave_type, start_time, end_time,
			time_total, leave_reason, check_person, check_time;
	EditText approve_note;
	String url = "", id = "";
	Dialog myDialog = null;
	/**
	 * Set to 1 by the back key on the dialog so a pending reply is not passed to the handler. It
	 * is reset in each worker's finally.
	 */
	int alertFlag = 0;
	/**
	 * Emptied before each request. An empty value makes the handler show a failure toast.
	 */
	String result = "";
	private boolean reload = false;
	double day = 0;

	/**
	 * Bound to the main thread, so the views are updated there. Message what 0 is the load, 1 the
	 * approval and 2 the rejection.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!"".equals(result)) {
					try {

						JSONObject jsonobj = new JSONObject(result);
						staff_name.setText(jsonobj.getString("staff_name"));
						dept_name.setText(jsonobj.getString("dept_name"));
						// Codes 1, 2 and 3 map to compensatory, sick and personal leave. Anything
						// else is shown as other leave.
						if (jsonobj.getString("leave_type").equals("1")) {
							leave_type.setText("调休");
						} else if (jsonobj.getString("leave_type").equals("2")) {
							leave_type.setText("病假");
						} else if (jsonobj.getString("leave_type").equals("3")) {
							leave_type.setText("事假");
						} else {
							leave_type.setText("其他假");
						}

						start_time.setText(jsonobj.getString("start_time"));
						end_time.setText(jsonobj.getString("end_time"));
						time_total.setText(jsonobj.getDouble("time_total") + "天");
						day = jsonobj.getDouble("time_total");
						leave_reason.setText(jsonobj.getString("leave_reason"));
						check_person.setText(jsonobj.getString("check_person")); // 直属领导
						// Shows the first reviewer's check time. If this key or any earlier one is
						// missing, the catch below leaves the remaining views empty.
						check_time.setText(jsonobj.getString("check_time"));

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(VacationDetail1.this, "信息获取失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				if (!"".equals(result)) {
					Toast.makeText(VacationDetail1.this, "信息提交成功",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// Code 200 signals to the caller that the request was processed.
					setResult(200, intent);
					finish();
				} else {
					Toast.makeText(VacationDetail1.this, "信息提交失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (!"".equals(result)) {
					Toast.makeText(VacationDetail1.this, "信息提交成功",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					setResult(200, intent);
					finish();
				} else {
					Toast.makeText(VacationDetail1.this, "信息提交失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vacationdetail1);
		url = (String) getResources().getText(R.string.url);
		// Throws if the activity is started with no extras, so "id" must always be supplied.
		id = getIntent().getExtras().getString("id");
		staff_name = (TextView) findViewById(R.id.staff_name);
		dept_name = (TextView) findViewById(R.id.dept_name);
		leave_type = (TextView) findViewById(R.id.leave_type);
		start_time = (TextView) findViewById(R.id.start_time);
		end_time = (TextView) findViewById(R.id.end_time);
		time_total = (TextView) findViewById(R.id.time_total);
		leave_reason = (TextView) findViewById(R.id.leave_reason);
		check_person = (TextView) findViewById(R.id.check_person);
		check_time = (TextView) findViewById(R.id.check_time);
		approve_note = (EditText) findViewById(R.id.approve_note);

		myDialog = new Dialog(this, R.style.Transparent1);
		// Back dismisses the wait dialog and sets alertFlag so the reply is ignored. Returning
		// false keeps the event going.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);

		initData();
	}

	private void initData() {
		result = "";
		reload = true;
		myDialog.show();
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				try {
					reload = true;

					String para = "id=" + URLEncoder.encode(id, "UTF-8");
					result = NetWork.req(url + "getvacationrequestinfo.php",
							para);

					// Skipped when the user cancelled the dialog, so the views are not filled
					// late.
					if (alertFlag == 0)
						handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after success or failure, so the dialog never stays open. An exception
					// means no message and no toast.
					myDialog.dismiss();
					alertFlag = 0;
					reload = false;
				}
			}
		}.start();
	}

	public void agree(View view) {
		result = "";
		reload = true;
		myDialog.show();
		new Thread() {

			@Override
			public void run() {

				Looper.prepare();
				try {
					reload = true;
					String info;
					// An empty note becomes "同意" (agree).
					if (approve_note.getText() != null
							&& !approve_note.getText().toString().equals("")) {
						info = approve_note.getText().toString();
					} else {
						info = "同意";
					}
					
					// The approval sends status 4 with no level, whatever the loaded length in day
					// is.
					String para = "id=" + URLEncoder.encode(id, "UTF-8")
							+ "&status=" + URLEncoder.encode("4", "UTF-8")
							+ "&approve_person="
							+ URLEncoder.encode(getData("staff_name"), "UTF-8")
							+ "&approve_note="
							+ URLEncoder.encode(info, "UTF-8");

					result = NetWork.req(url + "updatevacation2.php", para);

					if (alertFlag == 0)
						handler.sendEmptyMessage(1);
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

	public void rejected(View view) {
		// The rejection reason is required and is sent as approve_note.
		if (approve_note.getText().toString().equals("") || approve_note.getText() == null) {
			Toast.makeText(this, "请输入拒绝原因", Toast.LENGTH_SHORT).show();
			return;
		}
		result = "";
		reload = true;
		myDialog.show();
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					// Status 5 marks the rejection. This user is named as approve_person, as in
					// agree.
					String para = "id=" + URLEncoder.encode(id, "UTF-8")
							+ "&status=" + URLEncoder.encode("5", "UTF-8")
							+ "&approve_person="
							+ URLEncoder.encode(getData("staff_name"), "UTF-8")
							+ "&approve_note="
							+ URLEncoder.encode(approve_note.getText().toString(), "UTF-8");

					result = NetWork.req(url + "updatevacation2.php", para);

					if (alertFlag == 0)
						handler.sendEmptyMessage(2);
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
	 * Returns the value under key from the private "user" preferences, or "" when it was never
	 * stored.
	 */
	private String getData(String key) {
		SharedPreferences sp = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	/**
	 * Leaves without setting a result code.
	 */
	public void toback(View v) {
		finish();
	}
}
