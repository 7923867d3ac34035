/*
 * Shows a paged list of leave requests for the staff and company ids saved in the "user"
 * preferences. refresh() fetches the page held in page on a background thread, and the main-thread
 * handler parses the JSON reply, appends its records to list and takes page and totalCount from
 * it. An idle scroll that reaches the footer asks for page+1 the same way. A pull-down, or result
 * code 200 from the detail screen a row opens, clears list and reloads from page 1. The fields
 * list, page, totalCount, reload, alertFlag and loads are shared between the UI thread and the
 * fetch threads.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Vacationlist2 extends Activity implements AbsListView.OnScrollListener{
	
	String url="";
	
	PullToRefreshListView pullListView=null;
	ListView lv=null;
	/**
	 * Page number last reported by the server; refresh() requests it as is and the scroll loader
	 * requests page+1.
	 */
	private int page=1;
	/**
	 * Rows backing the adapter; the handler appends to it and the two reload paths clear it before
	 * asking for page 1.
	 */
	List<JSONObject> list=new ArrayList<JSONObject>();	
	
	Dialog myDialog=null;
	/**
	 * Set to 1 when Back dismisses the loading dialog, so the refresh thread drops its reply; the
	 * thread's finally resets it to 0.
	 */
	int alertFlag = 0;
	
	
	/**
	 * True while a fetch thread runs; onScrollStateChanged starts no next-page load while it is
	 * set.
	 */
	private boolean reload=false;
	
	private int totalCount=0;//总记录数
	TextView title;
	
	private MyAdapter adapter=null;
	/**
	 * Adapter position of the last visible row; the footer sits at position getCount(), so
	 * equality means the footer is on screen.
	 */
	private int lastVisibleIndex;
	private int loads = 0;
	private View moreView;
	private ProgressBar pg;
	
	List<JSONObject> listprojects = new ArrayList<JSONObject>();
	
	private float x;
	private float ux;
	
	private Button curDel_btn;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vacationlist2);
		
		url = (String) getResources().getText(R.string.url);
		
		title=(TextView)findViewById(R.id.title);
		
		InitView();
		refresh();
	}

	/**
	 * Must run before refresh(), which shows myDialog and whose reply is rendered through adapter
	 * and lv.
	 */
	private void InitView() {
		pullListView=(PullToRefreshListView)findViewById(R.id.worklist);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 下拉刷新
				page=1;
				// Clearing and notifying before the request empties the view at once, so the
				// adapter never shows rows for the data that was dropped.
				list.clear();
				adapter.notifyDataSetChanged();
				lv.setSelection(0);
				refresh();
			}
		});
		lv = pullListView.getRefreshableView();
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
	    pullListView.setBackToTopView(mTopImageView);
	    
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg=(ProgressBar)moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
		// Added before setAdapter, which older ListView versions require for footer views.
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);		
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back stops the wait: alertFlag makes the running refresh skip its message, so
				// the pull indicator is completed here instead of in handler case 0. Returning
				// false leaves the key to default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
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
	
	/**
	 * Loads the current page on a background thread; the Handler parses the reply handed with its
	 * message on the main thread. loads counts first-page loads, so a next page asked for before
	 * this one is dropped.
	 */
	public void refresh()
	{
		loads++;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					reload=true;
					
					// Missing preference keys are sent as empty strings.
					String para    = "staff_id="+URLEncoder.encode(getData("id"), "UTF-8");
					   para += "&company_id="+URLEncoder.encode(getData("company_id"), "UTF-8");
					   para += "&page="+URLEncoder.encode(page+"", "UTF-8");
					String reply = NetWork.req(url + "getvacationrequestlist3.php", para);
					
					if (alertFlag == 0)
					{
						handler.obtainMessage(0, reply).sendToTarget();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					// Runs whether the request succeeded or threw, so the dialog always closes and
					// both flags are reset.
					myDialog.dismiss();
					alertFlag = 0;
					reload=false;
				}
			}
		}.start();
	}
	
	public void check()
	{
		// All records are loaded, so the footer spinner is hidden; with totalCount 0 this branch
		// is skipped.
		if(list.size()==totalCount&&totalCount!=0)
		{
			try
			{
				pg.setVisibility(View.GONE);
			}
			catch(Exception e)
			{
				
			}
		}
		else
		{
			// Shown when some but not all records are loaded; with an empty list neither branch
			// changes the spinner.
			if(list.size()!=totalCount&&list.size()!=0)
			{
				pg.setVisibility(View.VISIBLE);
			}
		}
		adapter.notifyDataSetChanged();
		showListIfAny();
	}
	
	public void showListIfAny()
	{
		if(list.size()>0)
		{
			lv.setVisibility(ListView.VISIBLE);
		}
		else
		{
			lv.setVisibility(ListView.GONE);
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 200 from the detail screen started with request code 1 reloads the whole
		// list from page 1.
		if(requestCode == 1 && resultCode == 200) // 重新刷出整个列表
		{
			page=1;
			list.clear();
			adapter.notifyDataSetChanged();
			lv.setSelection(0);
			refresh();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	Handler handler=new Handler(){
		public void handleMessage(Message msg)
		{
			// msg.obj carries the raw reply string handed over by the fetch thread.
			String reply = (String) msg.obj;
			switch (msg.what) {
				case 0:// 获取列表
					try
					{
						System.out.println("result=="+reply);
						JSONObject jsonobj=new JSONObject(reply);
						
						// The reply's own page and countnum replace local state; countnum arrives
						// as a string and is parsed.
						page=jsonobj.getInt("page");
						totalCount=Integer.parseInt(jsonobj.getString("countnum"));
						
						// An empty string in "result" means no records; any other value is read as
						// an array.
						if(!"".equals(jsonobj.getString("result")))
						{
							JSONArray jsonarray = jsonobj.getJSONArray("result");
							int num = jsonarray.length();
							
							for (int i = 0; i < num; i++)
					        {
								list.add(jsonarray.getJSONObject(i));
					        }
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even when parsing failed, so the spinner and list visibility still
					// match list.
					check();
					pullListView.onRefreshComplete();
					break;
				
				case 1:// 获取下一页
					// arg1 is loads as it was when this page was requested. For example, a page
					// asked for at loads 2 is dropped after a pull-down raises loads to 3.
					if (msg.arg1 != loads) break;
					try
					{
						System.out.println("result=="+reply);
						JSONObject jsonobj=new JSONObject(reply);
						
						page=jsonobj.getInt("page");
						totalCount=Integer.parseInt(jsonobj.getString("countnum"));
						
						if(!"".equals(jsonobj.getString("result")))
						{
							JSONArray jsonarray = jsonobj.getJSONArray("result");
							int num = jsonarray.length();
							
							for (int i = 0; i < num; i++)
					        {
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

	public void toback(View v)
	{
		this.finish();
	}

	private class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// New rows inflate the layout once and cache their views in a ViewHolder tag; recycled
			// rows reuse the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.vacationlist_item, null);
					
				holder.vaid = (TextView) convertView.findViewById(R.id.vaid);
				holder.staff_name = (TextView) convertView.findViewById(R.id.staff_name);
				holder.startDate = (TextView) convertView.findViewById(R.id.startDate);
				holder.time_total = (TextView) convertView.findViewById(R.id.time_total);
				holder.left = (ImageView) convertView.findViewById(R.id.left);

				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				JSONObject leave=list.get(position);
				holder.vaid.setText("请假单编号："+leave.getString("id"));
				holder.staff_name.setText("申请人："+leave.getString("staff_name"));
				holder.startDate.setText(""+leave.getString("start_time"));
				// time_total is printed as a double, e.g. 1.5 shows as "[1.5天]".
				holder.time_total.setText("["+leave.getDouble("time_total")+"天]");
			} catch (Exception e) {
				e.printStackTrace();
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject leave=list.get(position);
						// getInt throws when id is not numeric, which skips opening the detail
						// screen.
						leave.getInt("id");
						adapter.notifyDataSetChanged();
						
						Intent intent = new Intent(Vacationlist2.this, VacationDetail2.class);
						intent.putExtra("id", leave.getString("id"));
						// Request code 1 is the one onActivityResult checks before reloading.
						startActivityForResult(intent, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}
	}
	public final class ViewHolder
	{
		public ImageView left;
		public TextView vaid;
		public TextView staff_name;
		public TextView startDate;
		public TextView time_total;
	}

	/**
	 * Returns "" for a key that is not stored.
	 */
	private String getData(String name) {
		 
		SharedPreferences pre = getSharedPreferences("user", Context.MODE_PRIVATE);
 
		return pre.getString(name, "");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex+"    "+adapter.getCount());
		// Loads more only when scrolling has stopped, the footer is visible, fewer than totalCount
		// rows are loaded and no fetch is running.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount()&&adapter.getCount()!=totalCount&&!reload) {
			// Set on the main thread before the thread starts, so a second idle event cannot start
			// a duplicate load.
			reload=true;
			pg.setVisibility(View.VISIBLE);
			// Snapshot of loads travels with the reply as arg1 so handler case 1 can detect a
			// newer first-page load.
			final int at = loads;
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload=true;
						
						String para    = "staff_id="+URLEncoder.encode(getData("id"), "UTF-8");
						   para += "&company_id="+URLEncoder.encode(getData("company_id"), "UTF-8");
						   para += "&page="+URLEncoder.encode((page+1)+"", "UTF-8");
						String reply = NetWork.req(url + "getvacationrequestlist3.php", para);
						
						// Unlike refresh(), this posts even after Back was pressed; the handler
						// drops the page only when a first-page load started since it was asked for.
						handler.obtainMessage(1, at, 0, reply).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}finally {
						// Cleared once the request finishes or fails, allowing the next scroll to
						// load again.
						reload=false;
					}
				}
			}.start();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// Example: 10 rows plus the footer, first visible 3, 8 visible gives 3 + 8 - 1 = 10, equal
		// to getCount(), so the footer is showing.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}
}
