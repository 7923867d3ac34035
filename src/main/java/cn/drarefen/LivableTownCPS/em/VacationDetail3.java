/*
 * Shows the full record of one leave request, including its approval fields, and lets an approved
 * request be closed out (销假). onCreate binds the views and the loading dialog, then initData
 * fetches the record by id on a worker thread, and handler fills the views on the main thread. The
 * loaded status is kept in vstatus and decides whether the cancel-leave panel is visible. backwork
 * asks for confirmation, then posts the id and that status to the server; a non-empty reply makes
 * handler call initData again to refresh the screen. The result field and alertFlag are shared
 * between the worker threads and handler.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 请假详情及销假
 */
public class VacationDetail3 extends Activity {
    String url = "";
    TextView staff_name, dept_name, leave_type, start_time, end_time,
            leave_reason, check_person, check_time, time_total,
            approve_note,approve_person,approve_time,back_time,status;
    String id = "";
    Dialog myDialog = null;
    /**
     * vstatus holds the status code from the last successful load; backwork sends it unchanged, so
     * it only has a value after initData's reply has been handled.
     */
    int alertFlag = 0,vstatus;
    String result = "";
    private boolean reload = false;
    double day = 0;
    /**
     * Container for the cancel-leave control; it is shown only while the loaded status is 4.
     */
    LinearLayout ll_backwork;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vacationdetail3);
        url = (String) this.getResources().getText(R.string.url);
        // The launching intent must carry an "id" extra; if it has no extras at all, this line
        // throws and nothing loads.
        id = this.getIntent().getExtras().getString("id");
        staff_name = (TextView) this.findViewById(R.id.staff_name);
        dept_name = (TextView) this.findViewById(R.id.dept_name);
        leave_type = (TextView) this.findViewById(R.id.leave_type);
        start_time = (TextView) this.findViewById(R.id.start_time);
        end_time = (TextView) this.findViewById(R.id.end_time);
        time_total = (TextView) this.findViewById(R.id.time_total);
        leave_reason = (TextView) this.findViewById(R.id.leave_reason);
        check_person = (TextView) this.findViewById(R.id.check_person);
        check_time = (TextView) this.findViewById(R.id.check_time);
        back_time = (TextView) this.findViewById(R.id.back_time);

        approve_note = (TextView)this.findViewById(R.id.approve_note);
        approve_person = (TextView)this.findViewById(R.id.approve_person);
        approve_time = (TextView)this.findViewById(R.id.approve_time);
        status = (TextView)this.findViewById(R.id.status);
        ll_backwork = (LinearLayout)this.findViewById(R.id.ll_backwork);

        myDialog = new Dialog(this, R.style.Transparent1);
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            // Back on the loading dialog closes it and marks the pending reply as abandoned;
            // returning false keeps the default key handling.
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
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

    private void initData() {
        // Cleared before each load so that an earlier reply, such as the one from backwork, is not
        // mistaken for this one.
        result = "";
        reload = true;
        myDialog.show();
        new Thread() {
            public void run() {
                Looper.prepare();
                try {
                    reload = true;
                    String para = "id="
                            + URLEncoder.encode(id, "UTF-8");
                    result = NetWork.req(url
                            + "getvacationrequestinfo.php", para);
                    // Skipped when the user backed out of the dialog, so handler does not fill the
                    // views for an abandoned load.
                    if (alertFlag == 0) {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether the request succeeded or threw, closing the dialog and
                    // resetting the cancel flag for the next request.
                    myDialog.dismiss();
                    alertFlag = 0;
                    reload = false;
                }

            }
        }.start();
    }
    //销假按钮对应方法
    public void backwork(View view){//销假请求
        // Nothing is sent until the user confirms; the negative button only closes the
        // confirmation dialog.
        new AlertDialog.Builder(this).setTitle("是否确定销假？").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                new Thread() {
                    public void run() {
                        Looper.prepare();
                        try {
                            reload = true;
                            // Sends the displayed status along with the id, for example status=4
                            // for an approved request; the reply is only checked for being
                            // non-empty.
                            String para = "id="
                                    + URLEncoder.encode(id, "UTF-8")+"&status="+URLEncoder.encode(""+vstatus, "UTF-8");
                            result = NetWork
                                    .req(url + "backwork.php", para);
                            if (alertFlag == 0) {
                                handler.sendEmptyMessage(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Dismisses the shared loading dialog and resets the cancel flag after
                            // success or failure.
                            myDialog.dismiss();
                            alertFlag = 0;
                            reload = false;
                        }

                    }
                }.start();
            }}).setNegativeButton("返回", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
            }}).show();
    }

    /**
     * Built on the main thread with the activity, so view updates here are on the UI thread;
     * message 0 fills the record and message 1 reports the cancel-leave result.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:
                    if (!"".equals(result)) {
                        try {
                            JSONObject jsonobj = new JSONObject(result);
                            staff_name.setText(jsonobj.getString("staff_name"));
                            dept_name.setText(jsonobj.getString("dept_name"));
                            // Leave type codes: 1 is compensatory leave, 2 sick leave and 3
                            // personal leave; anything else shows as other leave.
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
                            // A whole-number total prints with a decimal: 2 shows as 2.0天, and 0.5
                            // shows as 0.5天.
                            time_total.setText(jsonobj.getDouble("time_total")
                                    + "天");

                            day = jsonobj.getDouble("time_total");
                            // For a JSON null, org.json's getString returns the text "null", so
                            // that text is turned into an empty field; a missing key throws
                            // instead and stops the fill.
                            if(jsonobj.getString("backtime")!=null && !jsonobj.getString("backtime").equals("null")){
                                back_time.setText(jsonobj.getString("backtime"));
                            }else{
                                back_time.setText("");
                            }
                            leave_reason.setText(jsonobj.getString("leave_reason"));

                            if(jsonobj.getString("check_person")!=null && !jsonobj.getString("check_person").equals("null")){
                                check_person.setText(jsonobj.getString("check_person"));
                            }else{
                                check_person.setText("");
                            }
                            if(jsonobj.getString("check_time")!=null && !jsonobj.getString("check_time").equals("null")){
                                check_time.setText(jsonobj.getString("check_time"));
                            }else{
                                check_time.setText("");
                            }

                            // Approval fields stay blank until someone has acted; for example, a
                            // pending request whose approve_person is null shows an empty
                            // approver.
                            if(jsonobj.getString("approve_person")!=null && !jsonobj.getString("approve_person").equals("null")){
                                approve_person.setText(jsonobj.getString("approve_person"));
                            }else{
                                approve_person.setText("");
                            }

                            if(jsonobj.getString("approve_time")!=null&& !jsonobj.getString("approve_time").equals("null")){
                                approve_time.setText(jsonobj.getString("approve_time"));
                            }else{
                                approve_time.setText("");
                            }
                            if(jsonobj.getString("approve_note")!=null&& !jsonobj.getString("approve_note").equals("null")){
                                approve_note.setText(jsonobj.getString("approve_note"));
                            }else{
                                approve_note.setText("");
                            }
                            // Stored before the labels are set, so a later backwork call posts the
                            // status that this load returned.
                            vstatus = jsonobj.getInt("status");
                            // Hidden first so that a reload after the status changes, for example
                            // from 4 to 6, removes the panel.
                            ll_backwork.setVisibility(View.GONE);
                            // Status codes: 1 pending, 2 cancelled, 3 reviewed, 4 approved, 5
                            // rejected and 6 closed out; only 4 shows the panel, and an unknown
                            // code leaves the previous label in place.
                            if(jsonobj.getInt("status")==1){
                                status.setText("[待审核]");
                            }else if(jsonobj.getInt("status")==2){
                                status.setText("[取消]");
                            }else if(jsonobj.getInt("status")==3){
                                status.setText("[已审核]");
                            }else if(jsonobj.getInt("status")==4){
                                status.setText("[已批准]");
                                ll_backwork.setVisibility(View.VISIBLE);
                            }else if(jsonobj.getInt("status")==5){
                                status.setText("[拒绝]");
                            }else if(jsonobj.getInt("status")==6){
                                status.setText("[销假]");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(VacationDetail3.this, "信息获取失败",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    if (!"".equals(result)) {
                        Toast.makeText(VacationDetail3.this, "提交信息成功",
                                Toast.LENGTH_SHORT).show();
                        // On success the record is reloaded instead of closing the screen, so the
                        // new status and panel visibility appear.
                        initData();
                    } else {
                        Toast.makeText(VacationDetail3.this, "提交信息失败",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        }
    };

    /**
     * Reads a value saved in the "user" preferences and returns an empty string when the key is
     * absent.
     */
    private String getData(String data) {
        return this.getSharedPreferences("user", MODE_PRIVATE)
                .getString(data, "");
    }

    /**
     * Click handler that closes the screen without setting a result.
     */
    public void toback(View v) {
        finish();
    }
}
