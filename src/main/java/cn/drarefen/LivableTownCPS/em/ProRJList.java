/*
 * Shows a paged, pull-to-refresh list of day-check records fetched from getdaycheckprolist.php for
 * the company and staff id stored in the "user" preferences. refresh() and the scroll-to-bottom
 * load-more each send their request on a worker thread and pass the JSON reply to handler, which
 * on the main thread updates page and totalCount, appends rows to list and calls check() to set
 * the footer spinner and list visibility. Because replies only append, every full reload clears
 * list and sets page to 1 first. Tapping a row opens ProRJDetail for its id, first notifying
 * updatedaycheck.php when the row's status is 1.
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

public class ProRJList extends Activity implements AbsListView.OnScrollListener{
	TextView title;//标题组件
	
	private Button curDel_btn;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prorjlist);
		// Base address from resources; every request in this class appends a script name directly
		// to it.
		url=(String) getResources().getText(R.string.url);
		title=(TextView)findViewById(R.id.title);
		// InitView must run before refresh(), since refresh() shows myDialog and the handler's
		// reply uses the adapter and pullListView that InitView creates.
		InitView();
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
	 * Page number the server last reported; a load-more asks for page+1, and a full reload sets it
	 * back to 1 before asking.
	 */
	private int page = 1;
	/**
	 * Rows shown by the adapter, in arrival order; the same page arriving twice is appended twice,
	 * since nothing here checks for duplicates.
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
				// Clearing before refresh() is needed because the handler only appends; without it
				// the first page would land after the old rows.
				list.clear();
				adapter.notifyDataSetChanged();
				lv.setSelection(0);
				refresh();
			}
		});
		lv = pullListView.getRefreshableView();
		
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
		pullListView.setBackToTopView(mTopImageView);
		
		// Footer row holding the spinner; it starts hidden and is added before setAdapter so it
		// sits after the data rows.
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
				// Backing out of the loading dialog sets alertFlag so the running refresh() thread
				// skips posting its reply; that thread's finally block sets it back to 0.
				// Returning false lets the dialog's own back handling still run.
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
	 * Counts refresh() calls; e.g. a load-more started at loads 2 whose reply arrives after a
	 * pull-to-refresh raised it to 3 is ignored by the handler.
	 */
	private int loads = 0;
	/**
	 * Every callback runs on the main thread, so list, page and totalCount are only changed here.
	 * what 0 is a full refresh and also ends the pull-to-refresh animation. what 1 is a load-more
	 * and only appends; one asked for before the latest full refresh began is dropped.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			switch (msg.what) {
			case 0:
				try {
					System.out.println("result=="+result);
					JSONObject jsonobj = new JSONObject(result);
					// The server's page and countnum replace the local values; countnum is read as
					// a string and parsed, so a non-numeric value throws here and no rows are
					// added.
					page=jsonobj.getInt("page");
					totalCount=Integer.parseInt(jsonobj.getString("countnum"));
					// An empty string in result means no rows; any other value must be an array,
					// whose objects are appended in order.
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
				// check() runs even after a parse failure, so the footer and list visibility match
				// whatever list now holds.
				check();
				pullListView.onRefreshComplete();
				break;
			case 1:
				if (msg.arg1 != loads) break;
				try {
					System.out.println("result=="+result);
					JSONObject jsonobj = new JSONObject(result);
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
		// Bumping loads first makes any load-more still in flight stale, so its reply cannot
		// append rows to the list being rebuilt.
		loads++;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// reload keeps onScrollStateChanged from starting a load-more while this
					// request runs; finally clears it even when the request throws.
					reload = true;
					String para = "type="+URLEncoder.encode("6", "UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"), "UTF-8")+"&staff_id="+URLEncoder.encode(getData("id"), "UTF-8")+"&page="+URLEncoder.encode(""+page, "UTF-8");
					String result = NetWork.req(url + "getdaycheckprolist.php", para);
					// alertFlag 1 means the user backed out of the dialog, so the reply is dropped
					// and the list keeps whatever it held.
					if (alertFlag == 0)
						handler.obtainMessage(0, result).sendToTarget();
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
		
		// With 20 of totalCount 20 rows the spinner hides; with 10 of 20 it shows. With an empty
		// list, or when both are 0, it is left as it is.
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
	 * Hiding the ListView when there are no rows also hides its footer.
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
		// A detail screen started with request code 1 that returns result 200 makes the list
		// rebuild from page 1.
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
		// Load-more starts only when scrolling stops with lastVisibleIndex equal to the row count,
		// e.g. 10 rows and a last visible position of 10, while fewer rows than totalCount are
		// held and no request is running.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()
				&& adapter.getCount()!=totalCount && reload == false) {// 如果滚动到最后一行
			// Set on the main thread before the worker starts, so a second idle event cannot
			// launch a duplicate request.
			reload = true;
			pg.setVisibility(View.VISIBLE);
			final int at = loads;
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						// Load-more asks for page+1 of getdaycheckprolist.php with staff_id, as the
						// full refresh asks for its page.
						String para = "type="+URLEncoder.encode("6", "UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"), "UTF-8")+"&staff_id="+URLEncoder.encode(getData("id"), "UTF-8")+"&page="+URLEncoder.encode(""+(page+1), "UTF-8");
						String result = NetWork.req(url + "getdaycheckprolist.php", para);
						handler.obtainMessage(1, at, 0, result).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cleared even on failure, so a later scroll can retry the same page+1.
						reload = false;
					}
				}
			}.start();
		}
	}

	private int lastVisibleIndex=0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Position of the last visible row in the ListView; e.g. first visible 5 with 6 visible
		// gives 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	/********************************** 使用ListView的适配器 **************************************/
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Row count comes straight from list, so every change to list must be followed by
			// notifyDataSetChanged on the main thread.
			return list.size();
		}

		public Object getItem(int position) {
			// Rows are read from list by position, so getItem and getItemId carry no data.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.prorjlist_item, null);
				holder.vaid = (TextView) convertView.findViewById(R.id.vaid);
				holder.area = (TextView) convertView.findViewById(R.id.area);
				holder.user = (TextView) convertView.findViewById(R.id.user);
				holder.create_time = (TextView) convertView.findViewById(R.id.create_time);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.left = (ImageView) convertView.findViewById(R.id.left);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A missing field throws and is printed, leaving the fields not yet set showing what
			// the recycled row last held.
			try {
				JSONObject dayCheck=null;
					dayCheck = list.get(position);
				holder.vaid.setText("日检单编号："+dayCheck.getString("id"));
				holder.area.setText("检查区域："+dayCheck.getString("area"));
				holder.user.setText("检查人："+dayCheck.getString("user"));
				holder.create_time.setText(dayCheck.getString("create_time"));
				if (dayCheck.getInt("status")==1) { //1待整改；4不合格
					holder.status.setText("[待整改]");
				}else if(dayCheck.getInt("status")==4){ 
					holder.status.setText("[不合格]");
				}else {
					holder.status.setText("[未知状态]");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Set on every bind so it uses this call's position; the row is read again from list
			// when clicked.
			convertView.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject dayCheck=null;
							dayCheck = list.get(position);
						 // getInt throws if id is not numeric, which skips both the update request
						 // and opening the detail.
						 int id=dayCheck.getInt("id");
						 
						 //待整改时先通知服务端更新日检单，再跳到检查详情
						 if (dayCheck.getInt("status")==1) { //1待整改
							 // The update request's reply is ignored, and the detail screen opens
							 // without waiting for it.
							 new Thread() {
								public void run() {
								 Looper.prepare();
									try {
										String para = "id="+URLEncoder.encode(""+id, "UTF-8")+"&type="+URLEncoder.encode("0", "UTF-8");
										NetWork.req(url+"updatedaycheck.php", para);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								}.start();
						 }
						
						 adapter.notifyDataSetChanged();
						 Intent intent=new Intent(ProRJList.this,ProRJDetail.class);
						 intent.putExtra("id", dayCheck.getString("id"));
						 // Request code 1 pairs with onActivityResult, which reloads the list when
						 // the detail returns 200.
						 ProRJList.this.startActivityForResult(intent, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}
	}

    public final class ViewHolder {
    	public  TextView vaid;
    	public TextView area;
    	public TextView user;
    	public TextView create_time;
    	public TextView status;
    	public ImageView left;
    }
    

	/****************************** 获取本地值 *********************************/
	private String getData(String key){
		// Reads a value from the private "user" preferences; a missing key yields an empty string,
		// which is then sent as the parameter.
		return getSharedPreferences("user", Context.MODE_PRIVATE).getString(key, "");
    }
}
