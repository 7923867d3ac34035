/*
 * Lists work orders for the company id stored in the "user" preferences, filtered by a project
 * spinner and a status spinner, with pull-to-refresh and page-by-page loading at the end of the
 * list. onCreate fetches the project list on a worker thread and posts it to the handler as
 * message 2. That message fills the project spinner and only then attaches both spinners'
 * listeners through initData. Spinner changes, pull-to-refresh and refresh() request page one and
 * post message 0 to replace the list, while reaching the footer requests the next page and posts
 * message 1 to append. Worker threads and the UI thread share list, page, reload, loads and
 * alertFlag, and posted replies are applied on the UI thread before check() updates the footer and
 * the list's visibility.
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

/**
 * The activity is its own list scroll listener: onScroll records the last visible position and
 * onScrollStateChanged uses it to start next-page loads.
 */
public class WorklistQuery extends Activity implements AbsListView.OnScrollListener {
	String url="";
	private ArrayAdapter<String> arr_adapter,arr_adapterstatus;
    private List<String> data_list,data_liststatus;
	private  Spinner spinner,spinnerstatus;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worklistquery);
        // Base address that every request appends a script name to, so changing the resource moves
        // all three endpoints at once.
        url=(String) getResources().getText(R.string.url);
        // 绑定控件
		spinner = (Spinner) findViewById(R.id.spinner);
		// 建立数据源
		data_list = new ArrayList<String>();
		// 建立Adapter并且绑定数据源
		arr_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, data_list);
		// 绑定 Adapter到控件
		arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arr_adapter);
		
		spinnerstatus = (Spinner) findViewById(R.id.spinnerstatus);
		// 建立数据源
		data_liststatus = new ArrayList<String>();
		// Status codes are chosen later by comparing the selected label text, not its position, so
		// these strings must match the comparisons exactly; a label that matches none is sent as
		// status -1.
		data_liststatus.add("未接单");	
		data_liststatus.add("处理中");
		data_liststatus.add("暂缓维修");
		data_liststatus.add("已完工");
		data_liststatus.add("已验证");
		// 建立Adapter并且绑定数据源
		arr_adapterstatus = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, data_liststatus);
		// 绑定 Adapter到控件
		arr_adapterstatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerstatus.setAdapter(arr_adapterstatus);
		InitView();
		// Runs the project-list request off the UI thread; the reply reaches the spinner only
		// through the handler, because views may be touched only on the UI thread.
		new Thread(){
			public void run(){
				Looper.prepare();
				try{
					reload=true;
					String para = "company_id="+ URLEncoder.encode(getData("company_id"),"UTF-8");
					String reply=NetWork.req(url+"getprojectslist.php",para);
					// A back press during loading sets alertFlag to 1, and then the project reply
					// is dropped and the spinners never get their listeners.
					if(alertFlag==0)
					handler.obtainMessage(2,reply).sendToTarget();//消息(标志)
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
    }
    PullToRefreshListView pullListView = null;
    ListView lv=null;
    /**
     * Page number last reported by the server. First-page queries send 1 and next-page loads send
     * page+1, so after a reply with page 2 the next scroll asks for page 3.
     */
    private int page = 1;
    List<JSONObject> list=new ArrayList<JSONObject>();
    Dialog myDialog=null;
    /**
     * Reset to 0 in the finally block of each query that shows the dialog, so a back press only
     * suppresses the request that was in flight.
     */
    int alertFlag=0; //0表示可继续弹框，1表示不可继续弹框
    private View moreView; // 加载刷新视图
    private ProgressBar pg;
    /**
     * Set while a request runs. onScrollStateChanged starts no next-page load while it is true,
     * and the finally blocks of the list queries clear it.
     */
    private boolean reload=false;
    /**
     * Generation counter raised by every first-page query. A next-page load records it and the
     * handler ignores its reply if it has changed since, so an old page is never appended to a
     * newly filtered list.
     */
    private int loads=0;
    /**
     * Total number of matching orders from the server's countnum field. check() and
     * onScrollStateChanged compare it with the row count to decide whether more pages remain.
     */
    private int totalCount=0;
    private MyAdapter adapter=null;

    private void InitView(){
        pullListView = (PullToRefreshListView) findViewById(R.id.worklist);
        // Pull-to-refresh empties the list and scrolls to the top before refresh() requests page
        // one again, so the list is blank while the new reply is pending.
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				page=1;// 当下拉刷新时
				list.clear();
				adapter.notifyDataSetChanged();
				lv.setSelection(0);
				refresh();
			}
        });

        lv=pullListView.getRefreshableView();
        
        ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
 		pullListView.setBackToTopView(mTopImageView);
        
        // The footer holds the progress bar that shows more rows are loading; check() shows or
        // hides it by comparing the row count with totalCount.
        moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		
		adapter=new MyAdapter(this);
        lv.setAdapter(adapter);

		// 设置加载对话框
		myDialog = new Dialog(this,R.style.Transparent1);
		// Returns false, so the dialog still handles the back key itself after the flag is set and
		// the pull animation is stopped.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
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
     * Projects in the order the server sent them. Its indexes line up with data_list, so a
     * project-spinner position selects the project whose id is sent as pid.
     */
    List<JSONObject> listprojects=new ArrayList<JSONObject>();
    //定义Handler对象
    Handler handler=new Handler(){
        public void handleMessage(Message msg){//此方法在ui线程运行
            String reply=(String)msg.obj;
            JSONObject jsonobj=null;

            switch(msg.what) {
                case 1:
                	// Drops a next-page reply that was started before the latest first-page query.
                	// For example, if the load recorded loads=3 and the user then picks another
                	// status (loads=4), the reply is ignored.
                	if(msg.arg1!=loads) break;
                	try {
                		System.out.println("result=="+reply);
                		jsonobj=new JSONObject(reply);
                        page=jsonobj.getInt("page");
                        totalCount = Integer.parseInt(jsonobj.getString("countnum"));
                        // getString returns the text of an array as well, so parsing is skipped
                        // only when the server sends result as an empty string, which leaves the
                        // list unchanged.
                        if(!"".equals(jsonobj.getString("result"))){
                        	JSONArray jsonarray= jsonobj.getJSONArray("result");
                        	
                        	int num=jsonarray.length();
                        	for(int i=0;i<num;i++){
                        		list.add(jsonarray.getJSONObject(i));
                        	}
                        }
					} catch (Exception e) {
						e.printStackTrace();
					}
                    check();
                     break;
				// First-page reply: the rows replace the list instead of being appended, and the
				// pull-to-refresh animation is ended afterwards.
				case 0:
					list.clear();
					try {
						System.out.println("result=="+reply);
						jsonobj=new JSONObject(reply);
                        page=jsonobj.getInt("page");
                        totalCount = Integer.parseInt(jsonobj.getString("countnum"));
                        if(!"".equals(jsonobj.getString("result"))){
                        	JSONArray jsonarray= jsonobj.getJSONArray("result");
                        	
                        	int num=jsonarray.length();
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
				case 2:
					try {
						jsonobj=new JSONObject(reply);
	                    if(!"".equals(jsonobj.getString("result"))){
	                    	JSONArray jsonarray= jsonobj.getJSONArray("result");
	                    	
	                    	int num=jsonarray.length();
	                    	for(int i=0;i<num;i++){
	                    		listprojects.add(jsonarray.getJSONObject(i));
	                    	}
	                    	// Rebuilds the spinner labels from all loaded projects so that
	                    	// data_list stays index-aligned with listprojects.
	                    	data_list.clear();
	         				for(int i=0;i<listprojects.size();i++){
	         					JSONObject project = listprojects.get(i);
	         					data_list.add(project.getString("pname"));
	         				}
	         		        arr_adapter.notifyDataSetChanged(); 
	         				// Attaches the listeners only after the projects are loaded, because
	         				// every query reads listprojects and would fail if it were empty.
	         				initData();
	                    }
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
                default:
                    break;
            }
        }
    };
    
	/**
	 * Installs the same page-one query on both spinners. Each listener raises loads, shows the
	 * loading dialog, and posts the reply as message 0.
	 */
	private void initData() {
		spinnerstatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				page=1;
				loads++;
				myDialog.show();
				new Thread(){
					public void run(){
						Looper.prepare();
						try{
							reload=true;
							// The status filter has no position argument, so it reads the project
							// from the project spinner's own state.
							String pid=listprojects.get(spinner.getFirstVisiblePosition()).getString("id");
							// Maps the selected label to the server's status code, for example the
							// third label to 4 and the fourth to 1. It compares label text, so
							// reordering the spinner list does not change the codes.
							int status=-1;
							if(spinnerstatus.getSelectedItem().toString().equals("未接单")){
								status=-1;
							}else if(spinnerstatus.getSelectedItem().toString().equals("处理中")){
								status=0;
							}else if(spinnerstatus.getSelectedItem().toString().equals("已完工")){
								status=1;
							}else if(spinnerstatus.getSelectedItem().toString().equals("已验证")){
								status=2;
							}else if(spinnerstatus.getSelectedItem().toString().equals("暂缓维修")){
								status=4;
							}
							// Every parameter is URL-encoded UTF-8. An empty stored company id is
							// still sent as an empty value.
							String para = "pid="+ URLEncoder.encode(pid,"UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")+"&status="+URLEncoder.encode(status+"","UTF-8")+"&page="+URLEncoder.encode(page+"","UTF-8");
							String reply=NetWork.req(url+"getworklistquery.php",para);
							if(alertFlag==0){
								handler.obtainMessage(0,reply).sendToTarget();//消息(标志)
							}
						}catch(Exception e){
							e.printStackTrace();
						}finally{
							myDialog.dismiss();
							alertFlag=0;
							reload=false;
						}
					}
				}.start();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				page=1;
				loads++;
				myDialog.show();
				new Thread(){
					public void run(){
						Looper.prepare();
						try{
							reload=true;
							// The project comes from the position the listener receives, which is
							// the project just chosen.
							String pid=listprojects.get(position).getString("id");
							int status=-1;
							if(spinnerstatus.getSelectedItem().toString().equals("未接单")){
								status=-1;
							}else if(spinnerstatus.getSelectedItem().toString().equals("处理中")){
								status=0;
							}else if(spinnerstatus.getSelectedItem().toString().equals("已完工")){
								status=1;
							}else if(spinnerstatus.getSelectedItem().toString().equals("已验证")){
								status=2;
							}else if(spinnerstatus.getSelectedItem().toString().equals("暂缓维修")){
								status=4;
							}
							String para = "pid="+ URLEncoder.encode(pid,"UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")+"&status="+URLEncoder.encode(status+"","UTF-8")+"&page="+URLEncoder.encode(page+"","UTF-8");
							String reply=NetWork.req(url+"getworklistquery.php",para);
							if(alertFlag==0){
								handler.obtainMessage(0,reply).sendToTarget();//消息(标志)
							}
						}catch(Exception e){
							e.printStackTrace();
						}finally{
							myDialog.dismiss();
							alertFlag=0;
							reload=false;
						}
					}
				}.start();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	/**
	 * Repeats the spinner query for the current filters and the current page value. The
	 * pull-to-refresh listener sets page to 1 before calling it.
	 */
	public void refresh(){
		loads++;
		myDialog.show();
		new Thread(){
			public void run(){
				Looper.prepare();
				try{
					reload=true;
					String pid=listprojects.get(spinner.getFirstVisiblePosition()).getString("id");
					int status=-1;
					if(spinnerstatus.getSelectedItem().toString().equals("未接单")){
						status=-1;
					}else if(spinnerstatus.getSelectedItem().toString().equals("处理中")){
						status=0;
					}else if(spinnerstatus.getSelectedItem().toString().equals("已完工")){
						status=1;
					}else if(spinnerstatus.getSelectedItem().toString().equals("已验证")){
						status=2;
					}else if(spinnerstatus.getSelectedItem().toString().equals("暂缓维修")){
						status=4;
					}
					String para = "pid="+ URLEncoder.encode(pid,"UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")+"&status="+URLEncoder.encode(status+"","UTF-8")+"&page="+URLEncoder.encode(page+"","UTF-8");
					String reply=NetWork.req(url+"getworklistquery.php",para);
					if(alertFlag==0)
					handler.obtainMessage(0,reply).sendToTarget();//消息(标志)
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					myDialog.dismiss();
					alertFlag=0;
					reload=false;
				}
			}
		}.start();
	}
	
	/**
	 * Shows the footer spinner while rows are loaded but fewer than totalCount, and hides it once
	 * all rows are in. For example, with 10 of 25 rows it is visible and with 25 of 25 it is
	 * hidden. With no rows, its visibility is left as it was.
	 */
	public void check(){
		if(list.size()==totalCount&&totalCount!=0){
		   try{
			  pg.setVisibility(View.GONE);
			}catch(Exception e){
				
			}
          }else if(list.size()!=totalCount&&list.size()!=0){
          	 pg.setVisibility(View.VISIBLE);
          }
		adapter.notifyDataSetChanged();
        showListIfAny();
	}

    /**
     * Hides the list view when there are no rows and shows it otherwise, so an empty filter leaves
     * the list blank.
     */
    public void showListIfAny(){
    	if(list.size()>0){
    		lv.setVisibility(View.VISIBLE);
    	}else{
    		lv.setVisibility(View.GONE);
    	}
    }
    
    public void toback(View v){
    	finish();
    }

	private int lastVisibleIndex=0;
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex+"    "+adapter.getCount());
		// Loads more only once scrolling stops with the last visible position equal to the row
		// count, fewer rows than totalCount, and no request running.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()&&adapter.getCount()!=totalCount&&!reload){
			// Set on the UI thread before the worker starts, so a second idle event cannot start a
			// duplicate load in the meantime.
			reload=true;
			pg.setVisibility(View.VISIBLE);
			// Records the generation so the handler can recognise the reply as stale if a
			// first-page query starts meanwhile.
			final int at=loads;
			new Thread(){
				public void run(){
					Looper.prepare();
					try{
						reload=true;
						String pid=listprojects.get(spinner.getSelectedItemPosition()).getString("id");
						int status=-1;
						if(spinnerstatus.getSelectedItem().toString().equals("未接单")){
							status=-1;
						}else if(spinnerstatus.getSelectedItem().toString().equals("处理中")){
							status=0;
						}else if(spinnerstatus.getSelectedItem().toString().equals("已完工")){
							status=1;
						}else if(spinnerstatus.getSelectedItem().toString().equals("已验证")){
							status=2;
						}else if(spinnerstatus.getSelectedItem().toString().equals("暂缓维修")){
							status=4;
						}
						String para = "pid="+ URLEncoder.encode(pid,"UTF-8")+"&company_id="+URLEncoder.encode(getData("company_id"),"UTF-8")+"&status="+URLEncoder.encode(status+"","UTF-8")+"&page="+URLEncoder.encode((page+1)+"","UTF-8");
						String reply=NetWork.req(url+"getworklistquery.php",para);
						// Unlike the other queries, this one does not check alertFlag, so a
						// next-page reply is applied unless a first page was asked for since.
						handler.obtainMessage(1,at,0,reply).sendToTarget();//消息(标志)
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						reload=false;
					}
				}
			}.start();
		}
	}

	public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Position of the last visible item. For example, first 5 with 6 visible gives 10, which
		// with 10 rows loaded triggers the next load.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	/**
	 * Reads a value saved under the "user" preferences and returns an empty string when it is
	 * absent.
	 */
	private String getData(String name) {
		SharedPreferences share = getSharedPreferences("user", Context.MODE_PRIVATE);
		return share.getString(name, "");
	}
	
	//添加适配器
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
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
			// New rows are inflated once and their child views are cached in a ViewHolder tag;
			// recycled rows reuse the cached views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.worklist_item, null);
				holder.repair_number = (TextView) convertView.findViewById(R.id.repair_number);
				holder.repair_unit = (TextView) convertView.findViewById(R.id.repair_unit);
				holder.repair_date = (TextView) convertView.findViewById(R.id.repair_date);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.left = (ImageView) convertView.findViewById(R.id.left);
				holder.btnDel = (Button) convertView.findViewById(R.id.del);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try{
				JSONObject order=list.get(position);
				// status为-1:未接单, 为0:处理中, 为4:暂缓维修, 为1:已完工, 为2:已验证
				if (order.getInt("status") == -1) {
					holder.left.setImageResource(R.drawable.flag1);
				} else if (order.getInt("status") == 0) {
					holder.left.setImageResource(R.drawable.flag2);
				} else if (order.getInt("status") == 4) {
					holder.left.setImageResource(R.drawable.flag1);
				} else if (order.getInt("status") == 1) {
					holder.left.setImageResource(R.drawable.flag3);
				} else if (order.getInt("status") == 2) {
					holder.left.setImageResource(R.drawable.flag4);
				}
				holder.repair_number.setText(order.getString("repair_number"));
				holder.repair_unit.setText(order.getString("repair_unit"));
				holder.repair_date.setText(order.getString("repair_date"));
				//有偿普通
				if (order.getInt("order_type") == 0) {
					holder.status.setText("[普通]");
				} else {
					holder.status.setText("[有偿]");
				}
			}catch(Exception e){e.printStackTrace();}
			// A new listener is set on every bind because a recycled row may now show a different
			// position. It opens WorkInfoQuery with the order's id.
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						JSONObject order=list.get(position);
						adapter.notifyDataSetChanged();
						Intent intent= new Intent(WorklistQuery.this,WorkInfoQuery.class);
						intent.putExtra("id",order.getString("id"));
						startActivity(intent);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}
	}

/**
 * Holds a row's child views so getView avoids repeated lookups.
 */
public final class ViewHolder {

public RelativeLayout layout;
public ImageView left;
public TextView repair_number,repair_unit,repair_date,status;
public Button btnDel;
}
	
private float touchX;
private float lastTouchX;
private Button curDel_btn;

}
