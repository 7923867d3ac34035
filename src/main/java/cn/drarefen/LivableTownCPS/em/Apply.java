/*
 * Collects a leave request and sends it in the background. onCreate binds the views, fills the
 * header labels through getData and wires the two time buttons to showDateTimePicker, which writes
 * a formatted time into the start or end label. submit checks the four fields in order, shows the
 * loading dialog and posts from a worker thread through NetWork.req. The reply is parked in the
 * shared result field, and message 0 hands control to the main-thread handler, which reads it
 * there.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;
import cn.drarefen.LivableTownCPS.em.wheelview.NumericWheelAdapter;
import cn.drarefen.LivableTownCPS.em.wheelview.OnWheelChangedListener;
import cn.drarefen.LivableTownCPS.em.wheelview.WheelView;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Leave request form: staff and department come from the "user" preferences; leave type, start
 * and end time (picked in the wheel dialog), days and reason are posted to addvacation.php. A
 * non-empty reply counts as success and closes the form.
 */
public class Apply extends Activity {
	/**
	 * Bounds of the year wheel; its item index is the year minus START_YEAR, so 2024 sits at index
	 * 24 and only years 2000 through 2100 can be picked.
	 */
	private static final int START_YEAR = 2000, END_YEAR = 2100;
	TextView staff_name, dept_name, startDate, endDate;
	EditText time_total, leave_reason;
	Spinner spinner;
	Button startDateBt, endDateBt;
	Dialog myDialog = null;
	String url = "";
	/**
	 * Reply of the last submit, written on the worker thread before message 0 is sent and read by
	 * the handler; NetWork.req leaves it "" when the request fails or the status is not 200.
	 */
	String result = "";
	// 请假类型，顺序即提交的代码 1-4
	String[] types = { "调休", "病假", "事假", "其他" };
	/**
	 * Runs on the main thread, so the toasts and finish() happen there; the form closes whenever
	 * result holds any text, whatever that text says.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if ("".equals(result)) {
					Toast.makeText(Apply.this, "信息提交失败", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Apply.this, "信息提交成功", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply);
		url = (String) getResources().getText(R.string.url);
		staff_name = (TextView) findViewById(R.id.staff_name);
		dept_name = (TextView) findViewById(R.id.dept_name);
		startDate = (TextView) findViewById(R.id.startDate);
		endDate = (TextView) findViewById(R.id.endDate);
		time_total = (EditText) findViewById(R.id.time_total);
		leave_reason = (EditText) findViewById(R.id.leave_reason);
		spinner = (Spinner) findViewById(R.id.spinner);
		startDateBt = (Button) findViewById(R.id.startDateBt);
		endDateBt = (Button) findViewById(R.id.endDateBt);
		staff_name.setText(getData("staff_name"));
		dept_name.setText(getData("deptname"));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		startDateBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateTimePicker(startDate);
			}
		});
		endDateBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateTimePicker(endDate);
			}
		});

		// Loading overlay shown during a submit; the key listener dismisses it on back but returns
		// false, so the key event is not consumed.
		myDialog = new Dialog(Apply.this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}

	/**
	 * 弹出年月日时选择框，确定后把所选时间写入 target
	 */
	private void showDateTimePicker(final TextView target) {
		Calendar calendar = Calendar.getInstance();
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("请选择时间");
		dialog.setContentView(R.layout.time_layout);

		final WheelView wv_year = (WheelView) dialog.findViewById(R.id.year);
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		// setCurrentItem ignores the index a wheel already holds, and the change listener is
		// attached only further down, so these initial positions notify no listener.
		wv_year.setCurrentItem(calendar.get(Calendar.YEAR) - START_YEAR);

		final WheelView wv_month = (WheelView) dialog.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		// Calendar months are 0-based and the month wheel lists 1 to 12, so the Calendar month
		// equals the wheel index; days are shifted by one (day 5 is index 4) and hours map
		// straight onto 0 to 23.
		wv_month.setCurrentItem(calendar.get(Calendar.MONTH));

		final WheelView wv_day = (WheelView) dialog.findViewById(R.id.day);
		// The day range first follows the current month; the listener below replaces it whenever
		// year or month changes.
		wv_day.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		wv_day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

		final WheelView wv_hour = (WheelView) dialog.findViewById(R.id.hour);
		wv_hour.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));

		// 年或月改变时，日的范围随该月天数改变
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				Calendar month = Calendar.getInstance();
				// clear() drops the current time fields so only the chosen year, month and day 1
				// shape the calendar whose month length is read.
				month.clear();
				// Example: year index 24 and month index 1 give February 2024, so days is 29; a
				// day wheel left on index 30 (day 31) is pulled back to 28, day 29. setAdapter
				// keeps the old index, which is why the clamp is needed.
				month.set(START_YEAR + wv_year.getCurrentItem(), wv_month.getCurrentItem(), 1);
				int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
				wv_day.setAdapter(new NumericWheelAdapter(1, days));
				if (wv_day.getCurrentItem() > days - 1) {
					wv_day.setCurrentItem(days - 1);
				}
			}
		};
		wv_year.addChangingListener(wheelListener);
		wv_month.addChangingListener(wheelListener);

		Button btn_sure = (Button) dialog.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_datetime_cancel);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zero-padded year-month-day hour:00, for example 2024-03-05 09:00; the minutes
				// are always 00 since there is no minute wheel.
				target.setText(String.format("%d-%02d-%02d %02d:00",
						START_YEAR + wv_year.getCurrentItem(), wv_month.getCurrentItem() + 1,
						wv_day.getCurrentItem() + 1, wv_hour.getCurrentItem()));
				dialog.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void submit(View view) {
		// Fields are checked as start time, end time, days, then reason; only the first empty one
		// is reported, and nothing is sent until all four hold text.
		if (startDate.getText() == null || startDate.getText().toString().equals("")) {
			Toast.makeText(Apply.this, "请选择开始时间", Toast.LENGTH_SHORT).show();
		} else if (endDate.getText() == null || endDate.getText().toString().equals("")) {
			Toast.makeText(Apply.this, "请选择结束时间", Toast.LENGTH_SHORT).show();
		} else if (time_total.getText() == null || time_total.getText().toString().equals("")) {
			Toast.makeText(Apply.this, "请填写请假天数", Toast.LENGTH_SHORT).show();
		} else if (leave_reason.getText() == null || leave_reason.getText().toString().equals("")) {
			Toast.makeText(Apply.this, "请填写请假事由", Toast.LENGTH_SHORT).show();
		} else {
			myDialog.show();
			// 提交请假申请
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						// Preference values missing from "user" come back as "" and are sent as
						// empty fields; each value is URL-encoded as UTF-8 because the body is
						// posted as a form.
						String para = "staff_id=" + URLEncoder.encode(getData("id"), "UTF-8")
								+ "&dept_id=" + URLEncoder.encode(getData("dept"), "UTF-8")
								+ "&company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8")
								+ "&leave_type=" + URLEncoder.encode("" + (spinner.getSelectedItemPosition() + 1), "UTF-8")
								+ "&start_time=" + URLEncoder.encode(startDate.getText().toString(), "UTF-8")
								+ "&end_time=" + URLEncoder.encode(endDate.getText().toString(), "UTF-8")
								+ "&time_total=" + URLEncoder.encode(time_total.getText().toString(), "UTF-8")
								+ "&leave_reason=" + URLEncoder.encode(leave_reason.getText().toString(), "UTF-8");
						// The page name is appended directly to the url resource, so that base has
						// to end with a slash.
						result = NetWork.req(url + "addvacation.php", para);
						// Message 0 is sent whatever the reply, so an empty reply still reaches
						// the handler and shows the failure toast; an exception skips the message
						// and only dismisses the dialog.
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						myDialog.dismiss();
					}
				}
			}.start();
		}
	}

	/**
	 * Reads the private "user" preferences and returns "" when the key is absent.
	 */
	private String getData(String str) {
		SharedPreferences settings = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return settings.getString(str, "");
	}

	/**
	 * Closes the form without sending anything.
	 */
	public void toback(View v) {
		finish();
	}
}
