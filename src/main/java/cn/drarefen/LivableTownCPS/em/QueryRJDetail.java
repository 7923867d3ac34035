/*
 * Shows the details of one record, looked up by an id passed in the launching intent. onCreate
 * sets up the shared image loader, binds the views, builds a loading dialog and calls initData.
 * initData posts the id to the server on a worker thread and signals the main-thread handler,
 * which parses the JSON reply into the views. The fields result, alertFlag and reload are shared
 * between the two threads. Tapping the image opens PicDetail with the image address and the
 * thumbnail's screen position and size.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.net.URLEncoder;

import org.json.JSONObject;

public class QueryRJDetail extends Activity {
	/**
	 * Base server address from a string resource; the request name and the image folder are
	 * appended to it.
	 */
	String url="";
	String id="";
	TextView area,info,create_time,user,rectify_user,receive_time,measure,rectify_time,notes,complete_time,status;
	ImageView areapic;
	Dialog myDialog =null;
	/**
	 * Set to 1 when the user dismisses the loading dialog with Back, so the worker thread drops
	 * the reply instead of posting it.
	 */
	int alertFlag = 0;
	/**
	 * Response body written by the worker thread and read by the handler; an empty string means no
	 * data arrived.
	 */
	String result="";
	private boolean reload=false;
	/**
	 * Stays null until details are parsed, so taps on the image before then do nothing.
	 */
	String imgpath=null;
	Bitmap httpbitmap=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.querydetail);
		// Disk cache files are named by MD5 and capped at 60, and the most recently queued image
		// loads first; the singleton is initialised on each onCreate.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);

		url = (String) this.getResources().getText(R.string.url);
		Bundle extras = getIntent().getExtras(); 
		// The launching intent must carry an "id" string extra; it is the only lookup key sent to
		// the server.
		id=extras.getString("id");
		area = (TextView) findViewById(R.id.area);
		info = (TextView) findViewById(R.id.info);
		areapic = (ImageView) findViewById(R.id.areapic);
		create_time = (TextView) findViewById(R.id.create_time);
		user = (TextView) findViewById(R.id.user);
		rectify_user = (TextView) findViewById(R.id.rectify_user);
		receive_time = (TextView) findViewById(R.id.receive_time);
		measure = (TextView) findViewById(R.id.measure);
		rectify_time = (TextView) findViewById(R.id.rectify_time);
		notes = (TextView) findViewById(R.id.notes);
		status = (TextView) findViewById(R.id.status);
		complete_time= (TextView) findViewById(R.id.complete_time);
		
		areapic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (imgpath!=null&&!imgpath.equals("")) {
					Intent intent = new Intent(QueryRJDetail.this, PicDetail.class);					
					intent.putExtra("image", 
		                    Uri.parse(imgpath).toString());
					intent.putExtra("position", 0);
					// 获得资源在屏幕上的位置及其长宽
					int[] location = new int[2];
					areapic.getLocationOnScreen(location);
					intent.putExtra("locationX", location[0]);
					intent.putExtra("locationY", location[1]);

					intent.putExtra("width", areapic.getWidth());
					intent.putExtra("height", areapic.getHeight());
					startActivity(intent);
					// 不要播放动画
					overridePendingTransition(0, 0);
				}
			}

		});
		myDialog = new Dialog(this, R.style.Transparent1);
		// Returning false leaves the Back key unconsumed after the dialog is dismissed and the
		// reply marked to be dropped.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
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
		initData();
	}  

	private void initData() {
		result="";
		reload = true;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					// The id is form-encoded, so an id of "a b" is sent as "id=a+b".
					String para="id=" + URLEncoder.encode(id, "UTF-8");
					result = NetWork.req(url + "getdaycheck.php", para);
					// Message 0 is skipped when the user cancelled, so the views are not filled
					// after Back.
					if (alertFlag == 0)
						handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Always runs, even on failure, so the dialog closes and alertFlag is reset;
					// otherwise the next load would also be dropped.
					myDialog.dismiss();
					alertFlag = 0;
					reload = false;
				}
			}
		}.start();
	}
	
	/**
	 * Created on the main thread as a field, so handleMessage runs on the UI thread and may touch
	 * views.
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
						receive_time.setText(jsonobj.getString("receive_time"));
						// org.json returns the text "null" for a JSON null, so that value is shown
						// as empty text.
						if (jsonobj.getString("measure")!=null&&!jsonobj.getString("measure").equals("null")) {
							measure.setText(jsonobj.getString("measure"));
						} else {
							measure.setText("");
						}
						
						if (jsonobj.getString("rectify_time")!=null&&!jsonobj.getString("rectify_time").equals("null")) {
							rectify_time.setText(jsonobj.getString("rectify_time"));
						} else {
							rectify_time.setText("");
						}
						String img = jsonobj.getString("img");
						// The image folder sits one level above the request path: a base ending
						// "api/" with img "a.jpg" gives "api/../daycheckImg/a.jpg".
						imgpath=url + "../daycheckImg/" + img;
						ImageLoader.getInstance().displayImage(url + "../daycheckImg/" + img,
								areapic);
						if (jsonobj.getString("notes")!=null&&!jsonobj.getString("notes").equals("null")) {
							notes.setText(jsonobj.getString("notes"));
						} else  {
							notes.setText("");
						}
						
						if (jsonobj.getString("complete_time")!=null&&!jsonobj.getString("complete_time").equals("null")) {
							complete_time.setText(jsonobj.getString("complete_time"));
						} else  {
							complete_time.setText("");
						}
						
						// Codes 1 to 4 map to fixed labels, and any other integer gets the
						// unknown-state label.
						if(jsonobj.getInt("status")==1){
							status.setText("[待整改]");
						}else if(jsonobj.getInt("status")==2){
							status.setText("[待验证]");
						}else if(jsonobj.getInt("status")==3){
							status.setText("[合格]");
						}else if(jsonobj.getInt("status")==4){
							status.setText("[不合格]");
						} else {
							status.setText("[未知状态]");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// An empty result covers both a failed request and an exception in the worker
					// thread.
					Toast.makeText(QueryRJDetail.this, "信息获取失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				if (!"".equals(result)) {
					try {
						JSONObject jsonobj = new JSONObject(result);
						// On "success" equal to "1", the activity returns result code 200 to its
						// caller and closes.
						if(jsonobj.getString("success").equals("1")){
							Toast.makeText(QueryRJDetail.this, "信息提交成功", Toast.LENGTH_SHORT).show();
							Intent intent=new Intent();
							QueryRJDetail.this.setResult(200,intent);
							QueryRJDetail.this.finish();
						}else{
							Toast.makeText(QueryRJDetail.this, "信息提交失败", Toast.LENGTH_SHORT).show();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(QueryRJDetail.this, "信息提交失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:

				// Shows whatever httpbitmap holds when message 2 is handled.
				areapic.setImageBitmap(httpbitmap);
				break;
			}
		}
	};
	private String getData(String key) {
		// Reads from the private "user" preferences and returns "" when the key is absent.
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		return sp.getString(key, ""); // 获得
	}
	/**
	 * Takes a View so a layout can bind it as a click handler, and closes this screen.
	 */
	public void toback(View v){
		this.finish();
	}
}
