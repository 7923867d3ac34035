/*
 * Shows a paged list of work orders for one project and status, fetched as JSON from the server,
 * with pull-to-refresh and load-more on scroll. On start a worker thread fetches the company's
 * projects, and the handler fills the project spinner and only then attaches the spinner
 * listeners, each of which starts a first-page request. Every request runs on its own thread and
 * posts its reply to the main-thread handler, which parses rows into list and refreshes the
 * adapter. The fields page, totalCount, reload, loads and alertFlag are shared between those
 * threads and the handler to pace paging and to drop replies that are no longer wanted. Tapping a
 * row opens the detail screen.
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

public class MyWorklist extends Activity implements AbsListView.OnScrollListener {
	/**
	 * Base address from a string resource; each request appends a script name such as
	 * getworklist.php.
	 */
	String url = "";
	PullToRefreshListView pullListView = null;
	ListView lv = null;
	/**
	 * Last page number the server returned; load-more asks for page + 1, and filter changes and
	 * pull-to-refresh set it to 1 before requesting.
	 */
	private int page = 1;
	/**
	 * Rows shown by MyAdapter, one JSON object per work order, kept in the order the server sent
	 * them.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	Dialog myDialog = null;
	/**
	 * Set to 1 when the loading dialog is closed with Back; first-page workers then skip posting
	 * their reply, and they reset it to 0 in their finally block.
	 */
	int alertFlag = 0;
	/**
	 * True while a worker is fetching; onScrollStateChanged starts no load-more while it is set.
	 */
	private boolean reload = false;
	/**
	 * Generation counter, raised on each filter change and refresh; a load-more captures it, and
	 * the handler drops its reply if it has changed since, so a page of the old filter is not
	 * appended to the new one.
	 */
	private int loads = 0;
	/**
	 * Row count the server reports for the current filter, read from "countnum"; check() and the
	 * scroll test compare the list size to it.
	 */
	private int totalCount = 0;
	private MyAdapter adapter = null;
	private View moreView;
	private ProgressBar pg;
	/**
	 * Adapter position of the lowest visible item, set by onScroll; the footer sits at position
	 * list.size(), so equality means the footer is on screen.
	 */
	private int lastVisibleIndex = 0;
	private float x, ux;
	TextView title;
	private Spinner spinner, spinnerstatus;
	private List<String> data_list, data_liststatus;
	private ArrayAdapter<String> arr_adapter, arr_adapterstatus;
	/**
	 * Projects from getprojectslist.php; entry i matches entry i of data_list, which is how a
	 * spinner position maps to a project id.
	 */
	List<JSONObject> listprojects = new ArrayList<JSONObject>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.worklistquery);
		url = (String) getResources().getText(R.string.url);
		title = (TextView) findViewById(R.id.title);
		title.setText("工单处理");
		spinner = (Spinner) findViewById(R.id.spinner);
		data_list = new ArrayList<String>();
		arr_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, data_list);
		arr_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 加载适配器
		spinner.setAdapter(arr_adapter);
		spinnerstatus = (Spinner) findViewById(R.id.spinnerstatus);
		data_liststatus = new ArrayList<String>();
		// Status labels; each request maps them to server codes: 未接单 -1, 处理中 0, 已完工 1, 已验证 2, 暂缓维修
		// 4.
		data_liststatus.add("未接单");
		data_liststatus.add("处理中");
		data_liststatus.add("暂缓维修");
		data_liststatus.add("已完工");
		data_liststatus.add("已验证");
		arr_adapterstatus = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, data_liststatus);
		arr_adapterstatus
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 加载适配器
		spinnerstatus.setAdapter(arr_adapterstatus);
		// InitView creates the list, adapter and dialog that the handler and listeners use, so it
		// runs before any request is started.
		InitView();
		// Fetches the company's project list, with company_id read from the user preferences; the
		// reply goes to the handler as what 2, which fills the project spinner.
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					String para = "company_id="
							+ URLEncoder.encode(getData("company_id"), "UTF-8");
					String reply = NetWork.req(url + "getprojectslist.php", para);
					// Skipped while alertFlag is set by a Back press on the loading dialog.
					if (alertFlag == 0) {
						handler.obtainMessage(2, reply).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * All three message kinds carry the reply their worker thread received, so a second request
	 * finishing first cannot overwrite it before it is parsed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String reply = (String) msg.obj;
			switch (msg.what) {
			// What 0 means: a first page after a filter change or a pull-to-refresh. list is
			// cleared here, so the parsed rows replace the old ones, and the pull
			// indicator is closed here.
			case 0:
				list.clear();
				try {
					System.out.println("result==" + reply);
					JSONObject jsonobj = new JSONObject(reply);
					// page and totalCount come from the server on every response. A body without
					// "page" or "countnum" throws before any row is added, so the list stays as it
					// was.
					page = jsonobj.getInt("page");
					totalCount = Integer
							.parseInt(jsonobj.getString("countnum"));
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
				// Drops a load-more reply whose captured loads value is older than the current
				// one, for example when the status filter changed while the next page was loading;
				// otherwise the rows are appended to list without clearing it.
				if (msg.arg1 != loads) break;
				try {
					System.out.println("result==" + reply);
					JSONObject jsonobj = new JSONObject(reply);
					page = jsonobj.getInt("page");
					totalCount = Integer
							.parseInt(jsonobj.getString("countnum"));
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
			// Appends to listprojects and then rebuilds data_list from all of it, so spinner
			// position i names listprojects entry i. An empty "result" string leaves the spinners
			// without listeners, so no work orders are requested.
			case 2:
				try {
					JSONObject jsonobj = new JSONObject(reply);
					if (!"".equals(jsonobj.getString("result"))) {
						JSONArray jsonarray = jsonobj.getJSONArray("result");
						int num = jsonarray.length();
						for (int i = 0; i < num; i++) {
							listprojects.add(jsonarray.getJSONObject(i));
						}
						data_list.clear();
						for (int i = 0; i < listprojects.size(); i++) {
							JSONObject project = listprojects.get(i);
							data_list.add(project.getString("pname"));
						}
						arr_adapter.notifyDataSetChanged();
						// The filter listeners are attached only now, so any selection callback
						// finds listprojects already filled.
						initData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private void InitView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.worklist);
		// Pull-to-refresh restarts at page 1: the list is emptied and scrolled to the top first,
		// then refresh() fetches and the handler's what 0 path closes the indicator.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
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

		// 正常显示的moredata
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
		// The footer holds the load-more spinner; being added after the data rows puts it at
		// position list.size().
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		myDialog = new Dialog(this, R.style.Transparent1);
		// Back on the loading dialog closes it, sets alertFlag so the pending first-page reply is
		// discarded, and closes the pull indicator here, since the handler will not; returning
		// false leaves the key unconsumed.
		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {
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
	}

	private void initData() {
		spinnerstatus
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// 选中时触发

					public void onNothingSelected(AdapterView<?> arg0) {

					}

					// Status change: start again at page 1 of the new filter and raise loads so a
					// load-more still in flight is discarded.
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long id) {
						page = 1;
						loads++;
						myDialog.show();
						new Thread() {
							public void run() {
								Looper.prepare();
								try {
									reload = true;
									String pid = listprojects.get(
											spinner.getFirstVisiblePosition())
											.getString("id");
									// A label that matches none of the branches keeps -1, the same
									// code as 未接单.
									int status = -1;
									if (spinnerstatus.getSelectedItem()
											.toString().equals("未接单")) {
										status = -1;
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("处理中")) {
										status = 0;
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("已完工")) {
										status = 1;
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("已验证")) {
										status = 2;
									} else if (spinnerstatus.getSelectedItem()
											.toString().equals("暂缓维修")) {
										status = 4;
									}
									// Form-encoded body with pid, the user id and company id from
									// preferences, the status code and the page number.
									String para = "pid="
											+ URLEncoder.encode(pid, "UTF-8")
											+ "&id="
											+ URLEncoder.encode(getData("id"),
													"UTF-8")
											+ "&company_id="
											+ URLEncoder.encode(
													getData("company_id"),
													"UTF-8")
											+ "&status="
											+ URLEncoder.encode(status + "",
													"UTF-8") + "&page="
											+ URLEncoder.encode(page + "",
													"UTF-8");
									String reply = NetWork.req(url
											+ "getworklist.php", para);
									if (alertFlag == 0) {
										// Posted as what 0, so the handler clears list before
										// adding these rows.
										handler.obtainMessage(0, reply).sendToTarget();
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// Runs on success or failure, so the dialog closes, alertFlag
									// is reset and reload is cleared even when the request throws.
									myDialog.dismiss();
									alertFlag = 0;
									reload = false;
								}
							}
						}.start();
					}
				});
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// 选中时触发

			public void onNothingSelected(AdapterView<?> arg0) {

			}

			// Project change: position indexes listprojects directly, since data_list was built in
			// the same order.
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					final int position, final long id) {
				page = 1;
				loads++;
				myDialog.show();
				new Thread() {
					public void run() {
						Looper.prepare();
						try {
							reload = true;
							String pid = listprojects.get(position).getString(
									"id");
							int status = -1;
							if (spinnerstatus.getSelectedItem().toString()
									.equals("未接单")) {
								status = -1;
							} else if (spinnerstatus.getSelectedItem()
									.toString().equals("处理中")) {
								status = 0;
							} else if (spinnerstatus.getSelectedItem()
									.toString().equals("已完工")) {
								status = 1;
							} else if (spinnerstatus.getSelectedItem()
									.toString().equals("已验证")) {
								status = 2;
							} else if (spinnerstatus.getSelectedItem()
									.toString().equals("暂缓维修")) {
								status = 4;
							}
							String para = "pid="
									+ URLEncoder.encode(pid, "UTF-8")
									+ "&id="
									+ URLEncoder.encode(getData("id"), "UTF-8")
									+ "&company_id="
									+ URLEncoder.encode(getData("company_id"),
											"UTF-8") + "&status="
									+ URLEncoder.encode(status + "", "UTF-8")
									+ "&page="
									+ URLEncoder.encode(page + "", "UTF-8");
							String reply = NetWork.req(url + "getworklist.php", para);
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
	 * Requests the current filter at the current page as a first-page load (what 0), so the reply
	 * replaces list; onRefresh sets page to 1 before calling it.
	 */
	public void refresh() {
		loads++;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					reload = true;
					String pid = listprojects.get(
							spinner.getFirstVisiblePosition()).getString("id");
					int status = -1;
					if (spinnerstatus.getSelectedItem().toString()
							.equals("未接单")) {
						status = -1;
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("处理中")) {
						status = 0;
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("已完工")) {
						status = 1;
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("已验证")) {
						status = 2;
					} else if (spinnerstatus.getSelectedItem().toString()
							.equals("暂缓维修")) {
						status = 4;
					}
					String para = "pid=" + URLEncoder.encode(pid, "UTF-8")
							+ "&id=" + URLEncoder.encode(getData("id"), "UTF-8")
							+ "&company_id="
							+ URLEncoder.encode(getData("company_id"), "UTF-8")
							+ "&status="
							+ URLEncoder.encode(status + "", "UTF-8")
							+ "&page="
							+ URLEncoder.encode(page + "", "UTF-8");
					String reply = NetWork.req(url + "getworklist.php", para);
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
	 * Example: with totalCount 25, 20 rows show the footer spinner and 25 rows hide it; with no
	 * rows its visibility is left as it was.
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

	public void showListIfAny() {
		if (list.size() > 0) {
			lv.setVisibility(View.VISIBLE);

		} else {
			lv.setVisibility(View.GONE);
		}
	}

	public void toback(View v) {
		finish();
	}

	/**
	 * Load-more fires only when scrolling stops with the footer in view, the server reports more
	 * rows and no request is running. Example: with 10 rows, first visible 3 and 8 visible gives
	 * last index 10, equal to getCount, so page + 1 is requested if totalCount differs from 10.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println(lastVisibleIndex + "    " + adapter.getCount());
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()
				&& adapter.getCount() != totalCount && !reload) {
			// Set here on the main thread as well as in the worker, so a second idle event before
			// the thread starts cannot launch a duplicate request.
			reload = true;
			pg.setVisibility(View.VISIBLE);
			// Captures the generation so the handler can tell whether the filter changed while
			// this page was loading.
			final int at = loads;
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						reload = true;
						String pid = listprojects.get(
								spinner.getSelectedItemPosition()).getString(
								"id");
						int status = -1;
						if (spinnerstatus.getSelectedItem().toString()
								.equals("未接单")) {
							status = -1;
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("处理中")) {
							status = 0;
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("已完工")) {
							status = 1;
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("已验证")) {
							status = 2;
						} else if (spinnerstatus.getSelectedItem().toString()
								.equals("暂缓维修")) {
							status = 4;
						}
						String para = "pid=" + URLEncoder.encode(pid, "UTF-8")
								+ "&id="
								+ URLEncoder.encode(getData("id"), "UTF-8")
								+ "&company_id="
								+ URLEncoder.encode(getData("company_id"),
										"UTF-8") + "&status="
								+ URLEncoder.encode(status + "", "UTF-8")
								+ "&page="
								+ URLEncoder.encode((page + 1) + "", "UTF-8");
						String reply = NetWork.req(url + "getworklist.php", para);
						// Posted as what 1 with the captured generation in arg1; unlike first-page
						// loads this ignores alertFlag and leaves the dialog alone.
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
		// Index of the last visible item, footer included.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Adapter over list; getItem and getItemId return fixed values, so rows are read from list by
	 * position.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses the recycled row's ViewHolder from its tag, inflating and caching the child
			// views only for new rows.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.worklist_item, null);
				holder.repair_number = (TextView) convertView
						.findViewById(R.id.repair_number);
				holder.repair_unit = (TextView) convertView
						.findViewById(R.id.repair_unit);
				holder.repair_date = (TextView) convertView
						.findViewById(R.id.repair_date);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.left = (ImageView) convertView.findViewById(R.id.left);
				holder.btnDel = (Button) convertView.findViewById(R.id.del);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject order = list.get(position);
				// Flag by status: -1 and 4 share flag1, 0 is flag2, 1 is flag3, 2 is flag4; any
				// other code keeps whatever image the recycled row had.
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
				holder.repair_number.setText(order
						.getString("repair_number"));
				holder.repair_unit.setText(order.getString("repair_unit"));
				holder.repair_date.setText(order.getString("repair_date"));
				// order_type 0 shows [普通], any other value [有偿].
				if (order.getInt("order_type")==0) {
					holder.status.setText("[普通]");
				}else{
					holder.status.setText("[有偿]");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A new listener on each bind captures this position, so a recycled row opens the
			// order it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						final JSONObject order = list.get(position);
						final int id = order.getInt("id");
						// Tapping an order in status -1 calls updateworkflag.php on a background
						// thread, whose reply is not read, and at once sets the local status to 0
						// so the row redraws with flag2.
						if (order.getInt("status") == -1) {
							new Thread() {
								public void run() {
									Looper.prepare();
									try {
										NetWork.req(url
												+ "updateworkflag.php",
												"id="
														+ URLEncoder.encode(id
																+ "", "UTF-8"));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}.start();
							order.put("status", 0);
						}
						adapter.notifyDataSetChanged();
						Intent intent = new Intent(MyWorklist.this,
								WorkInfo.class);
						// WorkInfo receives the order id as a string extra.
						intent.putExtra("id", order.getString("id"));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds a row's child views in the row's tag so binding skips findViewById.
	 */
	public final class ViewHolder {
		public TextView repair_number, repair_unit, repair_date, status;
		public RelativeLayout layout;
		public Button btnDel;
		public ImageView left;
	}

	/**
	 * Reads from the private "user" preferences; a missing key yields "", which is then sent as an
	 * empty parameter.
	 */
	private String getData(String key) {
		SharedPreferences mysp = getSharedPreferences("user", MODE_PRIVATE);
		return mysp.getString(key, "");
	}
}
