/*
 * Shows one inspection record, chosen by the "id" intent extra, and lets the user submit a
 * rectification measure for it. initData() and agree() each send a request on a worker thread
 * while a modal dialog is shown, store the reply text in result and post what 0 or what 1 to
 * handler, which reads result on the UI thread. Case 0 fills the text views and loads the record's
 * image through the shared ImageLoader; tapping the image then opens PicDetail. Case 1 finishes
 * with result code 200 when the server reports success as "1". Pressing Back on the dialog sets
 * alertFlag, and a reply that comes back after that is not posted.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ProRJDetail extends Activity {
	String url = "";
	String id = "";
	TextView area;
	ImageView areapic;
	TextView create_time;
	TextView info;
	TextView user;
	TextView rectify_user;
	EditText measure;
	Dialog myDialog = null;
	int alertFlag = 0;
	String result = "";
	private boolean reload = false;
	String imgpath = null;
	Bitmap httpbitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prodetail);

		// 初始化 ImageLoader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// ImageLoader must be initialised before handler case 0 calls displayImage.
		ImageLoader.getInstance().init(config);
		url = (String) this.getResources().getText(R.string.url);
		// The screen needs an "id" extra; it is sent to both endpoints to identify the record.
		id = this.getIntent().getExtras().getString("id");
		area = (TextView) this.findViewById(R.id.area);
		info = (TextView) this.findViewById(R.id.info);
		areapic = (ImageView) this.findViewById(R.id.areapic);
		create_time = (TextView) this.findViewById(R.id.create_time);
		user = (TextView) this.findViewById(R.id.user);
		rectify_user = (TextView) this.findViewById(R.id.rectify_user);
		measure = (EditText) this.findViewById(R.id.measure);

		areapic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Taps do nothing until case 0 has built imgpath from the loaded record.
				if (imgpath != null && !imgpath.equals("")) {
					Intent intent = new Intent(ProRJDetail.this,
							PicDetail.class);
					intent.putExtra("image", Uri.parse(imgpath).toString());
					intent.putExtra("position", 0);
					// The thumbnail's screen coordinates and size are sent to PicDetail as extras.
					int[] location = new int[2];
					areapic.getLocationOnScreen(location);
					intent.putExtra("locationX", location[0]);
					intent.putExtra("locationY", location[1]);
					intent.putExtra("width", areapic.getWidth());
					intent.putExtra("height", areapic.getHeight());
					startActivity(intent);

					// Passing 0 for both animations turns off the default activity transition.
					ProRJDetail.this.overridePendingTransition(0, 0);
				}
			}
		});

		this.myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					// The worker thread reads this flag after its request and resets it in its
					// finally block.
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		initData();
	}

	/**
	 * @category 加载详情数据
	 */
	private void initData() {
		// result is cleared before the request; the handler treats an empty result as a failed
		// load.
		result = "";
		reload = true;
		myDialog.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					String para = "id="
							+ URLEncoder.encode(id, "UTF-8");
					result = NetWork.req(
							url + "getdaycheck.php", para);
					if (alertFlag == 0) {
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

	/**
	 * @category 提交整改措施
	 */
	public void agree(View view) {
		// Submission needs a non-empty measure; otherwise only a toast is shown and no request is
		// sent.
		if (measure.getText() != null && !measure.getText().toString().equals("")) {
			result = "";
			reload = true;
			myDialog.show();
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						// type is always sent as 1, together with the record id and the measure
						// text.
						String para = "id="
								+ URLEncoder.encode(id, "UTF-8")
								+ "&type="
								+ URLEncoder.encode("1", "UTF-8")
								+ "&measure="
								+ URLEncoder.encode(measure.getText().toString(), "UTF-8");
						result = NetWork.req(
								url + "updatedaycheck.php", para);
						if (alertFlag == 0) {
							handler.sendEmptyMessage(1);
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
		} else {
			Toast.makeText(ProRJDetail.this, "请填写整改措施", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @category 更新显示内容
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!"".equals(result)) {
					try {
						JSONObject jsonobj = new JSONObject(result);
						area.setText(jsonobj.getString("area"));
						info.setText(jsonobj.getString("info"));
						create_time.setText(jsonobj.getString("create_time"));
						user.setText(jsonobj.getString("user"));
						rectify_user.setText(jsonobj.getString("rectify_user"));
						String img = jsonobj.getString("img");
						// The image path is built from the base url plus a relative folder and the
						// file name in the record.
						imgpath = url + "../daycheckImg/" + img;
						ImageLoader.getInstance().displayImage(imgpath, areapic);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ProRJDetail.this, "信息获取失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				if (!"".equals(result)) {
					try {
						JSONObject jsonobj = new JSONObject(result);
						if (jsonobj.getString("success").equals("1")) {
							Toast.makeText(ProRJDetail.this, "信息提交成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							// Result code 200 is the value the list screen checks before
							// reloading.
							ProRJDetail.this.setResult(200, intent);
							ProRJDetail.this.finish();
						} else {
							Toast.makeText(ProRJDetail.this, "信息提交失败", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ProRJDetail.this, "信息提交失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				// Shows the bitmap that getHttpBitmap decoded before it sent what 2.
				areapic.setImageBitmap(httpbitmap);
				break;
			}
		}
	};

	/**
	 * @category 图片获取函数
	 * @param path
	 */
	public void getHttpBitmap(String path) {
		// Opens the URL, decodes the response stream into httpbitmap and posts what 2 so the
		// handler can show it.
		myDialog.show();
		URL myFileUrl = null;
		try {
			myFileUrl = new URL(path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			httpbitmap = BitmapFactory.decodeStream(is);
			is.close();
			handler.sendEmptyMessage(2);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			myDialog.dismiss();
		}

	}

	/**
	 * @category 从SharedPreferences中获取内容
	 * @param key
	 * @return
	 */
	private String getData(String key) {
		// Reads the "user" preferences and returns "" when the key is missing.
		SharedPreferences sharePreferences = this.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return sharePreferences.getString(key, "");
	}

	public void toback(View v) {
		this.finish();
	}

}
