/*
 * Runs an Android login screen: it checks that the phone number has 11 characters and the password
 * 6, shows a transparent dialog, and posts the credentials with two stored push ids to the
 * server's login.php on a worker thread. When the worker finishes, it sends message 0 to a Handler
 * that parses the JSON reply on the main thread. On success the Handler saves the staff fields in
 * the "user" preferences and opens MainActivity; otherwise it shows a toast. The worker writes the
 * shared result field and the Handler reads it, and the dialog's back key can drop a pending reply
 * through alertFlag.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

public class LoginActivity extends Activity {
	Dialog myDialog;
	ImageView usernameimg,pwdimg; 
	/**
	 * Raw reply body, cleared before each request and filled only on HTTP 200, so an empty or
	 * non-JSON body makes the Handler's parse throw and show the failure toast.
	 */
	String result;
	private String url = "";
	/**
	 * Starts true and is flipped by autologin(View); after a successful login it is stored as "1"
	 * or "0" under the key autologin.
	 */
	boolean autologin = true;
	ImageView autoimg = null;
	
	EditText username = null;
	EditText pwd = null;
	
	int alertFlag=0;

	TextView version = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// The resource is used as a plain prefix for "login.php", so any path separator must
		// already be part of its value.
		url = (String) getResources().getText(R.string.url);
		username = (EditText) findViewById(R.id.username);
		pwd = (EditText) findViewById(R.id.pwd);

		autoimg = (ImageView) findViewById(R.id.autoimg);
		
		usernameimg = (ImageView) findViewById(R.id.usernameimg);
		pwdimg = (ImageView) findViewById(R.id.pwdimg);
		version = (TextView) findViewById(R.id.version);
		
		version.setText("Ver "+getAppVersionName(LoginActivity.this));
		
		username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					usernameimg.setImageResource(R.drawable.login_user_focus);
					
				}else{
					usernameimg.setImageResource(R.drawable.login_user);
				}
			}
		});
		
		pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					pwdimg.setImageResource(R.drawable.login_password_focus);
					
				}else{
					pwdimg.setImageResource(R.drawable.login_password);
				}
			}
		});

		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Besides dismissing, this sets alertFlag so the running request's reply is
				// ignored; returning false leaves the key unconsumed for the dialog's own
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
	}
	
	public String getAppVersionName(Context context) {  
	    String versionName = "";  
	    try {  
	        // ---get the package info---  
	        PackageManager pm = context.getPackageManager();  
	        // The lookup uses a fixed package name; if it throws, the stack trace is printed and
	        // "" is returned, so the label reads "Ver ".
	        PackageInfo pi = pm.getPackageInfo("cn.drarefen.LivableTownCPS.em", 0);
	        versionName = pi.versionName;  
	        if (versionName == null || versionName.length() <= 0) {  
	            return "";  
	        }  
	    } catch (Exception e) {  
	        e.printStackTrace();
	    }  
	    return versionName;  
	} 
	
	
	

	/**
	 * Created during construction on the main thread, so the no-argument Handler binds to the main
	 * looper and may touch views and start activities; only message 0 is handled.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					JSONObject jsonobj = new JSONObject(result);

					if ("1".equals(jsonobj.getString("success"))) {
						JSONObject staff = jsonobj.getJSONObject("staff");

						// getString throws on a missing key, so saving stops partway and the catch
						// shows the failure toast; fields already committed stay stored.
						saveData("id", staff.getString("id"));
						saveData("staff_empid", staff.getString("staff_empid"));
						saveData("staff_name", staff.getString("staff_name"));
						saveData("clientpwd", staff.getString("clientpwd"));
						saveData("phone", staff.getString("phone"));
						saveData("dept", staff.getString("dept"));
						saveData("deptname", staff.getString("deptname"));
						saveData("company_id", staff.getString("company_id"));
						saveData("company_name", staff.getString("company_name"));
						saveData("permissions", staff.getString("permissions"));
						saveData("img", staff.getString("img"));

						if (autologin) {
							saveData("autologin", "1");
						} else {
							saveData("autologin", "0");
						}

						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						// Finishing removes the login screen, so back from MainActivity does not
						// return here.
						finish();

					} else {

						result = "";

						Toast.makeText(LoginActivity.this,
								jsonobj.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
					.show();
				}
				break;
			}

		}
	};

	/**
	 * Each call opens the "user" file and commits synchronously, so one successful login writes a
	 * dozen separate times.
	 */
	private void saveData(String key, String value) {
		SharedPreferences gamePreferences = getSharedPreferences("user",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = gamePreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void toLogin(View v) {
		// Only lengths are checked, so any 11 characters pass, digits or not.
		if (username.getText().toString().length() != 11) {
			Toast.makeText(this, "请填写11位手机号码", Toast.LENGTH_SHORT).show();

		} else if (pwd.getText().toString().length() != 6) {
			Toast.makeText(this, "请填写6位登录密码", Toast.LENGTH_SHORT).show();
		} else {
			result = "";
			alertFlag = 0;

			myDialog.show();

			new Thread() {
				@Override
				public void run() {
					Looper.prepare();

					login(username.getText().toString(), pwd.getText()
							.toString());

					// Message 0 is sent only while alertFlag is 0. The dialog's back key sets it
					// to 1, and toLogin resets it to 0 when the next request starts.
					if(alertFlag==0){
					handler.sendEmptyMessage(0);
					}
				}

			}.start();

		}
	}

	public void autologin(View v) {
		if (autologin) {
			autologin = false;
			autoimg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.account_merge_backup_unchecked));
		} else {
			autologin = true;
			autoimg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.account_merge_backup_checked));
		}
	}

	private String getData(String key) {
		SharedPreferences sp = getSharedPreferences("user",
				Activity.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	/**
	 * Blocks on network I/O and must run off the main thread; toLogin calls it from its worker
	 * before it posts message 0.
	 */
	protected void login(String login_username, String login_pwd) {
		URL loginUrl = null;
		try {
			loginUrl = new URL(url + "login.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection conn = null;
		BufferedReader reader = null;
		InputStreamReader in = null;
		InputStream is = null;
		OutputStream os = null;
		DataOutputStream dos = null;

		// This test looks at url, not at loginUrl.
		if (url == null)
			return;

		try {
			conn = (HttpURLConnection) loginUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.connect();

			os = conn.getOutputStream();
			dos = new DataOutputStream(os);

			// The body is form-encoded with each value UTF-8 escaped, e.g. a password "ab cd" is
			// sent as "ab+cd"; a push id that was never stored is sent empty, since getData
			// defaults to "".
			String request = "username="
					+ URLEncoder.encode(login_username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(login_pwd, "UTF-8") + "&userid="
					+ URLEncoder.encode(getData("push_userId"), "UTF-8")
					+ "&channelid="
					+ URLEncoder.encode(getData("push_channelId"), "UTF-8");
			System.out.println(url + "login.php");

			// writeBytes keeps only the low byte of each char, which is lossless here because URL
			// encoding leaves only ASCII characters.
			dos.writeBytes(request);
			dos.flush();

			int rescode = conn.getResponseCode();
			if (rescode == HttpURLConnection.HTTP_OK) {
				// 返回结果保存到result
				is = conn.getInputStream();
				in = new InputStreamReader(is, "UTF-8");
				reader = new BufferedReader(in);

				result = "";
				String tmp = "";
				// Lines are trimmed and joined with no separator, so a reply spread over the lines
				// "{", "  \"success\":\"1\"" and "}" becomes {"success":"1"}; a leading U+FEFF is
				// then stripped because JSONObject cannot parse it.
				while ((tmp = reader.readLine()) != null) {
					result += tmp.trim();
				}

				// 解决无法解析json的问题("\ufeff")
				if (result != null && result.startsWith("\ufeff")) {
					result = result.substring(1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The dialog is dismissed in every outcome, including errors and non-200 replies,
			// before the worker decides whether to post message 0.
			myDialog.dismiss();
			try {

				if (dos != null)
					dos.close();

				if (os != null)
					os.close();

				if (reader != null)
					reader.close();
				if (in != null)
					in.close();

				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			conn.disconnect();

		}

	}

}
