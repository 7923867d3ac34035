/*
 * Shows one repair work order fetched from the server by its id, and lets the worker send a pause
 * or a completion report for it. onCreate binds every view, builds a loading dialog and then calls
 * initData. initData, pauseWork and finishWork each show the dialog, send a form-encoded request
 * on a new thread through NetWork.req, store the reply in the shared result field, and post
 * message 0 to handler unless the back key cancelled the dialog. handler parses result as JSON on
 * the main thread, fills the views and picks which sections are visible from the order's status
 * code. The alertFlag and result fields are shared between the worker threads and the main thread.
 */
package cn.drarefen.LivableTownCPS.em;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarefen.LivableTownCPS.em.util.NetWork;

import java.net.URLEncoder;

import org.json.JSONObject;

public class WorkInfo extends Activity {
    /**
     * Base address read from the R.string.url resource in onCreate; each request appends a script
     * name such as getworkinfo.php directly, so the resource value must end with its path
     * separator.
     */
    String url = "";
    /**
     * Loading dialog shown while a request runs and dismissed in the worker thread's finally
     * block.
     */
    Dialog myDialog = null;
    /**
     * Set to 1 when the back key is pressed on the loading dialog, so the running worker skips
     * posting its reply; the worker's finally block sets it back to 0 for the next request.
     */
    int alertFlag = 0;
    /**
     * Raw reply text written by a worker thread and read by handler; an empty string makes handler
     * show the failure toast instead of parsing.
     */
    String result = "";
    private boolean reload = false;
    private int page = 1;

    private int totalCount = 0;
    /**
     * Work order id taken from the launching intent; sent as wid when loading and as id when
     * submitting.
     */
    String id = "";

    /**
     * Page sections: subform is shown for status 0 and 4, proinfo for status 1 and 2, and valinfo
     * only for status 2.
     */
    LinearLayout bascinfo = null;
    LinearLayout proinfo = null;
    LinearLayout valinfo = null;
    LinearLayout subform = null;
    TextView repair_number = null;
    TextView order_type = null;
    TextView urgency_level = null;
    TextView repair_date = null;
    TextView representative = null;
    TextView dispatching_personnel = null;
    TextView repair_unit = null;
    TextView repair_info = null;
    TextView owner_name = null;
    TextView owner_phone = null;
    TextView repair_personnel = null;
    TextView repair_type = null;
    TextView appointed_time = null;
    TextView notes = null;
    TextView staff_name = null;
    TextView status = null;
    TextView dispatching_date = null;
    TextView processing_date = null;
    TextView completed_date = null;
    TextView processing_pinions = null;
    TextView real_amt = null;
    TextView validate_time = null;
    TextView validate_personnel = null;
    TextView validate_type = null;
    TextView validate_info = null;
    TextView validate_content = null;

    /**
     * Form fields: pauseWork requires finfo1 and finfo3, finishWork requires finfo1 to finfo4, and
     * both send finfo5 even when empty.
     */
    EditText finfo1 = null;
    EditText finfo2 = null;
    EditText finfo3 = null;
    EditText finfo4 = null;
    EditText finfo5 = null;

    /**
     * Created during field setup on the main thread, so handleMessage runs there and may change
     * views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled, and all three request paths send it, so submit replies
            // are parsed by the same code as the work order itself.
            switch (msg.what) {
                case 0:
                    if (!"".equals(result)) {
                        try {
                            // A non-JSON reply or any missing key throws and drops to the catch
                            // below; fields already set before the failing key keep their new
                            // text, later ones keep their old text.
                            JSONObject jsonobj = new JSONObject(result);
                            int statusCode = jsonobj.getInt("status");
                            repair_number.setText(jsonobj.getString("repair_number"));
                            // Only codes 0 and 1 have a label; any other order_type leaves the
                            // text as it was.
                            if (jsonobj.getInt("order_type") == 0) {
                                order_type.setText("【普通维修】");
                            } else if (jsonobj.getInt("order_type") == 1) {
                                order_type.setText("【有偿服务】");
                            }
                            // Levels 2 and 3 also change the text colour; other values leave the
                            // text unchanged.
                            if (jsonobj.getInt("urgency_level") == 1) {
                                urgency_level.setText("普通");
                            } else if (jsonobj.getInt("urgency_level") == 2) {
                                urgency_level.setText("紧急");
                                urgency_level.setTextColor(Color.parseColor("#F0AD4E"));
                            } else if (jsonobj.getInt("urgency_level") == 3) {
                                urgency_level.setText("加急");
                                urgency_level.setTextColor(Color.parseColor("#D9534F"));
                            }
                            repair_date.setText(jsonobj.getString("repair_date"));
                            representative.setText(jsonobj.getString("representative"));
                            dispatching_personnel.setText(jsonobj.getString("dispatching_personnel"));
                            repair_unit.setText(jsonobj.getString("repair_unit"));
                            repair_info.setText(jsonobj.getString("repair_info"));
                            owner_name.setText(jsonobj.getString("owner_name"));
                            owner_phone.setText(jsonobj.getString("owner_phone"));
                            repair_personnel.setText(jsonobj.getString("repair_personnel"));
                            repair_type.setText(jsonobj.getString("repair_type"));
                            appointed_time.setText(jsonobj.getString("appointed_time"));
                            notes.setText(jsonobj.getString("notes"));
                            staff_name.setText(jsonobj.getString("staff_name"));
                            dispatching_date.setText(jsonobj.getString("dispatching_date"));
                            processing_date.setText(jsonobj.getString("processing_date"));
                            completed_date.setText(jsonobj.getString("completed_date"));
                            // Rendered as HTML so that its <br/> separators display as line
                            // breaks; the same raw string is split on <br/> to prefill the form
                            // for status 4.
                            processing_pinions.setText(Html.fromHtml(jsonobj.getString("processing_pinions")));
                            real_amt.setText(jsonobj.getString("real_amt"));
                            validate_time.setText(jsonobj.getString("validate_time"));
                            validate_personnel.setText(jsonobj.getString("validate_personnel"));
                            // Unlike the other codes, any validate_type other than 1 or 2 gets the
                            // fallback label instead of being left unchanged.
                            if (jsonobj.getInt("validate_type") == 1) {
                                validate_type.setText("上门验证");
                            } else if (jsonobj.getInt("validate_type") == 2) {
                                validate_type.setText("电话验证");
                            } else {
                                validate_type.setText("其他");
                            }
                            validate_info.setText(jsonobj.getString("validate_info"));
                            validate_content.setText(jsonobj.getString("validate_content"));
                            // Status 0 and 4 show the submit form, 1 adds the processing section,
                            // 2 adds processing and validation; any other code sets no label and
                            // changes no visibility.
                            if (statusCode == 0) {
                                status.setText("【待处理】");
                                subform.setVisibility(View.VISIBLE);
                            } else if (statusCode == 4) {
                                // Prefill the form from the stored processing notes
                                try {
                                    // For "cause<br/>result", info[0] "cause" goes to finfo1 and
                                    // info[1] "result" to finfo3; with no <br/> the array has one
                                    // element, so finfo1 is set and reading info[1] throws into
                                    // the empty catch.
                                    String[] info = jsonobj.getString("processing_pinions").split("<br/>");
                                    finfo1.setText(info[0]);
                                    finfo3.setText(info[1]);
                                } catch (Exception e) {
                                }
                                status.setText("【暂缓维修】");
                                subform.setVisibility(View.VISIBLE);
                            } else if (statusCode == 1) {
                                status.setText("【已完工】");
                                subform.setVisibility(View.GONE);
                                proinfo.setVisibility(View.VISIBLE);

                            } else if (statusCode == 2) {
                                status.setText("【已验单】");
                                subform.setVisibility(View.GONE);
                                proinfo.setVisibility(View.VISIBLE);
                                valinfo.setVisibility(View.VISIBLE);

                            }
                        } catch (Exception e) {
                            // Parse errors are only logged; the user sees no toast, unlike an
                            // empty reply.
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(WorkInfo.this, "信息获取失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workinfo);
        // The launching intent must carry extras with an "id" string, since getExtras() is
        // dereferenced directly.
        id = getIntent().getExtras().getString("id");

        url = (String) getResources().getText(R.string.url);

        bascinfo = (LinearLayout) findViewById(R.id.bascinfo);
        proinfo = (LinearLayout) findViewById(R.id.proinfo);
        valinfo = (LinearLayout) findViewById(R.id.valinfo);
        subform = (LinearLayout) findViewById(R.id.subform);
        repair_number = (TextView) findViewById(R.id.repair_number);
        order_type = (TextView) findViewById(R.id.order_type);
        urgency_level = (TextView) findViewById(R.id.urgency_level);
        repair_date = (TextView) findViewById(R.id.repair_date);
        representative = (TextView) findViewById(R.id.representative);
        dispatching_personnel = (TextView) findViewById(R.id.dispatching_personnel);
        repair_unit = (TextView) findViewById(R.id.repair_unit);
        repair_info = (TextView) findViewById(R.id.repair_info);

        owner_name = (TextView) findViewById(R.id.owner_name);
        owner_phone = (TextView) findViewById(R.id.owner_phone);
        repair_personnel = (TextView) findViewById(R.id.repair_personnel);
        repair_type = (TextView) findViewById(R.id.repair_type);
        appointed_time = (TextView) findViewById(R.id.appointed_time);
        notes = (TextView) findViewById(R.id.notes);
        staff_name = (TextView) findViewById(R.id.staff_name);

        status = (TextView) findViewById(R.id.status);
        dispatching_date = (TextView) findViewById(R.id.dispatching_date);
        processing_date = (TextView) findViewById(R.id.processing_date);
        completed_date = (TextView) findViewById(R.id.completed_date);
        processing_pinions = (TextView) findViewById(R.id.processing_pinions);
        real_amt = (TextView) findViewById(R.id.real_amt);

        validate_time = (TextView) findViewById(R.id.validate_time);
        validate_personnel = (TextView) findViewById(R.id.validate_personnel);
        validate_type = (TextView) findViewById(R.id.validate_type);
        validate_info = (TextView) findViewById(R.id.validate_info);
        validate_content = (TextView) findViewById(R.id.validate_content);

        finfo1 = (EditText) findViewById(R.id.finfo1);
        finfo2 = (EditText) findViewById(R.id.finfo2);
        finfo3 = (EditText) findViewById(R.id.finfo3);
        finfo4 = (EditText) findViewById(R.id.finfo4);
        finfo5 = (EditText) findViewById(R.id.finfo5);

        // onKey returns false, so after dismissing and setting alertFlag the back event still
        // reaches the dialog's normal handling.
        myDialog = new Dialog(this, R.style.Transparent1);
        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    myDialog.dismiss();
                    alertFlag = 1;
                }
                return false;
            }
        });
        myDialog.setContentView(R.layout.dialog);

        // Passing 0 turns off the dialog's window animations so it appears and disappears at once.
        myDialog.getWindow().setWindowAnimations(0);

        // Called last because the reply handler writes to the views and the worker dismisses the
        // dialog, all of which are assigned above.
        initData();
    }

    /**
     * Copies the shown repair number to the clipboard, through ClipData on API 11 and later and
     * the older text clipboard below that; an empty number, such as before the first reply
     * arrives, gives the failure toast instead.
     */
    public void copynumber(View view) {
        if (repair_number.getText() != null && !repair_number.getText().equals("")) {
            //获取剪贴板管理器：
            ClipboardManager cmb = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                cmb = (ClipboardManager) getSystemService(WorkInfo.this.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, repair_number.getText().toString());
                cmb.setPrimaryClip(clipData);
            } else {
                android.text.ClipboardManager cmb1 = (android.text.ClipboardManager) this
                        .getSystemService(WorkInfo.CLIPBOARD_SERVICE);
                cmb1.setText(repair_number.getText().toString());
            }
            Toast.makeText(this, "维修单号复制成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "维修单号复制失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears result first, so a reply of "" from this request is not mistaken for an earlier one,
     * then shows the dialog and loads on a new thread.
     */
    private void initData() {
        result = "";
        reload = true;
        myDialog.show();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    reload = true;
                    // The id is URL-encoded as UTF-8 so that spaces and non-ASCII characters
                    // survive the form body.
                    String para = "wid=" + URLEncoder.encode(id, "UTF-8");
                    result = NetWork.req(url + "getworkinfo.php", para);

                    // Skipped when the back key set alertFlag to 1 while the request ran, so a
                    // cancelled load leaves the views as they were.
                    if (alertFlag == 0) {
                        // The response is stored in the shared result field and handled on the
                        // main thread through handler, because the views can only be changed from
                        // that thread.
                        handler.sendEmptyMessage(0);
                    }

                } catch (Exception e) {
                    // A failed request posts no message, so the dialog simply closes with no
                    // toast.
                    e.printStackTrace();
                } finally {
                    // Runs on success, failure or cancel, so the dialog always closes and
                    // alertFlag and reload are reset before the next request.
                    myDialog.dismiss();
                    alertFlag = 0;
                    reload = false;
                }
            }
        }.start();
    }

    /**
     * Sends a pause report; finfo1 is checked before finfo3, so when both are empty only the
     * finfo1 toast appears.
     */
    public void pauseWork(View view) {
        if (finfo1.getText().toString() != null && !finfo1.getText().toString().equals("")) {
            if (finfo3.getText().toString() != null && !finfo3.getText().toString().equals("")) {
                reload = true;
                myDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        try {
                            reload = true;
                            // Only finfo1, finfo3, finfo5 and id are sent; each value is
                            // URL-encoded, so "a b" becomes "a+b".
                            String para = "finfo1=" + URLEncoder.encode(finfo1.getText().toString(), "UTF-8") + "&finfo3=" + URLEncoder.encode(finfo3.getText().toString(), "UTF-8") + "&finfo5=" + URLEncoder.encode(finfo5.getText().toString(), "UTF-8") + "&id=" + URLEncoder.encode(id + "", "UTF-8");
                            // The reply is handled by the same case 0 code as the work order, so
                            // it refreshes the views only if it carries the same JSON fields;
                            // otherwise the parse error is logged.
                            result = NetWork.req(url + "pauseworkproinfo.php", para);

                            if (alertFlag == 0) {
                                handler.sendEmptyMessage(0);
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
            } else {
                Toast.makeText(this, "请填写维修结果", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请填写故障原因", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a completion report; the nested checks run finfo1, finfo2, finfo3, finfo4 in order, so
     * the first empty field decides which toast appears, and finfo5 is optional.
     */
    public void finishWork(View view) {
        if (finfo1.getText().toString() != null && !finfo1.getText().toString().equals("")) {
            if (finfo2.getText().toString() != null && !finfo2.getText().toString().equals("")) {
                if (finfo3.getText().toString() != null && !finfo3.getText().toString().equals("")) {
                    if (finfo4.getText().toString() != null && !finfo4.getText().toString().equals("")) {
                        reload = true;
                        myDialog.show();
                        new Thread() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                try {
                                    reload = true;
                                    // All five form fields plus the order id are sent, each
                                    // URL-encoded as UTF-8.
                                    String para = "finfo1=" + URLEncoder.encode(finfo1.getText().toString(), "UTF-8") + "&finfo2=" + URLEncoder.encode(finfo2.getText().toString(), "UTF-8") + "&finfo3=" + URLEncoder.encode(finfo3.getText().toString(), "UTF-8") + "&finfo4=" + URLEncoder.encode(finfo4.getText().toString(), "UTF-8") + "&finfo5=" + URLEncoder.encode(finfo5.getText().toString(), "UTF-8") + "&id=" + URLEncoder.encode(id + "", "UTF-8");
                                    // As with the pause report, handler parses this reply as a
                                    // work order and refreshes the views from it.
                                    result = NetWork.req(url + "addworkproinfo.php", para);

                                    if (alertFlag == 0) {
                                        handler.sendEmptyMessage(0);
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
                    } else {
                        Toast.makeText(this, "请填写维修用时", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "请填写维修结果", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, "请填写维修内容", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请填写故障原因", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the screen; the View parameter lets the layout bind it as a click handler.
     */
    public void toback(View v) {
        finish();
    }
}
