/*
 * Shows one day-check record fetched by the "id" intent extra and submits a verdict on it.
 * initData fetches the record on a background thread into result, then handler case 0 fills the
 * text views and loads the image through ImageLoader. agree sends the status in yesorno with the
 * notes, and handler case 1 returns result code 200 and finishes when the server's success field
 * is "1". The radio group switches yesorno between 3 and 4, and tapping the image opens PicDetail.
 * The field result carries each reply from the worker thread to the handler.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ValRJDetail extends Activity {

	
	TextView area;
	ImageView areapic;
	TextView create_time;
    TextView rectify_time;
    TextView user;
    TextView info;
    TextView rectify_user;
    TextView receive_time;
    TextView measure;
    RadioGroup group;
    EditText notes;
	
	
	String url="";
	String id="";
	
	Dialog myDialog=null;
	int alertFlag = 0;
	
	String result="";
	
	private boolean reload=false;
	
	String imgpath=null;
	Bitmap httpbitmap=null;

	/**
	 * Status sent by agree; starting at 3 lets a submit go through without touching the radio
	 * group.
	 */
	int yesorno=3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.valdetail);
		//显示图片初始化
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	    .threadPriority(Thread.NORM_PRIORITY - 2)
	    .denyCacheImageMultipleSizesInMemory()
	    .discCacheFileNameGenerator(new Md5FileNameGenerator())
	    .discCacheFileCount(60)
	    .tasksProcessingOrder(QueueProcessingType.LIFO)
	    .build();
		// Initialises the shared ImageLoader before handler case 0 calls displayImage.
		ImageLoader.getInstance().init(config);
		
		url = (String) getResources().getText(R.string.url);
		// The starting activity must supply the "id" extra.
		id = getIntent().getExtras().getString("id"); 

		area=(TextView)findViewById(R.id.area);
		info=(TextView)findViewById(R.id.info);
		areapic=(ImageView)findViewById(R.id.areapic);
		create_time=(TextView)findViewById(R.id.create_time);
	    rectify_time=(TextView)findViewById(R.id.rectify_time);
	    user=(TextView)findViewById(R.id.user);
	    rectify_user=(TextView)findViewById(R.id.rectify_user);
	    receive_time=(TextView)findViewById(R.id.receive_time);
	    measure=(TextView)findViewById(R.id.measure);
	    group=(RadioGroup)findViewById(R.id.radioGroup);
	    
	    notes=(EditText)findViewById(R.id.notes);
	    
	    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//获取变更后的选中项的ID
		        int radioButtonId = group.getCheckedRadioButtonId();
		        //根据ID获取RadioButton的实例
		        RadioButton rb = (RadioButton)ValRJDetail.this.findViewById(radioButtonId);
		        
		        // The checked button's text is compared with one fixed label: a match gives status
		        // 3 and any other button gives 4.
		        if(rb.getText().equals("合格"))
		        {
		        	yesorno=3;
		        }
		        else
		        {
		        	yesorno=4;
		        }
			}

	        
	    });
	    
	    areapic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// imgpath is set only after the record loads, so a tap before then does nothing.
				if(imgpath!=null&&!imgpath.equals(""))
				{
					//激活显示图片
					Intent intent = new Intent(ValRJDetail.this, PicDetail.class); 
					// 动画效果
					intent.putExtra("image", Uri.parse(imgpath).toString()); 
					intent.putExtra("position",0);
					// Sends PicDetail the thumbnail's screen position and size, and
					// overridePendingTransition(0, 0) turns off the default transition.
					int[] location = new int[2]; 
					areapic.getLocationOnScreen(location);
					intent.putExtra("locationX", location[0]);
					intent.putExtra("locationY", location[1]);
					intent.putExtra("width", areapic.getWidth());
					intent.putExtra("height", areapic.getHeight());
					startActivity(intent);

					// 动画
					overridePendingTransition(0, 0);
				}
			}
		});
	    
	    myDialog = new Dialog(this, R.style.Transparent1);
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back sets alertFlag, so the running request skips its handler message; returning
				// false leaves the key to default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					myDialog.dismiss();
					alertFlag = 1;
				}
				return false;
			}
		});
		myDialog.setContentView(R.layout.dialog);
		myDialog.getWindow().setWindowAnimations(0);
		
		initData();
	}
	
	private void initData()
	{
		result="";
		reload=true;
		myDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					reload=true;
					
					String para    = "id="+URLEncoder.encode(id, "UTF-8");
					result = NetWork.req(url + "getdaycheck.php", para);
					
					// The reply is posted only if Back was not pressed during the wait.
					if (alertFlag == 0)
					{
						handler.sendEmptyMessage(0);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					myDialog.dismiss();
					alertFlag = 0;
					reload=false;
				}
			}
		}.start();
	}
	
public void agree(View v)
{
	// Status 4 requires notes, so an empty note shows a prompt and returns before any request.
	if(yesorno==4&&(notes.getText()==null||notes.getText().toString().equals("")))
	{
		Toast.makeText(ValRJDetail.this, "请填写不合格原因", Toast.LENGTH_SHORT)
		.show();
		return;
	}
	
	result="";
	reload=true;
	myDialog.show();
	new Thread() {
		public void run() {
			Looper.prepare();
			try {
				reload=true;
				
				String para    = "id="+URLEncoder.encode(id, "UTF-8");
					   // type is fixed at 2 and status carries yesorno.
					   para += "&type="+URLEncoder.encode("2", "UTF-8");
					   para += "&status="+URLEncoder.encode(yesorno+"", "UTF-8");
					   para += "&notes="+URLEncoder.encode(notes.getText().toString(), "UTF-8");
								
				result = NetWork.req(url + "updatedaycheck.php", para);
				
				if (alertFlag == 0)
				{
					handler.sendEmptyMessage(1);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				myDialog.dismiss();
				alertFlag = 0;
				reload=false;
			}
		}
	}.start();
}

	Handler handler=new Handler(){
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 0:
					// An empty reply shows the failure toast instead of parsing.
					if(!"".equals(result))
					{
						try
						{
							JSONObject jsonobj=new JSONObject(result);
							area.setText(jsonobj.getString("area"));
							info.setText(jsonobj.getString("info"));
							create_time.setText(jsonobj.getString("create_time"));
							user.setText(jsonobj.getString("user"));
							rectify_user.setText(jsonobj.getString("rectify_user"));
							receive_time.setText(jsonobj.getString("receive_time"));
							measure.setText(jsonobj.getString("measure"));
							rectify_time.setText(jsonobj.getString("rectify_time"));
							
							String img=jsonobj.getString("img");
							
							// The image path is built from the base url, one directory up, under
							// daycheckImg.
							imgpath=(url+"../daycheckImg/"+img);
							ImageLoader.getInstance().displayImage(imgpath,areapic);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						Toast.makeText(ValRJDetail.this, "信息获取失败", Toast.LENGTH_SHORT)
						.show();
					}
				break;
				case 1:
					if(!"".equals(result))
					{
						try
						{
							JSONObject jsonobj=new JSONObject(result);
							
							String issuccess=jsonobj.getString("success");
							// Only the string "1" counts as success; then the activity returns
							// result code 200 with an empty intent and finishes.
							if(issuccess.equals("1"))
							{
								Toast.makeText(ValRJDetail.this, "信息提交成功", Toast.LENGTH_SHORT)
								.show();
								Intent intent = new Intent();
								ValRJDetail.this.setResult(200, intent);
								ValRJDetail.this.finish();
							}
							else
							{
								Toast.makeText(ValRJDetail.this, "信息提交失败", Toast.LENGTH_SHORT)
								.show();
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						Toast.makeText(ValRJDetail.this, "信息提交失败", Toast.LENGTH_SHORT)
						.show();
					}
					break;
				// Displays httpbitmap, which getHttpBitmap sets before posting this message.
				case 2:
					areapic.setImageBitmap(httpbitmap);
					break;
			}
		}
	};
	
	/**  
     * 根据http路径获取Bitmap，存入httpbitmap后通知显示  
     * @param path 路径  
     */  
    public void getHttpBitmap(final String path) 
    {  
    	// The dialog stays up for the download and is dismissed in finally whether or not it
    	// succeeds.
    	myDialog.show();
        URL myFileUrl = null;  
       
            try 
            {  
        		myFileUrl = new URL(path);  
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
             try {  
                 HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
                 conn.setDoInput(true);  
                 conn.connect();  
                 InputStream is = conn.getInputStream();  
                 
                 // decodeStream returns null when the data cannot be decoded, and case 2 then sets
                 // that null bitmap.
                 httpbitmap = BitmapFactory.decodeStream(is);
       
                 is.close();
                 
                 handler.sendEmptyMessage(2);
             } catch (IOException e) {  
                 e.printStackTrace();  
             }  
             finally
             {
		    	myDialog.dismiss();
             }
    }

	private String getData(String name) {
		SharedPreferences pre = getSharedPreferences("user",
					Context.MODE_PRIVATE);

		// Returns "" for a key that is not stored.
		return pre.getString(name, "");
	}

	/**
	 * Finishes without calling setResult, so the caller sees the default canceled result.
	 */
	public void toback(View v) {
		finish();
}
	
	
}
