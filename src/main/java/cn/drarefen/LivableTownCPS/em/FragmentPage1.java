/*
 * Shows a paged, pull-to-refresh list of entries fetched as JSON by POSTing to a server script,
 * and opens a detail screen when a row is tapped. The first page is requested by initData, on
 * creation or on refresh, while a modal dialog is shown. Later pages are requested from
 * onScrollStateChanged once the footer row comes into view. Both paths run getList on a background
 * thread and pass the reply string to the handler, which parses it, appends rows to the shared
 * list and calls check to update the footer spinner and the adapter. The fields page, totalCount,
 * reload, loads and alertFlag are shared between these threads and the handler, and they decide
 * which page comes next and whether a reply is still wanted.
 */
package cn.drarefen.LivableTownCPS.em;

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
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stay.pull.lib.PullToRefreshBase.OnRefreshListener;
import com.stay.pull.lib.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPage1 extends ListFragment implements OnScrollListener {
    private View moreView;
    private ProgressBar pg;
    /**
     * Rows shown by the adapter, one JSON object per entry, appended in reply order and cleared
     * only when a first-page load starts.
     */
    List<JSONObject> list = new ArrayList<JSONObject>();
    private MyAdapter adapter = null;
    /**
     * Set in onScroll; it equals the adapter count when the footer view is the last visible item.
     */
    private int lastVisibleIndex = 0;
    /**
     * Row total reported by the server under "countnum"; it stays 0 until the first reply is
     * parsed.
     */
    private int totalCount = 0;
    /**
     * True while a request is running; it is set before the next-page thread starts so that a
     * second idle scroll can't start another request.
     */
    private boolean reload = false;
    PullToRefreshListView pullListView = null;
    ListView lv = null;
    /**
     * Last page number reported by the server; the next-page request asks for page + 1.
     */
    private int page = 1;
    /**
     * Counter raised on each first-page load; a next-page reply carries the value seen when it
     * started and is dropped by the handler if a newer load began since.
     */
    private int loads = 0;
    Dialog myDialog = null;
    /**
     * Set to 1 when the dialog is closed with Back, so the running first-page thread drops its
     * reply; initData resets it to 0.
     */
    int alertFlag = 0;
    String url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Base address for requests; getList appends the script name to it.
        url = (String) getResources().getText(R.string.urlgov);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pullListView = (PullToRefreshListView) getActivity().findViewById(
                R.id.my_list);
        pullListView.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                page = 1;
                list.clear();
                lv.setSelection(0);
                // initData repeats these reset steps itself, so both refresh and first load start
                // from page 1 with an empty list.
                initData();
            }
        });
        lv = pullListView.getRefreshableView();
        ImageView mTopImageView = (ImageView) getActivity().findViewById(
                R.id.lv_backtotop);
        pullListView.setBackToTopView(mTopImageView);
        moreView = getLayoutInflater(savedInstanceState).inflate(
                R.layout.moredata, null);
        pg = (ProgressBar) moreView.findViewById(R.id.pg);
        pg.setVisibility(View.GONE);
        // The footer is added before setListAdapter because older ListView versions accept footers
        // only before an adapter is set.
        lv.addFooterView(moreView);
        lv.setOnScrollListener(this);
        adapter = new MyAdapter(getActivity());
        setListAdapter(adapter);
        myDialog = new Dialog(getActivity(), R.style.Transparent1);
        myDialog.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Backing out of the dialog cancels the wait for the first page: the reply is
                // ignored and the pull spinner is stopped.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    myDialog.dismiss();
                    alertFlag = 1;
                    pullListView.onRefreshComplete();
                }
                // Returning false lets the dialog still handle the key in its usual way.
                return false;
            }
        });
        myDialog.setContentView(R.layout.dialog);
        myDialog.getWindow().setWindowAnimations(0);
        initData();
    }

    private void initData() {
        page = 1;
        list.clear();
        lv.setSelection(0);
        // A new load generation begins here, which makes any next-page reply still in flight
        // stale.
        loads++;
        alertFlag = 0;
        myDialog.show();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                String reply = getList(page);
                // If the user backed out of the dialog while the request ran, the reply is thrown
                // away and the list stays empty.
                if (alertFlag == 0) {
                    handler.obtainMessage(0, reply).sendToTarget();
                }
            }
        }.start();
    }

    public void check() {
        // With, say, totalCount 45, the spinner shows at 20 rows and hides at 45; with an empty
        // list and totalCount 0 it is left as it was.
        if ((list.size() == totalCount) && (totalCount != 0)) {
            try {
                pg.setVisibility(View.GONE);
            } catch (Exception e) {

            }
        } else if ((list.size() != totalCount) && (list.size() != 0)) {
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

    /**
     * Created in a field initializer, so it runs messages on the looper of the thread that
     * constructs the fragment; both request threads post to it.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String reply = (String) msg.obj;
            // What 0 is a first-page reply from initData; what 1 is a next-page reply whose arg1
            // holds the load generation it started in.
            switch (msg.what) {
                case 0:
                    try {
                        System.out.println("result==" + reply);
                        JSONObject jsonobj = new JSONObject(reply);
                        // The page is taken from the reply, so the next scroll requests the
                        // server's page plus one.
                        page = jsonobj.getInt("page");
                        totalCount = Integer.parseInt(jsonobj
                                .getString("countnum"));

                        // An empty "result" string means no rows; otherwise it is read as an array
                        // and each object is appended.
                        if (!"".equals(jsonobj.getString("result"))) {
                            JSONArray jsonarray = jsonobj
                                    .getJSONArray("result");
                            int num = jsonarray.length();
                            for (int i = 0; i < num; i++) {
                                list.add(jsonarray.getJSONObject(i));
                            }
                        }
                    } catch (Exception e) {
                        // A reply that fails to parse, including the empty string getList returns
                        // on failure, leaves the list unchanged, but check still refreshes the
                        // view.
                        e.printStackTrace();
                    }
                    check();
                    // Only a first-page reply ends the pull-to-refresh animation.
                    pullListView.onRefreshComplete();
                    break;
                case 1:
                    // For example, a scroll started when loads was 2 but a refresh has since
                    // raised it to 3, so this reply is dropped without appending or calling check.
                    if (msg.arg1 != loads) break;
                    try {
                        System.out.println("result==" + reply);
                        JSONObject jsonobj = new JSONObject(reply);
                        page = jsonobj.getInt("page");
                        totalCount = Integer.parseInt(jsonobj
                                .getString("countnum"));

                        if (!"".equals(jsonobj.getString("result"))) {
                            JSONArray jsonarray = jsonobj
                                    .getJSONArray("result");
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
     * Sends a form POST with type and page to the list script and returns the body as one string,
     * or an empty string on a non-200 status or an exception; it also dismisses the loading dialog
     * and clears reload when it ends.
     */
    protected String getList(int temppage) {
        String result = "";
        reload = true;
        URL listUrl = null;
        try {
            listUrl = new URL(url + "getmsglistall.php");
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        }
        HttpURLConnection urlConn = null;
        OutputStream out = null;
        DataOutputStream data = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
        if (url != null) {

            try {
                urlConn = (HttpURLConnection) listUrl.openConnection();
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setConnectTimeout(30000); //设置连接超时为30秒
                urlConn.setReadTimeout(30000); //设置读取超时为30秒
                urlConn.setRequestMethod("POST");
                urlConn.setUseCaches(false);
                urlConn.setInstanceFollowRedirects(true);
                urlConn.connect();
                out = urlConn.getOutputStream();
                data = new DataOutputStream(out);
                // The body has the form type=3&page=N, each value URL-encoded as UTF-8.
                String para = "type="
                        + URLEncoder.encode("3",
                        "UTF-8")
                        + "&page="
                        + URLEncoder.encode(
                        temppage + "", "UTF-8");

                System.out.println(listUrl + "?" + para);
                data.writeBytes(para);
                data.flush();
                // Only a 200 reply replaces result. Any other status leaves it empty.
                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    input = urlConn.getInputStream();
                    inputReader = new InputStreamReader(input, "UTF-8");
                    reader = new BufferedReader(inputReader);
                    result = "";
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        // Lines are trimmed and joined with no separator, so the whole reply
                        // becomes one string.
                        result += inputLine.trim();
                    }
                    if (result != null) {
                        // A leading byte order mark is removed so the string starts with the JSON
                        // text that JSONObject parses.
                        if (result.startsWith("\uFEFF")) {
                            result = result.substring(1);
                        }
                    }
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                // The dialog is dismissed on every outcome, including network or parse errors.
                myDialog.dismiss();
                try {
                    // Clearing reload here lets the next idle scroll at the footer start another
                    // page request.
                    reload = false;
                    if (data != null)
                        data.close();
                    if (out != null)
                        out.close();
                    if (reader != null)
                        reader.close();
                    if (inputReader != null)
                        inputReader.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                urlConn.disconnect();
            }

        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_1, container, false);

        return v;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        System.out.println(lastVisibleIndex + "    " + adapter.getCount());
        // The next page loads only when scrolling has stopped, the footer is reached, fewer than
        // totalCount rows are held and no request is running.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && lastVisibleIndex == adapter.getCount()
                && adapter.getCount() != totalCount && !reload) {
            reload = true;

            pg.setVisibility(View.VISIBLE);
            // The current load generation is captured so the handler can tell if a refresh
            // happened while this request ran.
            final int at = loads;
            new Thread() {
                @Override
                public void run() {
                    try {
                        String reply = "";
                        Looper.prepare();
                        // page is read when the thread runs, after the last reply has set it.
                        reply = getList(page + 1);
                        handler.obtainMessage(1, at, 0, reply).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // With first row 10 and 8 rows visible, this gives 17; with 17 rows the footer sits at
        // index 17, so it matches the adapter count.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Caches a row's two text views in the row's tag so that recycled rows skip findViewById.
     */
    public final class ViewHolder {
        public TextView name;
        public TextView time;
    }

    /**
     * Serves rows straight from the fragment's list, so its count is the list size and the footer
     * is not counted.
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
         * Rows are read from list by position, not through getItem or getItemId.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.activitieslist_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject news = list.get(position);
                holder.name.setText(news.getString("title"));
                holder.time.setText(news.getString("jointime"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The listener is set again on each bind so a recycled row opens the entry at its
            // current position.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject news = list.get(position);
                        adapter.notifyDataSetChanged();
                        Intent intent = new Intent(getActivity(),
                                ActivitiesInfoActivity.class);
                        intent.putExtra("id", news.getString("id"));
                        // The detail screen gets the entry id and the same type value that the
                        // list request sends.
                        intent.putExtra("type", "3");
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            return convertView;
        }
    }

    /**
     * Stores a string in the private "gov" preferences file; commit writes it before returning.
     */
    private void saveData(String key, String value) {
        SharedPreferences gamePreferences = getActivity()
                .getSharedPreferences("gov", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gamePreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads a string from the same "gov" file, or an empty string if the key is absent.
     */
    private String getData(String key) {
        SharedPreferences gamePreferences = getActivity()
                .getSharedPreferences("gov", Context.MODE_PRIVATE);
        return gamePreferences.getString(key, "");
    }
}
