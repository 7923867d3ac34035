/*
 * Shows the details of one complaint, picked by the "id" intent extra, and lets the user post a
 * processing result for it. The initial load and the submission each show a modal waiting dialog
 * and run a blocking network request on a new background thread. Each stores the raw response in
 * the shared field result. The worker then sends message 0 to handler, which parses result as
 * JSON, fills the text views and sets section visibility from the numeric status. The dialog and
 * the worker are linked through alertFlag: backing out of the dialog sets it, so a request that
 * finishes afterwards posts no update, and the worker's finally block resets it.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Description:投诉查询确认任务。用于显示某投诉任务的详细信息
 */
public class TousuInfoQuery extends Activity {
	/**
	 * Base server address from the url string resource; endpoint script names are appended to it
	 * for each request.
	 */
	String url="";
	Dialog myDialog = null;
    /**
     * Set to 1 when the user backs out of the waiting dialog; a worker finishing while it is 1
     * skips the screen update, then resets it to 0.
     */
    int alertFlag=0;
    /**
     * Raw response of the latest request, written by a worker thread and read by handler; an empty
     * string means there is nothing to show.
     */
    String result="";
    private boolean reload = false;
    private int page = 1;
    private int totalCount = 0;
    /**
     * Complaint id from the launching intent, sent URL-encoded in both the load and submit
     * requests.
     */
    String id = "";
    
    LinearLayout bascinfo = null;
    LinearLayout subform = null;
    LinearLayout proresult = null;
    LinearLayout valresults = null;
    
    TextView complaint_number = null;
    TextView complaint_obj = null;
    TextView complaint_time = null;
    TextView complaint_type = null;
    TextView reception_people = null;
    TextView complaint_info = null;
    TextView status = null;
    
    EditText finfo = null;
    
    TextView staff_name = null;
    TextView processing_date = null;
    TextView processing_results = null;
    
    TextView visit_people = null;
    TextView visit_time = null;
    TextView visit_type = null;
    TextView visit_results = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tousudetail);
		Bundle bundle = getIntent().getExtras();
        // Expects the intent to carry extras with an "id" string; with no extras, bundle is null
        // and this line throws.
        id = bundle.getString("id");
        url=(String) this.getResources().getText(R.string.url);
        bascinfo = (LinearLayout)findViewById(R.id.bascinfo);
        subform = (LinearLayout)findViewById(R.id.subform);
        proresult = (LinearLayout)findViewById(R.id.proresult);
        valresults = (LinearLayout)findViewById(R.id.valresults);
        
        complaint_number = (TextView)findViewById(R.id.complaint_number);
        complaint_obj = (TextView)findViewById(R.id.complaint_obj);
        complaint_time = (TextView)findViewById(R.id.complaint_time);
        complaint_type = (TextView)findViewById(R.id.complaint_type);
        reception_people = (TextView)findViewById(R.id.reception_people);
        complaint_info = (TextView)findViewById(R.id.complaint_info);
        status = (TextView)findViewById(R.id.status);
        
        finfo = (EditText)findViewById(R.id.finfo);
        
        staff_name = (TextView)findViewById(R.id.staff_name);
        processing_date = (TextView)findViewById(R.id.processing_date);
        processing_results = (TextView)findViewById(R.id.processing_results);
        
        visit_people = (TextView)findViewById(R.id.visit_people);
        visit_time = (TextView)findViewById(R.id.visit_time);
        visit_type = (TextView)findViewById(R.id.visit_type);
        visit_results = (TextView)findViewById(R.id.visit_results);
		myDialog = new Dialog(this,R.style.Transparent1);//进入后查询数据的等待框
		
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Backing out dismisses the dialog and marks the pending request as abandoned;
				// returning false leaves the key event unconsumed.
				if(keyCode==KeyEvent.KEYCODE_BACK){
    				myDialog.dismiss();
    				alertFlag=1;
				}
				return false;
			}
        	
        });
        myDialog.setContentView(R.layout.dialog);//设置布局元素
        myDialog.getWindow().setWindowAnimations(0);
        // The detail load starts immediately, so the waiting dialog appears as soon as the screen
        // opens.
        initData();
	}
    /**
     * Clears result and shows the dialog on the main thread, then does the request on a worker and
     * leaves all rendering to handler.
     */
    private void initData(){
    	result="";
        reload = true;
        myDialog.show();//进入后查询数据的等待框
    	Thread t = new Thread(){
    		@Override
    		public void run() {
    			Looper.prepare();
    			try{
    			reload = true;
    			
    			// Form-encoded body, e.g. an id of "12 3" is sent as "id=12+3".
    			String para = "id="+URLEncoder.encode(id,"UTF-8");
    			
    			// Blocks until the server answers; any exception skips the update message, so
    			// result stays empty from the reset above.
    			result = NetWork.req(url+"gettousufo.php",para);
    			if(alertFlag==0){//如果等待框不是手动按返回键退出则更新显示
    				handler.sendEmptyMessage(0);
    			}
    			}catch(Exception e){
    				e.printStackTrace();
    			}finally{
        			// Runs after success, failure or abandonment, so the dialog closes and the
        			// flag is ready for the next request.
        			myDialog.dismiss();
        			alertFlag=0;
        			reload = false;
        		}
    		}
    	};
    	t.start();
    }
    /**
     * Posts the text in finfo as this complaint's processing result; an empty field only shows a
     * toast asking for it.
     */
    public void submit(View view){
        if(finfo.getText().toString()==null || finfo.getText().toString().equals("")){
    		Toast.makeText(this, "请填写处理结果", Toast.LENGTH_SHORT).show();
        }else{
        	reload = true;
            myDialog.show();//进入后查询数据的等待框
        	Thread t = new Thread(){
        		@Override
        		public void run() {
        			Looper.prepare();
        			try{
	        			reload = true;
	        			// Each value is URL-encoded on its own before joining, giving a body like
	        			// "finfo=...&id=...".
	        			String para =
	        				"finfo="+URLEncoder.encode(finfo.getText().toString(),"UTF-8")
	        				+"&id="+URLEncoder.encode(id+"","UTF-8");
	        			// The reply goes into the same result field and through handler's message
	        			// 0, so it is parsed with the same detail keys as the load.
	        			result = NetWork.req(url+"addtousuproinfo.php",para);
	        			if(alertFlag==0){//如果等待框不是手动按返回键退出则更新显示
	        				handler.sendEmptyMessage(0);
	        			}
        			}catch(Exception e){
        				e.printStackTrace();
        			}finally{
	        			myDialog.dismiss();
	        			alertFlag=0;
	        			reload = false;
	        		}
        		}
        	};
        	t.start();
        }

    }
    public void toback(View v){
			finish();
	}
    // 处理查询和提交返回结果的Handler
    Handler handler = new Handler() {
		// The handler is built with the activity on the main thread, so this runs on the UI thread
		// and can update views for the workers.
		@Override
		public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// An empty result shows the failure toast instead of parsing.
					if(!"".equals(result)){
						try {
							JSONObject jsonobj = new JSONObject(result);
							// The status value is used twice: as an int to choose the sections
							// below, and as raw text for status. The raw text is replaced by a
							// label for codes 0 to 2; other codes keep the raw text.
							int statusCode = jsonobj.getInt("status");
							// A missing key makes getString throw, jumping to the catch and
							// leaving every later field unchanged.
							complaint_number.setText(
									jsonobj.getString("complaint_number"));
							complaint_obj.setText(
									jsonobj.getString("complaint_obj"));
							complaint_time.setText(
									jsonobj.getString("complaint_time"));
							complaint_type.setText(
									jsonobj.getString("complaint_type"));
							reception_people.setText(
									jsonobj.getString("reception_people"));
							complaint_info.setText(
									jsonobj.getString("complaint_info"));
							status.setText(
									jsonobj.getString("status"));
							staff_name.setText(
									jsonobj.getString("staff_name"));
							processing_date.setText(
									jsonobj.getString("processing_date"));
							processing_results.setText(
									jsonobj.getString("processing_results"));
							visit_people.setText(
									jsonobj.getString("visit_people"));
							visit_time.setText(
									jsonobj.getString("visit_time"));
							// Maps the visit code: 1 is a phone visit, 2 an on-site visit, any
							// other number "other".
							if(jsonobj.getInt("visit_type") == 1){
								visit_type.setText("电话回访");
							}else if(jsonobj.getInt("visit_type") == 2){
								visit_type.setText("上门回访");
							}else{
								visit_type.setText("其他");
							}
							visit_results.setText(
									jsonobj.getString("visit_results"));
							// Example: status 2 shows "【已回访】", hides subform and reveals both the
							// processing and visit result sections; status 0 only hides subform.
							if(statusCode == 0){
								status.setText("【待处理】");
								subform.setVisibility(View.GONE);
							}else if(statusCode == 1){
								status.setText("【已处理】");
								subform.setVisibility(View.GONE);
								proresult.setVisibility(View.VISIBLE);
							}else if(statusCode == 2){
								status.setText("【已回访】");
								subform.setVisibility(View.GONE);
								proresult.setVisibility(View.VISIBLE);
								valresults.setVisibility(View.VISIBLE);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						// Reached whenever message 0 arrives with no response text.
						Toast.makeText(TousuInfoQuery.this,
								"信息提交失败", Toast.LENGTH_SHORT)
								.show();
					}
					break;

				}
		}
	};
}
