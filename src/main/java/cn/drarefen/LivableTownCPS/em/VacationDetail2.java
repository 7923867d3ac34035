/*
 * Shows one leave request to an approver and submits the approver's decision. onCreate binds the
 * views, builds a modal loading dialog and calls initData, which fetches the request by its id on
 * a worker thread. agree and rejected post a status and a note in the same way. Each worker stores
 * the raw reply in the shared result field and sends a numbered message to handler, which runs on
 * the main thread and either fills the views or finishes the activity. Pressing back on the
 * loading dialog sets alertFlag so the pending reply is dropped, and each worker's finally block
 * clears the flag again.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * 请假审批详情
 */
public class VacationDetail2 extends Activity {
    /**
     * Base server address read from resources; endpoint script names are appended to it for each
     * request.
     */
    String url = "";
    TextView staff_name,dept_name,start_time,end_time,leave_reason,check_person,check_time,leave_type,time_total;
    EditText approve_note;
    String id = "";
    Dialog myDialog = null;
    /**
     * Set to 1 when the user backs out of the loading dialog; while it is 1, a finishing worker
     * sends no message to handler.
     */
    int alertFlag  = 0;
    /**
     * Raw server reply, written by a worker thread and read by handler; an empty string counts as
     * a failed request.
     */
    String result = "";
    private boolean reload = false;
    double day = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vacationdetail2);
        url = (String)this.getResources().getText(R.string.url);
        // The launching intent must carry an "id" extra; if it has no extras at all, this line
        // throws and the screen never loads.
        id = this.getIntent().getExtras().getString("id");
        staff_name = (TextView)this.findViewById(R.id.staff_name);
        dept_name = (TextView)this.findViewById(R.id.dept_name);
        leave_type = (TextView)this.findViewById(R.id.leave_type);
        start_time = (TextView)this.findViewById(R.id.start_time);
        end_time = (TextView)this.findViewById(R.id.end_time);
        time_total = (TextView)this.findViewById(R.id.time_total);
        leave_reason = (TextView)this.findViewById(R.id.leave_reason);
        check_person = (TextView)this.findViewById(R.id.check_person);
        check_time = (TextView)this.findViewById(R.id.check_time);
        approve_note = (EditText)this.findViewById(R.id.approve_note);
        myDialog = new Dialog(this,R.style.Transparent1);
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

            // Returning false lets the back key's default handling run as well; the dismiss and
            // the flag are set before that.
            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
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

    private void initData() {
        // Cleared before each request so that a stale reply from an earlier call is not taken for
        // this one.
        result = "";
        reload = true;
        myDialog.show();
        new Thread(){
            public void run(){
                Looper.prepare();
                try{
                    reload = true;
                    String para = "id="+URLEncoder.encode(id,"UTF-8");
                    result = NetWork.req(url+"getvacationrequestinfo.php",para);
                    // Skipped when the user closed the dialog with back, so handler never updates
                    // the views for an abandoned request.
                    if(alertFlag ==0){
                        handler.sendEmptyMessage(0);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    // Runs on success and on failure, so the loading dialog closes and the cancel
                    // flag is reset for the next request.
                    myDialog.dismiss();
                    alertFlag = 0;
                    reload = false;
                }

            }
        }.start();
    }

    public void agree(View view){//同意
        result = "";
        reload = true;
        myDialog.show();
        new Thread(){
            public void run(){
                Looper.prepare();
                try{
                    reload = true;
                    String info;
                    // A blank note falls back to the default approval text.
                    if(approve_note.getText()!=null && !approve_note.getText().toString().equals("")){
                        info=	approve_note.getText().toString();
                    }else{
                        info="同意";
                    }
                    // Status 4 is the code that VacationDetail3 labels as approved; the approver
                    // name comes from the stored login profile via getData.
                    String para = "id="+URLEncoder.encode(id,"UTF-8")+
                            "&status="+URLEncoder.encode("4","UTF-8")+
                            "&approve_person="+URLEncoder.encode(getData("staff_name"),"UTF-8")+
                            "&approve_note="+URLEncoder.encode(info,"UTF-8");
                    result = NetWork.req(url+"updatevacation2.php",para);
                    if(alertFlag ==0){
                        handler.sendEmptyMessage(1);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    myDialog.dismiss();
                    alertFlag=0;
                    reload = false;
                }

            }
        }.start();
    }

    /**
     * Unlike agree, a rejection needs a note: an empty field only shows a toast asking for the
     * reason and sends nothing.
     */
    public void rejected(View view){//拒绝
        if(!approve_note.getText().toString().equals("") && approve_note.getText()!=null){

            result = "";
            reload = true;
            myDialog.show();
            new Thread(){
                public void run(){
                    Looper.prepare();
                    try{
                        reload = true;
                        // Status 5 is the code VacationDetail3 labels as rejected; the typed note
                        // is sent as the reason.
                        String para = "id="+URLEncoder.encode(id,"UTF-8")+
                                "&status="+URLEncoder.encode("5","UTF-8")+
                                "&approve_person="+URLEncoder.encode(getData("staff_name"),"UTF-8")+
                                "&approve_note="+URLEncoder.encode(approve_note.getText().toString(),"UTF-8");
                        result = NetWork.req(url+"updatevacation2.php",para);
                        if(alertFlag ==0){
                            handler.sendEmptyMessage(2);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                        myDialog.dismiss();
                        alertFlag =0;
                        reload = false;
                    }

                }
            }.start();
        }else{
            Toast.makeText(this,"请输入拒绝原因", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Created on the main thread while the activity is built, so handleMessage runs there and may
     * touch views; message 0 fills the form, and messages 1 and 2 report approve and reject.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    if(!"".equals(result)){
                        try{
                            JSONObject jsonobj = new JSONObject(result);
                            staff_name.setText(jsonobj.getString("staff_name"));
                            dept_name.setText(jsonobj.getString("dept_name"));
                            // Leave type codes: 1 is compensatory leave, 2 sick leave and 3
                            // personal leave; any other value shows as other leave.
                            if(jsonobj.getString("leave_type").equals("1")){
                                leave_type.setText("调休");
                            }else if (jsonobj.getString("leave_type").equals("2")){
                                leave_type.setText("病假");
                            }else if (jsonobj.getString("leave_type").equals("3")){
                                leave_type.setText("事假");
                            }else{
                                leave_type.setText("其他假");
                            }
                            start_time.setText(jsonobj.getString("start_time"));
                            end_time.setText(jsonobj.getString("end_time"));
                            // getDouble makes a whole number print with a decimal: a time_total of
                            // 2 shows as 2.0天, and 1.5 shows as 1.5天.
                            time_total.setText(jsonobj.getDouble("time_total")+"天");
                            day = jsonobj.getDouble("time_total");
                            leave_reason.setText(jsonobj.getString("leave_reason"));
                            check_person.setText(jsonobj.getString("check_person"));
                            check_time.setText(jsonobj.getString("check_time"));

                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        Toast.makeText(VacationDetail2.this,"信息获取失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    if(!"".equals(result)){
                        Toast.makeText(VacationDetail2.this,"信息提交成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        // Result code 200 with an empty intent tells the launching activity that
                        // the decision was saved before this screen closes.
                        VacationDetail2.this.setResult(200,intent);
                        finish();
                    }else{
                        Toast.makeText(VacationDetail2.this,"信息提交失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    if(!"".equals(result)){
                        Toast.makeText(VacationDetail2.this,"信息提交成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        VacationDetail2.this.setResult(200,intent);
                        finish();
                    }else{
                        Toast.makeText(VacationDetail2.this,"信息提交失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Reads a value saved in the "user" preferences and returns an empty string when the key is
     * absent.
     */
    private String getData(String data){
        return this.getSharedPreferences("user", MODE_PRIVATE).getString(data, "");
    }

    /**
     * Click handler that closes the screen without setting a result.
     */
    public void toback(View v){
        finish();
    }
}
