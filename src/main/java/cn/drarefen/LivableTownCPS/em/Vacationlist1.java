/*
 * Shows a second paged vacation-request list, filled from getvacationrequestlist2.php into the
 * vacationlist1 layout, with pull-to-refresh and load-more when scrolled to the end. refresh()
 * loads the current page and the scroll listener loads the next one, each on its own thread. Both
 * hand the JSON reply to handler on the main thread, which appends rows and calls check() to set
 * the footer spinner and redraw. page, totalCount, list and reload are shared between these paths.
 * A tap opens VacationDetail1, and a 200 result from it reloads from page 1.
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

public class Vacationlist1 extends Activity implements AbsListView.OnScrollListener {
	String url="";
	TextView title;
	PullToRefreshListView pullListView=null;
	ListView lv=null;
	/**
	 * Last page number the server returned; full reloads must set it back to 1, and load-more asks
	 * for page+1.
	 */
	private int page=1;
	/**
	 * Rows bound by MyAdapter; handler appends to it, and pull and onActivityResult clear it, all
	 * on the main thread.
	 */
	List<JSONObject> list=new ArrayList<JSONObject>();
	Dialog myDialog = null;
	/**
	 * Becomes 1 when Back dismisses the loading dialog, making the running refresh drop its reply;
	 * the worker resets it to 0.
	 */
	int alertFlag=0;
	/**
	 * Marks a running request; load-more starts only while it is false.
	 */
	private boolean reload=false;
	private int totalCount=0;//数据最大条数
	private MyAdapter adapter=null;
	private View moreView;
	private int lastVisibleIndex=0;
	/**
	 * Bumped by every refresh(); load-more tags its reply with the value current when it began.
	 */
	private int loads=0;
	private ProgressBar pg;
	private float x;
	private float ux;
	private Button curDel_btn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vacationlist1);
		url=(String) getResources().getText(R.string.url);
		title=(TextView) findViewById(R.id.title);
		InitView();
		refresh();
	}
	private void InitView(){
		pullListView=(PullToRefreshListView)findViewById(R.id.worklist);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing first means the reply fills an empty list instead of being appended to
				// stale rows.
				page=1;
				list.clear();
				adapter.notifyDataSetChanged();
				lv.setSelection(0);
				refresh();
			}
		});
		lv=pullListView.getRefreshableView();
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
		pullListView.setBackToTopView(mTopImageView);
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg=(ProgressBar) moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
		// Footer goes in before setAdapter, as older Android versions require.
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		adapter=new MyAdapter(this);
		lv.setAdapter(adapter);
		myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
					pullListView.onRefreshComplete();
				}
				// Returning false lets the dialog still process Back itself.
				return false;
			}

		});

		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}
	/*
	 * 刷新列表
	 */
	Handler handler=new Handler(){
		// Runs on the main thread, where the activity created this Handler; what 0 is a first-page
		// reply, and what 1 is a next page carrying the requester's loads value in arg1.
		public void handleMessage(Message msg) {
			String reply=(String) msg.obj;
			switch(msg.what){
			case 0:
				try{
					System.out.println("result=="+reply);
					JSONObject jsonobj = new JSONObject(reply);
					page=jsonobj.getInt("page");
					totalCount=Integer.parseInt(jsonobj.getString("countnum"));
					// An array value's text from getString is at least "[]", so only an
					// empty-string result skips parsing; another non-array string throws in
					// getJSONArray.
					if(!"".equals(jsonobj.getString("result"))){
						JSONArray jsonarray=jsonobj.getJSONArray("result");
						int num=jsonarray.length();
						for(int i=0;i<num;i++){
							list.add(jsonarray.getJSONObject(i));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				check();
				// Of the two cases only a full refresh ends the pull-to-refresh animation (Back on
				// the dialog ends it too); case 1 comes from scrolling.
				pullListView.onRefreshComplete();
				break;
			case 1:
				// A different arg1 means the list was reset after this page was requested, so
				// nothing is changed.
				if(msg.arg1!=loads) break;
				try{
					System.out.println("result=="+reply);
					JSONObject jsonobj = new JSONObject(reply);
					page=jsonobj.getInt("page");
					totalCount=Integer.parseInt(jsonobj.getString("countnum"));
					if(!"".equals(jsonobj.getString("result"))){
						JSONArray jsonarray=jsonobj.getJSONArray("result");
						int num=jsonarray.length();
						for(int i=0;i<num;i++){
							list.add(jsonarray.getJSONObject(i));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				check();
				break;
			}
		};
	};
	List<JSONObject> listprojects=new ArrayList<JSONObject>();
/*
 * 刷新
 */
	public void refresh(){
		// Each request hands its own reply to the handler with its message; loads counts first-page
		// loads, and a next page asked for before this one is dropped.
		loads++;
		myDialog.show();
		new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				try{
					reload=true;
					// Each value comes from the "user" preferences; an unsaved key is sent empty.
					String para="staff_id="+URLEncoder.encode(getData("id"), "UTF-8")+
                    			"&dept_id="+URLEncoder.encode(getData("dept"), "UTF-8")+
                    			"&company_id="+URLEncoder.encode(getData("company_id"), "UTF-8")+
                    			"&page="+URLEncoder.encode(""+page, "UTF-8");
					String reply=NetWork.req(url+"getvacationrequestlist2.php", para);
					// When Back has closed the dialog the reply is thrown away.
					if(alertFlag==0){
						handler.obtainMessage(0, reply).sendToTarget();
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// In finally so a failed request still closes the dialog and resets the flags.
					myDialog.dismiss();
					alertFlag=0;
					reload=false;
				}
			}
		}.start();
	}
	/*
	 * 根据已加载条数更新加载进度条并刷新列表
	 */
	public void check(){
		// Example: 20 of 45 rows shows the spinner and 45 of 45 hides it; 0 rows with totalCount 0
		// leaves it as it was.
		if(this.list.size()==totalCount&&totalCount!=0){
			try{
				pg.setVisibility(View.GONE);
			}catch(Exception e){}
		}else if(this.list.size()!=totalCount&&this.list.size()!=0){
			pg.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		showListIfAny();
	}
	public void showListIfAny(){
		if(this.list.size()>0){
			lv.setVisibility(View.VISIBLE);
		}else{
			lv.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 1 comes from the row click; result 200 from VacationDetail1 reloads exactly like a
		// pull.
		if(requestCode==1&&resultCode==200){
			page=1;
			list.clear();
			adapter.notifyDataSetChanged();
			lv.setSelection(0);
			refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void toback(View v){
		finish();
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex+"    "+adapter.getCount());
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			// lastVisibleIndex is counted from the list's first row, so with 20 data rows it
			// equals 20 only once the row after them, such as the footer, is the last visible.
			if(lastVisibleIndex==adapter.getCount()){
				// Nothing more is asked for once the list holds the server's total.
				if(adapter.getCount()!=totalCount){
					if(!reload){
						reload=true;
						pg.setVisibility(View.VISIBLE);
						// Remembers loads so a reply outdated by a newer refresh is dropped in
						// handler.
						final int at=loads;
						new Thread(){
							@Override
							public void run() {
								Looper.prepare();
								try{
									reload=true;
									String para="staff_id="+URLEncoder.encode(getData("id"), "UTF-8")+
				                    			"&dept_id="+URLEncoder.encode(getData("dept"), "UTF-8")+
				                    			"&company_id="+URLEncoder.encode(getData("company_id"), "UTF-8")+
				                    			"&page="+URLEncoder.encode(""+(page+1), "UTF-8");
									String reply=NetWork.req(url+"getvacationrequestlist2.php", para);
									handler.obtainMessage(1, at, 0, reply).sendToTarget();
								}catch(Exception e){
									e.printStackTrace();
								}finally{
									reload=false;
								}
							}
						}.start();
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 15 with 6 visible sets 20.
		lastVisibleIndex=firstVisibleItem+visibleItemCount-1;
		
	}
	private String getData(String str){
		// Missing keys come back as an empty string.
		return getSharedPreferences("user", Context.MODE_PRIVATE).getString(str, "");
	}
	/**
	 * Binds each JSONObject in list to a vacationlist_item row and starts VacationDetail1 on tap.
	 */
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			mInflater=LayoutInflater.from(context);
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
			// New rows inflate and cache their views; recycled rows take the ViewHolder from their
			// tag.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.vacationlist_item, null);
				holder.vaid=(TextView) convertView.findViewById(R.id.vaid);
				holder.staff_name=(TextView) convertView.findViewById(R.id.staff_name);
				holder.startDate=(TextView) convertView.findViewById(R.id.startDate);
				holder.time_total=(TextView) convertView.findViewById(R.id.time_total);
				holder.left=(ImageView) convertView.findViewById(R.id.left);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			try{
				JSONObject leave=list.get(position);
				holder.vaid.setText("请假单编号："+leave.getString("id"));
				holder.staff_name.setText("申请人："+leave.getString("staff_name"));
				holder.startDate.setText(""+leave.getString("start_time"));
				// Read as a double, so a time_total of 2 renders as [2.0天].
				holder.time_total.setText("["+leave.getDouble("time_total")+"天]");
			}catch(Exception e){e.printStackTrace();}
			
			// Set again on every bind so the listener uses the row's current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						final JSONObject leave=list.get(position);
						// Fails for an id that is neither an int nor a numeric string, and the
						// exception skips the detail screen.
						leave.getInt("id");
						adapter.notifyDataSetChanged();
						Intent intent=new Intent(Vacationlist1.this,VacationDetail1.class);
						intent.putExtra("id", leave.getString("id"));
						// Uses request code 1 so onActivityResult can reload after a 200 result.
						startActivityForResult(intent, 1);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			return convertView;
		}
		
	}
	/**
	 * Caches a row's child views so lookups happen once per inflated row.
	 */
	public final class ViewHolder {
		//请假单列表项视图
		public TextView vaid;
		public TextView time_total;
		public TextView staff_name;
		public TextView startDate;
		public ImageView left;
		
	}
}
