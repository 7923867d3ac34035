/*
 * Shows a paged list of notices fetched from a server, with pull-to-refresh, loading of the next
 * page when scrolling stops at the footer, tap to open a notice and swipe to reveal a delete
 * button. initData and onScrollStateChanged start worker threads that call getList. getList POSTs
 * the stored user id, company id and a page number, and returns the response text. The worker
 * passes that text to handler, which parses it, appends rows to list and calls check to update the
 * footer spinner and list visibility. The fields list, totalCount, page, reload and loads are
 * shared by these paths. Row actions call updateNoticeflag or delNotice on their own threads.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stay.pull.lib.PullToRefreshBase.OnRefreshListener;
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

/**
 * The activity is its own scroll listener, so it can track the last visible row and ask for the
 * next page when scrolling stops at the footer.
 */
public class NoticeListActivity extends Activity implements OnScrollListener{

	private MyAdapter adapter = null;
	String url = "";
	Dialog myDialog = null;
	
	/**
	 * totalCount holds the server's countnum, the number of notices across all pages, and is
	 * compared with list.size() to decide whether more pages remain.
	 */
	private int totalCount = 0;
	/**
	 * page is the page number the server last reported back, and load-more requests page + 1.
	 */
	private int page = 1;
	/**
	 * loads counts initData calls, and load-more messages carry the value it had when they
	 * started.
	 */
	private int loads = 0;
	private int pageSize = 0;
	
	private int lastVisibleIndex = 0;// 最后显示的条目的索引
	/**
	 * reload is true while getList runs, and is also set before a load-more thread starts, so a
	 * second load-more is not started meanwhile.
	 */
	private boolean reload = false;
	private View moreView;
	private ProgressBar pg;
	private float downX,upX;
	/**
	 * curDel_btn is the delete button currently revealed, and the next press on any row hides it.
	 */
	private Button curDel_btn;
	 
	PullToRefreshListView pullListView = null;
	ListView lv = null;

	int alertFlag = 0;
	int id = 0;

	/**
	 * Holds one JSONObject per notice in server order across all loaded pages; the adapter reads
	 * it directly by position.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();

	/**
	 * Sets the footer spinner from list and totalCount, then redraws. Example: totalCount 25 with
	 * 10 rows loaded shows it, and 25 of 25 hides it. With an empty list neither branch runs, so
	 * the spinner keeps its state.
	 */
	public void check(){
		if(list.size()==totalCount && totalCount!=0)
		{
			try{
				pg.setVisibility(View.GONE);
			}catch(Exception e){
				
			}
		}else if(list.size()!=totalCount && list.size()!=0){
			pg.setVisibility(View.VISIBLE);
		}
		
		adapter.notifyDataSetChanged();
		showListIfAny();
	}
	
	/**
	 * Hides the whole list view, footer included, when there are no rows.
	 */
	public void showListIfAny(){
		if (list.size() > 0) {
			lv.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.GONE);
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.noticelist);

		// url is the base address, and each request appends an endpoint name to it, such as
		// "getnoticelist.php".
		url = (String) this.getResources().getText(R.string.url);

		// InitView has to run first, because initData shows myDialog and the handler uses adapter,
		// pg and pullListView, which are all created there.
		InitView();
		initData();

	}

	private void InitView() {

		pullListView = (PullToRefreshListView) this.findViewById(R.id.my_list);
		pullListView.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				// Refresh goes back to page 1 and empties list before reloading, so the first page
				// replaces the old rows instead of being appended after them.
				page = 1;
				list.clear();
				lv.setSelection(0); 
				initData();
			}
		});
		
		lv = pullListView.getRefreshableView();
		
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
		pullListView.setBackToTopView(mTopImageView);
		
		// The footer with the spinner is added before setAdapter, which older ListView versions
		// require for footers.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);  
	    pg = (ProgressBar) moreView.findViewById(R.id.pg);
	    pg.setVisibility(View.GONE); 
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		
		adapter = new MyAdapter(NoticeListActivity.this);
		lv.setAdapter(adapter);
		
		myDialog = new Dialog(this, R.style.Transparent1);
		// Back dismisses the dialog, ends the refresh animation and sets alertFlag so a pending
		// initData result is ignored. Returning false still lets the dialog handle the key itself.
		myDialog.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					myDialog.dismiss();
					alertFlag = 1;
					pullListView.onRefreshComplete();
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		
	}

	private void initData() {

		// Bumping loads makes any load-more still running stale. Example: a load-more starts with
		// at = 1, then a refresh makes loads 2, so its message with arg1 1 is dropped in handler
		// case 1.
		loads++;
		alertFlag = 0;
		myDialog.show();	

		new Thread() {
			public void run() {
				Looper.prepare();
				String reply = getList(page);
				// alertFlag becomes 1 when the dialog is dismissed with Back, and then the result
				// is dropped.
				if (alertFlag == 0) {
					handler.obtainMessage(0, reply).sendToTarget();
				}
			}
		}.start();

	}

	/**
	 * POSTs oid to delnotice.php. The body lines are trimmed and joined without separators, and a
	 * leading byte order mark is removed. The result is not used further, and the finally block
	 * dismisses the dialog whether or not the request succeeds.
	 */
	protected void delNotice(int oid){		
		String result = "";
		URL connect = null;
		try {
			connect = new URL(url + "delnotice.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection con = null;
		OutputStream os = null;
		DataOutputStream out = null;
		InputStream is = null;
		InputStreamReader isReader = null;
		BufferedReader read = null;
		if (url != null) {
			try {				
				con = (HttpURLConnection) connect.openConnection();
				
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				con.setRequestMethod("POST"); // or GET or POST
				con.setUseCaches(false);
				con.setInstanceFollowRedirects(true); // 是否自动执行HTTP重定向

				con.connect();
				os = con.getOutputStream();
				out = new DataOutputStream(os);

				// The form body is a single field, for example "oid=12" for oid 12.
				String content = "oid="
						+ URLEncoder.encode(oid + "", "UTF-8");
				System.out.println(connect + "?" + content);
				out.writeBytes(content);
				out.flush();

				// Only a 200 response is read; any other status leaves result empty.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = con.getInputStream();
					isReader = new InputStreamReader(is, "UTF-8");
					read = new BufferedReader(isReader);

					result = "";
					String lineContent = "";
					while ((lineContent = read.readLine()) != null) {
						result += lineContent.trim();
					}

					// Strips a leading U+FEFF byte order mark so the text starts with the content
					// itself.
					if (result != null && result.startsWith("\uFEFF")) {
						result = result.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				myDialog.dismiss();
				// The finally block always closes the loading dialog and resets alertFlag,
				// whether the request succeeded or failed.
				alertFlag = 0;
				try {
					if (out != null) {
						out.close();
					}
					if (os != null) {
						os.close();
					}
					if (read != null) {
						read.close();
					}
					if (isReader != null) {
						isReader.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				con.disconnect();
			}
		}
	
	}

	/**
	 * Sends the same kind of request as delNotice, to updatenoticeflag.php. It is called when a
	 * row whose flag is 0 is opened.
	 */
	protected void updateNoticeflag(int oid){		
		String result = "";
		URL connect = null;
		try {
			connect = new URL(url + "updatenoticeflag.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection con = null;
		OutputStream os = null;
		DataOutputStream out = null;
		InputStream is = null;
		InputStreamReader isReader = null;
		BufferedReader read = null;
		if (url != null) {
			try {				
				con = (HttpURLConnection) connect.openConnection();
				
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				con.setRequestMethod("POST"); // or GET or POST
				con.setUseCaches(false);
				con.setInstanceFollowRedirects(true); // 是否自动执行HTTP重定向

				con.connect();
				os = con.getOutputStream();
				out = new DataOutputStream(os);

				String content = "oid="
						+ URLEncoder.encode(oid + "", "UTF-8");
				System.out.println(connect + "?" + content);
				out.writeBytes(content);
				out.flush();

				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = con.getInputStream();
					isReader = new InputStreamReader(is, "UTF-8");
					read = new BufferedReader(isReader);

					result = "";
					String lineContent = "";
					while ((lineContent = read.readLine()) != null) {
						result += lineContent.trim();
					}

					if (result != null && result.startsWith("\uFEFF")) {
						result = result.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				myDialog.dismiss();
				alertFlag = 0;
				try {
					if (out != null) {
						out.close();
					}
					if (os != null) {
						os.close();
					}
					if (read != null) {
						read.close();
					}
					if (isReader != null) {
						isReader.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				con.disconnect();
			}
		}
	
	}
	
	/**
	 * Returns the response body as one string with the lines trimmed and joined. It returns ""
	 * when the status is not 200 or any exception occurs. reload stays true for the whole call.
	 */
	protected String getList(int temppage) {
		String result = "";
		reload = true;
		URL connect = null;
		try {
			connect = new URL(url + "getnoticelist.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection con = null;
		OutputStream os = null;
		DataOutputStream out = null;
		InputStream is = null;
		InputStreamReader isReader = null;
		BufferedReader read = null;
		if (url != null) {
			try {				
				con = (HttpURLConnection) connect.openConnection();
				
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				con.setRequestMethod("POST"); // or GET or POST
				con.setUseCaches(false);
				con.setInstanceFollowRedirects(true); // 是否自动执行HTTP重定向

				con.connect();
				os = con.getOutputStream();
				out = new DataOutputStream(os);

				// Example body: "id=5&company_id=3&page=2". Both ids come from the "user"
				// preferences, and a key that is missing is sent as an empty value.
				String content = "id="+ URLEncoder.encode(getData("id"), "UTF-8")
								+"&company_id="+ URLEncoder.encode(getData("company_id"), "UTF-8")
								+"&page="+ URLEncoder.encode(temppage + "", "UTF-8");
				System.out.println(connect + "?" + content);
				out.writeBytes(content);
				out.flush();

				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = con.getInputStream();
					isReader = new InputStreamReader(is, "UTF-8");
					read = new BufferedReader(isReader);

					result = "";
					String lineContent = "";
					while ((lineContent = read.readLine()) != null) {
						result += lineContent.trim();
					}

					if (result != null && result.startsWith("\uFEFF")) {
						result = result.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				myDialog.dismiss();
				try {
					// reload is cleared in finally, so a failed request does not block later
					// load-more attempts.
					reload = false;
					if (out != null) {
						out.close();
					}
					if (os != null) {
						os.close();
					}
					if (read != null) {
						read.close();
					}
					if (isReader != null) {
						isReader.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				con.disconnect();
			}
		}
		return result;
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch the views. what 0 is a first-page or refresh result and also ends the pull animation;
	 * what 1 is a next-page result.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			String reply = (String) msg.obj;
			JSONArray jsonarray;
			JSONObject jsonobj;
			switch (msg.what) {
			case 0:
				try {
					System.out.println("result==" + reply);
					
					jsonobj = new JSONObject(reply);
					// Stores the page the server says it returned, so the next load-more asks for
					// the page after it.
					page = jsonobj.getInt("page");
					totalCount = Integer.parseInt(jsonobj.getString("countnum"));

					// An empty-string result means no rows; otherwise it is read as an array and
					// each object is appended in order.
					if(!"".equals(jsonobj.getString("result"))){
						jsonarray = jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {
							list.add(jsonarray.getJSONObject(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				check();
				pullListView.onRefreshComplete();
				break;
			case 1:
				// arg1 is the loads value from when the thread started, and a mismatch means a
				// refresh began since then, so the reply is ignored.
				if (msg.arg1 != loads) break;
				try {
					System.out.println("result==" + reply);
					jsonobj = new JSONObject(reply);
					page = jsonobj.getInt("page");
					totalCount = Integer.parseInt(jsonobj.getString("countnum"));

					if(!"".equals(jsonobj.getString("result"))){
						jsonarray = jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {
							list.add(jsonarray.getJSONObject(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				check();
				break;
			}
		}
	};

	/**
	 * 滚动时一直调用的方法
	 * 参数1：view 当前视图
	 * 参数2：firstVisibleItem 第一个可见项
	 * 参数3：visibleItemCount 当前可见项的总数
	 * 参数4：totalItemCount 总得条数
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with first visible 3 and 8 visible items this gives 10. The check below
		// compares it with adapter.getCount(), the position just after the last row.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 状态改变的时候调用的方法
		// 试图不再滚动的时候并且已到最后一个lastVisibleIndex
		System.out.println(lastVisibleIndex +"    "+adapter.getCount());
		// The next page is fetched only when all four hold: scrolling has stopped, the item just
		// past the last row is visible, fewer than totalCount rows are loaded, and no request is
		// running.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()
				&&adapter.getCount()!=totalCount && !reload) {
			reload = true;
			pg.setVisibility(View.VISIBLE);
			// Captures loads now so the handler can tell whether a refresh happened while this
			// request ran.
			final int at = loads;

			new Thread() {
				public void run() {
					try {
						// Each worker thread hands its own result to the handler with its
						// message, so a failed request leaves it empty and the JSON parse in the
						// handler throws instead of appending an earlier response again.
						String reply = "";
						Looper.prepare();
						reply = getList(page+1);
						handler.obtainMessage(1, at, 0, reply).sendToTarget();					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

	}
	
	/**
	 * Writes into the private "user" preferences; commit saves synchronously.
	 */
	private void saveData(String key,String value) {
		SharedPreferences sp = this.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	
	/**
	 * Returns "" when the key has never been stored.
	 */
	private String getData(String key) {
		SharedPreferences sp = this.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
	
	int oid = 0;
	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView name;
		public TextView time;
		public ImageView left;
		public Button btnDel;
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row count is list size. getItem returns null and getItemId 0; rows are read from
			// list by position instead.
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.noticelist_item, null);

				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.time = (TextView)convertView.findViewById(R.id.time);
				holder.left = (ImageView)convertView.findViewById(R.id.left);	
				holder.btnDel = (Button)convertView.findViewById(R.id.del);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			try {
				JSONObject jsonobj = list.get(position);
				
				// flag 0 marks a notice not yet opened from this list, and the click handler
				// switches it to 1; the two icons follow that value.
				if(jsonobj.getInt("flag")==1){
					holder.left.setImageResource(R.drawable.notice_no);
				}else{
					holder.left.setImageResource(R.drawable.notice_yes);
				}
				
				holder.name.setText(jsonobj.getString("notice_title"));
				holder.time.setText(jsonobj.getString("send_time"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Listeners are set again on every getView, so a recycled view acts on its current
			// position rather than the one it was first built for.
			convertView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					try {
						JSONObject jsonobj = list.get(position);							
						final int oid = jsonobj.getInt("oid");
						
						// The server update is sent only for flag 0. The local flag is set to 1 at
						// once, so the icon changes without waiting for the reply.
						if (jsonobj.getInt("flag") == 0) {
							new Thread() {
								public void run() {
									Looper.prepare();
									// oid is this row's own, so a later click cannot change the
									// value before it is sent.
									updateNoticeflag(oid);
								}
							}.start();
							jsonobj.put("flag", 1);
						}
							
						adapter.notifyDataSetChanged();						

						// Opens NoticeInfoActivity with the row's "id" string as the extra "id".
						Intent intent = new Intent(NoticeListActivity.this,NoticeInfoActivity.class);
						intent.putExtra("id", jsonobj.getString("id"));
						startActivity(intent);
						
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}				
			});
			
			// A horizontal travel of more than 20 pixels reveals this row's delete button.
			// Example: down at x 100 and up at 130 gives 30, so it shows. Moves are consumed.
			// Returning false in other cases lets the click listener fire.
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final ViewHolder holder = (ViewHolder) v.getTag();
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// The press position is kept in the activity fields downX and upX, which every
						// row shares.
						downX = event.getX();
						// Any press while a delete button is showing only hides it and is
						// consumed, so that tap does not open a notice.
						if(curDel_btn!=null && curDel_btn.getVisibility()==View.VISIBLE){
							curDel_btn.setVisibility(View.GONE);
							return true;
						}
						
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						upX = event.getX();
						if (holder.btnDel != null) {
							if (Math.abs(downX - upX) > 20) {
								holder.btnDel.setVisibility(View.VISIBLE);
								curDel_btn = holder.btnDel;
								return true;
							}
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return true;
					}
					return false;
				}
			});

			holder.btnDel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Hides the revealed button first, because the row's position is about to
					// change.
					if(curDel_btn!=null){
						curDel_btn.setVisibility(View.GONE);
					}
					
					try {
						JSONObject jsonobj = list.get(position);
						final int oid = jsonobj.getInt("oid");
						
						new Thread() {
							public void run() {
								Looper.prepare();
								delNotice(oid);
							}
						}.start();
						
						// The row is removed from the list and totalCount is lowered by one,
						// without waiting for the server's reply. This keeps list.size() and the
						// total in step, so the check for more pages still works.
						list.remove(position);
						totalCount = totalCount-1;
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}				
			});
			
			return convertView;
		}

	}
	
	/**
	 * Has the public void (View) form that layout click handlers use, and closes the screen.
	 */
	public void toback(View v){
		finish();
	}
	
	
}
