/*
 * Shows one requisition order fetched by its id and lets the current user approve or reject it.
 * onCreate binds the form fields, builds a loading dialog and calls getinfo, which posts the id on
 * a worker thread and hands the reply to the handler as message 0. agree and reject post a status
 * change the same way and send message 1. The worker threads store each server reply in the shared
 * result field, which the handler then reads on the main thread.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

public class MaterialsReleaseDetail extends Activity {
	// 申请部分
	EditText staff_name = null;
	EditText dept_name = null;
	EditText itemname = null;
	EditText itemnumber = null;
	EditText unit = null;
	EditText uses = null;
	EditText jointime = null;
	EditText status = null;
	// 决议部分
	EditText admin_name = null;
	EditText releasetime = null;
	EditText info = null;
	// 备注信息部分
	EditText infoarea = null;
	// 显示的布局
	LinearLayout releaseinfo = null;
	// 提交的布局
	LinearLayout submitinfo = null;
	// 标题显示区域
	TextView title = null;

	/**
	 * Shown before each network call and dismissed in each worker's finally block, so it closes
	 * even when the request throws.
	 */
	Dialog myDialog = null;
	String url = "";
	/**
	 * Written by whichever worker finished last and read by the handler, so a later request's
	 * reply replaces an earlier one.
	 */
	String result = "";
	// 获取的领用单id号
	String id = "";
	/**
	 * Set on the main thread before the worker starts, so the request carries the note as it was
	 * at click time.
	 */
	String beizhu = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.materialsreleasedetail);
		url = (String) getResources().getText(R.string.url);
		// 获取到传来的信息
		id = getIntent().getExtras().getString("id");
		staff_name = (EditText) findViewById(R.id.staff_name);
		dept_name = (EditText) findViewById(R.id.dept_name);
		itemname = (EditText) findViewById(R.id.itemname);
		itemnumber = (EditText) findViewById(R.id.itemnumber);
		uses = (EditText) findViewById(R.id.uses);
		unit = (EditText) findViewById(R.id.unit);
		jointime = (EditText) findViewById(R.id.jointime);
		status = (EditText) findViewById(R.id.status);
		admin_name = (EditText) findViewById(R.id.admin_name);
		releasetime = (EditText) findViewById(R.id.releasetime);
		info = (EditText) findViewById(R.id.info);
		infoarea = (EditText) findViewById(R.id.infoarea);
		releaseinfo = (LinearLayout) findViewById(R.id.releaseinfo);
		submitinfo = (LinearLayout) findViewById(R.id.submitinfo);
		title = (TextView) findViewById(R.id.title);

		// 按back键时不动画
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back closes the dialog; returning false leaves the key event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					myDialog.dismiss();

				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		// Zero turns off window animations so the dialog appears and disappears at once.
		myDialog.getWindow().setWindowAnimations(0);
		getinfo();
	}

	// 获取领用单详情
	public void getinfo() {
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					String para = "id="
							+ URLEncoder.encode(id, "UTF-8");
					result = NetWork.req(url
							+ "getrsdetail.php", para);
					// Sent only when the request returns; if encoding or the request throws, the
					// handler gets nothing and the form stays empty.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myDialog.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Uses the typed note, or "同意发放" when the note is empty, and posts status 1 with the current
	 * user's id and name.
	 */
	public void agree(View view) {
		if (infoarea.getText() != null
				&& !infoarea.getText().toString().equals("")) {
			beizhu = infoarea.getText().toString();
		} else {
			beizhu = "同意发放";
		}
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// Status 1 marks the order as released; staff_id and staff_name come from
					// preferences and are empty strings when not stored.
					String para = "id="
							+ URLEncoder.encode(id, "UTF-8")
							+ "&status="
							+ URLEncoder.encode("1", "UTF-8")
							+ "&staff_id="
							+ URLEncoder.encode(getData("id"), "UTF-8")
							+ "&staff_name="
							+ URLEncoder.encode(getData("staff_name") + "",
									"UTF-8") + "&info="
							+ URLEncoder.encode(beizhu + "", "UTF-8");
					result = NetWork.req(url
							+ "updatersorder.php", para);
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
	 * A rejection needs a reason: an empty note only shows a toast and sends nothing; otherwise
	 * status 2 is posted.
	 */
	public void reject(View view) {
		if (infoarea.getText() != null
				&& !infoarea.getText().toString().equals("")) {
			beizhu = infoarea.getText().toString();
		} else {
			Toast.makeText(MaterialsReleaseDetail.this, "请填写拒绝理由",
					Toast.LENGTH_SHORT).show();
			return;
		}
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					String para = "id="
							+ URLEncoder.encode(id, "UTF-8")
							+ "&status="
							+ URLEncoder.encode("2", "UTF-8")
							+ "&staff_id="
							+ URLEncoder.encode(getData("id"), "UTF-8")
							+ "&staff_name="
							+ URLEncoder.encode(getData("staff_name") + "",
									"UTF-8") + "&info="
							+ URLEncoder.encode(beizhu + "", "UTF-8");
					result = NetWork.req(url
							+ "updatersorder.php", para);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myDialog.dismiss();
				}
			}
		}.start();
	}

	// 获取用户具体信息
	private String getData(String key) {
		// Reads the logged-in user's details from the "user" preferences, returning "" when the
		// key is absent.
		return getSharedPreferences("user", Context.MODE_PRIVATE).getString(key, "");
	}

	public void toback(View v) {
		finish();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An empty reply counts as a failed fetch and only shows a toast.
				if (!"".equals(result)) {
					try {
						JSONObject jsonobj = new JSONObject(result);
						// Type "1" gives the office-supplies title; any other value gives the
						// materials title.
						if (jsonobj.getString("type").equals("1")) {
							title.setText("办公用品领用单");
						} else {
							title.setText("材料领用单");
						}
						staff_name.setText(jsonobj.getString("staff_name"));
						dept_name.setText(jsonobj.getString("dept_name"));
						itemname.setText(jsonobj.getString("itemname"));
						// Quantity and unit share one field, so "5" and "箱" show as "5箱"; the
						// separate unit field is left blank.
						itemnumber.setText(jsonobj.getString("itemnumber")
								+ jsonobj.getString("unit"));
						uses.setText(jsonobj.getString("uses"));
						jointime.setText(jsonobj.getString("jointime"));
						// Status 1 and 2 show the decision block and hide the submit buttons, 0
						// hides the decision block and shows the buttons, and any other value
						// hides both so no action is offered.
						if (jsonobj.getInt("status") == 1) {
							status.setText("[已领取]");
							admin_name.setText(jsonobj.getString("admin_name"));
							releasetime.setText(jsonobj
									.getString("releasetime"));
							info.setText(jsonobj.getString("info"));
							releaseinfo.setVisibility(View.VISIBLE);
							submitinfo.setVisibility(View.GONE);
						} else if (jsonobj.getInt("status") == 2) {
							status.setText("[拒绝]");
							admin_name.setText(jsonobj.getString("admin_name"));
							releasetime.setText("无");
							info.setText(jsonobj.getString("info"));
							releaseinfo.setVisibility(View.VISIBLE);
							submitinfo.setVisibility(View.GONE);
						} else if (jsonobj.getInt("status") == 0) {
							status.setText("[未领取]");
							admin_name.setText("无");
							releasetime.setText("无");
							info.setText("无");
							releaseinfo.setVisibility(View.GONE);
							submitinfo.setVisibility(View.VISIBLE);
						} else {
							status.setText("[未知状态]");
							admin_name.setText("无");
							releasetime.setText("无");
							info.setText("无");
							releaseinfo.setVisibility(View.GONE);
							submitinfo.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						// A missing key or a reply that is not JSON lands here; fields set before
						// the failure keep their new values.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(MaterialsReleaseDetail.this, "信息获取失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				// Only the exact reply "1" counts as success; result code 200 tells the calling
				// screen the order changed before this one closes.
				if ("1".equals(result)) {
					Toast.makeText(MaterialsReleaseDetail.this, "信息提交成功",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					setResult(200, intent);
					finish();
				} else {
					Toast.makeText(MaterialsReleaseDetail.this, "信息提交失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
}
