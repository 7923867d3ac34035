/*
 * Shows one rule document. onCreate reads the id, shows a loading dialog and starts a thread that
 * calls getNotice. getNotice POSTs the id to getrules.php and stores the joined reply in result.
 * If back was not pressed meanwhile, the thread sends message 0, and the handler parses result
 * into the title, time and content. alertFlag is shared between the dialog's key listener and that
 * worker thread.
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

public class RulesInfoActivity extends Activity {

    private static final int requestCode = 888;

    public TextView titleTV = null;
    public TextView create_timeTV = null;
    public WebView webView = null;
    public LinearLayout luser = null;
    public TextView project_nameTV = null;

    Dialog myDialog = null;

    /**
     * Set to 1 by the back key and read once, after getNotice returns.
     */
    int alertFlag = 0; //提示信息选择 0:加载提示  1:无提示

    /**
     * Cleared only when the server answers HTTP 200. Otherwise it keeps its earlier value, which
     * starts as "".
     */
    String result = ""; //响应字符串
    String serverUrl = ""; //请求地址

    String id = "";
    String trad_id = "";

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // An empty result shows nothing and gives no toast. Only a parse failure gives
                    // one.
                    if (!"".equals(result)) {
                        try {
                            JSONObject jsonobj = new JSONObject(result);
                            titleTV.setText(jsonobj.getString("title"));
                            create_timeTV.setText(jsonobj.getString("jointime"));
                            // The project name comes from the stored "company_name" preference,
                            // not from the reply.
                            project_nameTV.setText(getData("company_name"));
                            luser.setVisibility(View.VISIBLE);

                            webView.getSettings().setDefaultTextEncodingName("utf-8");
                            webView.loadData(jsonobj.getString("content"), "text/html; charset=UTF-8", null);
                            // After the JSON content is loaded, the view is also pointed at
                            // getrulescontent.php with the raw id, for example id 7 gives base URL
                            // plus "getrulescontent.php?id=7".
                            webView.loadUrl(serverUrl + "getrulescontent.php?id=" + id);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(RulesInfoActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    //获取sharepreferences参数
    private String getData(String key) {
        return getSharedPreferences("user", MODE_PRIVATE).getString(key, "");
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rulesinfo);

        // The launching intent must carry an "id" string extra.
        id = getIntent().getExtras().getString("id");

        serverUrl = (String) getResources().getText(R.string.url);

        titleTV = (TextView) findViewById(R.id.titietext);
        titleTV.getPaint().setFakeBoldText(true);
        create_timeTV = (TextView) findViewById(R.id.create_time);
        luser = (LinearLayout) findViewById(R.id.luser);
        project_nameTV = (TextView) findViewById(R.id.project_name);

        webView = (WebView) findViewById(R.id.content);
        // A fully transparent background lets the layout behind show through the page.
        webView.setBackgroundColor(Color.parseColor("#00000000"));

        myDialog = new Dialog(RulesInfoActivity.this, R.style.Transparent1);

        //设置监听
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    myDialog.dismiss();
                    alertFlag = 1;
                }
                // Returning false lets the back key go on to its usual handling. The request
                // itself is not stopped, and the flag alone suppresses its result.
                return false;
            }
        });

        myDialog.setContentView(R.layout.dialog);

        myDialog.getWindow().setWindowAnimations(0);
        // Reset before the dialog is shown, so only a back press during this load can suppress the
        // result.
        alertFlag = 0;
        myDialog.show();

        new Thread() {
            public void run() {
                Looper.prepare();

                // Blocks until the request finishes. It runs here because Android rejects network
                // calls on the main thread.
                getNotice(id);

                // A back press during the request set alertFlag to 1, so the result is dropped.
                if (alertFlag == 0)
                    handler.sendEmptyMessage(0);

            }

        }.start();
    }

    public void toback(View v) {
        finish();
    }

    //获取规则内容
    public void getNotice(String id) {
        URL url = null;
        try {
            // If the base URL resource is malformed, url stays null, no request is made, and
            // result remains unchanged.
            url = new URL(serverUrl + "getrules.php");
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        if (url != null) {

            HttpURLConnection urlConn = null;
            OutputStream out = null;
            DataOutputStream dataStream = null;

            InputStream input = null;
            InputStreamReader inputReader = null;
            BufferedReader reader = null;

            try {
                //连接URL
                urlConn = (HttpURLConnection) url.openConnection();
                //设置URL的方式：DoInput、DoOutput
                urlConn.setDoInput(true);
                // Output must be enabled before connecting so that the POST body can be written.
                urlConn.setDoOutput(true);
                //设置超时
                urlConn.setConnectTimeout(30000);
                // Connecting and reading are each limited to 30 seconds before an exception ends
                // the request.
                urlConn.setReadTimeout(30000);
                //设置方式
                urlConn.setRequestMethod("POST");
                //不使用缓存
                urlConn.setUseCaches(false);
                urlConn.setInstanceFollowRedirects(true);
                //链接
                urlConn.connect();

                //向服务器发送post请求
                String para = "id=" + URLEncoder.encode(id + "", "UTF-8");
                // Prints the full request with its parameters to standard output.
                System.out.println(url+"?"+para);

                //获得输出流
                out = urlConn.getOutputStream();
                dataStream = new DataOutputStream(out);

                // writeBytes sends only the low byte of each char. The parameter is URL-encoded
                // and therefore ASCII, so nothing is lost.
                dataStream.writeBytes(para);
                //输出缓冲区
                dataStream.flush();

                //请求返回的状态
                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //请求返回的数据
                    input = urlConn.getInputStream();
                    inputReader = new InputStreamReader(input, "UTF-8");
                    reader = new BufferedReader(inputReader);
                    // Cleared only once the status is 200, so a failed status leaves the previous
                    // reply in place.
                    result = "";
                    String inputLine = null;

                    while (((inputLine = reader.readLine()) != null)) {
                        // Each line is trimmed and joined with no separator, so a reply spread
                        // over lines "{" / "  \"a\":1" / "}" becomes {"a":1}. Spacing at the start
                        // or end of lines inside the content is lost as well.
                        result += inputLine.trim();
                    }
                    //去掉其中的bom
                    if (result != null && result.startsWith("\ufeff")) {
                        // A leading U+FEFF byte-order mark would make JSONObject reject the reply,
                        // so it is dropped.
                        result = result.substring(1);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The dialog is closed here, whether the request succeeded, failed or threw.
                myDialog.dismiss();
                //关闭流
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    if (inputReader != null) {
                        inputReader.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                urlConn.disconnect();
            }
        }
    }
}
