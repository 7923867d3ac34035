/*
 * An Android screen that fetches patrol statistics records by POSTing the stored company id and a
 * search text to a server, then shows each record's pi_name, pname and num fields in a
 * pull-to-refresh list. onCreate reads the base URL and wires the views, then initData shows a
 * modal loading dialog and starts a worker thread that runs getList. getList leaves the raw
 * response text in the shared result field. The worker then sends message 0 to the main-thread
 * handler, which parses result, appends its entries to list and redraws through the adapter.
 * Pull-to-refresh and the query button both clear list before calling initData again.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;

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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatrolStatisticsList extends Activity {

	private MyAdapter adapter = null; // 自定义的适配器
	String url = "";
	Dialog myDialog = null;
	private int totalCount = 0;
	private int page = 1;
	private int pageSize = 0;
	private int lastVisibleIndex = 0;
	private boolean reload = false;
	private View moreView;// 定义视图
	private ProgressBar pg;
	PullToRefreshListView pullListView = null;
	ListView lv = null;
	/**
	 * Set to 1 when the loading dialog is closed with the back key; the worker posts its result
	 * message only while this is 0, and getList sets it back to 0 in its finally block.
	 */
	int alertFlag = 0;
	int id = 0;
	EditText condition = null;
	/**
	 * Search text sent as the condition parameter; it is empty until query runs, and later pull
	 * refreshes reuse the last queried text.
	 */
	String str_condition = "";
	int oid = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patrolstatisticslist);
		
		condition = (EditText)findViewById(R.id.condition);
		// Used as a prefix: getList appends the endpoint file name directly to this string.
		url = (String) this.getResources().getText(R.string.url);
		InitView();
		initData();
	}

	private void InitView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.my_list);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The handler appends to list rather than replacing it, so the list is cleared
				// here; without this a refresh would show every row twice.
				page = 1;
				list.clear();
				lv.setSelection(0); // 重新加载后定位到首行
				initData();
			}
		});
		lv = pullListView.getRefreshableView();

		// 底部加载视图
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE); // 默认隐藏

		// 生成自定义的适配器
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);

		// Blocking loading indicator, shown by initData and dismissed in getList's finally block
		// whether the request succeeds or fails.
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				// Returning false lets the dialog's default key handling run as well.
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}

	private void initData() {
		// If the request fails or the server answers with a status other than 200, result stays
		// empty, and the handler's JSON parse throws and is caught, so no rows are added.
		result = "";
		myDialog.show();
		new Thread() {
			public void run() {
				// Looper.prepare lets this worker thread own a Looper; it is not looped, and the
				// results reach the UI through the handler, which belongs to the main thread.
				Looper.prepare();
				getList(page);
				if (alertFlag == 0) {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	public void query(View view) {

		str_condition = condition.getText().toString();
		page = 1;
		list.clear();
		lv.setSelection(0); // 重新加载后定位到首行
		initData();

	}

	List<JSONObject> list = new ArrayList<JSONObject>();
	String result = "";
	/**
	 * Created during activity construction on the main thread, so handleMessage runs where list
	 * and the adapter may be touched safely.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					System.out.println("result==" + result);
					JSONObject jsonobj = new JSONObject(result);

					// Example: {"result":""} adds nothing, and {"result":[{...},{...}]} appends
					// two rows; a response without a result key throws and is caught.
					if (!"".equals(jsonobj.getString("result"))) {

						JSONArray jsonarray = jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {
							list.add(jsonarray.getJSONObject(i));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even after a parse failure, so the pull indicator stops on every message 0.
				pullListView.onRefreshComplete();
				adapter.notifyDataSetChanged();
				break;

			// Same parsing as case 0, but the pull-to-refresh indicator is not completed, and the
			// redraw only happens if parsing succeeded.
			case 1:
				try {
					System.out.println("result==" + result);
					JSONObject jsonobj = new JSONObject(result);
					if (!"".equals(jsonobj.getString("result"))) {

						JSONArray jsonarray = jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {
							list.add(jsonarray.getJSONObject(i));
						}
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}

		}

	};

	// 自定义的适配器
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * The row count comes straight from the shared list, so every change to list must be
		 * followed by notifyDataSetChanged on the main thread.
		 */
		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Inflate and look up the three TextViews only for a new row; recycled rows get them
			// back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.patrolstatisticslist_item, null);
				holder.pi_name = (TextView) convertView
						.findViewById(R.id.pi_name);
				holder.pname = (TextView) convertView.findViewById(R.id.pname);

				holder.num = (TextView) convertView.findViewById(R.id.num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// A missing key throws and skips the remaining setText calls, so those TextViews
				// keep the text from whatever row the view last showed.
				JSONObject statistic = list.get(position);
				holder.pi_name.setText(statistic.getString("pi_name"));
				holder.pname.setText(statistic.getString("pname"));
				holder.num.setText(statistic.getString("num"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						JSONObject statistic = list.get(position);

						adapter.notifyDataSetChanged();

					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			});
			return convertView;
		}
	}

	public final class ViewHolder {

		public TextView num;
		public TextView pi_name;
		public TextView pname;

	}

	/**
	 * Runs on the worker thread and blocks. It sends a form-encoded POST with 30-second timeouts,
	 * then joins the trimmed response lines into result with no separator.
	 */
	@SuppressWarnings("resource")
	protected void getList(int temppage) {
		reload = true;

		URL listUrl = null;
		try {
			listUrl = new URL(url + "getpatrolstaticlist.php");
		} catch (MalformedURLException e) {

			e.printStackTrace();
		}
		HttpURLConnection urlConn = null;
		OutputStream out = null;
		DataOutputStream data = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		if (url != null) {
			try {
				urlConn = (HttpURLConnection) listUrl.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30 * 1000); // 设置超时间
				urlConn.setReadTimeout(30 * 1000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();

				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				// getData returns "" for an absent key, so company_id is then sent empty.
				// URLEncoder turns a condition of "a b" into "a+b".
				String para = "company_id="
						+ URLEncoder.encode(getData("company_id"), "UTF-8")
						+ "&condition="
						+ URLEncoder.encode(str_condition, "UTF-8");
				System.out.println(listUrl + "?" + para);
				// writeBytes keeps only the low byte of each char; para is URL-encoded and
				// therefore ASCII.
				data.writeBytes(para);
				data.flush();
				// 判断服务器请求是否成功
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8"); // utf-8
					reader = new BufferedReader(inputReader);
					result = "";
					String inputLine = "";
					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}
					if (result != null) {
						// A leading byte-order mark would make the JSON parse in the handler fail,
						// so it is dropped.
						if (result.startsWith("\uFEFF")) {
							result = result.substring(1);
						}
					}
				}
			} catch (Exception e1) {

				e1.printStackTrace();
			} finally {
				// Dismissing here, on the worker, closes the dialog even when an exception
				// occurred; alertFlag is reset before initData checks it.
				myDialog.dismiss();
				alertFlag = 0;
				try {
					reload = false;
					if (data != null) {
						data.close();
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

	// 往SharePreference中存值
	private void saveData(String key, String value) {
		// Writes to the private "user" preferences file that getData reads from.
		SharedPreferences gamePreferences = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = gamePreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	// 取出相应key的值
	private String getData(String key) {
		SharedPreferences sharedPreferences = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// Defaults to an empty string when the key was never stored.
		return sharedPreferences.getString(key, "");
	}



	/**
	 * Takes the clicked View, as a click handler does, and closes this screen.
	 */
	public void toback(View v) {
		finish();
	}
}
