/*
 * Shows a paged list of work orders for a project picked from a spinner, loading both the project
 * list and the orders from a server on background threads and passing each reply to a main-thread
 * handler by message code. onCreate fetches the projects (message 2), which fills the spinner and
 * attaches its selection listener; a selection, a pull-to-refresh or a return from the detail
 * screen requests a first page (message 0, replacing the rows), and scrolling onto the footer
 * requests the next page (message 1, appending). The rows, page, totalCount, reload, loads and
 * alertFlag fields are shared between those threads and the handler. Project-specific loads read
 * listprojects, so they only succeed after message 2 has filled it.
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
 * The activity is its own scroll listener, so reaching the footer while idle can start the next
 * page load.
 */
public class ValWorklist extends Activity implements AbsListView.OnScrollListener {
    /**
     * Base address read from a string resource in onCreate; each request appends a script name to
     * it.
     */
    String url = "";
    PullToRefreshListView pullListView = null;
    ListView listView = null;
    private Spinner spinner, spinnerstatus;
    private ArrayAdapter<String> arr_adapter, arr_adapterstatus;
    // 存放数据
    private List<String> data_list;
    private List<String> data_liststatus;
    private ProgressBar progressBar;
    private View moreView;
    /**
     * Page number of the last reply, overwritten from the server's "page" field; first-page loads
     * reset it to 1 and scroll loads ask for page + 1.
     */
    private int page = 1;

    /**
     * Work-order rows the adapter reads directly; message 0 replaces them and message 1 appends to
     * them.
     */
    List<JSONObject> list = new ArrayList<JSONObject>();

    Dialog myDialog = null;
    /**
     * Set to 1 when the loading dialog is closed with Back, so the reply that arrives afterwards
     * is dropped; every load that shows the dialog resets it to 0 when done.
     */
    int alertFlag = 0;

    /**
     * True while a request thread runs; onScrollStateChanged starts no page load while it is set.
     */
    private boolean reload = false;
    /**
     * Counter raised by each first-page load; a scroll load records it and message 1 drops its
     * reply if it has changed. Example: a scroll load records 3, the user picks another project
     * making it 4, and the late reply carrying 3 is ignored.
     */
    private int loads = 0;
    /**
     * Server's "countnum"; compared with the number of loaded rows to tell whether more pages
     * remain.
     */
    private int totalCount = 0;
    private MyAdapter adapter = null;
    /**
     * Set by onScroll; equals adapter.getCount() when the view just past the last row, the footer,
     * is on screen.
     */
    private int lastVisibleIndex = 0;
    private Button curDel_btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valworklist);
        url = (String) getResources().getText(R.string.url);

        spinner = (Spinner) findViewById(R.id.spinner);
        // 数据
        data_list = new ArrayList<String>();
        // 适配器
        arr_adapter = new ArrayAdapter<String>(ValWorklist.this, android.R.layout.simple_spinner_item, data_list);
        // 设置样式
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 加载适配器
        spinner.setAdapter(arr_adapter);

        // Builds the list and the loading dialog before any reply can arrive, since the spinner
        // listener attached from message 2 shows that dialog.
        InitView();

        // Network calls run off the main thread; the reply goes to handler, which runs on the main
        // thread because it was created with the activity.
        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                try {
                    reload = true;

                    String data = "";
                    // company_id comes from the "user" preferences; a missing key yields an empty
                    // string.
                    data += "company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8");
                    String reply = NetWork.req(url + "getprojectslist.php", data);
                    // A reply that arrives after Back closed the dialog is dropped here.
                    if (alertFlag == 0) {
                        handler.obtainMessage(2, reply).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Reloads page `page`, which callers set to 1, for the project at the spinner's first visible
     * position, showing the dialog and raising loads so any pending scroll reply is discarded.
     */
    public void refresh() {
        loads++;
        myDialog.show();
        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                try {
                    reload = true;
                    String data = "";
                    // If the project list has not arrived, get throws, the catch logs it and the
                    // finally still closes the dialog.
                    String pid = listprojects.get(spinner.getFirstVisiblePosition()).getString("id");
                    // Every work-order request sends status 1.
                    int status = 1;
                    data += "pid=" + URLEncoder.encode(pid, "UTF-8") + "&company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8") + "&status=" + URLEncoder.encode(status + "", "UTF-8") + "&id="
                            + URLEncoder.encode(getData("id"), "UTF-8") + "&page=" + URLEncoder.encode(page + "", "UTF-8");
                    String reply = NetWork.req(url + "getvalworklist.php", data);
                    if (alertFlag == 0) {
                        // Message 0 replaces the rows and also ends the pull-to-refresh animation.
                        handler.obtainMessage(0, reply).sendToTarget();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success or failure: closes the dialog, re-arms reply handling and
                    // lets scroll loads start again.
                    myDialog.dismiss();
                    alertFlag = 0;
                    reload = false;
                }
            }
        };
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one row clicks use to open ValWorkInfo; only result code 300 from
        // it causes a reload from page 1.
        if (requestCode == 1 && resultCode == 300) {
            page = 1;
            // The old rows are cleared and the adapter told before the request, so they disappear
            // while the dialog shows.
            list.clear();
            adapter.notifyDataSetChanged();
            listView.setSelection(0);
            refresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void InitView() {
        pullListView = (PullToRefreshListView) findViewById(R.id.worklist);

        // A pull does the same reset as a return from the detail screen: page 1, empty list, top
        // of list, then refresh.
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Do work to refresh the list here.
                page = 1;
                list.clear();
                adapter.notifyDataSetChanged();
                listView.setSelection(0);
                refresh();

            }
        });
        // The inner ListView carries the footer, the scroll listener and the adapter.
        listView = pullListView.getRefreshableView();
        ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop);
        pullListView.setBackToTopView(mTopImageView);

        // Footer whose progress bar stays hidden until check() finds rows still to load.
        moreView = getLayoutInflater().inflate(R.layout.moredata, null);
        progressBar = (ProgressBar) moreView.findViewById(R.id.pg);
        progressBar.setVisibility(View.GONE);
        listView.addFooterView(moreView);
        listView.setOnScrollListener(this);
        adapter = new MyAdapter(this);
        listView.setAdapter(adapter);

        // Loading dialog shown by first-page loads and closed in their finally blocks.
        myDialog = new Dialog(ValWorklist.this, R.style.Transparent1);
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog and marks the running reply to be ignored.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    myDialog.dismiss();
                    alertFlag = 1;
                    pullListView.onRefreshComplete();
                }
                // Returning false leaves the key event unconsumed, so the dialog still gets its
                // default handling.
                return false;
            }
        });
        myDialog.setContentView(R.layout.dialog);
        myDialog.getWindow().setWindowAnimations(0);
    }

    /**
     * Project objects in the same order as the spinner entries, so a spinner position indexes this
     * list directly; message 2 appends to it.
     */
    List<JSONObject> listprojects = new ArrayList<JSONObject>();
    /**
     * Message 0 replaces the rows, 1 appends a further page, 2 loads the projects; running on the
     * main thread lets it change the list and views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String reply = (String) msg.obj;
            int i;
            switch (msg.what) {
                case 0:
                    // Clearing happens before parsing, so a reply that fails to parse leaves the
                    // list empty.
                    list.clear();
                    try {
                        System.out.println("result==" + reply);
                        JSONObject jsonobj = new JSONObject(reply);
                        page = jsonobj.getInt("page");
                        totalCount = Integer.parseInt(jsonobj.getString("countnum"));

                        // An empty string in "result" is treated as no rows; anything else is read
                        // as an array.
                        if (!"".equals(jsonobj.getString("result"))) {
                            JSONArray jsonarray = jsonobj.getJSONArray("result");
                            int num = jsonarray.length();
                            for (i = 0; i < num; i++) {
                                list.add(jsonarray.getJSONObject(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Updates the footer and redraws, then ends the pull animation.
                    check();
                    pullListView.onRefreshComplete();
                    break;
                case 1:
                    // arg1 holds the loads value recorded when the page was requested; a different
                    // current value means a first page was asked for since.
                    if (msg.arg1 != loads) break;
                    try {
                        System.out.println("result==" + reply);
                        JSONObject jsonobj = new JSONObject(reply);
                        page = jsonobj.getInt("page");
                        totalCount = Integer.parseInt(jsonobj.getString("countnum"));

                        if (!"".equals(jsonobj.getString("result"))) {
                            JSONArray jsonarray = jsonobj.getJSONArray("result");
                            int num = jsonarray.length();
                            for (i = 0; i < num; i++) {
                                list.add(jsonarray.getJSONObject(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike message 0 this does not end the pull animation, as scroll loads never
                    // start one.
                    check();
                    break;
                case 2:
                    try {
                        JSONObject jsonobj = new JSONObject(reply);

                        // Projects are added only when the reply has some; otherwise the spinner
                        // stays empty and no listener is attached.
                        if (!"".equals(jsonobj.getString("result"))) {
                            JSONArray jsonarray = jsonobj.getJSONArray("result");
                            int num = jsonarray.length();
                            for (i = 0; i < num; i++) {
                                listprojects.add(jsonarray.getJSONObject(i));
                            }

                            // The spinner labels are rebuilt from every project held, using each
                            // "pname".
                            data_list.clear();
                            for (i = 0; i < listprojects.size(); i++) {
                                JSONObject project = listprojects.get(i);
                                data_list.add(project.getString("pname"));
                            }
                            arr_adapter.notifyDataSetChanged();
                            // Only from here on does a project selection start a work-order load.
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
     * Attaches the spinner listener that loads the first page of orders for the chosen project.
     */
    private void initData() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, final int position, long id) {
                // Each selection reloads the list for that project.
                // 请求数据，刷新列表
                page = 1;
                // Raising loads makes any scroll reply still in flight for the previous project be
                // ignored.
                loads++;
                myDialog.show();
                Thread thread = new Thread() {
                    public void run() {
                        Looper.prepare();
                        try {
                            reload = true;
                            String data = "";
                            // The final position captured by the listener indexes listprojects,
                            // matching the spinner order.
                            JSONObject json = listprojects.get(position);
                            String pid = json.getString("id");
                            int status = 1;
                            data += "pid=" + URLEncoder.encode(pid, "UTF-8") + "&company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8") + "&status=" + URLEncoder.encode(status + "", "UTF-8") + "&id="
                                    + URLEncoder.encode(getData("id"), "UTF-8") + "&page=" + URLEncoder.encode(page + "", "UTF-8");
                            String reply = NetWork.req(url + "getvalworklist.php", data);
                            if (alertFlag == 0) {
                                // Message 0 clears the list, and is sent only when the reply is
                                // kept, so a dismissed request leaves the old rows on screen.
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
                };
                thread.start();
            }
        });
    }

    /**
     * Footer hidden when all totalCount rows are loaded; shown while some remain. With 20 of 45
     * loaded it stays visible.
     */
    public void check() {
        // totalCount of 0 means nothing was reported yet, so the footer is left as it is.
        if (list.size() == totalCount && totalCount != 0) {
            try {
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {

            }
        } else if (list.size() != totalCount && list.size() != 0) {
            // With some rows but fewer than totalCount the footer spinner shows; an empty list
            // leaves it as it was.
            progressBar.setVisibility(View.VISIBLE);
        }
        // Redraws after any change to the list, whichever branch ran.
        adapter.notifyDataSetChanged();
        showListIfAny();
    }

    /**
     * Hides the whole list, footer included, when there are no rows.
     */
    public void showListIfAny() {
        if (list.size() > 0) {
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes this screen.
     */
    public void toback(View v) {
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        System.out.println(lastVisibleIndex + "    " + adapter.getCount());
        // Loads more only when scrolling has stopped on the footer, fewer rows than totalCount are
        // held and no request is running. Example: 20 of 45 rows loaded with the footer visible
        // starts a load.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount() && adapter.getCount() != totalCount && !reload) {
            // Set on the main thread before the thread starts, so a second idle event cannot
            // launch a duplicate request.
            reload = true;
            progressBar.setVisibility(View.VISIBLE);
            // Records the current load counter so the reply can be matched against it in message
            // 1.
            final int at = loads;
            Thread thread = new Thread() {
                public void run() {
                    Looper.prepare();
                    try {
                        reload = true;
                        String data = "";
                        JSONObject json = listprojects.get(spinner.getSelectedItemPosition());
                        String pid = json.getString("id");
                        int status = 1;
                        data += "pid=" + URLEncoder.encode(pid, "UTF-8") + "&company_id=" + URLEncoder.encode(getData("company_id"), "UTF-8") + "&status=" + URLEncoder.encode(status + "", "UTF-8") + "&id="
                                + URLEncoder.encode(getData("id"), "UTF-8") + "&page=" + URLEncoder.encode((page + 1) + "", "UTF-8");
                        String reply = NetWork.req(url + "getvalworklist.php", data);
                        // Sent even if the dialog was dismissed; message 1 appends without
                        // clearing, unless a first page was asked for since.
                        handler.obtainMessage(1, at, 0, reply).sendToTarget();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Only reload is cleared here; the footer is updated by check() when
                        // message 1 is handled.
                        reload = false;
                    }
                }
            };
            thread.start();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index of the last visible child, read later by onScrollStateChanged.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Draws the rows held in the outer list; getCount excludes the footer, which the ListView adds
     * separately.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // A new row view is inflated only when none is recycled; its child views are found
            // once and kept in its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.worklist_item, null);

                viewHolder.repair_number = (TextView) convertView.findViewById(R.id.repair_number);
                viewHolder.repair_unit = (TextView) convertView.findViewById(R.id.repair_unit);
                viewHolder.repair_date = (TextView) convertView.findViewById(R.id.repair_date);
                viewHolder.status = (TextView) convertView.findViewById(R.id.status);
                viewHolder.left = (ImageView) convertView.findViewById(R.id.left);
                viewHolder.btnDel = (Button) convertView.findViewById(R.id.del);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject order = list.get(position);
                // Status -1, 0, 1 and 2 choose the four flags; any other value sets no image, so a
                // recycled view keeps the one it showed before.
                if (order.getInt("status") == -1) {
                    viewHolder.left.setImageResource(R.drawable.flag1);
                } else if (order.getInt("status") == 0) {
                    viewHolder.left.setImageResource(R.drawable.flag2);
                } else if (order.getInt("status") == 1) {
                    viewHolder.left.setImageResource(R.drawable.flag3);
                } else if (order.getInt("status") == 2) {
                    viewHolder.left.setImageResource(R.drawable.flag4);
                }
                viewHolder.repair_number.setText(order.getString("repair_number"));
                viewHolder.repair_unit.setText(order.getString("repair_unit"));
                viewHolder.repair_date.setText(order.getString("repair_date"));
                // order_type 0 gets one label and every other value the second.
                if (order.getInt("order_type") == 0) {
                    viewHolder.status.setText("[普通]");
                } else {
                    viewHolder.status.setText("[有偿]");
                }
            } catch (Exception e) {
                // A missing or mistyped field stops filling at that point and the row keeps
                // whatever it had been given so far.
                e.printStackTrace();
            }
            // Opens the detail screen with the order's id under request code 1, which
            // onActivityResult checks.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject order = list.get(position);
                        adapter.notifyDataSetChanged();
                        Intent intent = new Intent(ValWorklist.this, ValWorkInfo.class);
                        intent.putExtra("id", order.getString("id"));
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return convertView;
        }

    }

    private float downX, touchX;

    /* 类ViewHolder */
    public final class ViewHolder {
        /**
         * Child views of one row, cached in the row's tag by getView so a recycled view skips
         * findViewById.
         */
        public RelativeLayout rootLayout;
        public TextView repair_number;
        public TextView repair_unit;
        public TextView repair_date;
        public ImageView left;
        public TextView status;
        public Button btnDel;
    }

    /**
     * Reads a value saved under the "user" preferences; returns an empty string when the key is
     * absent, which requests then send as an empty parameter.
     */
    private String getData(String key) {
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        return sp.getString(key, "");
    }
}
