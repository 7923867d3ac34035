/*
 * Shows one notice. onCreate reads the notice id from the launching intent, shows a waiting dialog
 * and starts a worker thread that calls getNotice. getNotice posts the id to getnotice.php and
 * leaves the raw JSON reply in the shared field result. The worker then sends message 0 to
 * handler, which runs on the main thread and fills the title, send time, optional company row and
 * the WebView. alertFlag links the dialog and the worker: pressing Back on the dialog sets it to
 * 1, so the reply is not shown.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class NoticeInfoActivity extends Activity {
	private static final int requestCode = 888;
	public TextView titleTV = null;
	public TextView create_timeTV = null;
	public WebView webView = null;
	public LinearLayout luser = null;
	public TextView project_nameTV = null;
	Dialog myDialog = null;
	/**
	 * 0 while the notice is loading and 1 once Back has closed the waiting dialog; the worker
	 * thread reads it before posting its message.
	 */
	int alertFlag = 0;
	// 接收数据
	String result = "";
	/**
	 * Base address read from R.string.url in onCreate; script names such as getnotice.php are
	 * appended directly, with no separator added.
	 */
	String serverUrl = "";
	String id = "";
	String trad_id = "";
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An empty result means the request failed or did not return HTTP 200, so nothing
				// is filled in and no toast appears.
				if (!"".equals(result)) {
					try {
						// A malformed reply or a missing key throws here or in a getString call
						// and ends in the failure toast.
						JSONObject jsonobj = new JSONObject(result);
						titleTV.setText(jsonobj.getString("notice_title"));
						create_timeTV.setText(jsonobj
								.getString("send_time"));
						// getString returns the text "null" for a JSON null, so the company row is
						// made visible only for a real, non-empty name.
						if ( !"".equals(jsonobj.getString("company_name")) && !"null".equals(jsonobj.getString("company_name"))) {
							project_nameTV.setText(jsonobj.getString("company_name"));
							luser.setVisibility(View.VISIBLE);
						}
						
						webView.getSettings().setDefaultTextEncodingName(
								"utf-8");
						webView.loadData(
								jsonobj.getString("notice_content"),
								"text/html; charset=UTF-8", null);
						webView.loadUrl(serverUrl+"getnoticecontent.php?id="+id);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(NoticeInfoActivity.this, "信息获取失败!", Toast.LENGTH_SHORT)
						.show();
					}
				}

				break;
			}
		}
	};
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.noticeinfo);
		// The id extra is sent to the server as notice_id and is also put into the content URL.
		id = getIntent().getExtras().getString("id");
		serverUrl = (String) getResources().getText(R.string.url);
		titleTV = (TextView) findViewById(R.id.titietext);
		titleTV.getPaint().setFakeBoldText(true);
		create_timeTV = (TextView) findViewById(R.id.create_time);
		luser = (LinearLayout) findViewById(R.id.luser);
		project_nameTV = (TextView) findViewById(R.id.project_name);
		webView = (WebView) findViewById(R.id.content);
		webView.setBackgroundColor(Color.TRANSPARENT);

		myDialog = new Dialog(NoticeInfoActivity.this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back only closes the dialog and raises alertFlag; the request keeps running, but
				// its reply is then not displayed. Returning false leaves the key to default
				// handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		alertFlag = 0;
		myDialog.show();

		new Thread() {
			public void run() {
				// Looper.prepare lets a Handler or Toast be created on this worker thread; the UI
				// updates themselves go through the handler, which belongs to the main thread.
				Looper.prepare();

				getNotice(id);

				// Skipped when the dialog was closed with Back during the request.
				if (alertFlag == 0) {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	public void toback(View v) {
		finish();
	}

	public void getNotice(String id) {
		URL url = null;
		// construct the URL
		try {
			// If the URL is malformed, url stays null, no request is made and result keeps its
			// previous value.
			url = new URL(serverUrl + "getnotice.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// request and response
		HttpURLConnection urlConn = null;
		OutputStream out = null;
		DataOutputStream dos = null;
		InputStream in = null;
		InputStreamReader in_reader = null;
		BufferedReader buffer_reader = null;
		if (url != null) {
			try {
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();

				out = urlConn.getOutputStream();
				dos = new DataOutputStream(out);
				String content = "";
				String ke = "notice_id"; // 主键
				// The body is a single form field; for example, id 42 gives notice_id=42.
				content = content
						+ ke
						+ "="
						+ URLEncoder
								.encode(id + "", "UTF-8");
				System.out.println(url + "?" + content);
				dos.writeBytes(content);
				dos.flush();

				// --deal urlConn request
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					in = urlConn.getInputStream();
					in_reader = new InputStreamReader(in, "UTF-8");
					buffer_reader = new BufferedReader(in_reader);
					result = "";
					String inputLine = null;

					// Each line is trimmed and the lines are joined with no separator, so the
					// reply becomes one string and its line breaks are lost.
					while (((inputLine = buffer_reader.readLine()) != null)) {
						result += inputLine.trim();
					}
					// strip a leading byte order mark
					if (result != null && result.startsWith("\ufeff")) {
						result = result.substring(1);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The waiting dialog is closed whether the request succeeded or failed.
				myDialog.dismiss();
				try {
					if (dos != null) {
						dos.close();
					}
					if (out != null) {
						out.close();
					}
					if (buffer_reader != null) {
						buffer_reader.close();
					}
					if (in_reader != null) {
						in_reader.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				urlConn.disconnect();
			}
		}
	}
}
