/*
 * Shows the splash layout and, after a two-second delay, opens MainActivity or LoginActivity. When
 * the stored "autologin" flag is "1", it re-logs in on a worker thread by posting the saved phone
 * and clientpwd to the server's login.php. The worker stores the raw reply in result and signals
 * the UI-thread handler, which parses it. On success the handler saves the staff record to the
 * "user" preferences and opens MainActivity; otherwise it opens LoginActivity. A network failure
 * shows a dialog whose button ends the process.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

public class Splash extends Activity {

	// 延迟2秒
	private final int SPLASH_DISPLAY_LENGTH = 2000;
	/**
	 * Raw reply body: login writes it on the worker thread and handler case 0 reads it on the UI
	 * thread.
	 */
	String result = "";
	/**
	 * Base address from R.string.url; "login.php" is appended directly, so the resource must
	 * already end with the path separator.
	 */
	String url = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		url = (String) getResources().getText(R.string.url);
		// Only the exact string "1" triggers auto-login; a missing key reads as "", so a first
		// launch takes case 2 and goes to the login screen.
		if ("1".equals(getData("autologin")))
			toLogin();
		else
			handler.sendEmptyMessage(2);
	}

	/**
	 * Built when the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread; 0 parses the login reply, 1 and 2 open LoginActivity after the delay, and 6 reports
	 * a network error.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					// The success flag is compared as text, so a reply such as
					// {"success":"1","staff":{...}} opens MainActivity and anything else opens
					// LoginActivity.
					JSONObject jsonobj = new JSONObject(result);
					String success = jsonobj.getString("success");
					if ("1".equals(success)) {
						// Each field is copied into the "user" preferences; a missing key throws,
						// so the fields before it stay saved and no navigation is scheduled.
						JSONObject staff = jsonobj.getJSONObject("staff");
						saveData("id", staff.getString("id"));
						saveData("staff_empid", staff.getString("staff_empid"));
						saveData("staff_name", staff.getString("staff_name"));
						// The phone and clientpwd saved here are what toLogin sends on the next
						// auto-login.
						saveData("clientpwd", staff.getString("clientpwd"));
						saveData("phone", staff.getString("phone"));
						saveData("dept", staff.getString("dept"));
						saveData("deptname", staff.getString("deptname"));
						saveData("company_id", staff.getString("company_id"));
						saveData("company_name",
								staff.getString("company_name"));
						saveData("permissions", staff.getString("permissions"));
						saveData("img", staff.getString("img"));
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent mainIntent = new Intent(Splash.this,
										MainActivity.class);
								Splash.this.startActivity(mainIntent);
								Splash.this.finish();
							}
						}, SPLASH_DISPLAY_LENGTH);
					} else {
						result = "";
						Toast.makeText(Splash.this, "帐号或密码错误",
								Toast.LENGTH_SHORT).show();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent mainIntent = new Intent(Splash.this,
										LoginActivity.class);
								Splash.this.startActivity(mainIntent);
								Splash.this.finish();
							}
						}, SPLASH_DISPLAY_LENGTH);
					}
				} catch (Exception e) {
					// A parse failure, such as an empty or non-JSON result, is only printed, and
					// no screen change is scheduled.
					e.printStackTrace();
				}
				break;
			case 1:
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent mainIntent = new Intent(Splash.this,
								LoginActivity.class);
						Splash.this.startActivity(mainIntent);
						Splash.this.finish();
					}
				}, SPLASH_DISPLAY_LENGTH);
				break;
			case 2:
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent mainIntent = new Intent(Splash.this,
								LoginActivity.class);
						Splash.this.startActivity(mainIntent);
						Splash.this.finish();
					}
				}, SPLASH_DISPLAY_LENGTH);
				break;
			case 6:
				// The dialog cannot be cancelled, so its button, which calls System.exit(0), is
				// the only way out.
				new AlertDialog.Builder(Splash.this).setTitle("提示")
						.setMessage("网络异常！").setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									System.exit(0);
								} catch (Exception e) {
								}
							}
						}).show();
				break;
			}

		}
	};

	/**
	 * Writes one string into the "user" preferences; commit() writes synchronously, so getData
	 * sees the value at once.
	 */
	private void saveData(String key, String data) {
		SharedPreferences gamePreferences = Splash.this.getSharedPreferences(
				"user",
				android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = gamePreferences.edit();
		editor.putString(key, data);
		editor.commit();
	}

	private String getData(String key) {
		SharedPreferences gamePreferences = Splash.this.getSharedPreferences(
				"user",
				android.content.Context.MODE_PRIVATE);
		// Unset keys come back as "", so the values passed to URLEncoder here are never null.
		return gamePreferences.getString(key, "");
	}

	/**
	 * Runs login off the main thread and then sends message 0 whatever login did, so a failed
	 * request can be followed by both 6 and 0.
	 */
	public void toLogin() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				login(getData("phone"), getData("clientpwd"));
				System.out.println("debug:" + getData("phone"));
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/*
	 * 请求登录
	 */
	protected void login(String username, String pwd) {
		URL loginUrl = null;
		try {
			loginUrl = new URL(url + "login.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection conn = null;
		OutputStream os = null;
		DataOutputStream dop = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader in = null;
		if (url == null)
			return;
		try {
			conn = (HttpURLConnection) loginUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Connect and read each time out after 30 seconds; a timeout throws and is reported
			// below as message 6.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.connect();
			os = conn.getOutputStream();
			dop = new DataOutputStream(os);
			// The form body has each value URL-encoded in UTF-8; push ids and project_id come from
			// preferences and are "" when unset. For example, "a b" becomes "a+b", so the text is
			// plain ASCII and writeBytes loses nothing.
			String para = "username=" + URLEncoder.encode(username, "UTF-8")
					+ "&userid="
					+ URLEncoder.encode(getData("push_userId"), "UTF-8")
					+ "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
					+ "&channelid="
					+ URLEncoder.encode(getData("push_channelId"), "UTF-8")
					+ "&project_id="
					+ URLEncoder.encode(getData("project_id"), "UTF-8");
			System.out.println(url + "login.php");
			dop.writeBytes(para);
			dop.flush();
			// Any status other than 200 sends message 6 and leaves result as it was.
			int rc = conn.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK) {
				handler.sendEmptyMessage(6);
				return;
			} else {
				is = conn.getInputStream();
				isr = new InputStreamReader(is, "UTF-8");
				in = new BufferedReader(isr);
				result = "";
				String inputLine;
				// Lines are trimmed and joined with no separator, so a multi-line JSON reply still
				// parses as one string.
				while ((inputLine = in.readLine()) != null) {
					result += inputLine.trim();
				}
				// 去掉 UTF-8 BOM
				if (result != null && result.startsWith("\uFEFF"))
					result = result.substring(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(6);
			return;
		} finally {
			// Streams are closed whether or not the request succeeded; disconnect then releases
			// the connection.
			try {
				if (dop != null) {
					dop.close();
				}
				if (os != null) {
					os.close();
				}
				if (in != null) {
					in.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			conn.disconnect();
		}
	}

}
