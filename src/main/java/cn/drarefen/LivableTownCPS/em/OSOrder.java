/*
 * Submits a request for an item with a quantity, unit and use. The staff and department fields are
 * prefilled from the "user" preferences. submit checks the form and then starts a worker thread.
 * The thread builds a form-encoded body, posts it to addosorder.php through NetWork.req and stores
 * the reply in result. Message 0 then lets handler, on the main thread, report success or failure.
 * A waiting dialog is shown before the thread starts and is dismissed in the thread's finally
 * block.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

public class OSOrder extends Activity {
	EditText staff_name = null;
	EditText dept_name = null;
	EditText itemname = null;
	EditText itemnumber = null;
	EditText uses = null;
	EditText unit = null;
	Dialog myDialog = null;
	//获取后台地址
	String url = "";
	// 接收数据
	String result = "";
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Only an empty reply counts as failure; any non-empty text from the server is
				// treated as success.
				if ("".equals(result)) {
					Toast.makeText(OSOrder.this, "信息提交失败", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// Item name, quantity and use are cleared for the next request, while unit
						// and the prefilled staff and department fields stay.
						itemname.setText(null);
						itemnumber.setText(null);
						uses.setText(null);
						Toast.makeText(OSOrder.this, "信息提交成功",
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.osorder);
		url = (String) getResources().getText(R.string.url);
		staff_name = (EditText) findViewById(R.id.staff_name);
		dept_name = (EditText) findViewById(R.id.dept_name);
		itemname = (EditText) findViewById(R.id.itemname);
		itemnumber = (EditText) findViewById(R.id.itemnumber);
		uses = (EditText) findViewById(R.id.uses);
		unit = (EditText) findViewById(R.id.unit);
		// getData gives "" for a missing key, so an unset preference leaves the field empty.
		staff_name.setText(getData("staff_name"));
		dept_name.setText(getData("deptname"));

		myDialog = new Dialog(OSOrder.this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back only hides the dialog; the worker keeps running and still reports its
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
		// Checks run in order and stop at the first failing field, each with its own toast;
		// nothing is sent until all four pass.
		if (itemname.getText() == null
				|| itemname.getText().toString().equals("")) {
			Toast.makeText(OSOrder.this, "请填写物品名称", Toast.LENGTH_SHORT).show();
		}else{
			// Only the exact text "0" is rejected as a quantity, so "00" or "0.5" still pass.
			if (itemnumber.getText() == null
					|| itemnumber.getText().toString().equals("") || itemnumber.getText().toString().equals("0")) {
				Toast.makeText(OSOrder.this, "请填写物品数量", Toast.LENGTH_SHORT).show();
			}else{
				if (unit.getText() == null
						|| unit.getText().toString().equals("")) {
					Toast.makeText(OSOrder.this, "请填写单位", Toast.LENGTH_SHORT).show();
				}else{
					if (uses.getText() == null
							|| uses.getText().toString().equals("")) {
						Toast.makeText(OSOrder.this, "请填写物品用途", Toast.LENGTH_SHORT).show();
					}else {
						myDialog.show();
						// 提交物品申领
						new Thread() {
							public void run() {
								Looper.prepare();

								try {
									String content = "";
									String st_staff_id = "staff_id";
									String st_staff_name = "staff_name";
									String st_dept_id = "dept_id";
									String st_dept_name = "dept_name";
									String st_itemname = "itemname";
									String st_itemnumber = "itemnumber";
									String st_unit = "unit";
									String st_uses = "uses";
									String st_type = "type";
									String st_company_id = "company_id";

									
									// Staff id, name, department and company are taken from the
									// saved preferences, not from the staff_name and dept_name
									// fields, so edits to those fields are not sent.
									String staff_id_data = URLEncoder.encode(
											getData("id"), "UTF-8");
									String staff_name_data = URLEncoder.encode(
											getData("staff_name") + "", "UTF-8");
									String dept_id_data = URLEncoder.encode(
											getData("dept") + "", "UTF-8");
									String dept_name_data = URLEncoder.encode(
											getData("deptname") + "", "UTF-8");
									String itemname_data = URLEncoder.encode(
											OSOrder.this.itemname.getText()
													.toString()
													+ "", "UTF-8");
									String itemnumber_data = URLEncoder
											.encode(OSOrder.this.itemnumber
													.getText().toString(),
													"UTF-8");
									String st_unit_data = URLEncoder.encode(OSOrder.this.unit
													.getText().toString()+ "", "UTF-8");
									String st_uses_data = URLEncoder.encode(""
											+ OSOrder.this.uses.getText()
													.toString(), "UTF-8");

									String st_type_data = URLEncoder.encode(
											"1", "UTF-8");
									String st_company_id_data = URLEncoder.encode(""
											+ getData("company_id"), "UTF-8");

									// The ten fields are joined as key=value pairs separated by &,
									// for example
									// staff_id=7&...&itemname=pen&itemnumber=3&unit=box&...&type=1&company_id=2.
									content = st_staff_id + "="
											+ staff_id_data + "&"
											+ st_staff_name + "="
											+ staff_name_data + "&" + st_dept_id
											+ "=" + dept_id_data + "&"
											+ st_dept_name + "=" + dept_name_data
											+ "&" + st_itemname + "="
											+ itemname_data + "&" + st_itemnumber
											+ "=" + itemnumber_data + "&"
											+ st_unit + "=" + st_unit_data
											+ "&" + st_uses + "=" + st_uses_data
											+ "&" + st_type + "=" + st_type_data
											+ "&" + st_company_id
											+ "=" + st_company_id_data;

									result = NetWork.req(
											url + "addosorder.php", content);

									// If encoding or NetWork.req throws, this message is skipped
									// and the user sees neither toast; the dialog is still closed
									// in finally.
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
			}
		}
	}
	private String getData(String key) {
		// Reads the private "user" preferences file; a missing key gives an empty string.
		return getSharedPreferences("user", Context.MODE_PRIVATE).getString(key, "");
	}

	public void toback(View v) {
		finish();
	}
}
