/*
 * Shows one leave request, fetched by id, and lets the user approve or reject it at the first
 * review step. onCreate reads the server base URL and the "id" extra, builds a modal wait dialog
 * and calls initData. initData fetches the record on a worker thread and posts message 0, so the
 * handler fills the views and stores the leave length in day. agree and rejected post to
 * updatevacation.php on their own threads and signal 1 or 2. The worker threads and the handler
 * share result and alertFlag, and a non-empty reply finishes the activity with result code 200.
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

public class VacationDetail extends Activity {
	TextView staff_name, dept_name, leave_type, start_time, end_time,
			time_total, leave_reason;
	EditText approve_note;
	String url = "", id = "";
	Dialog myDialog = null;
	/**
	 * Set to 1 when the user backs out of the wait dialog. Each worker reads it before signalling
	 * the handler and resets it to 0 in finally.
	 */
	int alertFlag = 0;
	/**
	 * Raw server reply, cleared to "" before each request. The handler treats an empty string as a
	 * failed request.
	 */
	String result = "";
	private boolean reload = false;
	/**
	 * Starts at -1 so agree can tell that no record has been loaded yet.
	 */
	double day = -1;

	/**
	 * Created with the activity, so messages are handled on the main thread. Message 0 is the load
	 * reply, 1 the approval reply and 2 the rejection reply.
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
						// Maps leave_type codes 1, 2 and 3 to compensatory, sick and personal
						// leave. Any other value is shown as other leave.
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
						// For example, a time_total of 1.5 is shown as "1.5天".
						time_total.setText(jsonobj.getDouble("time_total") + "天");
						// Kept for agree(), which picks the approval level from it. A parse error
						// before this line leaves day at -1.
						day = jsonobj.getDouble("time_total");
						leave_reason.setText(jsonobj.getString("leave_reason"));

					} catch (Exception e) {
						// A missing key or malformed JSON stops the filling part way, so the later
						// views stay blank.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(VacationDetail.this, "信息获取失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				if (!"".equals(result)) {
					Toast.makeText(VacationDetail.this, "信息提交成功",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// Result code 200 tells the calling screen that the request was handled.
					setResult(200, intent);
					finish();
				} else {
					Toast.makeText(VacationDetail.this, "信息提交失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				// Same outcome as an approval; only the message number differs.
				if (!"".equals(result)) {
					Toast.makeText(VacationDetail.this, "信息提交成功",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					setResult(200, intent);
					finish();
				} else {
					Toast.makeText(VacationDetail.this, "信息提交失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vacationdetail);
		url = (String) getResources().getText(R.string.url);
		// getExtras() is null when the activity is started with no extras, so callers must pass
		// "id".
		id = getIntent().getExtras().getString("id");
		staff_name = (TextView) findViewById(R.id.staff_name);
		dept_name = (TextView) findViewById(R.id.dept_name);
		leave_type = (TextView) findViewById(R.id.leave_type);
		start_time = (TextView) findViewById(R.id.start_time);
		end_time = (TextView) findViewById(R.id.end_time);
		time_total = (TextView) findViewById(R.id.time_total);
		leave_reason = (TextView) findViewById(R.id.leave_reason);
		approve_note = (EditText) findViewById(R.id.approve_note);

		myDialog = new Dialog(this, R.style.Transparent1);
		// Back on the dialog closes it and raises alertFlag, so the reply to the pending request
		// is dropped. Returning false lets the key event carry on.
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
				// Gives the worker thread its own Looper. Code on this thread that needs one then
				// does not fail.
				Looper.prepare();
				try {
					reload = true;

					String para = "id=" + URLEncoder.encode(id, "UTF-8");
					result = NetWork.req(url + "getvacationrequestinfo.php",
							para);

					// The message is sent only if the user has not backed out of the dialog while
					// waiting.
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

	public void agree(View view) {
		// Without the loaded leave length the approval level is unknown, so nothing is sent.
		if (day < 0) {
			Toast.makeText(this, "信息获取失败", Toast.LENGTH_SHORT).show();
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
					String para = "";
					String info;
					// An empty note is sent as "同意" (agree), so an approval always carries a note.
					if (approve_note.getText() != null
							&& !approve_note.getText().toString().equals("")) {
						info = approve_note.getText().toString();
					} else {
						info = "同意";
					}
					// The leave length loaded in case 0 picks the parameters. Up to 1 day sends
					// level 0 and status 4 and names this user as approver as well. Over 1 up to 2
					// days sends level 1 and over 2 days level 2, both with status 3 and no
					// approver.
					if (day <= 1) {
						// For example, day 1.0 or 0.5 takes this branch, while 1.5 takes the next
						// one and 3 takes the last.
						para = "id="
								+ URLEncoder.encode(id, "UTF-8")
								+ "&level="
								+ URLEncoder.encode("0", "UTF-8")
								+ "&status="
								+ URLEncoder.encode("4",
										"UTF-8")
								+ "&check_person="
								+ URLEncoder.encode(
										getData("staff_name"), "UTF-8") + "&approve_person="+ URLEncoder.encode(
												getData("staff_name"), "UTF-8") +"&approve_note="
								+ URLEncoder.encode(info, "UTF-8");
					} else if (day > 1 && day <= 2) {
						para = "id=" + URLEncoder.encode(id, "UTF-8") + "&level="
								+ URLEncoder.encode("1", "UTF-8") + "&status="
								+ URLEncoder.encode("3", "UTF-8")
								+ "&check_person="
								+ URLEncoder.encode(getData("staff_name"), "UTF-8")
								+ "&approve_note="
								+ URLEncoder.encode(info, "UTF-8");
					} else if (day > 2) {
						para = "id=" + URLEncoder.encode(id, "UTF-8") + "&level="
								+ URLEncoder.encode("2", "UTF-8") + "&status="
								+ URLEncoder.encode("3", "UTF-8")
								+ "&check_person="
								+ URLEncoder.encode(getData("staff_name"), "UTF-8")
								+ "&approve_note="
								+ URLEncoder.encode(info, "UTF-8");
					}

					// The request goes out only after para is built. With day already checked as
					// non-negative, one of the three branches always sets it.
					result = NetWork.req(url + "updatevacation.php", para);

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
		// A rejection needs a note, which is sent as its reason.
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
					// Rejection sends status 5 and no level, whatever the leave length is.
					String para = "id=" + URLEncoder.encode(id, "UTF-8")
							+ "&status=" + URLEncoder.encode("5", "UTF-8")
							+ "&check_person="
							+ URLEncoder.encode(getData("staff_name"), "UTF-8")
							+ "&approve_note="
							+ URLEncoder.encode(approve_note.getText().toString(), "UTF-8");

					result = NetWork.req(url + "updatevacation.php", para);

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
	 * Reads the value stored under key in the private "user" preferences, or "" if it is absent.
	 */
	private String getData(String key) {
		SharedPreferences sp = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	/**
	 * Closes the screen without setting a result, so the caller gets no code 200.
	 */
	public void toback(View v) {
		finish();
	}
}
