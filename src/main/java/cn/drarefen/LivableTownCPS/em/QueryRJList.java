/*
 * Shows a paged list of daily check records from the server's getdaychecklist.php, filtered by a
 * status spinner and by the company_id kept in the "user" preferences. A spinner change or a
 * pull-to-refresh requests page 1 on a worker thread and posts message 0. Scrolling to the footer
 * while idle requests page + 1 and posts message 1. The handler parses the JSON on the UI thread
 * into list and updates page and totalCount, then check() refreshes the footer and adapter. The
 * threads and the UI share page, list, totalCount, loads, reload and alertFlag, and a row tap
 * opens QueryRJDetail with the row's id.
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

public class QueryRJList extends Activity implements OnScrollListener {
	private ProgressBar pg;

	/**
	 * Base address from the url string resource; each request appends getdaychecklist.php to it.
	 */
	String url = "";
	TextView title;

	PullToRefreshListView pullListView = null;
	ListView lv = null;
	/**
	 * True while a request thread runs. The scroll trigger starts a page load only when it is
	 * false, and each worker resets it in its finally block.
	 */
	private boolean reload = false;

	/**
	 * Last page number the server reported. A page load asks for page + 1, and refresh and the
	 * spinner reset it to 1.
	 */
	private int page = 1;

	/**
	 * Rows shown by MyAdapter, which reads this list directly. It is changed by the handler and by
	 * onRefresh.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	Dialog myDialog = null;
	/**
	 * Set to 1 when the back key closes the loading dialog. A first-page worker then skips posting
	 * message 0 and sets it back to 0 in finally.
	 */
	int alertFlag = 0;
	/**
	 * Counts first-page loads. A page load captures it as "at", and the handler ignores a reply
	 * whose arg1 no longer matches.
	 */
	private int loads = 0;

	/**
	 * Server's total row count from countnum. A value of 0 keeps check() from hiding the footer
	 * spinner.
	 */
	private int totalCount = 0;

	private MyAdapter adapter = null;
	// 当前ListView中最后一个可见条目的索引
	private int lastVisibleIndex = 0;
	private Spinner spinnerstatus;

	private List<String> data_liststatus;
	private ArrayAdapter<String> arr_adapterstatus;
	List<JSONObject> listprojects = new ArrayList<JSONObject>();
	/**
	 * Type code sent as the type parameter. Worker threads derive it from the spinner label.
	 */
	String mstatus = "";
	private Button curDel_btn;

	/**
	 * Created on the main thread, so it runs on the UI thread. Worker threads only post the
	 * response here with the message, because list changes and view updates must happen on the
	 * UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			switch (msg.what) {
			// Message 0 comes from a first load or a refresh. list is cleared here, on the UI
			// thread, so the parsed rows become the whole list.
			case 0://下拉刷新
				list.clear();
				try {
					System.out.println("result==" + result);
					JSONObject jsonobj = new JSONObject(result);
					// page is taken from the reply, not from the request, so the next page load
					// continues from what the server returned.
					page = jsonobj.getInt("page");
					// countnum arrives as a string and feeds totalCount. check() and the scroll
					// trigger compare list.size() to it to decide whether more pages exist.
					totalCount=Integer.parseInt(jsonobj.getString("countnum"));
					// When result is sent as a string rather than an array, getJSONArray would
					// throw, so no rows are added and the list stays empty.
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
				// Closes the pull-to-refresh header whether or not the parse succeeded.
				pullListView.onRefreshComplete();
				break;
			// Message 1 comes from a page load. Rows are appended, and page is set from the
			// server, so the next request asks for page + 1. A page asked for before the latest
			// first-page load began is dropped.
			case 1://翻页
				// For example, a page load starts with loads at 3 and the user then refreshes,
				// making it 4. The reply arrives with arg1 3 and is ignored, so stale rows are not
				// appended to the new list.
				if (msg.arg1 != loads) break;
				try {
					System.out.println("result==" + result);
					JSONObject jsonobj = new JSONObject(result);
					page = jsonobj.getInt("page");
					totalCount=Integer.parseInt(jsonobj.getString("countnum"));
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
			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.queryrjlist);
		url = (String) getResources().getText(R.string.url);
		title = (TextView) findViewById(R.id.title);
		spinnerstatus = (Spinner) findViewById(R.id.spinnerstatus);
		data_liststatus = new ArrayList<String>();
		// The workers compare the selected text with these exact labels to choose the type code.
		// Renaming a label here means changing those comparisons too.
		data_liststatus.add("全部");
		data_liststatus.add("待整改");
		data_liststatus.add("待验证");
		data_liststatus.add("不合格");
		data_liststatus.add("合格");
		arr_adapterstatus = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, data_liststatus);
		arr_adapterstatus
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerstatus.setAdapter(arr_adapterstatus);

		InitView();
	}

	private void InitView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.worklist);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing list and notifying the adapter before refresh() makes the old rows
				// vanish at once. page is set to 1 so refresh() requests the first page.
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
		// The footer holds the progress bar that check() shows while more rows remain. It starts
		// hidden.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
		// The footer sits at position list.size(), so onScroll reports that index when the footer
		// comes into view.
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		adapter = new MyAdapter(QueryRJList.this);
		lv.setAdapter(adapter);
		myDialog = new Dialog(this, R.style.Transparent1);
		// Returning false leaves the back key to the dialog's own handling as well. Setting
		// alertFlag stops the pending first-page reply from replacing the list.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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

		spinnerstatus
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// A spinner change starts a fresh query from the first page.
						// Sending message 0, which clears list, happens only if the back key did
						// not cancel the dialog.
						page = 1;
						// Raising loads makes any page load still in flight drop its reply.
						loads++;
						myDialog.show();
						new Thread() {
							public void run() {
								Looper.prepare();
								try {
									reload = true;

									if (spinnerstatus.getSelectedItem()
											.toString().equals("合格")) {
										mstatus = "3";
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("不合格")) {
										mstatus = "4";
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("待验证")) {
										mstatus = "2";
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("待整改")) {
										mstatus = "1";
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("全部")) {
										mstatus = "";
									}
									String para = "type="
											+ URLEncoder.encode(mstatus,
													"UTF-8")
											+ "&company_id="
											+ URLEncoder.encode(
													getData("company_id"),
													"UTF-8")
											+ "&page="
											+ URLEncoder.encode("" + page,
													"UTF-8");
									String result = NetWork
											.req(url + "getdaychecklist.php",
													para);
									// When the dialog was cancelled, the reply is discarded and
									// list keeps its earlier rows.
									if (alertFlag == 0) {
										handler.obtainMessage(0, result).sendToTarget();
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// Runs after a failed request too, so the dialog always closes
									// and both flags are reset.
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
	 * Loads page 1 for the current filter and posts message 0. The caller is expected to have
	 * reset page and cleared list, as onRefresh does.
	 */
	public void refresh() {
		loads++;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					reload = true;

					if (spinnerstatus.getSelectedItem().toString().equals("合格")) {
						mstatus = "3";
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("不合格")) {
						mstatus = "4";
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("待验证")) {
						mstatus = "2";
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("待整改")) {
						mstatus = "1";
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("全部")) {
						mstatus = "";
					}else{
						mstatus = "";
					}
					String para = "type="
							+ URLEncoder.encode(mstatus, "UTF-8")
							+ "&company_id="
							+ URLEncoder.encode(getData("company_id"), "UTF-8")
							+ "&page=" + URLEncoder.encode(page + "", "UTF-8");

					String result = NetWork.req(url + "getdaychecklist.php", para);
					if (alertFlag == 0) {
						handler.obtainMessage(0, result).sendToTarget();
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
	 * Shows the footer spinner while list holds fewer rows than totalCount, and hides it once all
	 * rows are loaded. For example, with 20 of 45 rows loaded the spinner stays visible, and with
	 * 45 of 45 it is hidden.
	 */
	public void check() {
		// With totalCount 0 and an empty list, neither branch runs and pg keeps its state; the
		// adapter is still notified.
		if (list.size() == totalCount && totalCount != 0)
			try {
				pg.setVisibility(View.GONE);
			} catch (Exception ex) {

			}else if (list.size() != totalCount && list.size() != 0) {
				pg.setVisibility(View.VISIBLE);
			}
		adapter.notifyDataSetChanged();
		showListIfAny();
	}

	/**
	 * With no rows, the ListView, including its footer, is hidden.
	 */
	public void showListIfAny() {
		if (list.size() > 0) {
			lv.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.GONE);
		}
	}

	/**
	 * The View parameter is not used; the call only finishes the activity.
	 */
	public void toback(View v) {
		this.finish();
	}

	private View moreView;

	private float x;
	private float ux;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex + "    " + adapter.getCount());
		// For example, with 20 rows loaded the footer is at index 20 and getCount() is 20. Once
		// scrolling stops with the footer visible and totalCount is 45, a load of the next page
		// starts.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()
				&& adapter.getCount() != totalCount && reload == false) {
			// reload is set here on the UI thread, before the thread starts, so a second idle
			// event cannot start a duplicate load.
			reload = true;
			pg.setVisibility(View.VISIBLE);
			// Captures the current load generation so the handler can recognise a reply from an
			// older list.
			final int at = loads;
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						if (spinnerstatus.getSelectedItem().toString()
								.equals("合格")) {
							mstatus = "3";
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("不合格")) {
							mstatus = "4";
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("待验证")) {
							mstatus = "2";
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("待整改")) {
							mstatus = "1";
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("全部")) {
							mstatus = "";
						}
						String para = "type="
								+ URLEncoder.encode(mstatus, "UTF-8")
								+ "&company_id="
								+ URLEncoder.encode(getData("company_id"),
										"UTF-8")
								+ "&page="
								+ URLEncoder.encode("" + (page + 1), "UTF-8");

						String result = NetWork.req(url + "getdaychecklist.php", para);
						// The reply is always posted, with the captured generation in arg1.
						// alertFlag is not checked on this path.
						handler.obtainMessage(1, at, 0, result).sendToTarget();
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
		// 计算最后可见条目的索引
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Caches one row's views in its tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView vaid;
		public TextView area;
		public TextView user;
		public TextView create_time;
		public ImageView left;
		public TextView status;

	}

	/**
	 * getItem returns null and getItemId returns 0, so rows are reached only by position into
	 * list.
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
			// A new row view is inflated only when there is none to reuse; otherwise its cached
			// holder is taken from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.valrjlist_item, null);

				holder.vaid = (TextView) convertView.findViewById(R.id.vaid);
				holder.area = (TextView) convertView.findViewById(R.id.area);
				holder.user = (TextView) convertView.findViewById(R.id.user);
				holder.create_time = (TextView) convertView
						.findViewById(R.id.create_time);
				holder.status = (TextView) convertView
						.findViewById(R.id.status);
				holder.left = (ImageView) convertView.findViewById(R.id.left);

				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// A missing key throws, the exception is printed, and the row's remaining fields
				// are not set.
				final JSONObject dayCheck = list.get(position);
				holder.vaid.setText("日检单编号："
						+ dayCheck.getString("id"));
				holder.area.setText("检查区域："
						+ dayCheck.getString("area"));
				holder.user.setText("检查人："
						+ dayCheck.getString("user"));
				holder.create_time.setText(""
						+ dayCheck.getString("create_time"));
				// Status codes 1 to 4 use the same numbering as the type codes the spinner sends.
				if(dayCheck.getInt("status")==1){
					holder.status.setText("[待整改]");
				}else if(dayCheck.getInt("status")==2){
					holder.status.setText("[待验证]");
				}else if(dayCheck.getInt("status")==3){
					holder.status.setText("[合格]");
				}else if(dayCheck.getInt("status")==4){
					holder.status.setText("[不合格]");
				}else{
					holder.status.setText("[未知状态]");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A new listener is set on every bind, so it captures the position currently shown by
			// this view.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {

						final JSONObject dayCheck = list.get(position);
						// If id is not numeric, getInt throws and the detail screen does not open.
						dayCheck.getInt("id");
						adapter.notifyDataSetChanged();
						// 创建Intent对象
						Intent intent = new Intent(QueryRJList.this,
								QueryRJDetail.class);
						// The detail screen receives the id as a string under the key "id".
						intent.putExtra("id", dayCheck.getString("id"));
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
	 * Returns an empty string when the key is absent, and that string is sent as company_id.
	 */
	private String getData(String key) {
		return getSharedPreferences("user", Context.MODE_PRIVATE).getString(key, "");
	}

}
