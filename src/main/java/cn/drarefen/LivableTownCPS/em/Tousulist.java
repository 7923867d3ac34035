/*
 * Shows a paged list of complaint records for one project, filtered by a status chosen in a second
 * spinner. onCreate fetches the company's projects on a worker thread. resultHandler then fills
 * the project spinner and calls initData, which attaches the selection listeners. A selection
 * change or a pull-to-refresh requests page 1 and replaces the list, and scrolling idle onto the
 * footer requests page+1 and appends it. Worker threads hand every reply to resultHandler on the
 * main thread, sharing list, page, totalCount, reload, alertFlag and loads with the UI code.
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

public class Tousulist extends Activity implements AbsListView.OnScrollListener{
	
	/**
	 * Base address read from a string resource in onCreate; each request appends an endpoint name
	 * to it.
	 */
	String url="";
	PullToRefreshListView pullListView=null;
	ListView listView=null;
	//分页相关
    private int page=1;
    /**
     * Backs MyAdapter directly; case 0 of resultHandler replaces its contents and case 1 appends
     * to them, always on the main thread.
     */
    List<JSONObject> list=new ArrayList<JSONObject>();  //加载到listview中
    private View moreView;  
    private ProgressBar progressBar; 
	/**
	 * Loading dialog shown while a page-1 query runs; its back-key handler dismisses it and sets
	 * alertFlag.
	 */
	Dialog myDialog=null;
	/**
	 * While 1, a finishing page-1 or project thread skips posting its reply; the query threads'
	 * finally blocks set it back to 0.
	 */
	int alertFlag=0;
	/**
	 * True while a request thread runs; onScrollStateChanged checks it so only one append request
	 * is in flight.
	 */
	private boolean reload=false;
	/**
	 * Taken from "countnum" in each list reply and compared with list.size() to decide whether
	 * more pages exist.
	 */
	private int totalCount=0;//数据总条数
	private float downX;
	private float upX;
    private Spinner spinner;
    private Spinner spinnerstatus;
    private Button curDel_btn; 
    private List<String> data_list;
    private ArrayAdapter<String> arr_adapter;
    private List<String> data_liststatus;
    private ArrayAdapter<String> arr_adapterstatus;
    private MyAdapter adapter=null;
    /**
     * Index of the last visible row, footer included, kept current by onScroll.
     */
    private int lastVisibleIndex = 0; 
    /**
     * Each selection change or refresh increments this; an append request records the value at
     * start so its reply can be dropped if the filter changed meanwhile.
     */
    private int loads = 0;
    /**
     * Project objects in the same order as data_list, so a spinner position indexes the project
     * whose "id" is sent as pid.
     */
    List<JSONObject> listprojects=new ArrayList<JSONObject>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tousulist);
        url=(String) getResources().getText(R.string.url);
        spinner = (Spinner) findViewById(R.id.spinner);
        //数据
        data_list = new ArrayList<String>();
        //适配器
        arr_adapter= new ArrayAdapter<String>(Tousulist.this, android.R.layout.simple_spinner_item, data_list);
        //设置样式
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //加载适配器
        spinner.setAdapter(arr_adapter);
        
        spinnerstatus = (Spinner) findViewById(R.id.spinnerstatus);
        //数据
        data_liststatus = new ArrayList<String>();
        // These labels are matched by text in every query to pick status codes 0, 1, 2 and 9; a
        // label that matches none of those checks is sent as 0.
        data_liststatus.add("待处理");
        data_liststatus.add("已处理");
        data_liststatus.add("已回访");
        data_liststatus.add("全部");
        //适配器
        arr_adapterstatus= new ArrayAdapter<String>(Tousulist.this, android.R.layout.simple_spinner_item, data_liststatus);
        //设置样式
        arr_adapterstatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //加载适配器
        spinnerstatus.setAdapter(arr_adapterstatus);
        
        // InitView creates the adapter, footer, dialog and list that resultHandler and the
        // listeners use, so it runs before any request starts.
        InitView();
        // The project list request runs off the main thread. The reply is handed with the message
        // to resultHandler, which parses it on the main thread.
        new Thread() { public void run() { Looper.prepare();
       try { reload=true;
 			String para="company_id="+URLEncoder.encode(getData("company_id"),"UTF-8");
			String reply=NetWork.req(url+"getprojectslist.php", para);
   		// Set to 1 only when the back key closed the dialog; the project reply is then discarded
   		// and the spinner stays empty.
   		if(alertFlag==0){
   			resultHandler.obtainMessage(2, reply).sendToTarget();
   		}
   	} catch (Exception e) {e.printStackTrace();
   	}
   }}.start();
	}

    /**
     * Wires the pull-to-refresh list, the footer progress bar, the scroll listener, the adapter
     * and the back-key-aware loading dialog.
     */
    private void InitView() {
        // 初始化控件
    	pullListView = (PullToRefreshListView)findViewById(R.id.worklist);
    	pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
  			@Override
  			public void onRefresh() {
  	        	//正在刷新
  	        	page=1;
  	        	list.clear();
  	        	adapter.notifyDataSetChanged();
				listView.setSelection(0);
				refresh();
  			}
  		});
    	// Footer, scroll listener and adapter go on the inner ListView, not on the pull-to-refresh
    	// wrapper.
    	listView = pullListView.getRefreshableView();
    	ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
    	pullListView.setBackToTopView(mTopImageView);
        moreView = getLayoutInflater().inflate(R.layout.moredata, null);
        progressBar = (ProgressBar) moreView.findViewById(R.id.pg);
        progressBar.setVisibility(View.GONE);
        
    	// The footer is added before setAdapter, which older Android versions require.
    	listView.addFooterView(moreView);
    	listView.setOnScrollListener(this);
    	adapter = new MyAdapter(this);
    	listView.setAdapter(adapter);
    	
    	myDialog = new Dialog(this,R.style.Transparent1);
		// Back while loading closes the dialog, tells the running query to drop its reply and
		// stops the pull animation; returning false leaves the key event unconsumed.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					myDialog.dismiss();
					alertFlag=1;	
					pullListView.onRefreshComplete();
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
    }
    /**
     * Created as a field of the activity, so its messages run on the main thread; what 0 replaces
     * rows, 1 appends a page, 2 loads projects.
     */
    Handler resultHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
		String reply=(String) msg.obj;
		switch(msg.what){
		case 1:{
			// arg1 holds loads from when the scroll request began; for example, a request started
			// at 3 is dropped if a status change has since raised loads to 4.
			if(msg.arg1!=loads) break;
			try{
				System.out.println("result=="+reply);
				JSONObject jsonobj=new JSONObject(reply);
				// page is taken from the reply rather than counted locally, so the next scroll
				// asks for the page after the one the server reports.
				page=jsonobj.getInt("page");
				totalCount=Integer.parseInt(jsonobj.getString("countnum"));
				// An empty string in "result" means no rows; only a non-empty value is read as an
				// array.
				if(!"".equals(jsonobj.getString("result"))){
					JSONArray jsonarray=jsonobj.getJSONArray("result");
					int num=jsonarray.length();
					for(int i=0;i<num;i++){
						list.add(jsonarray.getJSONObject(i));
					}
				}
			}catch(Exception ex){ex.printStackTrace();
			}
			// Runs even if parsing failed, so the footer and list visibility still follow the
			// current list.
			check();
			break;}
		case 0:{
			// Cleared before parsing, so a reply that fails to parse, such as the empty string
			// refresh() posts on error, leaves an empty list and still ends the pull animation.
			list.clear();
			try{	
				System.out.println("result=="+reply);
				JSONObject jsonobj=new JSONObject(reply);
				page=jsonobj.getInt("page");
				totalCount=Integer.parseInt(jsonobj.getString("countnum"));
				if(!"".equals(jsonobj.getString("result"))){
					JSONArray jsonarray=jsonobj.getJSONArray("result");
					int num=jsonarray.length();
					for(int i=0;i<num;i++){
						list.add(jsonarray.getJSONObject(i));
					}
				}
			}catch(Exception ex){ex.printStackTrace();
			}
			check();
			pullListView.onRefreshComplete();//刷新完毕
			break;
			}	
		case 2:{
			try{
				// Project reply: names are rebuilt from listprojects in order, so spinner
				// positions match listprojects indexes.
				JSONObject jsonobj=new JSONObject(reply);
				if(!"".equals(jsonobj.getString("result"))){
					JSONArray jsonarray=jsonobj.getJSONArray("result");
					int num=jsonarray.length();
					for(int i=0;i<num;i++){
						listprojects.add(jsonarray.getJSONObject(i));
					}
					data_list.clear();
					for(int i=0;i<listprojects.size();i++){
						JSONObject project=listprojects.get(i);
						data_list.add(project.getString("pname"));
						}
					//适配器
					arr_adapter.notifyDataSetChanged();
					// Selection listeners are attached only once project names are in the spinner,
					// since each query looks up a project by position.
					initData();
				}
			}catch(Exception ex){ex.printStackTrace();
			}
			break;
			}
		}
		}
	};
	/**
	 * Both spinners run the same page-1 query: reset page, bump loads, show the dialog and post
	 * the reply as what 0 so it replaces the list.
	 */
	private void initData(){
		spinnerstatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
            	page=1;
            	loads++;
           		myDialog.show();
            	new Thread(){public void run(){Looper.prepare();
         	   try{ reload=true;
         	   			String pid=listprojects.get(spinner.getFirstVisiblePosition()).getString("id");
         			int status=0;
         			// Maps the status label to the code sent to the server; "全部" becomes 9.
         			if(spinnerstatus.getSelectedItem().toString().equals("待处理")){
         				status=0;
         			}else if(spinnerstatus.getSelectedItem().toString().equals("已处理")){
         				status=1;
         			}else if(spinnerstatus.getSelectedItem().toString().equals("已回访")){
         				status=2;
         			}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
         				status=9;
         			}
         			// All values are URL-encoded; id and company_id come from the "user"
         			// preferences and are empty when unset.
         			String para="pid="+URLEncoder.encode(pid,"UTF-8")+"&id="+URLEncoder.encode(getData("id"),"UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")+"&status="+URLEncoder.encode(""+status,"UTF-8")+"&page="+URLEncoder.encode(""+page,"UTF-8");
         			String reply=NetWork.req(url+"gettousulistquery1.php", para);
             		if(alertFlag==0){
              			resultHandler.obtainMessage(0, reply).sendToTarget();
              		}
        	   	} catch (Exception e) {e.printStackTrace();
        	   	}finally{
        	   		// The finally block closes the dialog and clears alertFlag and reload whether
        	   		// the request succeeded or threw.
        	   		myDialog.dismiss();
        	   		alertFlag=0;
        	   		reload=false;
        	   	}
        		}}.start();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, final int position,long id) {
        	page=1;
        	loads++;
       		myDialog.show();
        	new Thread(){public void run(){Looper.prepare();
     	   try{ reload=true;
     	   			// Uses the selected position passed to the listener, which is final so the
     	   			// thread can read it.
     	   			String pid=listprojects.get(position).getString("id");
     			int status=0;
     			if(spinnerstatus.getSelectedItem().toString().equals("待处理")){
     				status=0;
     			}else if(spinnerstatus.getSelectedItem().toString().equals("已处理")){
     				status=1;
     			}else if(spinnerstatus.getSelectedItem().toString().equals("已回访")){
     				status=2;
     			}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
     				status=9;
     			}
     			String para="pid="+URLEncoder.encode(pid,"UTF-8")+"&id="+URLEncoder.encode(getData("id"),"UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")+"&status="+URLEncoder.encode(""+status,"UTF-8")+"&page="+URLEncoder.encode(""+page,"UTF-8");
     			String reply=NetWork.req(url+"gettousulistquery1.php", para);
         		if(alertFlag==0){
          			resultHandler.obtainMessage(0, reply).sendToTarget();
          		}
    	   	} catch (Exception e) {e.printStackTrace();
    	   	}finally{
    	   		myDialog.dismiss();
    	   		alertFlag=0;
    	   		reload=false;
    	   	}
    		}}.start();
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    });
	}
    // 刷新数据代码  
    public void refresh() {  
    	loads++;
		myDialog.show();
    	new Thread(){public void run(){Looper.prepare();
 	   try{ reload=true;
 	   			String pid=listprojects.get(spinner.getFirstVisiblePosition()).getString("id");
 			int status=0;
 			if(spinnerstatus.getSelectedItem().toString().equals("待处理")){
 				status=0;
 			}else if(spinnerstatus.getSelectedItem().toString().equals("已处理")){
 				status=1;
 			}else if(spinnerstatus.getSelectedItem().toString().equals("已回访")){
 				status=2;
 			}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
 				status=9;
 			}
 			String para="pid="+URLEncoder.encode(pid,"UTF-8")+"&id="+URLEncoder.encode(getData("id"),"UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")+"&status="+URLEncoder.encode(""+status,"UTF-8")+"&page="+URLEncoder.encode(""+page,"UTF-8");
 			String reply=NetWork.req(url+"gettousulistquery1.php", para);
     		if(alertFlag==0){
      			resultHandler.obtainMessage(0, reply).sendToTarget();
      		}
	   	} catch (Exception e) {e.printStackTrace();
	   		// On failure an empty reply is still posted so case 0 runs, empties the list and stops
	   		// the pull animation.
	   		resultHandler.obtainMessage(0, "").sendToTarget();
	   	}finally{
	   		myDialog.dismiss();
	   		alertFlag=0;
	   		reload=false;
	   	}
		}}.start();
    }  
    /**
     * The footer spinner is hidden once every record is loaded, meaning list size equals
     * totalCount and totalCount is not zero. It is shown while rows exist but the total has not
     * been reached. An empty list leaves it as it was.
     */
    public void check(){
    	if(list.size()==totalCount&&totalCount!=0){
    		try{
        	progressBar.setVisibility(View.GONE);
        	}catch (Exception e) {
    		}
    	}else if(list.size()!=totalCount&&list.size()!=0){
    	progressBar.setVisibility(View.VISIBLE);
    	}
    	// Redraws in every case, including when the footer state is left unchanged.
    	adapter.notifyDataSetChanged(); 
    	showListIfAny();
    }
    /**
     * An empty list hides the whole ListView, footer included; any row shows it again.
     */
    public void showListIfAny() {
    	if(list.size()>0)
    		listView.setVisibility(View.VISIBLE);
    	else
    		listView.setVisibility(View.GONE);
	}
	/**
	 * Takes a View so it can be bound as a click handler; it only finishes the activity.
	 */
	public void toback(View v){
    	this.finish();
    }
	/**
	 * Reads the activity's list directly, so every change to list must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private class MyAdapter extends BaseAdapter {  
        private LayoutInflater mInflater;  
        public MyAdapter(Context context){  
            this.mInflater = LayoutInflater.from(context);  
        }  
        @Override  
        public int getCount() {  
            return list.size();  
        }  
        @Override  
        public Object getItem(int position) {  
            // Rows are read from list by position in getView, so getItem and getItemId are not
            // used for lookup.
            return null;  
        }  
        @Override  
        public long getItemId(int position) {  
            return 0;  
        }  
        @Override  
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
  			// A new row inflates the layout and stores its views in a ViewHolder tag; a recycled
  			// row reuses that holder.
  			if(convertView==null){
  				holder=new ViewHolder();
  				convertView=mInflater.inflate(R.layout.worklist_item, null);
  				holder.repair_number = (TextView)convertView.findViewById(R.id.repair_number);
  				holder.repair_unit = (TextView)convertView.findViewById(R.id.repair_unit);
  				holder.repair_date = (TextView)convertView.findViewById(R.id.repair_date);
				holder.status = (TextView)convertView.findViewById(R.id.status);
  				holder.left = (ImageView)convertView.findViewById(R.id.left);
				holder.btnDel=(Button)convertView.findViewById(R.id.del);
  				convertView.setTag(holder);
  			}else{
  				holder=(ViewHolder)convertView.getTag();
  			}
  			try{
  				JSONObject complaint=list.get(position);
  				// Status text picks the flag icon; any other status leaves the image view
  				// unchanged.
  				if(complaint.getString("status").equals("待处理")){
  					holder.left.setImageResource(R.drawable.flag1);
  				}else if(complaint.getString("status").equals("已处理")){
  					holder.left.setImageResource(R.drawable.flag3);
  				}else if(complaint.getString("status").equals("已回访")){
  					holder.left.setImageResource(R.drawable.flag4);
  				}
  				holder.repair_number.setText(complaint.getString("complaint_number"));
				holder.repair_unit.setText(complaint.getString("complaint_obj"));
				holder.repair_date.setText(complaint.getString("complaint_time"));
				holder.status.setText("["+complaint.getString("status")+"]");
  	  		}catch(Exception ex){ex.printStackTrace();
  	  		}
  			
  	  		// The listener is reset on every bind so a recycled row opens the complaint now at its
  	  		// position, passing its "id" to TousuInfo.
  	  		convertView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					try{
						JSONObject complaint=list.get(position);
						adapter.notifyDataSetChanged();
						Intent intent=new Intent(Tousulist.this, TousuInfo.class);
	    				intent.putExtra("id", complaint.getString("id"));
					    startActivity(intent);
	    			}catch(Exception ex){ex.printStackTrace();
	  			}
	       	   }
			});
            return convertView;  
        }  
    }
	public final class ViewHolder{ 
        public TextView repair_number; 
        public TextView repair_unit; 
        public TextView repair_date; 
        public TextView status; 
        public ImageView left; 
        public Button btnDel;
        public RelativeLayout rootLayout;
    } 
	
	@Override 
    public void onScrollStateChanged(AbsListView view, int scrollState) { System.out.println(lastVisibleIndex+"    "+adapter.getCount());
        // The next page is requested only when scrolling stops with the last visible index equal
        // to the adapter count, the loaded count differs from totalCount and no request is
        // running. The footer view counts as a visible row, so with 20 rows loaded the footer sits
        // at index 20, which equals getCount().
        if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&lastVisibleIndex==adapter.getCount()&&adapter.getCount()!=totalCount&&!reload){
        	// Set on the main thread before the thread starts, so a second idle event cannot start
        	// another append.
        	reload=true;
			progressBar.setVisibility(View.VISIBLE);
			// Captured so resultHandler can tell whether this page still belongs to the current
			// filter.
			final int at = loads;
        	new Thread() {public void run() { Looper.prepare(); 
        		try { reload=true;
        			String pid=listprojects.get(spinner.getSelectedItemPosition()).getString("id");
         			int status=0;
         			if(spinnerstatus.getSelectedItem().toString().equals("待处理")){
         				status=0;
         			}else if(spinnerstatus.getSelectedItem().toString().equals("已处理")){
         				status=1;
         			}else if(spinnerstatus.getSelectedItem().toString().equals("已回访")){
         				status=2;
         			}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
         				status=9;
         			}
         			// Asks for page+1; page itself changes only when resultHandler parses the
         			// reply.
         			String para="pid="+URLEncoder.encode(pid,"UTF-8")+"&id="+URLEncoder.encode(getData("id"),"UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")+"&status="+URLEncoder.encode(""+status,"UTF-8")+"&page="+URLEncoder.encode(""+(page+1),"UTF-8");
    				String reply=NetWork.req(url+"gettousulistquery1.php", para);
    				// Not gated by alertFlag; staleness is checked instead through the loads value
    				// carried in arg1.
    				resultHandler.obtainMessage(1, at, 0, reply).sendToTarget();
        		} catch (Exception e) {e.printStackTrace();
        		}finally{
        			reload=false;
        		}
			}}.start();
        }

    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	// For example, rows 15 to 20 visible gives 15 + 6 - 1 = 20, which is the footer when 20
    	// rows are loaded.
    	lastVisibleIndex=firstVisibleItem + visibleItemCount-1;
    }

    // get the data from the sharedpreferences  
    private String getData(String key) {
        // Reads the private "user" preferences; a missing key returns an empty string, which is
        // then sent as is.
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);

        return sp.getString(key, "");
    }
}
