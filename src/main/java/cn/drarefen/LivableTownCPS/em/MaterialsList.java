/*
 * Shows a paged, pull-to-refresh list of material requisition records fetched from a server as
 * JSON and filtered by a status picked in a spinner. A spinner selection, a pull-down, or a return
 * from the detail screen with result 200 each start a first-page load on a worker thread, which
 * posts its reply to the handler as message 0. Scrolling to the end while fewer rows are held than
 * the server's total fetches page+1 as message 1. The handler fills the shared list, page and
 * totalCount, then check() updates the footer and adapter.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaterialsList extends Activity implements AbsListView.OnScrollListener{
	/**
	 * Base address from the string resource; each request appends an endpoint name to it.
	 */
	String url="";
	TextView title;
	PullToRefreshListView pullListView=null;

	ListView lv=null;
	private float ux;
	private float x;
	/**
	 * Page number taken from the latest reply, so the next scroll asks for the one after it.
	 */
	private int page=1;
	/**
	 * Rows shown by MyAdapter; first-page loads clear it and further pages append to it.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	Dialog myDialog = null;
	/**
	 * Set to 1 when the back key closes the loading dialog, so the running load drops its reply;
	 * the load resets it to 0 when it ends.
	 */
	int alertFlag = 0;
	/** Counts first-page loads; a next page asked for before the latest one is dropped. */
	private int loads = 0;

	private Button curDel_btn;

	private View moreView;// 加载更多时显示的页面（包括一个ProgressBar）
	private ProgressBar pg;// 加载更多时显示的旋转进度条
	
	private Spinner spinnerstatus;
	private List<String> data_liststatus ;  
	private ArrayAdapter<String> arr_adapterstatus;  
	/**
	 * True while a load thread runs; onScrollStateChanged starts no next-page fetch while it is
	 * set.
	 */
	private boolean reload = false;
	/**
	 * The server's "countnum"; once list holds this many rows, no further page is fetched.
	 */
	private int totalCount = 0;
	private MyAdapter adapter = null;
	/**
	 * Last visible position from onScroll, compared with adapter.getCount() to tell that the list
	 * is scrolled to its end.
	 */
	private int lastVisibleIndex = 0;
	
	List<JSONObject> listprojects = new ArrayList<JSONObject>();
	/**
	 * Status code sent to the server, set from the spinner text in each load thread.
	 */
	String mstatus ="0";
	/**
	 * Fills the status spinner before InitView, because InitView attaches the selection listener
	 * that runs the loads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.materialslist);
		url=(String) getResources().getText(R.string.url);
		
		title=(TextView)findViewById(R.id.title);
		spinnerstatus=(Spinner)findViewById(R.id.spinnerstatus);
		//状态Spinner控件
		data_liststatus = new ArrayList<String>();          
        // These labels are matched as text in every load thread: 未领取 gives 0, 已领取 1, 拒绝 2, 全部 -1.
        // Renaming one needs the same change in those threads.
        data_liststatus.add("未领取");  
        data_liststatus.add("已领取");  
        data_liststatus.add("拒绝");
        data_liststatus.add("全部");
        arr_adapterstatus= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_liststatus);  
        //为适配器设置下拉列表下拉时的菜单样式  
        arr_adapterstatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        //将适配器添加到下拉列表上  
        
        spinnerstatus.setAdapter(arr_adapterstatus); 
        InitView();


	}
	
	/**
	 * Wires the pull-to-refresh callback, the footer progress bar, the scroll listener, the
	 * adapter, the loading dialog and the spinner listener.
	 */
	private void InitView() {
		pullListView = (PullToRefreshListView)findViewById(R.id.worklist);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh() {
				page=1;
				list.clear();
				// lv is assigned below, but this callback runs only after a pull, by which time it
				// is set.
				lv.setSelection(0);
				refresh();
			}
        });
        lv=pullListView.getRefreshableView();
        ImageView mTopImageView =  (ImageView)findViewById(R.id.lv_backtotop);
        pullListView.setBackToTopView(mTopImageView);
        // 初始化页脚布局
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
		// The footer is added before setAdapter, which older ListView versions require.
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		myDialog = new Dialog(this, R.style.Transparent1);;
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  
            @Override  
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
                // Back closes the dialog and stops the pull animation itself, because the dropped
                // reply means message 0, which would normally end it, never comes. Returning false
                // leaves the key to other handling.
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
		spinnerstatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				//页数都需要重新初始化
				page = 1;
				// Raising loads makes the handler discard any next-page reply asked for before
				// this load.
				loads++;
				myDialog.show();
				// The network call runs off the UI thread. Looper.prepare lets code that expects a
				// looper run here, and the reply goes back to the UI thread through the handler.
				new Thread() {
					public void run() {
						Looper.prepare();
						try {
							reload = true;
								// Text that matches no label leaves mstatus as it was.
								if(spinnerstatus.getSelectedItem().toString().equals("未领取")){
									mstatus = "0";
									
								}else if(spinnerstatus.getSelectedItem().toString().equals("已领取")){
									mstatus = "1";
									
								}else if(spinnerstatus.getSelectedItem().toString().equals("拒绝")){
									mstatus = "2";
									
								}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
									mstatus = "-1";
									
								}else{
								
								}
								
								
								// Builds e.g. status=0&company_id=…&page=1; company_id comes from
								// the "user" preferences.
								String para = "status="+URLEncoder.encode(mstatus, "UTF-8")+
										"&company_id="+URLEncoder.encode(getData("company_id"), "UTF-8")+
										"&page="+URLEncoder.encode(""+page, "UTF-8");
								
								String reply = NetWork.req(url+"getmaterialslist.php", para);
								if(alertFlag==0){
									handler.obtainMessage(0, reply).sendToTarget();
								}
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							// Runs whether the request succeeds or throws, so the dialog closes
							// and reload clears even when no message is sent.
							myDialog.dismiss();
							alertFlag = 0;
							reload = false;
						}
					}
				}.start();
			
			}
		});
	}
	/**
	 * Clears and redraws the list before the request, so old rows vanish while the new ones load.
	 */
	public void refresh(){
		page=1;
		loads++;
		list.clear();
		adapter.notifyDataSetChanged();
		lv.setSelection(0);
		
		//页数都需要重新初始化
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					reload = true;
						if(spinnerstatus.getSelectedItem().toString().equals("未领取")){
							mstatus = "0";
							
						}else if(spinnerstatus.getSelectedItem().toString().equals("已领取")){
							mstatus = "1";
							
						}else if(spinnerstatus.getSelectedItem().toString().equals("拒绝")){
							mstatus = "2";
							
						}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
							mstatus = "-1";
							
						}else{
						
						}
						String para = "status="+URLEncoder.encode(mstatus, "UTF-8")+
								"&company_id="+URLEncoder.encode(getData("company_id"), "UTF-8")+
								"&page="+URLEncoder.encode(""+page, "UTF-8");
						
						String reply = NetWork.req(url+"getmaterialslist.php", para);
						
						
						//alertFlag==0表示dialog没有被关闭
						if(alertFlag==0){
							
							handler.obtainMessage(0, reply).sendToTarget();
						}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					myDialog.dismiss();
					alertFlag = 0;
					reload = false;
				}
			}
		}.start();
	}
	/**
	 * With totalCount 25, 10 rows show the footer progress bar and 25 rows hide it. An empty list
	 * leaves the bar as it was.
	 */
	public void check(){
		if(list.size()==totalCount&&totalCount!=0){
			try{
				pg.setVisibility(View.GONE);
			}catch(Exception e){}
		}else if(list.size()!=totalCount&&list.size()!=0){
			pg.setVisibility(View.VISIBLE);

		}
		adapter.notifyDataSetChanged();
		showListIfAny();
	}
	
	/**
	 * Hides the list view entirely when there are no rows.
	 */
	public void showListIfAny(){
		if(list.size()>0){
			lv.setVisibility(View.VISIBLE);
		}else{
			lv.setVisibility(View.GONE);
		}
	}
	/**
	 * Both messages parse the same reply: {"page", "countnum", "result"}. "result" may be an empty
	 * string when there are no rows. Message 0 is a first-page load and also ends the
	 * pull-to-refresh animation; message 1 appends a further page, unless a first-page load started
	 * after it was asked for.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			String reply = (String) msg.obj;
			switch(msg.what){
			case 0:
				// A first-page reply replaces everything, so rows added since refresh() cleared
				// the list are dropped.
				list.clear();
				try {
					JSONObject jsonobj;
					System.out.println("result=="+reply);
					 jsonobj = new JSONObject(reply);
					page=jsonobj.getInt("page");
					// countnum is read as a string and parsed; a non-numeric value throws and
					// skips the rows.
					totalCount = Integer.parseInt(jsonobj.getString("countnum"));
					// An empty string result is tested first because getJSONArray would throw on
					// it.
					if("".equals(jsonobj.getString("result"))){
						
					
	        		}else{
	        			JSONArray jsonarray = jsonobj.getJSONArray("result");
	        			int num = jsonarray.length();
	        			for(int i=0;i<num;i++){
	        			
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
				// arg1 holds the loads value from when this page was asked for.
				if (msg.arg1 != loads) break;
				try {
					JSONObject jsonobj;
					System.out.println("result=="+reply);
					 jsonobj = new JSONObject(reply);
					page=jsonobj.getInt("page");
					totalCount = Integer.parseInt(jsonobj.getString("countnum"));
					if("".equals(jsonobj.getString("result"))){
						
					
	        		}else{
	        			JSONArray jsonarray = jsonobj.getJSONArray("result");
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
	
	

	
	/**
	 * Request code 1 is the one used when a row opens the detail screen; a result of 200 from it
	 * reloads the first page.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==1&&resultCode==200){
			page=1;
			list.clear();
			lv.setSelection(0);
			refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Reads rows straight from list by position, so every change to list needs
	 * notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when none can be reused; reused views keep their
			// holder in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.materialslist_item, null);
				
				holder.vaid = (TextView)convertView.findViewById(R.id.vaid);
				holder.itemandnum= (TextView)convertView.findViewById(R.id.itemandnum);
				holder.user = (TextView)convertView.findViewById(R.id.user);
				holder.create_time=(TextView)convertView.findViewById(R.id.create_time);
				holder.status = (TextView)convertView.findViewById(R.id.status);
				holder.left=(ImageView)convertView.findViewById(R.id.left);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject order = list.get(position);
				String label_type = "";
				// Type "1" shows as 办公用品, "2" as 材料, and anything else as 未知类型.
				if(order.getString("type").equals("1")){
        			label_type = "办公用品";
        		}else if(order.getString("type").equals("2")){
        			label_type = "材料";
        		}else{
        			label_type = "未知类型";
        		}
				holder.vaid.setText("领用单号："+order.getString("id"));
				// Item name, quantity and unit are joined with no separator, e.g. "材料：A4纸5包".
				holder.itemandnum.setText(label_type+"："+order.getString("itemname")+order.getString("itemnumber")+order.getString("unit"));
				holder.user.setText("领用人："+order.getString("staff_name"));
				holder.create_time.setText(""+order.getString("jointime"));
				
				// Status 1 is green, 2 red, 0 blue; any other value keeps the color the reused
				// view last had.
				if(order.getInt("status")==1){
        			holder.status.setText("[已领取]");
        			holder.status.setTextColor(Color.GREEN);
        		}else if(order.getInt("status")==2){
        			holder.status.setText("[拒绝]");
        			holder.status.setTextColor(Color.RED);
        		}else if(order.getInt("status")==0){
        			holder.status.setText("[未领取]");
        			holder.status.setTextColor(Color.BLUE);
        		}else{
        			holder.status.setText("[未知状态]");
        		}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The listener is set again on each bind, so a reused view opens the row now at this
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						JSONObject order = list.get(position);
						// getInt throws on a non-numeric id, which skips opening the detail
						// screen.
						order.getInt("id");
						adapter.notifyDataSetChanged();
						Intent intent = new Intent(MaterialsList.this,MaterialsReleaseDetail.class);
						intent.putExtra("id", order.getString("id"));
						startActivityForResult(intent, 1);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			
			return convertView;
		}

	}

	public final class ViewHolder {
		

		public TextView vaid,itemandnum,user,create_time,status;
		public ImageView left;

		
	}

	public void toback(View v) {
		this.finish();

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex+"    "+adapter.getCount());
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&lastVisibleIndex==adapter.getCount()&&adapter.getCount()!=totalCount&&reload!= true){
			reload=true;
			pg.setVisibility(View.VISIBLE);
			// Captures the load count so the handler can tell whether a first-page load started
			// after this request.
			final int at = loads;
			
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						if(spinnerstatus.getSelectedItem().toString().equals("未领取")){
							mstatus = "0";
							
						}else if(spinnerstatus.getSelectedItem().toString().equals("已领取")){
							mstatus = "1";
							
						}else if(spinnerstatus.getSelectedItem().toString().equals("拒绝")){
							mstatus = "2";
							
						}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
							mstatus = "-1";
							
						}else{
						
						}
						String para = "status="+URLEncoder.encode(mstatus, "UTF-8")+
								"&company_id="+URLEncoder.encode(getData("company_id"), "UTF-8")+
								"&page="+URLEncoder.encode(""+(page+1), "UTF-8");
						
						
						String reply = NetWork.req(url+"getmaterialslist.php", para);
						
						
						handler.obtainMessage(1, at, 0, reply).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Cleared even on failure, so a later scroll can try again.
						reload = false;
					}
				}
			}.start();

		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// E.g. first visible 5 with 6 visible gives index 10.
		this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		
	
	}
	/**
	 * Reads the "user" preferences; a missing key yields an empty string.
	 */
	private String getData(String key){
		return getSharedPreferences("user", MODE_PRIVATE).getString(key, "");
		
	}
	


}
