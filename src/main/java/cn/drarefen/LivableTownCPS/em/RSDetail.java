/*
 * Shows one requisition record, looked up by the id passed in the intent. The user can also append
 * copied repair numbers to the remarks and send the remarks back. onCreate reads the base URL and
 * the id, builds a loading dialog and calls getinfo. getinfo and submitnumber each post on a
 * worker thread, store the reply in the shared result field, and signal the handler with code 0
 * (show the detail) or code 1 (report the submit). The handler reads result on the UI thread, so
 * what it shows comes from the latest stored reply.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;

import org.json.JSONObject;

//领用单详情
public class RSDetail extends Activity {
    
    EditText staff_name = null; //姓名
    EditText dept_name = null;	//部门名称	
    EditText itemname = null; //名称
    EditText itemnumber = null; //数量
    EditText unit = null; //单位
    EditText uses = null; //用途
    EditText jointime = null; //申领时间
    EditText status = null; //状态
    EditText admin_name = null; //管理员姓名
    EditText releasetime = null; //领取时间
    EditText info = null;	//备注
    
    TextView title = null;
    
    Dialog myDialog = null;
    
    String url = ""; //请求地址
    /**
     * Written by the worker threads and read in the handler. An empty string stands for no reply.
     */
    String result = ""; //响应字符串
    
    String id = "";
    
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread where the views may be changed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case 0:
            		// An empty reply gives a failure toast. Bad JSON or a missing key is only
            		// printed, which leaves any fields already set in place.
            		if(!"".equals(result)) {
            			try {
            				JSONObject jsonobj = new JSONObject(result);
            				
            				if(jsonobj.getString("type").equals("1")) {
            					title.setText("办公用品领用单");
            				} else
            					title.setText("材料领用单");
            				
            				staff_name.setText(jsonobj.getString("staff_name"));
            				dept_name.setText(jsonobj.getString("dept_name"));
            				itemname.setText(jsonobj.getString("itemname"));
            				// Quantity and unit are joined into one field, so "5" and "个" show as
            				// "5个". The separate unit field is not filled here.
            				itemnumber.setText(jsonobj.getString("itemnumber")+jsonobj.getString("unit"));
            				uses.setText(jsonobj.getString("uses"));
            				jointime.setText(jsonobj.getString("jointime"));
            				
            				//工单状态[1：已领取；2：拒绝；0：未领取]
            				if(jsonobj.getInt("status") == 1) {
            					status.setText("[已领取]");
            					admin_name.setText(jsonobj.getString("admin_name"));
            					releasetime.setText(jsonobj.getString("releasetime")); 
            					info.setText(jsonobj.getString("info"));   					
            				} else if(jsonobj.getInt("status") == 2) {
            					status.setText("[拒绝]");
            					admin_name.setText(jsonobj.getString("admin_name"));
            					releasetime.setText("无");
            					info.setText(jsonobj.getString("info")); 
            				} else if(jsonobj.getInt("status") == 0) {
            					status.setText("[未领取]");
            					admin_name.setText("无");
            					releasetime.setText("无");
            					info.setText("无");                					
            				} else {
            					status.setText("[未知状态]");
            					admin_name.setText("无");
            					releasetime.setText("无");
            					info.setText("无");  
            				}
            				

            			} catch(Exception ex) {
            				ex.printStackTrace();
            			}
            		} else
            			Toast.makeText(RSDetail.this,"信息获取失败",Toast.LENGTH_SHORT).show();            		
            		break;
            	case 1:
            		// Only a reply of exactly "1" counts as success. Anything else, including an
            		// empty reply, shows the failure toast.
            		if("1".equals(result))
            			Toast.makeText(RSDetail.this,"信息提交成功",Toast.LENGTH_SHORT).show();   
            		else
            			Toast.makeText(RSDetail.this,"信息提交失败",Toast.LENGTH_SHORT).show();   
            		break;
            }
        }
    };
 
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsdetail);
        
        url = (String)getResources().getText(R.string.url);
                
        // The launching intent must carry an "id" string extra. It is URL-encoded into both
        // requests.
        id = getIntent().getExtras().getString("id");
        
        staff_name = (EditText)findViewById(R.id.staff_name);
        dept_name = (EditText)findViewById(R.id.dept_name);
        itemname = (EditText)findViewById(R.id.itemname);
        itemnumber = (EditText)findViewById(R.id.itemnumber);
        uses = (EditText)findViewById(R.id.uses);
        unit = (EditText)findViewById(R.id.unit);
        jointime = (EditText)findViewById(R.id.jointime);
        status = (EditText)findViewById(R.id.status);
        admin_name = (EditText)findViewById(R.id.admin_name);
        releasetime = (EditText)findViewById(R.id.releasetime);
        info = (EditText)findViewById(R.id.info);
        
        title = (TextView)findViewById(R.id.title);
        
        myDialog = new Dialog(RSDetail.this, R.style.Transparent1);

    	// The back key only closes the dialog. The request keeps running and its result is still
    	// delivered.
    	myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  
				  
    	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
    	           if (keyCode == KeyEvent.KEYCODE_BACK) {
    	                   myDialog.dismiss();
    	           }   
    	           // Returning false lets the back key also go on to its usual handling.
    	           return false;   
    	    }   
    	});  

    	myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0); 
        
        //获取详细信息
        getinfo();
    }
    
	//获取详细信息
	public void getinfo() {
	
		myDialog.show();
	
		
		new Thread() {  
		    public void run() {  
		        Looper.prepare();  
		  
		        try  
		        {
		            //向服务器发送post请求
		            String para = "id="+URLEncoder.encode(id,"UTF-8");
		            // The script name is added directly to the base URL resource, so that resource
		            // must end with a path separator.
		            result = NetWork.req(url+"getrsdetail.php", para);

		            // Sent only when the request did not throw. After an exception no message
		            // follows, so nothing is shown or toasted.
		            handler.sendEmptyMessage(0);  
		        	
		        }
		        catch (Exception ex)
		        {
		            ex.printStackTrace();  
		        }
		        finally
		        {
		        	// Runs on both success and failure, so the loading dialog is always closed
		        	// once the request ends.
		        	myDialog.dismiss(); 
		        }
		    }  
		  
		}.start();		
	}
	
	//粘贴维修工单号
    public void pastnumber(View view){
    	
    	String copied = "";
    	// From Honeycomb on, the clipboard is read through ClipData. Older releases use the
    	// text-only clipboard manager.
    	if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {  
    		android.content.ClipboardManager cmb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
    		// A clip whose first item has no text is treated like an empty clipboard.
    		if(cmb.hasPrimaryClip()&&cmb.getPrimaryClip().getItemAt(0).getText()!=null) {
    			ClipData.Item item = cmb.getPrimaryClip().getItemAt(0);  
    			copied = item.getText().toString();  
    			// Appends to the current remarks instead of replacing them. Remarks "已领" plus
    			// copied "A12" become "已领维修单号A12", and each further paste adds another label and
    			// number.
    			info.setText(info.getText()+"维修单号"+copied);  
    		} else
    			Toast.makeText(RSDetail.this,"必须先复制维修单号，才能粘贴",Toast.LENGTH_SHORT).show();
    	} else {  
    		android.text.ClipboardManager cmb = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
    		if(cmb.hasText()) {
    			copied = cmb.getText().toString();
    			info.setText(info.getText()+"维修单号"+copied);  
    		} else
    			Toast.makeText(RSDetail.this,"必须先复制维修单号，才能粘贴",Toast.LENGTH_SHORT).show();
    	}
    	  
    }
    
    //将维修工单号提交服务器
    public void submitnumber(View view){
    	
 	   // Blank remarks stop the submit before the dialog is shown or any request is made.
 	   if(info.getText()==null||info.getText().toString().equals(""))
 	   {
 		   Toast.makeText(RSDetail.this,"备注信息不能为空",Toast.LENGTH_SHORT).show();
 		   return;
 	   }
    	
 	   myDialog.show();
 		
 		new Thread() {  
 		    public void run() {  
 		        Looper.prepare();  
 		  
 		        try  
 		        {
 		            //向服务器发送post请求
 		            String para = "id="+URLEncoder.encode(id,"UTF-8")+"&info="+URLEncoder.encode(""+info.getText().toString(),"UTF-8");
 		            // The form body sends the id and the URL-encoded remarks, read from the field
 		            // on the worker thread.
 		            result = NetWork.req(url+"updatersordernum.php", para);
 		         
 		            // Code 1 only produces a success or failure toast; the fields are not
 		            // reloaded.
 		            handler.sendEmptyMessage(1);  
 		        	
 		        } catch (Exception ex) {
 		            ex.printStackTrace();  
 		        } finally {
 		        	myDialog.dismiss(); 
 		        }
 		    }  
 		  
 		}.start();
 		
     	
    }
    
    //获取sharepreferences参数
 	private String getData(String key){
 		return getSharedPreferences("user", MODE_PRIVATE).getString(key, "");
 	}
  
    public void toback(View v)
 	{
		finish();
 	}
}
