/*
 * Fetches pages of day-check records from getdaycheckvallist.php for the company and staff ids
 * kept in the "user" preferences, and shows them in a pull-to-refresh list. refresh() runs a page
 * request on a worker thread and posts the raw JSON text to handler as message 0. An idle scroll
 * onto the end of the list posts the following page as message 1, tagged with the current loads
 * value. The handler parses the text into list, takes page and totalCount from the response, then
 * calls check() to set the footer spinner and list visibility. Row clicks open ValRJDetail with
 * request code 1, and a 200 result from it restarts from page 1.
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

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import com.stay.pull.lib.PullToRefreshBase;
import com.stay.pull.lib.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen listing day-check records for the stored company and staff. Pull-to-refresh reloads page
 * 1, and scrolling to the footer loads the next page. Rows are appended to list, and totalCount,
 * the server's total, decides when paging stops.
 */
public class ValRJList extends Activity implements OnScrollListener {
	    private Button curDel_btn;
	    private View moreView;
	    private ProgressBar pg;
	
		TextView title;
	
		  private float ux;
		  private float x;
		String url = "";
		PullToRefreshListView pullListView = null;
		ListView lv = null;
		/**
		 * Holds the last page number the server reported, and a next-page request asks for page +
		 * 1. After a response with page 2, the scroll load requests page 3.
		 */
		private int page = 1;
		/**
		 * Rows in display order. The adapter reads it directly and both handler cases only append,
		 * so any restart from page 1 must clear it first.
		 */
		List<JSONObject> list = new ArrayList<JSONObject>();

		Dialog myDialog = null;
		/**
		 * Set to 1 when Back closes the wait dialog, so the running request skips posting its
		 * result. The refresh request resets it to 0 in its finally block.
		 */
		int alertFlag = 0; // 标记匿名函数里的 子线程是否在dialog后退后退出了
		/**
		 * Counts refresh() calls. A next-page thread captures it, and the handler compares it with
		 * msg.arg1 to spot pages started before a newer refresh.
		 */
		private int loads = 0;
		/**
		 * True while a request thread runs. onScrollStateChanged starts no next-page load while it
		 * is set, which keeps page loads from overlapping each other or a running refresh.
		 */
		private boolean reload = false;// http 线程重入标记
		/**
		 * Total rows the server reports. check() and onScrollStateChanged compare it with the row
		 * count to decide whether more pages remain.
		 */
		private int totalCount = 0; // 总数据量
		private MyAdapter adapter = null;
		/**
		 * Kept by onScroll as the ListView index of the last visible item, and the ListView's
		 * items include the footer.
		 */
		private int lastVisibleIndex = 0;
		List<JSONObject> listprojects=new ArrayList<JSONObject>(); 

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.valrjlist);
			url = (String) this.getResources().getText(R.string.url);

			title = (TextView) findViewById(R.id.title);
			InitView();
			refresh();
		}

		private void InitView() {

			pullListView = (PullToRefreshListView) this.findViewById(R.id.worklist);
			pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// Page and rows must be reset before refresh() because handler case 0 appends.
					// Without the clear, a pull would list the first page's rows twice.
					page = 1;
					list.clear();
					adapter.notifyDataSetChanged();
					lv.setSelection(0);
					refresh();
				}

			});

			lv = pullListView.getRefreshableView();

			ImageView mTopImageView = (ImageView) this
					.findViewById(R.id.lv_backtotop);
			pullListView.setBackToTopView(mTopImageView);

			// The footer row holds the loading spinner. It starts hidden, and check() shows it
			// only while rows remain to load.
			moreView = getLayoutInflater().inflate(R.layout.moredata, null);
			pg = (ProgressBar) moreView.findViewById(R.id.pg);
			pg.setVisibility(View.GONE);
			lv.addFooterView(moreView);
			lv.setOnScrollListener(this);
			
			
			adapter = new MyAdapter(ValRJList.this);
			lv.setAdapter(adapter);
		
			// 等待dialog
			myDialog = new Dialog(this, R.style.Transparent1);
			myDialog.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back dismisses the wait dialog and stops the pull animation at once.
					// Returning false leaves the key unconsumed for the dialog's default handling.
					if (keyCode == KeyEvent.KEYCODE_BACK) {

						myDialog.dismiss();
						alertFlag = 1; // 后退动作标记
						pullListView.onRefreshComplete();
					}
					return false;
				}

			});
			myDialog.setContentView(R.layout.dialog);
			myDialog.getWindow().setWindowAnimations(0);

		
		}

		

		public void refresh() {
			// Incremented before the thread starts, so a next-page load captured earlier carries a
			// smaller value and its result is ignored.
			loads++;
			// 等待dialog显示
			myDialog.show();
			new Thread() {

				public void run() {
					Looper.prepare();
					try {
						// 网络请求

						reload = true;
						// page is read here on the worker thread, so callers must set it to 1
						// before calling refresh() for a reload. A missing preference id is sent
						// as an empty parameter.
						String para = "type="
					        	+ URLEncoder.encode("5",
								"UTF-8")
								+ "&company_id="
								+ URLEncoder.encode(getData("company_id"),
										"UTF-8") + "&staff_id="
								+ URLEncoder.encode(getData("id"),
										"UTF-8")+ "&page="
								+ URLEncoder.encode("" + page,
										"UTF-8");
						// The response is passed with the message, so another request cannot
						// overwrite it before the handler reads it.
						String result = NetWork.req(url+ "getdaycheckvallist.php", para);
						if (alertFlag == 0) {
							handler.obtainMessage(0, result).sendToTarget();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						myDialog.dismiss();
						alertFlag = 0;
						// Clearing reload here lets next-page loads start again once the refresh
						// ends, whether or not it succeeded.
						reload = false;
					}
					;

				}

			}.start();

		}

		/**
		 * Created on the UI thread, so it handles messages there. Case 0 is a refresh result and
		 * case 1 is a next-page result. Both append rows, and only case 0 also ends the
		 * pull-to-refresh animation. A next page asked for before the latest refresh began is
		 * dropped.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				switch (msg.what) {
				case 0: {
					try {
						System.out.println("result==" + result);
						JSONObject jsonobj = new JSONObject(result);
						// page and totalCount come from the response rather than from the request,
						// so paging follows what the server says it returned.
						page = jsonobj.getInt("page");
						totalCount = Integer.parseInt(jsonobj.getString("countnum"));

						// An empty string means the page has no rows. Otherwise result must be an
						// array, and if parsing fails partway, the rows already appended stay in
						// list.
						if ("".equals(jsonobj.getString("result"))) {

						} else {
							JSONArray jsonarray = jsonobj.getJSONArray("result");
                         int num=jsonarray.length();
                         for(int i=0;i<num;i++){
                        	 list.add(jsonarray.getJSONObject(i));
                         }
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Runs outside the try, so the footer, list visibility and pull animation are
					// updated even when the response fails to parse.
					check();
					pullListView.onRefreshComplete();

				}
					break;

				case 1: {
					// Example: a refresh raises loads from 1 to 2 while a page load holds 1. That
					// load's message has arg1 1 and is skipped without touching list.
					if (msg.arg1 != loads) break;
					try {
						System.out.println("result==" + result);
						JSONObject jsonobj = new JSONObject(result);
						page = jsonobj.getInt("page");
						totalCount = Integer.parseInt(jsonobj.getString("countnum"));

						if ("".equals(jsonobj.getString("result"))) {

						} else {
							JSONArray jsonarray = jsonobj.getJSONArray("result");
                         int num=jsonarray.length();
                         for(int i=0;i<num;i++){
                        	 list.add(jsonarray.getJSONObject(i));
                         }
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					check();

				}
					break;
				}

				
			}
		};

		public  void check() {
			// Example with totalCount 25: 10 rows shows the spinner and 25 rows hides it. With no
			// rows and totalCount 0, neither branch runs and the spinner keeps its state.
			if (list.size() == totalCount && totalCount != 0) {

				// 到 最到尾部了
				try {
					pg.setVisibility(View.GONE);
				} catch (Exception s) {
				}
			} else if (list.size() != totalCount && list.size() != 0) {

				// 未到尾部
				pg.setVisibility(View.VISIBLE);
			}

			// 刷新列表
			adapter.notifyDataSetChanged();

			showListIfAny();
		}
		
		/**
		 * Hides the whole ListView, footer included, when list is empty, so an empty result shows
		 * neither rows nor a spinner.
		 */
		public void showListIfAny(){
			if(list.size()>0){//有数据则显示列表
     			lv.setVisibility(View.VISIBLE);
     		}else{//没有数据则隐藏列表
     			lv.setVisibility(View.GONE);
     		}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 1 comes from the row click in MyAdapter. Only result code 200 triggers
			// the reload, using the same reset as a pull-to-refresh.
			if (requestCode == 1 && resultCode == 200) {
				
				page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				lv.setSelection(0);
				refresh();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		public void toback(View v) {
			finish();
		}

	
		/**
		 * Binds list rows to valrjlist_item views and reuses recycled views through their
		 * ViewHolder tags.
		 */
		private class MyAdapter extends BaseAdapter {
			private LayoutInflater mInflater;

			public MyAdapter(Context context) {
				mInflater = LayoutInflater.from(context); // 由上下文实例化布局
			}

			@Override
			public int getCount() {

				return list.size();
			}

			/**
			 * Returns null, so rows are read from list by position, as getView and the click
			 * listener do.
			 */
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
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.valrjlist_item,
							null);
					holder.vaid = (TextView) convertView.findViewById(R.id.vaid);
					holder.area = (TextView) convertView.findViewById(R.id.area);
					holder.user = (TextView) convertView.findViewById(R.id.user);
					holder.create_time = (TextView) convertView
							.findViewById(R.id.create_time);
					holder.status = (TextView) convertView
							.findViewById(R.id.status);
					holder.left = (ImageView) convertView.findViewById(R.id.left);
					convertView.setTag(holder);// 绑定ViewHolder对象
				} else {
					holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
				}
				// A missing key throws into the catch, so the remaining fields of a recycled view
				// keep the text of the row it showed before.
				try {
					JSONObject dayCheck = list.get(position);
					holder.vaid.setText("日检单编号："+dayCheck.getString("id"));
					holder.area.setText("检查区域："+dayCheck.getString("area"));
					holder.user.setText("整改负责人："+dayCheck.getString("rectify_user"));
					holder.create_time.setText("" + dayCheck.getString("rectify_time"));
                  // Statuses 2 and 4 get their own labels, and any other number shows the
                  // unknown-state label.
                  if(dayCheck.getInt("status")==2){
                	  holder.status.setText("[待验证]");
                  }
                  else if(dayCheck.getInt("status")==4){
                	  holder.status.setText("[不合格]");
                  }else{
                	  holder.status.setText("[未知状态]");
                  }
                  
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A new listener replaces the old one on each bind, so a recycled view always
				// opens the row it currently shows.
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						try {
							JSONObject dayCheck = list.get(position);
							// If id is not numeric, getInt throws and the catch skips opening the
							// detail screen.
							dayCheck.getInt("id");
							adapter.notifyDataSetChanged();
							Intent intent = new Intent(ValRJList.this, ValRJDetail.class);
							  intent.putExtra("id",dayCheck.getString("id"));
							  // Request code 1 is the value onActivityResult checks before
							  // reloading.
							  startActivityForResult(intent,1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						

					}
				});

				return convertView;
			}
		}

		public final class ViewHolder {
	        public TextView vaid;
	        public TextView area;
	        public TextView user;
	        public TextView create_time; 
	        public TextView status;
	        public ImageView left;
	    }

	

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			System.out.println(lastVisibleIndex + "    "
					+ adapter.getCount());

			// Example: with 10 of 25 rows loaded, scrolling stops with last visible index 10 and a
			// next-page load starts. Once 25 rows are loaded, the count check blocks further
			// loads.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& lastVisibleIndex == adapter.getCount()
					&& adapter.getCount() != totalCount) {
				
				if (!reload) {
					// Set on the UI thread before the worker starts, so a second idle event
					// arriving first cannot start another load.
					reload = true;
					pg.setVisibility(View.VISIBLE);
					// Captures the refresh count now. A refresh started while this request runs
					// makes its result stale.
					final int at = loads;

					new Thread() {

						public void run() {
							Looper.prepare();
							try {

								reload = true;

								String para = "type="
										+ URLEncoder.encode("5",
												"UTF-8")
										+ "&company_id="
										+ URLEncoder.encode(getData("company_id"),
												"UTF-8") + "&staff_id="
										+ URLEncoder.encode(getData("id"),
												"UTF-8") + "&page="
										+ URLEncoder.encode("" + (page + 1),
												"UTF-8");
								String result = NetWork
										.req(url+ "getdaycheckvallist.php", para);
								// arg1 carries the captured count for the staleness check in
								// handler case 1.
								handler.obtainMessage(1, at, 0, result).sendToTarget();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Cleared even on failure. page is unchanged then, so the next
								// idle scroll at the end retries the same page.
								reload = false;
							}
							;
						}

					}.start();

				}

			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: first visible item 5 with 6 visible items gives index 10.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

		}

		/**
		 * Reads the private "user" preferences. A missing key yields "", which callers send as an
		 * empty parameter.
		 */
		private String getData(String key) {
			SharedPreferences sp = this.getSharedPreferences("user",
					Context.MODE_PRIVATE);
			return sp.getString(key, "");
		}

}
