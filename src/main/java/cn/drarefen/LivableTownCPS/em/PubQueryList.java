/*
 * Lists leave requests for the company stored in the "user" preferences, fetched page by page from
 * getvacationrequestlist4.php with pull-to-refresh and load-more on scroll. refresh() and
 * load-more each send their request on a worker thread and pass the JSON reply to handler, which
 * on the main thread updates page and totalCount, appends rows to list and calls check() to set
 * the footer spinner and list visibility. Because replies only append, every full reload first
 * clears list and sets page to 1. Each row shows applicant, start time, day count and a status
 * label with a flag icon; tapping it opens VacationDetail3 for its id.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * 综合查询列表（请假单列表）
 **/

public class PubQueryList extends Activity implements AbsListView.OnScrollListener{
	TextView title;//标题组件
	
	private Button curDel_btn;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perquerylist);
		url=(String) getResources().getText(R.string.url);
		title=(TextView)findViewById(R.id.title);
		title.setText("综合查询");
		InitView();

	    // Runs after InitView, whose dialog, adapter and pullListView refresh() and the handler
	    // depend on.
	    refresh();
	}
	
	/************************ 初始化 ***************************/
	
	String url="";
	PullToRefreshListView pullListView=null;
	
	ListView lv=null;
	private View moreView;
	private ProgressBar pg;
	
	private float x;
	private float ux;
	
	/**
	 * Last page number the server reported; load-more requests page+1 and a full reload resets it
	 * to 1.
	 */
	private int page = 1;
	/**
	 * Rows bound by the adapter in arrival order; only main-thread code adds to or clears it.
	 */
	List<JSONObject> list=new ArrayList<JSONObject>();
	List<JSONObject> listprojects=new ArrayList<JSONObject>();
	Dialog myDialog = null;
	private void InitView(){
		pullListView = (PullToRefreshListView) findViewById(R.id.worklist);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//下拉刷新
				page=1;
				// The handler only appends, so the old rows must go and page must be 1 before
				// refresh(), or page one would follow the old rows.
				list.clear();
				adapter.notifyDataSetChanged();
				lv.setSelection(0);
				refresh();
			}
		});
		lv = pullListView.getRefreshableView();
		
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
		pullListView.setBackToTopView(mTopImageView);
		
		// Spinner footer, hidden at first and added before setAdapter so it follows the data rows.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
		
		lv.addFooterView(moreView);
		
		lv.setOnScrollListener(this);
	    adapter = new MyAdapter(this);
	    lv.setAdapter(adapter);
	    
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Pressing back on the loading dialog sets alertFlag 1, which stops the running
				// refresh() from posting its reply; its finally block resets the flag. Returning
				// false keeps the dialog's default back handling.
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
	

	
	/*********************** 获取数据并显示 ************************/
	
	int alertFlag = 0;
	/**
	 * Runs on the main thread, so list, page and totalCount are only changed here. what 0 comes
	 * from refresh() and ends the pull animation. what 1 comes from load-more and only appends.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String reply = (String) msg.obj;
			switch (msg.what) {
			case 0:
				try {
					System.out.println("result=="+reply);
					JSONObject jsonobj = new JSONObject(reply);
					// Both counters come from the reply; a non-numeric countnum throws at
					// parseInt, so the rows of that reply are not added.
					page=jsonobj.getInt("page");
					totalCount=Integer.parseInt(jsonobj.getString("countnum"));
					// An empty string in result means the page has no rows; otherwise result must
					// be an array whose objects are appended in order.
					if(!"".equals(jsonobj.getString("result"))){
						JSONArray jsonarray=jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for(int i=0;i<num;i++){
							list.add(jsonarray.getJSONObject(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called even when parsing failed, so the spinner and list visibility still follow
				// list.
				check();
				pullListView.onRefreshComplete();
				break;
			case 1:
				if (msg.arg1 != loads) break;
				try {
					System.out.println("result=="+reply);
					JSONObject jsonobj = new JSONObject(reply);
					page=jsonobj.getInt("page");
					totalCount=Integer.parseInt(jsonobj.getString("countnum"));
					if(!"".equals(jsonobj.getString("result"))){
						JSONArray jsonarray=jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for(int i=0;i<num;i++){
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
	

	public void refresh() {
		// Raising loads marks any load-more already sent as stale before the list is rebuilt.
		loads++;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// While set, onScrollStateChanged starts no load-more; finally clears it
					// whether or not the request succeeds.
					reload = true;
					String para = "company_id="+URLEncoder.encode(getData("company_id"), "UTF-8")+"&page="+URLEncoder.encode(""+page, "UTF-8");
					String reply = NetWork.req(url + "getvacationrequestlist4.php", para);
					// Skipped when the user backed out of the dialog, so that reply never reaches
					// the list.
					if (alertFlag == 0)
						handler.obtainMessage(0, reply).sendToTarget();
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

	public void check() {
		
		// E.g. 15 rows of totalCount 15 hides the spinner, 10 of 15 shows it; an empty list, or
		// totalCount 0 with no rows, changes nothing.
		if(list.size()==totalCount && totalCount!=0)
		{
			try{
				pg.setVisibility(View.GONE);
			}catch(Exception e){
			}
		}
		else if(list.size()!=totalCount &&list.size()!=0)
		{
			pg.setVisibility(View.VISIBLE);
		}
		
		adapter.notifyDataSetChanged();
		showListIfAny();
	}
	
	/**
	 * With no rows the whole ListView, footer included, is hidden.
	 */
	public  void showListIfAny(){
		if(list.size()>0){
			lv.setVisibility(View.VISIBLE);
		}else{
			lv.setVisibility(View.GONE);
		}
	}
	
	
	/************************* 生命周期函数 ***************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 200 from a screen started with request code 1 reloads the list from page 1.
		if(requestCode==1&&resultCode==200)
		{
			page = 1;
			list.clear();
			adapter.notifyDataSetChanged();
			lv.setSelection(0);
			refresh();
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*********************** 按钮处理 ***********************/
	
	//返回
	public void toback(View v)
	{
		finish();
	}
	
	
	
	
	/******************************* 列表处理 *********************************/
	
	private boolean reload = false;
	private int totalCount=0;
	private MyAdapter adapter=null;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex + "    " + adapter.getCount());
		// Fires when scrolling stops with the last visible position equal to the row count, e.g.
		// 10 rows and position 10, while rows are still missing from totalCount and no fetch is
		// running.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()
				&& adapter.getCount()!=totalCount && reload == false) {// 如果滚动到最后一行
			// Set here on the main thread before the worker starts, so repeated idle events do not
			// send the same page twice.
			reload = true;
			pg.setVisibility(View.VISIBLE);
			final int at = loads;
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						// Sends only company_id and page+1; the page in the reply then replaces
						// page in the handler.
						String para = "company_id="+URLEncoder.encode(getData("company_id"), "UTF-8")+"&page="+URLEncoder.encode(""+(page+1), "UTF-8");
						String reply = NetWork.req(url + "getvacationrequestlist4.php", para);
						handler.obtainMessage(1, at, 0, reply).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cleared even after a failure, so scrolling to the end again retries the
						// same page.
						reload = false;
					}
				}
			}.start();
		}
	}

	private int lastVisibleIndex=0;
	/**
	 * Counts refresh() calls; e.g. a load-more sent at 1 whose reply arrives after loads became 2
	 * is ignored.
	 */
	private int loads = 0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Last visible position in the ListView, e.g. first visible 3 with 8 visible gives 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	/********************************** 使用ListView的适配器 **************************************/
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Tied directly to list, so each change to list needs notifyDataSetChanged on the main
			// thread.
			return list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are looked up once per inflated row and reused through the tag on recycled
			// rows.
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
			// time_total is read as a double, so 1 day shows as [1.0天]. Statuses 2 and 3 share
			// flag3 and 4 and 6 share flag4; any other status sets neither the label nor the icon.
			try {
				JSONObject leave = list.get(position);
				holder.vaid.setText("请假单编号："+leave.getString("id"));
				holder.staff_name.setText("申请人："+leave.getString("staff_name"));
				holder.startDate.setText(leave.getString("start_time"));
				if (leave.getInt("status")==1) {
					holder.time_total.setText("["+leave.getDouble("time_total")+"天]"+"[待审核]");
					holder.left.setImageResource(R.drawable.flag1);
				}else if(leave.getInt("status")==2){ 
					holder.time_total.setText("["+leave.getDouble("time_total")+"天]"+"[取消]");
					holder.left.setImageResource(R.drawable.flag3);
				}else if(leave.getInt("status")==3){ 
					holder.time_total.setText("["+leave.getDouble("time_total")+"天]"+"[已审核]");
					holder.left.setImageResource(R.drawable.flag3);
				}else if(leave.getInt("status")==4){ 
					holder.time_total.setText("["+leave.getDouble("time_total")+"天]"+"[已批准]");
					holder.left.setImageResource(R.drawable.flag4);
				}else if(leave.getInt("status")==5){ 
					holder.time_total.setText("["+leave.getDouble("time_total")+"天]"+"[拒绝]");
					holder.left.setImageResource(R.drawable.flag2);
				}else if(leave.getInt("status")==6){ 
					holder.time_total.setText("["+leave.getDouble("time_total")+"天]"+"[销假]");
					holder.left.setImageResource(R.drawable.flag4);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A new listener on each bind, so a click uses this bind's position and reads the row
			// from list at that moment.
			convertView.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject leave = list.get(position);
						 leave.getInt("id"); // throws when "id" is not numeric, so such a row opens nothing
						 adapter.notifyDataSetChanged();
						 Intent intent=new Intent(PubQueryList.this,VacationDetail3.class);
						 intent.putExtra("id", leave.getString("id"));
						 // Request code 1 lets onActivityResult reload the list when the detail
						 // returns 200.
						 PubQueryList.this.startActivityForResult(intent, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}
	}

    public final class ViewHolder {
    	public  TextView vaid,staff_name;
    	public TextView startDate;
    	public TextView time_total;
    	public ImageView left;
    }
    

	/****************************** 获取本地值 *********************************/
	private String getData(String key){
		// Reads from the private "user" preferences; a missing key gives an empty string, which is
		// sent as the parameter.
		return getSharedPreferences("user", Context.MODE_PRIVATE).getString(key, "");
    }

}
