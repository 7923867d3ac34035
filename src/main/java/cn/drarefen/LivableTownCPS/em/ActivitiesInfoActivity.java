/*
 * Shows the detail screen for one published item. The window title is picked from the "type"
 * extra, and then a loading dialog appears. A worker thread POSTs the "id" extra and a stored
 * content id to getmsg.php and stores the response text in the shared result field. It then
 * signals the main-thread handler, which parses that text as JSON to fill the title, time and
 * optional department row, and points the WebView at getmsgcontent.php for the body. Pressing Back
 * on the dialog sets alertFlag, so the fetched result is never shown.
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

public class ActivitiesInfoActivity extends Activity {
	private static final  int requestCode=888;
	public TextView titleTV=null;
	public TextView create_timeTV=null;
	public WebView webView = null;
	public LinearLayout luser=null;
	public TextView project_nameTV=null;
	Dialog myDialog = null;
	/**
	 * Holds 0 while the load is awaited. The dialog's Back handler sets it to 1, and the worker
	 * thread then skips posting to the handler.
	 */
	int alertFlag=0;
	/**
	 * Response body written by the worker thread and read by the handler. An empty string means
	 * nothing was received, and the handler then shows nothing.
	 */
	String result = "";
	String serverUrl="";
	String id="";
	String trad_id="";
	String type="0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticeinfo);
		TextView title = (TextView)findViewById(R.id.title);
		// The intent must carry extras with a "type", or equals throws. A value outside "1" to "5"
		// keeps the layout's default title.
		type = this.getIntent().getExtras().getString("type");
		id = this.getIntent().getExtras().getString("id");
		if(type.equals("1")){
			title.setText("通知详情");
		}else	if(type.equals("2")){
			title.setText("资讯详情");
		}else	if(type.equals("3")){
			title.setText("政策详情");
		}else	if(type.equals("4")){
			title.setText("维修资金");
		}else	if(type.equals("5")){
			title.setText("房屋安全");
		}
		// Base URL to which the endpoint names are appended directly, with no separator added.
		serverUrl=(String) this.getResources().getText(R.string.urlgov);
		this.titleTV=(TextView)this.findViewById(R.id.titietext);
		titleTV.getPaint().setFakeBoldText(true);
		this.create_timeTV=(TextView)this.findViewById(R.id.create_time);
		this.luser=(LinearLayout)this.findViewById(R.id.luser);
		this.project_nameTV=(TextView)this.findViewById(R.id.project_name);
		this.webView = (WebView)this.findViewById(R.id.content);
		//设置WebView背景色为透明
		webView.setBackgroundColor(Color.TRANSPARENT);
		myDialog = new Dialog(this,R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// Returning false leaves the key event unconsumed, so the dialog's default Back
			// handling still runs after this dismiss.
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
					if(keyCode== KeyEvent.KEYCODE_BACK){
						myDialog.dismiss();
						alertFlag=1;
					} 
		 			return false;
			}
 		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		alertFlag=0;
		myDialog.show();
		new Thread(){
			public void run(){
				Looper.prepare();
				getNotice(id);
				// If the user closed the loading dialog with Back, alertFlag is 1 and the result
				// is dropped.
				if(alertFlag==0) handler.sendEmptyMessage(0);
			}
		}.start();
	}
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				if(!"".equals(result)){
				try {
					JSONObject jsonobj=new JSONObject(result);
					titleTV.setText(jsonobj.getString("title"));
					create_timeTV.setText(jsonobj.getString("jointime"));
					// The department row stays hidden unless the server sends a non-empty value
					// other than the text "null". A JSON null reads back through getString as that
					// four-letter string.
					if(!"".equals(jsonobj.getString("competent"))&&!"null".equals(jsonobj.getString("competent"))){
					project_nameTV.setText(jsonobj.getString("competent"));
					luser.setVisibility(View.VISIBLE);}
					webView.getSettings().setDefaultTextEncodingName("utf-8");
					// The body is loaded from a separate endpoint keyed by the same id rather than
					// taken from this JSON.
					webView.loadUrl(serverUrl+"getmsgcontent.php?id="+id);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ActivitiesInfoActivity.this, "信息获取失败!",Toast.LENGTH_SHORT).show();
				}				
				}
				break;
			}
		}
	};
	public void toback(View v){
		finish();
	}
	
	
	
	/**
	 * Runs on the worker thread and POSTs the form-encoded id field plus content_id from the "gov"
	 * preferences. On HTTP 200 it replaces result with the response lines, each trimmed and joined
	 * with no separator. On any other status or failure, result keeps its earlier value, and the
	 * finally block dismisses the loading dialog in every case.
	 */
	public void getNotice(String trad_id){
		URL url = null;
 		try {
 			url = new URL(serverUrl+"getmsg.php");
		} catch (MalformedURLException e1) {
			e1.printStackTrace(); 
		} 
		HttpURLConnection huc = null;
		DataOutputStream dos = null;
		BufferedReader br = null;
		InputStream in  = null;
		OutputStream os = null;
		InputStreamReader isr  = null;
		if(url != null){
		try {
			huc = (HttpURLConnection) url.openConnection();
			huc.setDoInput(true);
			huc.setDoOutput(true);
			huc.setConnectTimeout(30000);
			huc.setReadTimeout(30000);
			huc.setRequestMethod("POST");
			huc.setUseCaches(false);
			huc.setInstanceFollowRedirects(true);
			huc.connect();
			os = huc.getOutputStream();
			dos = new DataOutputStream(os);
			String para = "id=" + URLEncoder.encode(""+id,"UTF-8")+"&content_id=" + URLEncoder.encode(""+getData("content_id"),"UTF-8");
			System.out.println(url+"?"+para);
			dos.writeBytes(para);
			dos.flush();
			if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = huc.getInputStream();
				isr = new InputStreamReader(in,"UTF-8");
				br =  new BufferedReader(isr);
				result = "";
				String inputLine=""; 
				while (((inputLine = br.readLine()) != null)) { 
					result += inputLine.trim() ;
				} 
				if (result != null) {
					// A UTF-8 byte-order mark decodes to U+FEFF, and JSONObject would reject text
					// that starts with it.
					if (result.startsWith("\uFEFF")) {
						result = result.substring(1);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			myDialog.dismiss();
			try {
				if (dos != null)
				{
					dos.close();
				}
				if(os != null){
					os.close();
				}
				if (br != null) {
					br.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (in != null) {
					in.close();
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}
			huc.disconnect();
		}
		}
	}
	/**
	 * Reads a string from the private "gov" preferences and returns an empty string when the key
	 * is absent.
	 */
	private String getData(String key){
		return getSharedPreferences("gov",MODE_PRIVATE).getString(key, "");
	}
}
