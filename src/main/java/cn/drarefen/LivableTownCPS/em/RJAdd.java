/*
 * Creates a daily inspection record with an assigned rectifier and an optional photo. onCreate
 * starts loading the company's staff list on a worker thread, and message 2 fills liststaff and
 * data_list in step, so a spinner position indexes liststaff directly. The camera button's result
 * puts a thumbnail in photo, and submit posts area, problem, rectifier, staff, company and photo,
 * with message 1 showing the reply. Both requests write the shared result field, and alertFlag,
 * set by backing out of the loading dialog, stops a finished request from sending its message.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 添加日检单
public class RJAdd extends Activity {
	String url = "";
	EditText area = null, info = null;
	ImageView areapic = null;
	Button button_pic = null;
	private Spinner rectify_user;
	private List<String> data_list;
	private ArrayAdapter<String> arr_adapter;
	/**
	 * Parallel to data_list: entry i is the full staff object whose staff_name is row i of the
	 * spinner, and its id is sent as rectify_id.
	 */
	List<JSONObject> liststaff = new ArrayList<JSONObject>();
	Bitmap photo = null;
	Dialog myDialog = null;
	/**
	 * Becomes 1 when back is pressed on the loading dialog, and a request finishing while it is 1
	 * sends no handler message; submit's finally sets it back to 0.
	 */
	int alertFlag = 0;
	String result = "";
	private boolean reload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rjadd);
		url = (String) getResources().getText(R.string.url);
		area = (EditText) findViewById(R.id.area);
		info = (EditText) findViewById(R.id.info);
		areapic = (ImageView) findViewById(R.id.areapic);
		rectify_user = (Spinner) findViewById(R.id.rectify_user);
		data_list = new ArrayList<String>();
		arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list);
		arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rectify_user.setAdapter(arr_adapter);

		//拍照
		button_pic = (Button) findViewById(R.id.button_pic);
		button_pic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Request code 1 is the one onActivityResult checks for; with no output location
				// given, the camera app returns a small bitmap in the "data" extra.
				startActivityForResult(intent, 1);
			}
		});

		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		result = "";
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					String para = "company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8");
					result = NetWork.req(url + "getstafflist.php", para);
					if (alertFlag == 0)
						handler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture or a result without extras leaves the previous photo in place.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			photo = (Bitmap) data.getExtras().get("data");
			areapic.setImageBitmap(photo);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject jsonobj;
			switch (msg.what) {
			case 1://提交
				if (!"".equals(result)) {
					try {
						jsonobj = new JSONObject(result);
						Toast.makeText(RJAdd.this, jsonobj.getString("msg"), Toast.LENGTH_SHORT).show();
						// The record counts as saved only when the reply's success field is "1";
						// otherwise the msg is shown and the form stays open for another try.
						if (jsonobj.getString("success").equals("1"))
							RJAdd.this.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(RJAdd.this, "信息提交失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2://整改人
				try {
					jsonobj = new JSONObject(result);
					// A result value of "" means no staff and leaves the spinner empty; otherwise
					// each array item is added to both lists at the same index.
					if (!"".equals(jsonobj.getString("result"))) {
						JSONArray jsonarray = jsonobj.getJSONArray("result");
						for (int i = 0; i < jsonarray.length(); i++) {
							liststaff.add(jsonarray.getJSONObject(i));
							data_list.add(jsonarray.getJSONObject(i).getString("staff_name"));
						}
						// The adapter wraps data_list itself, which was changed in place, so it
						// has to be told to redraw.
						arr_adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	public void submit(View view) {
		// Area and problem are required; the photo may be absent, in which case img is sent empty.
		if (area.getText().toString().equals("")) {
			Toast.makeText(RJAdd.this, "请填写检查区域", Toast.LENGTH_SHORT).show();
		} else if (info.getText().toString().equals("")) {
			Toast.makeText(RJAdd.this, "请填写存在问题", Toast.LENGTH_SHORT).show();
		} else {
			result = "";
			reload = true;
			myDialog.show();
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						// With no staff loaded the spinner position is invalid and this get
						// throws; the catch prints it, no request is made and no toast appears,
						// while the finally still closes the dialog.
						String rectify_id = liststaff.get(rectify_user.getSelectedItemPosition()).getString("id");
						String img = "";
						if (photo != null) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							// PNG is lossless, so the quality 100 has no effect; Base64.DEFAULT
							// wraps lines, and the text is URL-encoded like the other fields.
							photo.compress(Bitmap.CompressFormat.PNG, 100, out);
							img = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
						}
						String para = "area=" + URLEncoder.encode(area.getText().toString(), "UTF-8")
								+ "&info=" + URLEncoder.encode(info.getText().toString(), "UTF-8")
								+ "&rectify_id=" + URLEncoder.encode(rectify_id, "UTF-8")
								+ "&staff_id=" + URLEncoder.encode(getData("id"), "UTF-8")
								+ "&company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8")
								+ "&img=" + URLEncoder.encode(img, "UTF-8");
						result = NetWork.req(url + "adddaycheck.php", para);
						if (alertFlag == 0)
							handler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs after success or failure, so the next submit starts with alertFlag
						// at 0.
						myDialog.dismiss();
						alertFlag = 0;
						reload = false;
					}
				}
			}.start();
		}
	}

	public void toback(View v) {
		this.finish();
	}

	private String getData(String key) {
		// Returns "" for a missing key, which is then sent as an empty field.
		return getSharedPreferences("user", MODE_PRIVATE).getString(key, "");
	}
}
