/*
 * Shows a paged list of leave requests that the server returns for the staff id and company id
 * stored in the "user" shared preferences. refresh() requests the current page on a worker thread
 * while a modal dialog is shown, then posts the reply to handler with what 0. Scrolling to the
 * footer requests page + 1 and posts what 1, tagged with the loads counter. The handler appends
 * each returned JSON object to list and takes page and totalCount from the reply; check() then
 * sets the footer progress bar, notifies the adapter and hides the list when it is empty.
 * Pull-to-refresh and a result code of 200 from the detail screen clear the list and start again
 * at page 1.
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

public class PerQueryList extends Activity implements AbsListView.OnScrollListener {
	String url = "";
	PullToRefreshListView pullListView = null;
	private View moreView;
	ListView lv = null;
	private ProgressBar pg;
	/**
	 * Page number from the last reply; refresh() sends it as is, and load-more sends page + 1.
	 */
	private int page = 1;
	List<JSONObject> list = new ArrayList<JSONObject>();
	Dialog myDialog = null;
	/**
	 * Set to 1 when Back dismisses the loading dialog; the refresh thread then skips posting its
	 * reply, and its finally block resets the flag to 0.
	 */
	int alertFlag = 0;
	/**
	 * True while a request thread runs; load-more only starts while it is false.
	 */
	private boolean reload = false;
	/**
	 * Row count the server reports as countnum; it is compared with list.size() to decide whether
	 * more pages remain.
	 */
	private int totalCount = 0;
	private MyAdapter adapter = null;
	private int lastVisibleIndex = 0;
	/**
	 * Counts refresh() calls so that a load-more reply started before the latest refresh can be
	 * recognised and dropped.
	 */
	private int loads = 0;
	private float x;
	private float ux;
	private Button curDel_btn;
	List<JSONObject> listprojects = new ArrayList<JSONObject>();
	TextView title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perquerylist);
		url = (String) this.getResources().getText(R.string.url);
		title = (TextView) findViewById(R.id.title);
		title.setText("审批进度查询");
		// InitView() must run before refresh(), because refresh() shows myDialog and the handler
		// uses adapter, lv and pg.
		InitView();
		refresh();
	}

	private void InitView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.worklist);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Page, list and scroll position are reset before refresh(), so the reply builds a
				// fresh list instead of being appended to the old rows.
				page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				lv.setSelection(0);
				refresh();
			}

		});
		lv = pullListView.getRefreshableView();
		ImageView mTopImageView = (ImageView) this
				.findViewById(R.id.lv_backtotop);// 点击返回顶部
		pullListView.setBackToTopView(mTopImageView);
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		// 滚动更多数据隐藏控件
		pg.setVisibility(View.GONE);
		// The footer holding the progress bar is added before setAdapter, which ListView requires
		// on older platform versions.
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		adapter = new MyAdapter(PerQueryList.this);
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
				// Returning false lets the Back key event keep its normal handling after the
				// dialog is dismissed.
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
	}

	/**
	 * @category 请求服务器
	 * 
	 * 
	 */
	public void refresh() {
		// Incremented before the request starts, so any load-more already in flight carries an
		// older value and its reply is ignored.
		loads++;
		myDialog.show();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					// The staff and company ids come from the "user" preferences through getData,
					// and every value is URL-encoded as UTF-8.
					String para = "staff_id="
							+ URLEncoder.encode(getData("id"), "UTF-8")
							+ "&company_id="
							+ URLEncoder.encode(getData("company_id"), "UTF-8")
							+ "&page="
							+ URLEncoder.encode("" + page, "UTF-8");
					String reply = NetWork.req(url + "getvacationrequestlist4.php",
							para);
					// A refresh cancelled with Back never reaches the handler, so the list is not
					// updated; the Back key itself ends the pull-to-refresh state.
					if (alertFlag == 0) {
						handler.obtainMessage(0, reply).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on success and on failure, so the dialog always closes and a new load
					// can begin; after a failure the list is left as it was.
					myDialog.dismiss();
					alertFlag = 0;
					reload = false;
				}
			}
		}.start();
	}

	/**
	 * @category 更新列表数据
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String reply = (String) msg.obj;
			switch (msg.what) {
			case 0:
				try {
					System.out.println("result==" + reply);
					JSONObject jsonobj = new JSONObject(reply);
					// The server's page number replaces the local one; if a reply says page 2, the
					// next load-more asks for page 3.
					page = jsonobj.getInt("page");
					totalCount = Integer.parseInt(jsonobj.getString("countnum"));
					// An empty "result" string means the page has no rows, so the array is only
					// read when it is not empty.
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
				// Only first-page loads end the pull-to-refresh state; load-more replies (case 1)
				// do not.
				pullListView.onRefreshComplete();
				break;
			case 1:
				// If load-more started when loads was 3 and a pull-to-refresh then raised it to 4,
				// the reply carries arg1 3, fails this test and is discarded.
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
	 * @category 判断数据是否全部加载完
	 */
	public void check() {
		// If totalCount is 45, the bar is hidden once 45 rows are loaded and shown while 20 are
		// loaded; when both are 0, neither branch runs.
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
	 * @category 根据返回值做业务逻辑
	 */
	public void showListIfAny() {
		if (list.size() > 0) {
			lv.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the startActivityForResult call in the row click listener; result
		// code 200 triggers a reload from page 1.
		if (requestCode == 1 && resultCode == 200) {
			// 刷新
			page = 1;
			list.clear();
			adapter.notifyDataSetChanged();
			lv.setSelection(0);
			refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Only loaded rows are counted, so the footer view and any rows still on the server
			// are not included.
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
			// Recycled rows reuse the ViewHolder stored in the view's tag, so findViewById runs
			// only when a row is first inflated.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.vacationlist_item,
						null);
				holder.vaid = (TextView) convertView.findViewById(R.id.vaid);
				holder.staff_name = (TextView) convertView
						.findViewById(R.id.staff_name);
				holder.startDate = (TextView) convertView
						.findViewById(R.id.startDate);
				holder.time_total = (TextView) convertView
						.findViewById(R.id.time_total);
				holder.left = (ImageView) convertView.findViewById(R.id.left);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject leave = list.get(position);
				holder.vaid.setText("请假单编号：" + leave.getString("id"));
				holder.staff_name.setText("申请人：" + leave.getString("staff_name"));
				holder.startDate.setText("" + leave.getString("start_time"));
				// Each status from 1 to 6 maps to a label and a flag icon; statuses 2 and 3 share
				// one icon, and so do 4 and 6.
				if (leave.getInt("status") == 1) {
					holder.time_total.setText("["
							+ leave.getDouble("time_total") + "天][待审核]");
					holder.left.setImageResource(R.drawable.flag1);
				} else if (leave.getInt("status") == 2) {
					holder.time_total.setText("["
							+ leave.getDouble("time_total") + "天][取消]");
					holder.left.setImageResource(R.drawable.flag3);
				} else if (leave.getInt("status") == 3) {
					holder.time_total.setText("["
							+ leave.getDouble("time_total") + "天][已审核]");
					holder.left.setImageResource(R.drawable.flag3);
				} else if (leave.getInt("status") == 4) {
					holder.time_total.setText("["
							+ leave.getDouble("time_total") + "天][已批准]");
					holder.left.setImageResource(R.drawable.flag4);
				} else if (leave.getInt("status") == 5) {
					holder.time_total.setText("["
							+ leave.getDouble("time_total") + "天][拒绝]");
					holder.left.setImageResource(R.drawable.flag2);
				} else if (leave.getInt("status") == 6) {
					holder.time_total.setText("["
							+ leave.getDouble("time_total") + "天][销假]");
					holder.left.setImageResource(R.drawable.flag4);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The listener is attached again on every bind, so a recycled view opens the request
			// at its current position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						JSONObject leave = list.get(position);
						leave.getInt("id");
						adapter.notifyDataSetChanged();
						Intent intent = new Intent(PerQueryList.this,
								VacationDetail3.class);
						intent.putExtra("id", leave.getString("id"));
						// Request code 1 lets onActivityResult recognise the return from the
						// detail screen.
						startActivityForResult(intent, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * @category 返回上一页
	 * @param v
	 */
	public void toback(View v) {
		this.finish();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex + "    " + adapter.getCount());
		// Loading more starts only when scrolling has stopped on the last adapter row, fewer than
		// totalCount rows are loaded, and no request is running. Example: 5 visible starting at 16
		// gives index 20, which matches when 20 rows are loaded.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()
				&& adapter.getCount() != totalCount && !reload) {
			// Set on the UI thread before the thread starts, so repeated idle scroll events cannot
			// start a second page request.
			reload = true;
			pg.setVisibility(View.VISIBLE);
			// Captures the refresh count at the time of the request; the handler compares it with
			// loads to detect a refresh that started in between.
			final int at = loads;

			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						String para = "staff_id="
								+ URLEncoder.encode(getData("id"), "UTF-8")
								+ "&company_id="
								+ URLEncoder.encode(getData("company_id"), "UTF-8")
								+ "&page="
								+ URLEncoder.encode("" + (page + 1), "UTF-8");
						String reply = NetWork.req(url + "getvacationrequestlist4.php",
								para);
						// Sent without checking alertFlag; the handler drops the page only when a
						// first-page load started since it was asked for.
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

		// Index of the last visible item, which onScrollStateChanged compares with the adapter
		// count.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public final class ViewHolder {
		public TextView vaid;
		public TextView staff_name;
		public TextView startDate;
		public TextView time_total;
		public ImageView left;
	}

	/**
	 * Returns "" when the key has never been stored.
	 */
	private String getData(String key) {
		SharedPreferences sharePreferences = getSharedPreferences("user",
				MODE_PRIVATE);
		return sharePreferences.getString(key, "");
	}

}
