/*
 * Lists a staff member's requisition records, fetched page by page as JSON from getrslist.php and
 * filtered by a status picked in a spinner. A spinner selection, a pull-to-refresh and reaching
 * the list footer each start a background thread that builds the same
 * status/company_id/staff_id/page query and posts the raw reply to the main-thread handler.
 * Message 0 replaces the list with page 1 and message 1 appends a later page. The shared fields
 * page, totalCount, list, loads and reload tie these paths together, and check() then updates the
 * footer spinner, the adapter and the list's visibility.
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

public class QueryMyRS extends Activity implements AbsListView.OnScrollListener {
	TextView title;
	/**
	 * Base server address read from a string resource in onCreate; each request appends
	 * getrslist.php to it.
	 */
	String url = "";
	PullToRefreshListView pullListView = null;
	ListView lv = null;
	private float x;
	private float ux;
	/**
	 * Last page number the server reported; the footer loader asks for page + 1.
	 */
	private int page = 1;
	List<JSONObject> list = new ArrayList<JSONObject>();
	Dialog myDialog = null;
	/**
	 * Set to 1 when the loading dialog is closed with Back, so the running first-page thread skips
	 * posting its reply; that thread's finally block resets it to 0.
	 */
	int alertFlag = 0;
	/** Counts first-page loads; a next page asked for before the latest one is dropped. */
	private int loads = 0;
	/**
	 * True while a request thread is running; it stops the scroll listener from starting a second
	 * next-page load.
	 */
	private boolean reload = false;
	/**
	 * Row count the server reports for the current filter, from the countnum field; compared with
	 * list.size() to decide whether more pages remain.
	 */
	private int totalCount = 0;
	private MyAdapter adapter = null;
	/**
	 * Index of the last visible row, counting the footer, kept up to date by onScroll.
	 */
	private int lastVisibleIndex = 0;
	private View moreView;
	private ProgressBar pg;
	private Button curDel_btn;
	List<JSONObject> listprojects = new ArrayList<JSONObject>();
	/**
	 * Status code sent to the server, mapped from the spinner label: 未领取 gives 0, 已领取 gives 1, 拒绝
	 * gives 2, 全部 gives -1.
	 */
	String mstatus = "-1";
	private Spinner spinnerstatus;
	private List<String> data_liststatus;
	private ArrayAdapter<String> arr_adapterstatus;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.querymyrs);
		url = (String) getResources().getText(R.string.url);
		title = (TextView) findViewById(R.id.title);
		spinnerstatus = (Spinner) findViewById(R.id.spinnerstatus);

		// The threads compare the selected item against these exact labels, so renaming one
		// without changing those comparisons leaves mstatus at its previous value.
		data_liststatus = new ArrayList<String>();
		data_liststatus.add("全部");
		data_liststatus.add("未领取");
		data_liststatus.add("已领取");
		data_liststatus.add("拒绝");
		/* 将状态选项添加到下拉框的适配器中 */
		arr_adapterstatus = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, data_liststatus);
		/* 设置样式 */
		arr_adapterstatus
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerstatus.setAdapter(arr_adapterstatus);
		InitView();
	}

	private void InitView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.worklist);
		// A pull resets to page 1, clears the rows and scrolls to the top before refresh() reloads
		// the first page.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				page = 1;
				list.clear();
				lv.setSelection(0);
				refresh();
			}
		});
		lv = pullListView.getRefreshableView();

		ImageView mTopImageView =(ImageView) findViewById(R.id.lv_backtotop);  
		pullListView.setBackToTopView(mTopImageView);

		// 布局填充器
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);

		// The footer's progress bar stays hidden until check() finds that more rows exist than are
		// loaded.
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
		// The footer sits one position past the last data row, which is what the end-of-list test
		// in onScrollStateChanged relies on.
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		myDialog = new Dialog(this, R.style.Transparent1);
		// Back while loading closes the dialog, sets alertFlag so the reply is discarded, and
		// stops the pull-to-refresh animation.
		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					myDialog.dismiss();
					alertFlag = 1;
					pullListView.onRefreshComplete();
					break;
				}
				// Returning false leaves the key event unconsumed, so the dialog's default
				// handling still runs.
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		/* 去除Dialog切换的动画效果，实现无闪烁操作 */
		myDialog.getWindow().setWindowAnimations(0);
		spinnerstatus
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							final int index, long arg3) {
						// Each reply goes to the handler with its message, so a failed request
						// sends an empty string, which the handler fails to parse, rather than an
						// earlier reply.
						page = 1;
						loads++;
						myDialog.show();
						new Thread() {
							public void run() {
								Looper.prepare();
								try {
									reload = true;
									// The label is read again inside the thread, so the query uses
									// whatever is selected when the thread runs.
									if (spinnerstatus.getSelectedItem()
											.toString().equals("未领取")) {
										mstatus = "0";
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("已领取")) {
										mstatus = "1";
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("拒绝")) {
										mstatus = "2";
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("全部")) {
										mstatus = "-1";
									}
									// With 全部 selected on the first page the query reads
									// status=-1&company_id=…&staff_id=…&page=1, each value
									// URL-encoded as UTF-8; missing preferences are sent as empty
									// values.
									String para = "status="
											+ URLEncoder.encode(mstatus,
													"UTF-8")
											+ "&company_id="
											+ URLEncoder.encode(
													getData("company_id"),
													"UTF-8")
											+ "&staff_id="
											+ URLEncoder.encode(getData("id"),
													"UTF-8")
											+ "&page="
											+ URLEncoder.encode(page + "",
													"UTF-8");
									// Blocks on the network off the UI thread; the reply is
									// handed to the handler with the message and parsed only on
									// the main thread.
									String reply = NetWork.req(url + "getrslist.php",
											para);
									if (alertFlag == 0) {
										handler.obtainMessage(0, reply).sendToTarget();
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// The dialog is closed and the flags are reset whether the
									// request succeeded or threw.
									myDialog.dismiss();
									alertFlag = 0;
									reload = false;
								}
							}
						}.start();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	/**
	 * Runs on the main thread and is the only place list, page and totalCount are filled from a
	 * reply.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String reply = (String) msg.obj;

			switch (msg.what) {
			// A first-page reply replaces the list, then check() refreshes the footer and rows,
			// and the pull-to-refresh indicator is stopped.
			case 0:
				list.clear();
				try {
					System.out.println("result==" + reply);
					JSONObject jsonobj = new JSONObject(reply);
					// page and totalCount come from each reply, so a failed parse leaves the
					// previous values and the list unchanged, and check still runs.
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
				pullListView.onRefreshComplete();
				break;
			case 1:
				// arg1 holds the value loads had when the scroll load began; for example a scroll
				// load starts at loads 3, the user pulls to refresh so loads becomes 4, and the
				// late page reply is ignored.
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
	 * Reloads page 1 for the current filter, emptying the visible list first so old rows don't
	 * show while waiting.
	 */
	public void refresh() {
		page = 1;
		// Bumping loads invalidates any next-page reply still in flight.
		loads++;
		list.clear();
		adapter.notifyDataSetChanged();
		lv.setSelection(0);
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					if (spinnerstatus.getSelectedItem().toString().equals("未领取")) {
						mstatus = "0";
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("已领取")) {
						mstatus = "1";
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("拒绝")) {
						mstatus = "2";
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("全部")) {
						mstatus = "-1";
					}
					String para = "status="
							+ URLEncoder.encode(mstatus, "UTF-8")
							+ "&company_id="
							+ URLEncoder.encode(getData("company_id"), "UTF-8")
							+ "&staff_id="
							+ URLEncoder.encode(getData("id"), "UTF-8")
							+ "&page="
							+ URLEncoder.encode(page + "", "UTF-8");
					String reply = NetWork.req(url + "getrslist.php", para);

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
	 * Example: with countnum 25, 10 loaded rows show the footer spinner and 25 hide it; an empty
	 * list leaves the spinner as it was.
	 */
	public void check() {
		if ((list.size() == totalCount) && (totalCount != 0)) {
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
	 * An empty result hides the whole ListView, footer included.
	 */
	public void showListIfAny() {
		if (list.size() > 0) {
			lv.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.GONE);
		}
	}

	/**
	 * Click handler for the back control in the layout; it closes the screen.
	 */
	public void toback(View v) {
		finish();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex + "    " + adapter.getCount());
		// With 10 rows the footer is item 10, so lastVisibleIndex equals getCount() only when the
		// footer is on screen; the load also needs fewer rows than totalCount and no request
		// running.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()
				&& adapter.getCount() != totalCount && !reload) {
			// reload is set here on the main thread before the thread starts, so a second idle
			// event can't launch a duplicate request.
			reload = true;
			pg.setVisibility(View.VISIBLE);
			// Captures the current generation so the handler can drop this page if a first-page
			// load starts meanwhile.
			final int at = loads;
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						if (spinnerstatus.getSelectedItem().toString()
								.equals("未领取")) {
							mstatus = "0";
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("已领取")) {
							mstatus = "1";
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("拒绝")) {
							mstatus = "2";
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("全部")) {
							mstatus = "-1";
						}
						// Asks for page + 1; the reply's own page field then becomes the new page.
						String para = "status="
								+ URLEncoder.encode(mstatus, "UTF-8")
								+ "&company_id="
								+ URLEncoder.encode(getData("company_id"),
										"UTF-8")
								+ "&staff_id="
								+ URLEncoder.encode(getData("id"), "UTF-8")
								+ "&page="
								+ URLEncoder.encode((page + 1) + "", "UTF-8");
						String reply = NetWork.req(url + "getrslist.php", para);
						// The next-page reply is posted even when the dialog was closed, because
						// this path never shows the dialog.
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

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: rows 5 to 9 visible gives 5 + 5 - 1 = 9.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;// 最后可见条目索引值=第一个条目索引值+可见条目总数-1

	}

	/**
	 * Holds a row's child views so recycled rows skip the findViewById lookups; it is stored as
	 * the row view's tag.
	 */
	public final class ViewHolder {
		public TextView vaid, itemandnum, user, create_time, status;
		public ImageView left;
	}

	/**
	 * Renders each JSON record in list as one row and opens its detail screen on click.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {

			this.mInflater = LayoutInflater.from(context);

		}

		public int getCount() {

			return list.size();
		}

		/**
		 * Returns no item and id 0 for every position; rows are read straight from list by
		 * position.
		 */
		public Object getItem(int position) {

			return null;
		}

		public long getItemId(int position) {

			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is none to recycle; otherwise its cached
			// holder is reused.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.querymyrs_item, null);

				holder.vaid = (TextView) convertView.findViewById(R.id.vaid);
				holder.itemandnum = (TextView) convertView
						.findViewById(R.id.itemandnum);
				holder.user = (TextView) convertView.findViewById(R.id.user);
				holder.create_time = (TextView) convertView
						.findViewById(R.id.create_time);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.left = (ImageView) convertView.findViewById(R.id.left);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}
			// A missing or mistyped field throws, and the row keeps whatever text it already had.
			try {
				JSONObject order = list.get(position);
				// Type 1 is shown as 办公用品, type 2 as 材料, and anything else as 未知类型.
				String label_type = "";
				if (order.getString("type").equals("1"))
					label_type = "办公用品";
				else if (order.getString("type").equals("2"))
					label_type = "材料";
				else
					label_type = "未知类型";
				holder.vaid.setText("领用单号：" + order.getString("id"));
				holder.itemandnum.setText(label_type + "："
						+ order.getString("itemname")
						+ order.getString("itemnumber")
						+ order.getString("unit"));

				holder.user.setText("领用人：" + order.getString("staff_name"));
				holder.create_time.setText(order.getString("jointime") + "");
				// Status 1 is shown green as 已领取, 2 red as 拒绝, 0 blue as 未领取, and any other value
				// as 未知状态 without setting a color.
				if (order.getInt("status") == 1) {
					holder.status.setText("[已领取]");
					holder.status.setTextColor(Color.GREEN);// 绿色
				} else if (order.getInt("status") == 2) {
					holder.status.setText("[拒绝]");
					holder.status.setTextColor(Color.RED);// 红色
				} else if (order.getInt("status") == 0) {
					holder.status.setText("[未领取]");
					holder.status.setTextColor(Color.BLUE);// 蓝色
				} else {
					holder.status.setText("[未知状态]");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						JSONObject order = list.get(position);
						// getInt throws when id is not numeric; the exception is caught, so no
						// detail screen opens for that row.
						order.getInt("id");
						adapter.notifyDataSetChanged();
						Intent intent = new Intent(QueryMyRS.this,
								RSDetail.class);
						intent.putExtra("id", order.getString("id"));
						// Opens the detail screen with the record id as a string extra and request
						// code 1.
						QueryMyRS.this.startActivityForResult(intent, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			return convertView;

		}

	}

	/**
	 * Reads a login value from the private "user" preferences, giving an empty string when the key
	 * is absent.
	 */
	private String getData(String key) {
		return this.getSharedPreferences("user",
				Activity.MODE_PRIVATE)
				.getString(key, "");
	}
}
