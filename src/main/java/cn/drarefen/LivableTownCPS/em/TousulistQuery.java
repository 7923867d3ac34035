/*
 * Shows a filterable, paged list of records fetched from the server, with a project spinner, a
 * status spinner, pull-to-refresh and a load-more footer. onCreate starts a worker that fetches
 * the project list, and the handler's code-2 branch fills the project spinner and only then
 * attaches the spinner listeners. Each query runs on a worker thread and posts the raw reply to
 * the main-thread handler, which parses it into list and redraws. The threads share page,
 * totalCount, reload, alertFlag and loads, and the loads counter lets a late load-more reply be
 * dropped. Tapping a row opens TousuInfoQuery with that row's id.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class TousulistQuery extends Activity implements AbsListView.OnScrollListener{
	private Spinner spinner,spinnerstatus;
	private ArrayAdapter<String> arr_adapter,arr_adapterstatus;
	private List<String> data_list,data_liststatus;
	private Button curDel_btn;
	private float ux,x;
	/**
	 * Base address from the url string resource; each request appends a script name such as
	 * getprojectslist.php.
	 */
	String url = "";
	PullToRefreshListView pullListView =null;
	ListView lv =  null;
	private View moreView;//加载更多的那个view
	private ProgressBar pg;//加载更多出现的圆圈
	/**
	 * Page number last reported by the server; a load-more request asks for page+1, and page only
	 * advances when the handler parses the reply.
	 */
	private int page = 1;
	/**
	 * Rows currently shown; MyAdapter reads it directly, and only main-thread code (the handler
	 * and the refresh listener) changes it.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	Dialog myDialog= null;
	/**
	 * Set to 1 when the loading dialog is closed with the back key, so a running query skips
	 * posting its reply; each query's finally block sets it back to 0.
	 */
	int alertFlag = 0;
	/**
	 * True while a request thread runs; onScrollStateChanged starts a load-more only when it is
	 * false.
	 */
	private boolean reload=false;//加载更多锁
	/**
	 * Total row count from the reply's countnum field, compared with list.size() to decide whether
	 * more pages exist.
	 */
	private int totalCount = 0;
	private MyAdapter adapter = null;
	private int lastVisibleIndex = 0;
	/**
	 * Generation counter bumped by every fresh query; a load-more captures it and the handler
	 * drops the reply if it has changed, so an old page is not appended to a newer result.
	 */
	private int loads = 0;
	/**
	 * Project objects in the same order as the project spinner's entries, so a spinner position
	 * indexes straight into this list.
	 */
	List<JSONObject> listprojects = new ArrayList<JSONObject>();
	@Override  
    public void onCreate(Bundle savedInstanceState)  {  
          
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tousuquerylist); 
        url = (String) this.getResources().getText(R.string.url);
      //项目下拉框
        spinner = (Spinner) findViewById(R.id.spinner);
        //数据
        data_list = new ArrayList<String>();
        
        //适配器
        arr_adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list);
        //设置样式
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //加载适配器
        spinner.setAdapter(arr_adapter);
        
      //状态下拉框
        spinnerstatus = (Spinner) findViewById(R.id.spinnerstatus);
        //数据
        data_liststatus = new ArrayList<String>();
       // The status codes sent to the server are chosen by matching these exact labels, so any
       // edit here must match the if-chains in every query thread.
       data_liststatus.add("待处理");data_liststatus.add("已处理");data_liststatus.add("已回访");data_liststatus.add("全部");

        //适配器
        arr_adapterstatus= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_liststatus);
        //设置样式
        arr_adapterstatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //加载适配器
        spinnerstatus.setAdapter(arr_adapterstatus);
        // Must run before the worker starts, because the handler later uses the dialog, adapter
        // and list view it creates.
        InitView();          //初始化显示
    	new Thread(){
    		public void run() {
    			// The handler used below was created on the main thread, so its messages are
    			// handled there even though this thread prepares its own Looper.
    			Looper.prepare();
    			try {
    				reload = true;
    				// getData returns an empty string when no company_id is stored, so the request
    				// is still sent with an empty value.
    				String para="company_id="+URLEncoder.encode(getData("company_id"),"UTF-8");
    				  String reply = NetWork.req(url+"getprojectslist.php", para);
    			  	  if(alertFlag==0){
    			  		handler.obtainMessage(2, reply).sendToTarget();
    			  	  }
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}.start();
    }
    /**
     *  //初始化显示
     */
	private void InitView() {
		pullListView = (PullToRefreshListView)findViewById(R.id.worklist);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-down restarts from page 1 and empties the list first, so old rows vanish
				// before the new reply arrives.
				page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				lv.setSelection(0);
				refresh();
			}          
        });
		lv = pullListView.getRefreshableView();  
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
		pullListView.setBackToTopView(mTopImageView);
		
		// The footer holding the progress spinner is added before setAdapter, and it counts as one
		// extra row that onScrollStateChanged relies on.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar)moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);//先设置圆圈不显示  
		lv.addFooterView(moreView);
		
		lv.setOnScrollListener(this);//设置listView滚动监听事件		 
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		
		myDialog= new Dialog(TousulistQuery.this,R.style.Transparent1);
		myDialog.setOnKeyListener(new Dialog.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The back key hides the dialog and sets alertFlag so the pending reply is
				// ignored; returning false leaves the key event unconsumed.
				if(keyCode==KeyEvent.KEYCODE_BACK){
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
	 * Called from the handler once projects are loaded, so listprojects has entries when a
	 * selected position is used as an index.
	 */
	private void initData() {
		spinnerstatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onNothingSelected(AdapterView<?> arg0) {}
              @Override
              public void onItemSelected(AdapterView<?> arg0, View arg1,
                      int arg2, long arg3) {
          		// Resetting page and bumping loads makes any load-more still in flight stale.
          		page = 1;
          		loads++;
				myDialog.show();
	    		new Thread(){
	    			public void run() {
	    				Looper.prepare();
	    				try {
	    					reload = true;
	    					String pid = listprojects.get(spinner.getFirstVisiblePosition()).getString("id");
	    					// Maps the selected label to a code: the first to fourth labels give
	    					// 0, 1, 2 and 9, and an unmatched label keeps 0.
	    					int status = 0;
	    					if(spinnerstatus.getSelectedItem().toString().equals("待处理")){
	    						status = 0;
	    					}else if(spinnerstatus.getSelectedItem().toString().equals("已处理")){
	    						status = 1;
	    					}else if(spinnerstatus.getSelectedItem().toString().equals("已回访")){
	    						status = 2;
	    					}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
	    						status = 9;
	    					 }
	    					 // With pid 3, company 7 and the fourth status label, this builds
	    					 // pid=3&company_id=7&status=9&page=1.
	    					 String para="pid="+URLEncoder.encode(pid,"UTF-8")
	    							 +"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")
	    							 +"&status="+URLEncoder.encode(""+status,"UTF-8")
	    							 +"&page="+URLEncoder.encode(""+page,"UTF-8");
	    				 	String reply = NetWork.req(url+"gettousulistquery.php", para);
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
          });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onNothingSelected(AdapterView<?> arg0) {}
              @Override
              public void onItemSelected(AdapterView<?> arg0, View arg1,
                      int position, long arg3) {
          		page = 1;
          		loads++;
				myDialog.show();
	    		new Thread(){
	    			public void run() {
	    				Looper.prepare();
	    				try {
	    					reload = true;
	    					// Uses the position passed to the listener rather than reading it back
	    					// from the spinner.
	    					String pid =listprojects.get(position).getString("id");
	    					int status = 0;
	    					if(spinnerstatus.getSelectedItem().toString().equals("待处理")){
	    						status = 0;
	    					}else if(spinnerstatus.getSelectedItem().toString().equals("已处理")){
	    						status = 1;
	    					}else if(spinnerstatus.getSelectedItem().toString().equals("已回访")){
	    						status = 2;
	    					}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
	    						status = 9;
	    					 }
	    					 String para="pid="+URLEncoder.encode(pid,"UTF-8")
	    							 +"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")
	    							 +"&status="+URLEncoder.encode(""+status,"UTF-8")
	    							 +"&page="+URLEncoder.encode(""+page,"UTF-8");
	    				 	String reply = NetWork.req(url+"gettousulistquery.php", para);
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
          });
	}
	/**
	 * Repeats the current query at the current page, which onRefresh has just set to 1, and shows
	 * the loading dialog meanwhile.
	 */
	public void refresh() {
		loads++;
		myDialog.show();
		new Thread(){
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					String pid =listprojects.get(spinner.getFirstVisiblePosition()).getString("id");
					int status = 0;
					if(spinnerstatus.getSelectedItem().toString().equals("待处理")){
						status = 0;
					}else if(spinnerstatus.getSelectedItem().toString().equals("已处理")){
						status = 1;
					}else if(spinnerstatus.getSelectedItem().toString().equals("已回访")){
						status = 2;
					}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
						status = 9;
					 }
					 String para="pid="+URLEncoder.encode(pid,"UTF-8")
							 +"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")
							 +"&status="+URLEncoder.encode(""+status,"UTF-8")
							 +"&page="+URLEncoder.encode(""+page,"UTF-8");
					 String reply = NetWork.req(url+"gettousulistquery.php", para);
					if(alertFlag==0){
						handler.obtainMessage(0, reply).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On failure it still posts an empty reply, so the handler runs, the JSON
					// parse fails, the list stays empty and the pull indicator is stopped.
					handler.obtainMessage(0, "").sendToTarget();
				}finally{
					myDialog.dismiss();
					alertFlag = 0;
					reload = false;
				}
			}
		}.start();
	}
    /**
     * Runs on the main thread. 0 = replace after first page, 1 = append next page, 2 = project
     * list arrived. All three parse the reply that the worker hands with the message.
     */
    Handler handler = new Handler(){
    	public void handleMessage(Message msg) {  
    		String reply = (String) msg.obj;
    		switch (msg.what) {  
    		case 0://first loading
    			// The list is emptied before parsing, so a reply that fails to parse leaves no
    			// rows.
    			list.clear();
    			try {
    				System.out.println("result=="+reply);
    				JSONObject jsonobj = new JSONObject(reply);
    				page = jsonobj.getInt("page");
    				totalCount = Integer.parseInt(jsonobj.getString("countnum"));
    				// An empty-string result means no rows; otherwise result is read as an array
    				// and every element is added in order.
    				if(!"".equals(jsonobj.getString("result"))){
    					JSONArray jsonarray = jsonobj.getJSONArray("result");
    					int num = jsonarray.length();
    					for (int i = 0; i < num; i++) {
    						list.add(jsonarray.getJSONObject(i));
    					}
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			check();
		        // Ends the pull-to-refresh animation; load-more replies in the next branch do not
		        // call this.
		        pullListView.onRefreshComplete();
    		    break;  
    		case 1://load more data
    			// arg1 carries the loads value captured when the load-more began; a mismatch means
    			// a newer query replaced the list.
    			if (msg.arg1 != loads) break;
    			try {
    				System.out.println("result=="+reply);
    				JSONObject jsonobj = new JSONObject(reply);
    				page = jsonobj.getInt("page");
    				totalCount = Integer.parseInt(jsonobj.getString("countnum"));
    				if(!"".equals(jsonobj.getString("result"))){
    					JSONArray jsonarray = jsonobj.getJSONArray("result");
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
    		case 2:
    			try {
    				JSONObject jsonobj = new JSONObject(reply);
    				if(!"".equals(jsonobj.getString("result"))){
    					JSONArray jsonarray = jsonobj.getJSONArray("result");
    					int num = jsonarray.length();
    					for (int i = 0; i < num; i++) {
    						// New projects are appended to listprojects, and the spinner's name
    						// list is then rebuilt from all of them in the same order.
    						listprojects.add(jsonarray.getJSONObject(i));
    					}
    					  data_list.clear();
    					  for(int i=0;i<listprojects.size();i++){
    						  JSONObject project = listprojects.get(i);
    				          data_list.add(project.getString("pname"));
    				      } 
    					  //通知adapter更新内容
    					  arr_adapter.notifyDataSetChanged();
    					  // The spinner listeners are attached only after the project data exists.
    					  initData();
    				 }
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			break;
     		}  
    	}  
    }; 
    /**
     * Shows the footer spinner while list.size() < totalCount and hides it once all rows are
     * loaded. For example, with countnum 25 and 10 rows it stays visible. An empty list leaves it
     * unchanged.
     */
    public void check(){
		if(list.size()==totalCount && totalCount!=0){//已经加载完所有
			try {
				pg.setVisibility(View.GONE);
			} catch (Exception e) {}
		}else if(list.size()!=totalCount && list.size()!=0){//没有加载完
			pg.setVisibility(View.VISIBLE);
		}
		//通知更新显示内容
		adapter.notifyDataSetChanged();
		showListIfAny();
    }
    /**
     * Hides the list view entirely when there are no rows, so an empty result shows no footer
     * either.
     */
    public void showListIfAny(){
		if(list.size()>0){
			lv.setVisibility(View.VISIBLE);
		}else{
			lv.setVisibility(View.GONE);
		}
    }
    /**
     * Takes a View so it can serve as a click handler; closes this screen.
     */
    public void toback(View v) {
		this.finish();
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex+"    "+adapter.getCount());
		// Loads the next page only when scrolling has stopped, the last visible position equals
		// the adapter count (the footer row, since rows occupy 0 to count-1), more rows exist and
		// no request is running. With 10 rows, the footer sits at index 10, so lastVisibleIndex 10
		// triggers it.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE  
				&& lastVisibleIndex == adapter.getCount()  
				&& (adapter.getCount()!=totalCount)  
				&& reload==false  
				){
			// Set on the main thread before the thread starts, so a second idle scroll event
			// cannot start a duplicate request.
			reload = true;//防止重复加载
			pg.setVisibility(View.VISIBLE);
			// Captures the current generation; the handler compares it with loads when the reply
			// arrives.
			final int at = loads;
			//load more data
			new Thread(){
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						// The project comes from the spinner's selected position.
						String pid =listprojects.get(spinner.getSelectedItemPosition()).getString("id");
						int status = 0;
						if(spinnerstatus.getSelectedItem().toString().equals("待处理")){
							status = 0;
						}else if(spinnerstatus.getSelectedItem().toString().equals("已处理")){
							status = 1;
						}else if(spinnerstatus.getSelectedItem().toString().equals("已回访")){
							status = 2;
						}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
							status = 9;
						 }
						 String para="pid="+URLEncoder.encode(pid,"UTF-8")
								 +"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")
								 +"&status="+URLEncoder.encode(""+status,"UTF-8")
								 +"&page="+URLEncoder.encode(""+(page+1),"UTF-8");
						 String reply = NetWork.req(url+"gettousulistquery.php", para);
						// Posted without checking alertFlag; code 1 with arg1 set to the captured
						// generation.
						handler.obtainMessage(1, at, 0, reply).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Clears the lock whether the request succeeded or failed, which allows
						// the next scroll to retry.
						reload = false;
					}
				}
			}.start();
		}  
	}
		@Override  
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  
				int totalItemCount) {  
			// Index of the last visible row, footer included; for example, first 5 with 6 visible
			// gives 10.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;  
		}  
    /**
     * 读取保存的用户数据
     * @param str 键名
     * @return String
     */
    private String getData(String str){
		// Reads from the private "user" preferences, returning an empty string when the key is
		// absent.
		return getSharedPreferences("user",MODE_PRIVATE).getString(str, "");
	}
    /**
     * 自定义适配器
     */
    private class MyAdapter extends BaseAdapter {
    	public MyAdapter(Context context) {
    		mInflater = LayoutInflater.from(context);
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
    		ViewHolder holder;
    		// Looks up the row's views once per inflated view and keeps them in a tag for recycled
    		// rows.
    		if (convertView == null) {
    			holder = new ViewHolder();
    			convertView = mInflater.inflate(R.layout.worklist_item, null);
    			holder.repair_number = (TextView)convertView.findViewById(R.id.repair_number);
    			holder.repair_unit = (TextView)convertView.findViewById(R.id.repair_unit);
    			holder.repair_date = (TextView)convertView.findViewById(R.id.repair_date);
    			holder.status = (TextView)convertView.findViewById(R.id.status);
    			holder.left = (ImageView)convertView.findViewById(R.id.left);
    			holder.btnDel = (Button) convertView.findViewById(R.id.del);
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		try {
    			JSONObject complaint = list.get(position);
    			// The flag image depends on the status label; a label matching none of the three
    			// leaves whatever image a recycled view last had.
    			if(complaint.getString("status").equals("待处理")){          
    				holder.left.setImageResource(R.drawable.flag1);
    			}else if(complaint.getString("status").equals("已处理")){
    				holder.left.setImageResource(R.drawable.flag3);
    			}else if(complaint.getString("status").equals("已回访")){
    				holder.left.setImageResource(R.drawable.flag4);	
    			}
    			holder.repair_number.setText(	complaint.getString("complaint_number"));
    			holder.repair_unit.setText(	complaint.getString("complaint_obj"));
    			holder.repair_date.setText(	complaint.getString("complaint_time"));
    			holder.status.setText("["+	complaint.getString("status")+"]");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		// The listener is replaced on each bind, so it always captures the row's current
    		// position.
    		convertView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				try {
    					JSONObject complaint = list.get(position);
    					adapter.notifyDataSetChanged();
    					Intent intent = new Intent(TousulistQuery.this,TousuInfoQuery.class);
    					// The next screen receives only the record's id and has to load the
    					// details itself.
    					intent.putExtra("id", complaint.getString("id"));
    					startActivity(intent);	
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		});
    		return convertView;
    	}
    	private LayoutInflater mInflater;
    }
    /**
     * 列表项的控件
     */
    public final class ViewHolder{
		public RelativeLayout rootLayout;     
		public Button btnDel;
		public TextView repair_number;
		public TextView repair_unit;
		public TextView repair_date;
		public TextView status;
		public ImageView left;
    }
}
