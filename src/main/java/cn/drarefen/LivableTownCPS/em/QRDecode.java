/*
 * Drives a patrol check-in in two network steps that share the result field and are told apart by
 * the handler's message number. Showing captureDialog creates its preview surface, which opens the
 * camera in surfaceCreated. Each preview frame goes to zxing's QRCodeReader until one decodes; the
 * dialog is then dismissed, its dismiss listener closes the camera, and getPoint looks the code
 * up, with message 0 filling the point fields. submit then posts the point id and notes, and
 * message 1 shows the server's msg.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Patrol check-in: the camera preview reads a patrol point's QR code, the point is looked up on
 * the server, and the check-in is sent with the notes.
 */
public class QRDecode extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	TextView patrolid = null;
	TextView patrolname = null;
	TextView patrolposition = null;
	TextView patrol_staff = null;
	TextView dept = null;
	TextView patroltime = null;
	EditText patrolinfo = null;
	Dialog myDialog = null;
	Dialog captureDialog = null;
	/**
	 * Open camera or null; closeCamera checks for null, so calling it again does nothing.
	 */
	Camera camera = null;
	//获取后台地址
	String url = "";
	// 接收数据
	String result = "";
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An empty reply means NetWork.req failed or returned nothing; the fields then
				// keep whatever they showed before.
				if ("".equals(result)) {
					Toast.makeText(QRDecode.this, "无效的巡更点", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonobj = new JSONObject(result);
						// Needs id, pi_name, pname and position in the reply; a missing key throws
						// and leaves the fields set before it, and patroltime is stamped only when
						// all four are present.
						patrolid.setText(jsonobj.getString("id"));
						patrolname.setText(jsonobj.getString("pi_name"));
						patrolposition.setText(jsonobj.getString("pname") + " "
								+ jsonobj.getString("position"));
						// The shown time is the device clock at lookup; submit does not send it.
						patroltime.setText(new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 1:
				if ("".equals(result)) {
					Toast.makeText(QRDecode.this, "信息提交失败", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonobj = new JSONObject(result);
						// The server's msg is shown as it comes, whether it reports success or
						// not.
						Toast.makeText(QRDecode.this, jsonobj.getString("msg"),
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
		setContentView(R.layout.qr);
		url = (String) getResources().getText(R.string.url);
		patrolid = (TextView) findViewById(R.id.patrolid);
		patrolname = (TextView) findViewById(R.id.patrolname);
		patrolposition = (TextView) findViewById(R.id.patrolposition);
		patrol_staff = (TextView) findViewById(R.id.patrol_staff);
		dept = (TextView) findViewById(R.id.dept);
		patroltime = (TextView) findViewById(R.id.patroltime);
		patrolinfo = (EditText) findViewById(R.id.patrolinfo);
		patrol_staff.setText(getData("staff_name"));
		dept.setText(getData("deptname"));

		findViewById(R.id.btn_scan_barcode).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						captureDialog.show();
					}
				});
		findViewById(R.id.sub).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		// 扫描界面
		captureDialog = new Dialog(QRDecode.this,
				android.R.style.Theme_NoTitleBar_Fullscreen);
		// The surface callback is this activity, so the camera opens and closes with the preview
		// surface's life; dismissing the dialog for any reason still closes it through the dismiss
		// listener.
		captureDialog.setContentView(R.layout.capture);
		((SurfaceView) captureDialog.findViewById(R.id.preview_view))
				.getHolder().addCallback(this);
		captureDialog.findViewById(R.id.btn_cancel_scan).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						captureDialog.dismiss();
					}
				});
		captureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				closeCamera();
			}
		});

		myDialog = new Dialog(QRDecode.this, R.style.Transparent1);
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

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// Turns only the on-screen preview by 90 degrees; the frames handed to onPreviewFrame
			// keep the sensor orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			// Frames are delivered on the thread that opened the camera, here the main thread, so
			// decoding runs there.
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// A half-opened camera is released before the toast, so a later surfaceCreated can
			// open it afresh.
			closeCamera();
			Toast.makeText(QRDecode.this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	// 预览帧(NV21)中查找二维码，找不到时等下一帧
	public void onPreviewFrame(byte[] data, Camera cam) {
		try {
			// An NV21 frame starts with a width by height luminance plane, which is all
			// PlanarYUVLuminanceSource reads; the crop is the whole frame and false means no
			// mirroring.
			Camera.Size size = cam.getParameters().getPreviewSize();
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false);
			Result r = new QRCodeReader().decode(new BinaryBitmap(
					new HybridBinarizer(source)));
			// Dismissing first triggers closeCamera, which clears the preview callback so the
			// camera stops feeding frames before the lookup starts.
			captureDialog.dismiss();
			getPoint(r.getText());
		} catch (Exception e) {
			// 本帧没有可识别的二维码
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared, then the preview stopped and the camera released; setting
			// camera to null lets the next surfaceCreated open a new one.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void getPoint(final String code) {
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// The decoded text is sent as the point id, together with the company from
					// preferences.
					result = NetWork.req(url + "getpatrolpoint.php", "id="
							+ URLEncoder.encode(code, "UTF-8") + "&company_id="
							+ URLEncoder.encode(getData("company_id"), "UTF-8"));
					// Sent even for an empty reply, so the handler can report an invalid point.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myDialog.dismiss();
				}
			}
		}.start();
	}

	private void submit() {
		// patrolid only gets text from a successful lookup, so a check-in cannot be sent before a
		// code is scanned and found.
		if ("".equals(patrolid.getText().toString())) {
			Toast.makeText(QRDecode.this, "请先扫描巡更点二维码", Toast.LENGTH_SHORT).show();
			return;
		}
		myDialog.show();
		// 提交巡更签到
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					String content = "point_id="
							+ URLEncoder.encode(patrolid.getText().toString(), "UTF-8")
							+ "&staff_id=" + URLEncoder.encode(getData("id"), "UTF-8")
							+ "&company_id="
							+ URLEncoder.encode(getData("company_id"), "UTF-8")
							+ "&info="
							+ URLEncoder.encode(patrolinfo.getText().toString(), "UTF-8");
					result = NetWork.req(url + "addpatrol.php", content);
					// Message 1 selects the check-in branch of the handler, which reads the same
					// result field the lookup used.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myDialog.dismiss();
				}
			}
		}.start();
	}

	private String getData(String str) {
		SharedPreferences settings = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return settings.getString(str, "");
	}

	public void toback(View v) {
		finish();
	}
}
