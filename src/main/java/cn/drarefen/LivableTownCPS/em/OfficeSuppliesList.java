/*
 * Shows a paged, pull-to-refresh list of supply requisition orders for the company id stored in
 * the "user" preferences, filtered by a status spinner. Each load runs on a background thread that
 * sends status, company_id and page to getoslist.php through NetWork.req and posts the reply to
 * handler, which parses it into list on the UI thread. MyAdapter draws list, and check() toggles
 * the footer progress bar and the list's visibility. The fields page, totalCount, reload, loads
 * and alertFlag are shared by the UI thread and these workers to choose the next page, block
 * overlapping scroll loads, drop stale pages and discard replies after the dialog is cancelled.
 */
package cn.drarefen.LivableTownCPS.em;

import android.annotation.SuppressLint;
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
import android.widget.AbsListView.OnScrollListener;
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

/**
 * The activity is its own scroll listener: onScroll records the last visible position and
 * onScrollStateChanged decides when to fetch the next page.
 */
@SuppressLint("HandlerLeak")
public class OfficeSuppliesList extends Activity implements AbsListView.OnScrollListener {
	TextView title;
	private Button curDel_btn;
	private float ux;
	private float x;
	/**
	 * Base address read from resources; every request appends "getoslist.php" to it.
	 */
	String url = "";
	PullToRefreshListView pullListView = null;
	ListView lv = null;
	private View moreView;   
	private ProgressBar pg; 
	/**
	 * Set from the "page" field of each reply; next-page loads ask for page+1, first-page loads
	 * reset it to 1.
	 */
	private int page = 1;
	List<JSONObject> list = new ArrayList<JSONObject>();
	Dialog myDialog = null;
	/**
	 * Becomes 1 when the back key closes the loading dialog, so the running worker skips posting
	 * its reply; each worker's finally block resets it to 0.
	 */
	int alertFlag = 0;
	/** Counts first-page loads; a next page asked for before the latest one is dropped. */
	private int loads = 0;
	/**
	 * True while a load thread runs; onScrollStateChanged starts no next-page load while it is
	 * set.
	 */
	private boolean reload = false; 
	/**
	 * Taken from the reply's "countnum" and compared with list.size() to decide whether more pages
	 * remain.
	 */
	private int totalCount = 0;   
	private MyAdapter adapter = null;
	private int lastVisibleIndex = 0;
	List<JSONObject> listprojects = new ArrayList<JSONObject>();
	private Spinner spinnerstatus;
	private List<String> data_liststatus;  
	private ArrayAdapter<String> arr_adapterstatus; 
	/**
	 * Status code sent to the server: the four spinner labels, in order, map to "0", "1", "2" and
	 * "-1".
	 */
	String mstatus="0";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.officesupplieslist);
		url = (String) getResources().getText(R.string.url);
		title = (TextView) findViewById(R.id.title);
		// The label texts added below must match the string comparisons in all three loaders
		// exactly, or mstatus keeps its previous value.
		spinnerstatus = (Spinner) findViewById(R.id.spinnerstatus);  
        //数据   
        data_liststatus = new ArrayList<String>();  
        data_liststatus.add("未领取");  
        data_liststatus.add("已领取");  
        data_liststatus.add("拒绝");
        data_liststatus.add("全部");
        
        //适配器   
        arr_adapterstatus= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_liststatus);  
        //设置样式       
        arr_adapterstatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        //加载适配器   
        spinnerstatus.setAdapter(arr_adapterstatus);  

		// Runs after the spinner has its adapter, because InitView installs the spinner's
		// selection listener.
		InitView();
		
	
	}

	private void InitView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.worklist);
		// A pull gesture restarts from page one with an empty list.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				page = 1; 
				list.clear();
				lv.setSelection(0);
				refresh();
			}
		});
		
		lv = pullListView.getRefreshableView();
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
		pullListView.setBackToTopView(mTopImageView);
		// The footer holds the progress bar shown while more pages exist; it is added before
		// setAdapter, which older Android versions require for footers.
		moreView = OfficeSuppliesList.this.getLayoutInflater().inflate(R.layout.moredata, null);  
		pg = (ProgressBar) moreView.findViewById(R.id.pg);  
		pg.setVisibility(View.GONE);  
        lv.addFooterView(moreView);  
		lv.setOnScrollListener(OfficeSuppliesList.this);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);

		myDialog = new Dialog(this, R.style.Transparent1);
		// Back while the loading dialog shows closes it, flags the in-flight reply to be discarded
		// and stops the pull animation.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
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
		
		
		// Android also calls onItemSelected once when the spinner is first laid out, so this
		// listener performs the screen's initial load as well as filter changes.
		spinnerstatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				page=1;
				// Bumping loads makes any next-page reply started before this reload fail the arg1
				// check in handler.
				loads++;
				myDialog.show();
				new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						try {
							reload = true;
							if(spinnerstatus.getSelectedItem().toString().equals("未领取")){
								mstatus="0";
							}else if(spinnerstatus.getSelectedItem().toString().equals("已领取")){
								mstatus="1";
							}else if(spinnerstatus.getSelectedItem().toString().equals("拒绝")){
								mstatus="2";
							}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
								mstatus="-1";
							}
							
							// Every parameter is URL-encoded; a missing company_id becomes an
							// empty value, as getData returns "".
							String para = "status="+URLEncoder.encode(mstatus, "UTF-8")
									+ "&company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8")
									+ "&page=" + URLEncoder.encode(page+"", "UTF-8");
																	
							String reply = NetWork.req(url + "getoslist.php", para);
							// Posts with what 0, which replaces list instead of appending.
							if (alertFlag == 0) {
								handler.obtainMessage(0, reply).sendToTarget();
							}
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
		});

		
	}

	/**
	 * Clears and redraws the list before the request so old rows are not shown while page one
	 * loads; same flow as the spinner listener.
	 */
	public void refresh() {
		page = 1; 
		loads++;
		list.clear();
		adapter.notifyDataSetChanged();
		lv.setSelection(0);
		myDialog.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					if(spinnerstatus.getSelectedItem().toString().equals("未领取")){
						mstatus="0";
					}else if(spinnerstatus.getSelectedItem().toString().equals("已领取")){
						mstatus="1";
					}else if(spinnerstatus.getSelectedItem().toString().equals("拒绝")){
						mstatus="2";
					}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
						mstatus="-1";
					}
					
					String para = "status="+URLEncoder.encode(mstatus, "UTF-8")
							+ "&company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8")
							+ "&page=" + URLEncoder.encode(page+"", "UTF-8");
													
					
					String reply = NetWork.req(url + "getoslist.php", para);
					if (alertFlag == 0) {
						handler.obtainMessage(0, reply).sendToTarget();
					}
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

	/**
	 * Example: totalCount 25 and 10 rows show the footer progress bar; once all 25 rows arrive it
	 * is hidden. An empty list leaves it unchanged.
	 */
	public void check() {
		if (list.size() == totalCount && totalCount != 0) {  
            try {  
                pg.setVisibility(View.GONE);  
            } catch (Exception e) {  
            }  
        } else if (list.size() != totalCount && list.size() != 0) {  
            pg.setVisibility(View.VISIBLE);  
  
        } 
		adapter.notifyDataSetChanged();
		showListIfAny();
	}

	/**
	 * Hides the whole list view, footer included, when there are no rows.
	 */
	public void showListIfAny() {
		if (list.size() > 0) {
			lv.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.GONE);
		}
	}

	/**
	 * Built with the default constructor when the activity is created, so its messages are handled
	 * on the UI thread, where list and the views may be touched.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String reply = (String) msg.obj;
			switch (msg.what) {
			case 0:
				// Cleared before parsing, so a reply that fails to parse leaves an empty list.
				list.clear();
				try {
					System.out.println("result==" + reply);
					JSONObject jsonobj = new JSONObject(reply);
					page = jsonobj.getInt("page");
					totalCount = Integer.parseInt(jsonobj.getString("countnum"));
					// The server sends "result" as an empty string when there are no rows, so the
					// array is read only otherwise.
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
				check();
				pullListView.onRefreshComplete();
				break;
			case 1:
				// arg1 carries the loads value captured when the next-page request began; a
				// different value means a first-page reload has happened since, so the rows are
				// not appended.
				if (msg.arg1 != loads) break;
				try {
					System.out.println("result==" + reply);
					JSONObject jsonobj = new JSONObject(reply);
					page = jsonobj.getInt("page");
					totalCount = Integer.parseInt(jsonobj.getString("countnum"));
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
				check();
				break;
			}
		}
	};

	/**
	 * Rows come straight from list by position; getItem and getItemId are not used by this screen.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new view is inflated only when none is offered, and its child
			// views are cached in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.officesuppliceslist_item,	null);
				holder.vaid	 = (TextView) convertView.findViewById(R.id.vaid);
				holder.itemandnum = (TextView) convertView.findViewById(R.id.itemandnum);
				holder.user = (TextView) convertView.findViewById(R.id.user);
				holder.create_time  = (TextView) convertView.findViewById(R.id.create_time);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.left = (ImageView) 	convertView.findViewById(R.id.left);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				final JSONObject order = list.get(position);
				String label_type="";
				// Type "1" and "2" get their own labels; any other value gets the unknown-type
				// label.
				if(order.getString("type").equals("1")){
					label_type = "办公用品";
				}else if(order.getString("type").equals("2")){
					label_type = "材料";
				}else{
					label_type = "未知类型";
				}
				holder.vaid.setText("领用单号："+order.getString("id"));
				// Item name, quantity and unit are joined with no separator between them.
				holder.itemandnum.setText(label_type+"："+order.getString("itemname")+order.getString("itemnumber")+order.getString("unit"));
				holder.user.setText("领用人："+order.getString("staff_name"));
				holder.create_time.setText(""+order.getString("jointime"));
				// Status 1, 2 and 0 each get a label and colour; any other value only changes the
				// text.
				if (order.getInt("status") == 1) {
					holder.status.setText("[已领取]");
					holder.status.setTextColor(Color.GREEN);
				} else if (order.getInt("status") == 2) {
					holder.status.setText("[拒绝]");
					holder.status.setTextColor(Color.RED);
				}else if (order.getInt("status") == 0) { 
					holder.status.setText("[未领取]");
					holder.status.setTextColor(Color.BLUE);
				}else{
					holder.status.setText("[未知状态]");
				}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// position is captured per bind, so a recycled view opens the order it currently
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject order = list.get(position);
						// Fails when "id" is not numeric, which jumps to the catch and skips
						// opening the detail screen.
						order.getInt("id");
						adapter.notifyDataSetChanged();
						
						Intent intent = new Intent(OfficeSuppliesList.this,
								OfficesSuppliesReleaseDetail.class);
						intent.putExtra("id", order.getString("id"));
						// Request code 1 is what onActivityResult checks for.
						OfficeSuppliesList.this.startActivityForResult(intent,  1);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}
	}

	
	
	
	/**
	 * Holds one row's child views so getView avoids repeated findViewById calls.
	 */
	public final class ViewHolder {
		public TextView vaid;
		public TextView itemandnum;
		public TextView user;
		public TextView create_time;
		public TextView status;
		public ImageView left;
		
	
	}
	
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // The detail screen returns 200 to ask for a reload from page one; other results leave the
        // list as is.
        if (requestCode == 1 && resultCode == 200) {  
        	page = 1;   
        	list.clear();
        	lv.setSelection(0);
        	refresh();
        }  
        super.onActivityResult(requestCode, resultCode, data);   
    } 
 
	public void toback(View view) {
		this.finish();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex+"    "+adapter.getCount());
		// Loads the next page only when scrolling stops with the last visible position equal to
		// the row count, fewer rows than countnum are held, and no load is running.
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount() && adapter.getCount() != totalCount && !reload){ 
            // Set here on the UI thread as well as in the worker, so a second idle event before
            // the thread starts cannot launch a duplicate load.
            reload = true;  
            pg.setVisibility(View.VISIBLE);  
            // Snapshot of loads, passed to handler as arg1 so a reload in between discards this
            // page.
            final int at = loads;
            new Thread() { 
    			public void run() {
    				Looper.prepare();
    				try {
    					reload = true;
    					if(spinnerstatus.getSelectedItem().toString().equals("未领取")){
    						mstatus="0";
    					}else if(spinnerstatus.getSelectedItem().toString().equals("已领取")){
    						mstatus="1";
    					}else if(spinnerstatus.getSelectedItem().toString().equals("拒绝")){
    						mstatus="2";
    					}else if(spinnerstatus.getSelectedItem().toString().equals("全部")){
    						mstatus="-1";
    					}
    					
    					String para = "status="+URLEncoder.encode(mstatus, "UTF-8")
    							+ "&company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8")
    							+ "&page=" + URLEncoder.encode(((page+1)+""), "UTF-8");
    																
    					String reply = NetWork.req(url + "getoslist.php", para);
    					// Posted even if the dialog was cancelled, since next-page loads do not
    					// use alertFlag.
    					handler.obtainMessage(1, at, 0, reply).sendToTarget(); 
    				} catch (Exception e) {
    					e.printStackTrace();
    				} finally {
    					reload = false; 
    				}
    			}
    		}.start();
        } 
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 5 and visibleItemCount 6 give 10, which equals the row count
		// when 10 rows are loaded.
		lastVisibleIndex = firstVisibleItem + visibleItemCount -1; 
		
	}
	
	/**
	 * Reads the private "user" preferences; an absent key yields an empty string.
	 */
	private String getData(String key) {
		return getSharedPreferences("user", Context.MODE_PRIVATE)
				.getString(key, "");
	}
	
}
