/*
 * Shows a paged list of entries that are posted for from the server endpoint getruleslist.php and
 * opens RulesInfoActivity with the id of a tapped row. initData and the scroll listener run
 * getList on background threads and post the raw reply to handler, which parses it, appends the
 * rows to the shared list and calls check to refresh the adapter, footer spinner and list
 * visibility. The fields page, totalCount, reload, loads and alertFlag are shared between those
 * threads and the handler to decide which page to ask for next and which replies to keep.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stay.pull.lib.PullToRefreshBase;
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

public class FragmentPage2 extends ListFragment implements OnScrollListener{
	/**
	 * Backing rows for MyAdapter; each element is one JSON object from the reply's "result" array,
	 * appended in arrival order.
	 */
	List<JSONObject> list=new ArrayList<JSONObject>();
	private MyAdapter adapter = null;
	private int lastVisibleIndex = 0;
	private int totalCount=0;
	/**
	 * Guard against starting a second scroll load; set before the thread starts and cleared in
	 * getList's finally block once the request ends.
	 */
	private boolean reload=false;
	PullToRefreshListView pullListView = null;
	ListView lv=null;
	/**
	 * Last page number the server reported in its "page" field; a scroll load requests page + 1.
	 */
	private int page=1;
	/**
	 * Generation counter bumped by every initData, so a scroll reply tagged with an older value is
	 * dropped in handleMessage.
	 */
	private int loads=0;
	private ProgressBar pg;
	 private View moreView;
	 Dialog myDialog=null;
	 /**
	  * 1 after the loading dialog is closed with Back, which makes initData's thread discard its
	  * reply.
	  */
	 int alertFlag=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url=(String) this.getResources().getText(R.string.url);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pullListView = (PullToRefreshListView) getActivity().findViewById(R.id.my_list);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Do work to refresh the list here.
						page=1;
						list.clear();
						lv.setSelection(0);
						initData();
					}
				});
		lv=pullListView.getRefreshableView();
		ImageView mTopImageView = (ImageView) getActivity().findViewById(R.id.lv_backtotop);
		pullListView.setBackToTopView(mTopImageView);
		// The footer holds the progress spinner; check shows or hides it depending on whether more
		// rows remain on the server.
		moreView =getLayoutInflater(savedInstanceState).inflate(R.layout.moredata, null);
		pg=(ProgressBar)moreView.findViewById(R.id.pg);
		pg.setVisibility(View.GONE);
		lv.addFooterView(moreView);
		lv.setOnScrollListener(this);
		adapter = new MyAdapter(getActivity());
		setListAdapter(adapter);
		myDialog=new Dialog(getActivity(),R.style.Transparent1);
		// Back on the loading dialog closes it, sets alertFlag so the pending first-page reply is
		// ignored, and ends the pull-to-refresh animation.
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if(keyCode ==KeyEvent.KEYCODE_BACK)
				{
					myDialog.dismiss();
					alertFlag=1;
					pullListView.onRefreshComplete();
				}
				return false; // 默认返回 false
			}
		}); 
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		// The first page load needs lv, adapter and myDialog, so it must come after they are set
		// up above.
		initData();
	}
	/**
	 * Resets to page 1, empties the rows and shows the modal dialog, then fetches on a new thread;
	 * the reply reaches handler as message 0.
	 */
	private void initData() {
		page=1;
		list.clear();
		lv.setSelection(0);
		loads++;
		alertFlag=0;
		myDialog.show();
		new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				String reply=getList(page);
				// alertFlag is set to 1 when the dialog is closed with Back, and then the result
				// is dropped.
				if(alertFlag==0){
					handler.obtainMessage(0, reply).sendToTarget();
				}
			}
		}.start();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_1, container,
				false);
		return v;
	}

	private class MyAdapter  extends BaseAdapter{
		private LayoutInflater mInflater;
		public MyAdapter(Context context)
	    {
	        this.mInflater = LayoutInflater.from(context);
	    }
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			//利用holder模式构造view来展现adapter
            if(convertView == null)
            {
            	holder=new ViewHolder(); 
               
                // Only a freshly inflated row gets a ViewHolder, and recycled rows reuse it via
                // the tag, so findViewById runs once per row view.
                convertView = mInflater.inflate(R.layout.activitieslist_item, null);
                holder.name=(TextView)convertView.findViewById(R.id.name);
                holder.time=(TextView)convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            
            // A row whose JSON lacks "title" or "jointime" keeps whatever text the recycled view
            // already showed, because the exception is only logged.
            try {
				JSONObject rule=list.get(position);
				holder.name.setText(rule.getString("title"));
				holder.time.setText(rule.getString("jointime"));
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            // The listener reads list at click time by the captured position, so it opens whatever
            // row now sits there.
            convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						JSONObject rule=list.get(position);
						adapter.notifyDataSetChanged();
						Intent intent=new Intent(getActivity(),RulesInfoActivity.class);
						intent.putExtra("id", rule.getString("id"));
						getActivity().startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}});
            return convertView;
		}
	}
	public final class ViewHolder{
		public TextView name,time;
    }
	/**
	 * Example: with countnum 25, 20 loaded rows show the spinner and 25 rows hide it; with zero
	 * rows the spinner is left as it was.
	 */
	public void check(){
		if(list.size()==totalCount && totalCount!=0){
			try {
				pg.setVisibility(View.GONE);
			} catch (Exception e) {
			}
		}else if(list.size()!=totalCount && list.size()!=0){
			pg.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		showListIfAny();
	}
	public void showListIfAny(){
		if(list.size()>0){
			lv.setVisibility(View.VISIBLE);
		}else lv.setVisibility(View.GONE);
	}
	/**
	 * Message 0 carries a first-page reply from initData; message 1 carries a scroll reply with
	 * the loads value from when it started in arg1.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String reply = (String) msg.obj;
			switch (msg.what) {
			case 0:
				JSONObject jsonobj;
				try {
					System.out.println("result=="+reply);
					jsonobj=new JSONObject(reply);
					// Taking the page from the reply rather than incrementing locally keeps the
					// next request in step with what the server returned.
					page=jsonobj.getInt("page");
					totalCount=Integer.parseInt(jsonobj.getString("countnum"));
					// The server may send an empty string instead of an array when there are no
					// rows, so rows are only read when "result" is non-empty.
					if(!"".equals(jsonobj.getString("result"))){
						JSONArray jsonarray=jsonobj.getJSONArray("result");
						int num=jsonarray.length();
						for (int i = 0; i < num; i++) {
							list.add(jsonarray.getJSONObject(i));
						}
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
				// check runs even after a parse failure, so the adapter and spinner still reflect
				// the current list.
				check();
				pullListView.onRefreshComplete();
				break;
			case 1:
				// Example: a scroll load started with loads 2; a pull-to-refresh raises loads to
				// 3, so this reply, tagged 2, is ignored instead of being appended to the new
				// first page.
				if (msg.arg1 != loads) break;
				try {
					System.out.println("result=="+reply);
					jsonobj=new JSONObject(reply);
					page=jsonobj.getInt("page");
					totalCount=Integer.parseInt(jsonobj.getString("countnum"));
					if(!"".equals(jsonobj.getString("result"))){
						JSONArray jsonarray=jsonobj.getJSONArray("result");
						int num=jsonarray.length();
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
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Position of the last visible row including the footer; e.g. first 5 plus 6 visible gives
		// 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		System.out.println(lastVisibleIndex+"    "+adapter.getCount());
		// Loads more only when scrolling stops at the position just past the last data row, the
		// server has more rows than are loaded, and no scroll load is running.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()
				&& adapter.getCount() != totalCount && !reload) {
			reload=true;
			pg.setVisibility(View.VISIBLE);
			// Captures the generation now so the handler can tell whether a refresh happened while
			// this request was in flight.
			final int at=loads;
			new Thread(){
				@Override
				public void run() {
						try {
							// reply starts empty, so a failed request leaves it empty and the
							// handler's JSON parse fails without adding rows.
							String reply="";
							Looper.prepare();
							reply=getList(page+1);
							handler.obtainMessage(1, at, 0, reply).sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
						}	
				}
			}.start();
		}
	}
	
	/**
	 * Writes one string into the private "user" preferences; commit writes synchronously before
	 * returning.
	 */
	private void saveData(String key, String value) {
		SharedPreferences gamePreferences = getActivity()
				.getSharedPreferences("user",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor e = gamePreferences.edit();
		e.putString(key, value);
		e.commit();
	}

	/**
	 * Returns "" for a key never saved, so the request then sends an empty id or company_id.
	 */
	private String getData(String key) {
		SharedPreferences gamePreferences = getActivity()
				.getSharedPreferences("user",
						Context.MODE_PRIVATE);
		return gamePreferences.getString(key, "");
	}

	/**
	 * Posts id, company_id and the page as form fields and returns the body, or "" when the status
	 * is not 200 or the request throws.
	 */
	protected String getList(int temppage) {
		String result="";
		reload=true;
		URL listUrl = null;
		try {
			listUrl = new URL(this.url + "getruleslist.php");
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
		HttpURLConnection urlConn = null;
		OutputStream out = null;
		DataOutputStream data = null;
		InputStream input = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		if (this.url != null) {
			try {
				urlConn = (HttpURLConnection) listUrl.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout(30000);
				urlConn.setReadTimeout(30000);
				urlConn.setRequestMethod("POST");
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				urlConn.connect();
				out = urlConn.getOutputStream();
				data = new DataOutputStream(out);
				// Each value is URL-encoded as UTF-8; e.g. page 3 is sent as "page=3".
				String para = "id=" + URLEncoder.encode(getData("id"), "UTF-8")
						+ "&company_id="
						+ URLEncoder.encode(getData("company_id"), "UTF-8")
						+ "&page=" + URLEncoder.encode(temppage + "", "UTF-8");
				System.out.println(listUrl + "?" + para);
				data.writeBytes(para);
				data.flush();

				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = urlConn.getInputStream();
					inputReader = new InputStreamReader(input, "UTF-8");
					reader = new BufferedReader(inputReader);
					String inputLine = "";
					result = "";
					// Lines are trimmed and joined without separators, which keeps JSON valid but
					// drops any line breaks inside string values.
					while ((inputLine = reader.readLine()) != null) {
						result += inputLine.trim();
					}

					// Drops a leading UTF-8 byte-order mark, which would otherwise make new
					// JSONObject fail on the first character.
					if (result != null && result.startsWith("\uFEFF")) {
						result = result.substring(1);
					}

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				// Both the first-page load and scroll loads dismiss the dialog here, and reload is
				// cleared here rather than in the handler.
				myDialog.dismiss();
				try {
					reload=false;
					if(data!=null)data.close();
					if(out!=null)out.close();
					if(reader!=null)reader.close();
					if(inputReader!=null)inputReader.close();
					if(input!=null)input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				urlConn.disconnect();

			}
		}
		return result;
	}
	/**
	 * Base address read from R.string.url in onCreate; getList appends the endpoint name to it.
	 */
	String url="";
}
