/*
 * Screen for composing a leave request: the user sets start and end times, an all-day switch, a
 * leave type, a reason of up to 180 characters, a main recipient, optional copy recipients and
 * attached images, then posts them to the send_leave_for_student service. onCreate reads login
 * data from the user_info preferences, restores draft texts through initview, and asks
 * get_user_info about the contact in the int "uId" extra so that contact becomes the default
 * recipient. Picker screens report back through onActivityResult by request code: 1 recipient, 2
 * reason text, 3 and 4 images, 5 copy recipients. The paths list and the sendfor, chaosend and
 * isopen fields are shared state that nextnew reads when it builds the upload, and the recipient
 * picker opens only after is_allday accepts both dates.
 */
package com.garvitra.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.ImageUtil;
import com.veldeza.widget.PopupLayout;
import com.veldeza.widget.SwitchButton;
import com.veldeza.widget.WordWrapView;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Notification;
import com.garvitra.model.Student;
import com.garvitra.model.User;
import com.garvitra.ui.datetime.DateTimePickDialogUtil;
import com.garvitra.ui.datetime.TimePickDialogUtil;
import com.garvitra.ui.dialog.SingleChoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class NewAskForActivity extends NavigationActivity {

    public SharedPreferences askfor;
    /**
     * sendfor holds the main recipient value sent as tea_one: either the JSON built in onCreate
     * naming the int "uId" extra as teacher, or the "value" string returned under request code 1.
     * chaosend holds the copy-recipient value from request code 5, is sent as tea_zero, and stays
     * null until that picker returns a non-empty value.
     */
    public String name1,name2,rId,mobile,access_token,uId,chaosend,sendfor,stname,newName,message1,sendfor1,bjstyle,daystart,dayend,state;
    private String stateString = null;
    private List<Notification> notificationList;
    private User user;
    private Button new_askfor;
    private int userId = 0;
    private String roleId = "1";
    private TextView start_day,student_name,end_day,send2,bingjia,send4;
    private ImageView send_for,chao_send;
    private EditText message;
    String str1 = "";
    private String initStartDateTime= "";
    private String initEndDateTime = "";
    private SwitchButton is_allday;
    /**
     * True while the all-day switch is on; it selects the time-only picker in startday and endday
     * and becomes is_all_day "1" in nextnew.
     */
    private boolean isopen = false;
    final Calendar c = Calendar.getInstance();
    /**
     * Attached image paths in display order; an index here is both the tile position handed to the
     * viewer and the suffix of the upload parameter name.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private WordWrapView imageLayout;
    private LayoutInflater inflater;
    private GridView photoView;
    private static final int COUNT = 3;
    public int index = 0;
    SharedPreferences ask_state;
    private SharedPreferences preferences;
    private String[] leaveTypes = {"病假","事假","其他"};
    private SingleChoiceDialog mSingleChoiceDialog;
    private List<String> mSingleDataList;
    private static final String TAG ="NewAskForActivity";
    public static Bitmap bimap;
    public PopupLayout addImagePopup;
    private TextView textSts;
    public File file;
    public SharedPreferences sp;
    private String starts;
    private String ends;

    /**
     * Date parts parsed by is_allday from the start and end texts; they keep their last parsed
     * values when a later text is empty.
     */
    int startYear = 0;
    int startMonth = 0;
    int startDay = 0;
    int endYear = 0;
    int endMonth = 0;
    int endDay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_askfor);
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        roleId = preferences.getString("user_role", "1");
        new DbUtil(this);
        mobile = preferences.getString("user_name",null);
        access_token = preferences.getString("user_token",null);
        initview();
        String name = new Student().Name;
        // initview has already restored student_name from the draft preferences. A "uId" string
        // extra (the child's name) replaces it; the teacher picker's int "uId" keeps it.
        if (getIntent().getStringExtra("uId") != null) {
            student_name.setText(getIntent().getStringExtra("uId"));
        }
        // Role "1" takes the student id from the preferences; any other role takes the teacher id.
        // Either becomes uid in nextnew.
        if ("1".equals(roleId)) {
            // The student id is stored as a long and narrowed to int here.
            userId = (int)preferences.getLong("studentId", 0);
        }else {
            userId =preferences.getInt("teacherid",0);
        }

        // Looks up the contact from the int "uId" extra, with the type from the int "rId" extra;
        // absent extras are sent as "0".
        RequestParams params = new RequestParams();
        params.put("mobile", preferences.getString("user_name", null));
        params.put("access_token", preferences.getString("user_token", null));
        params.put("contactid", String.valueOf(getIntent().getIntExtra("uId",0)));
        params.put("type", String.valueOf(getIntent().getIntExtra("rId",0)));
        doPost(Constants.getServiceUrl("get_user_info"), params, new HttpCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // On status "y" this contact becomes the default recipient: its name fills
                    // send2 and sendfor names its id as the only teacher, until the recipient
                    // picker replaces both.
                    if (jsonObject.getString("status").equals("y")) {
                        user = new User();
                        send2.setText(jsonObject.getString("username"));
                        sendfor = "{\"students\":\"\", \"teachers\":\"" + getIntent().getIntExtra("uId", 0) + "\"}";
                        user.HXName = jsonObject.getString("hxname");
                        user.Avatar = jsonObject.getString("avatar");
                        user.Name = jsonObject.getString("username");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnIntent);
        // A cancelled picker leaves the fields and paths as they were.
        if(resultCode!=RESULT_OK){
            return;
        }
        switch (requestCode){
            case  1:
                // An empty "value" means nothing was picked, so the current recipient stays.
                if (!imageReturnIntent.getStringExtra("value").isEmpty()) {
                    this.send2.setText(imageReturnIntent.getStringExtra("text"));
                    sendfor = imageReturnIntent.getStringExtra("value");
                }
                break;
            case 2:
                String content = imageReturnIntent.getStringExtra("content");
                message.setText(content);
                break;
            case 3:
                // The chooser returns either one Uri, whose path is appended, or a list of paths
                // in "urls"; either way new images go after the existing ones.
                Uri selectedImage = imageReturnIntent.getData();
                if(selectedImage!=null){
                    paths.add(selectedImage.getPath());
                }else{
                    ArrayList<String> urls = imageReturnIntent.getStringArrayListExtra("urls");
                    if(urls!=null) paths.addAll(urls);
                }
                notifyImageDataChanged();
                break;
            case 4:
                // The viewer hands back the whole list, so replacing it applies any removals made
                // there.
                paths.clear();
                paths.addAll(imageReturnIntent.getStringArrayListExtra("paths"));
                notifyImageDataChanged();
                break;
            case 5:
                if (!imageReturnIntent.getStringExtra("value").isEmpty()) {
                    this.send4.setText(imageReturnIntent.getStringExtra("text"));
                    chaosend= imageReturnIntent.getStringExtra("value");
                }
                break;
        }
    }

    private void notifyImageDataChanged(){
        // Rebuilds every tile from paths so the positions bound into the click listeners match
        // current indexes; the add button is appended last so it stays after the images.
        imageLayout.removeAllViews();
        for(int i=0;i< paths.size();i++){
            View imageView= inflater.inflate(R.layout.act_msg_image_item, null);
            ImageView image = imageView.findViewById(R.id.image1);
            image.setBackgroundColor(0x0fffffff);
            image.setImageBitmap(ImageUtil.decodeBitmap(paths.get(i),100,100));
            image.setOnClickListener(new ImageClickListener(i));
            imageLayout.addView(imageView);
        }
        addImageButton();
    }

    /**
     * Opens the image viewer on one tile. The position is fixed when the tiles are built, which is
     * why each change to paths goes through notifyImageDataChanged; the viewer replies under
     * request code 4.
     */
    private class ImageClickListener implements  View.OnClickListener{
        private int position;
        ImageClickListener(int position){
            this.position = position;
        }
        @Override
        public void onClick(View view) {
            Intent it = new Intent(NewAskForActivity.this, ViewSelectedImageActivity.class);
            it.putStringArrayListExtra("paths",paths);
            it.putExtra("selection",position);
            startActivityForResult(it, 4);
            overridePendingTransition(R.anim.alpha_in_1, R.anim.alpha_out_1);
        }
    }

    /**
     * 初始化布局
     */
    public void initview() {
        start_day          = this.findViewById(R.id.start_day);
        end_day            = this.findViewById(R.id.end_day);
        student_name       = this.findViewById(R.id.student_name);
        send_for           = this.findViewById(R.id.send_for);
        chao_send          = this.findViewById(R.id.chao_send);
        bingjia            = this.findViewById(R.id.bingjia);
        message            = this.findViewById(R.id.message);
        textSts            = this.findViewById(R.id.text_sts);
        send2              = this.findViewById(R.id.send2);
        send4              = this.findViewById(R.id.send4);
        is_allday          = this.findViewById(R.id.is_allday);
        new_askfor         = this.findViewById(R.id.new_askfor);
        inflater           = LayoutInflater.from(this);
        addImagePopup      = findViewById(R.id.act_upload_type);
        imageLayout        = findViewById(R.id.images);
        addImageButton();

        // Draft values come from the school_id preferences; a missing key gives an empty text.
        askfor = getSharedPreferences("school_id", MODE_PRIVATE);
        start_day.setText(askfor.getString("start_day", ""));
        end_day.setText(askfor.getString("end_day", ""));
        student_name.setText(askfor.getString("student_name", ""));
        send2.setText(askfor.getString("send2", ""));
        send4.setText(askfor.getString("send4", ""));
        bingjia.setText(askfor.getString("bingjia", ""));
        message.setText(askfor.getString("message", ""));

        // Switching all-day on trims the time off dates already chosen; switching it off clears
        // both dates so they are picked again with the date-and-time picker.
        is_allday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    stateString = "on";
                    isopen = true;
                    is_allday.setChecked(true);
                    //判断是否选择时间
                    String starts = start_day.getText().toString();
                    String ends = end_day.getText().toString();
                    if ("".equals(starts)) {
                        start_day.setText("");
                    } else {
                        // Drops the last five characters, so a value ending in a five-character
                        // time such as HH:mm keeps only the part before it.
                        String startday = starts.substring(0, starts.length() - 5);
                        start_day.setText(startday);
                    }
                    if ("".equals(ends)) {
                        end_day.setText("");
                    } else {
                        String endday = ends.substring(0, ends.length() - 5);
                        end_day.setText(endday);
                    }
                } else {
                    stateString = "off";
                    isopen = false;
                    is_allday.setChecked(false);
                    start_day.setText("");
                    end_day.setText("");
                }
            }
        });

        message.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Pasting 200 characters first shows -20, then the delete below cuts the text to
                // 180; editing the Editable inside afterTextChanged calls this method again, so
                // the counter ends at 0.
                textSts.setText(String.format("还可以输入%d个字",180-s.toString().length()));
                // temp was set by onTextChanged, which runs before this method on each change, so
                // it is not null here.
                if (temp.length() > 180) {
                    s.delete(180,temp.length());
                    message.setText(s);
                    message.setSelection(180);
                }
            }
        });
        ask_state            = getSharedPreferences("ask_state", MODE_PRIVATE);
        mSingleDataList      = new ArrayList<>();
        boolean[] dataSelect = new boolean[15];
        // The dialog lists the first three entries of leaveTypes in the same order. This lets the
        // selected index be used directly on leaveTypes in initDialog.
        mSingleDataList.addAll(Arrays.asList(leaveTypes).subList(0, 3));
        initDialog(dataSelect);
    }


    /**
     * image选择
     * @param view
     */
    public void selectImage1(View view){

    }

    //校验请假日期后选择请假信息接收人
    public void is_allday() {

        // The parsing below reads fixed offsets: year from characters 0 to 3, month 5 to 6, day 8
        // to 9, so each non-empty text must start with a four-digit year, two-digit month and
        // two-digit day at those places.
        starts     = start_day.getText().toString();
        ends       = end_day.getText().toString();
        if ("".equals(starts)) {
            start_day.setText("");
            Toast.makeText(getApplicationContext(), "填写请假时间", Toast.LENGTH_SHORT).show();
        } else {
            startYear = Integer.valueOf(starts.substring(0, 4));
            startMonth = Integer.valueOf(starts.substring(5, 7));
            startDay = Integer.valueOf(starts.substring(8, 10));
        }
        if ("".equals(ends)) {
            end_day.setText("");
            Toast.makeText(getApplicationContext(), "填写请假时间", Toast.LENGTH_SHORT).show();
        } else {
            endYear = Integer.valueOf(ends.substring(0, 4));
            endMonth = Integer.valueOf(ends.substring(5, 7));
            endDay = Integer.valueOf(ends.substring(8, 10));
        }
        System.out.println("start1="+startYear+"start2="+startMonth+"start3"+startDay);
        // The recipient picker opens only when both dates are present and start is not after end;
        // an empty date already got its toast above.
        if (!"".equals(starts) && !"".equals(ends)) {
            // 按年月日整体比较开始与结束日期
            if (startYear * 10000 + startMonth * 100 + startDay <= endYear * 10000 + endMonth * 100 + endDay) {
                // The picker receives the current sendfor as "value" and replies under request
                // code 1.
                Intent it = new Intent(NewAskForActivity.this,com.garvitra.ui.TeacherActivity1.class).putExtra("value", sendfor).putExtra("type", "2");
                startActivityForResult(it, 1);
            }else{
                Toast.makeText(getApplicationContext(), "开始时间不正确", Toast.LENGTH_SHORT).show();
                start_day.setText(starts);
                end_day.setText(ends);
            }
        }
    }


    /**
     * Adds a tile that opens the image chooser under request code 3. Without storage read
     * permission a tap only starts the check, and since onRequestPermissionsResult does not reopen
     * the chooser, the user taps again after granting.
     */
    private void addImageButton(){
        View el= inflater.inflate(R.layout.act_msg_image_item, null);
        el.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2 here is the one onRequestPermissionsResult names in its denial
                // toast.
                if(!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE,2)){
                    return;
                }
                Intent it = new Intent(NewAskForActivity.this, ChooseImageActivity.class);
                startActivityForResult(it, 3);
            }
        });
        imageLayout.addView(el);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only denials are handled. Request codes other than 2 have no name, so they are logged
        // without a toast.
        if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            String name = null;
            System.err.println("***permission denied.");
            switch (requestCode){
                case 2:
                    name = "读写手机存储";
                    break;
            }

            if(name!=null){
                showToast("应用需要" + name + "权限，请在系统设置中开启权限");
            }
        }
    }

    /**
     * 开始上传
     * @param view
     */
    public void nextnew(View view) {
        // Snapshots the form, then checks required fields in this order and shows the toast for
        // the first empty one: reason, start, end, student name, recipient text, leave type.
        message1    = message.getText().toString();
        daystart    = start_day.getText().toString();
        dayend      = end_day.getText().toString();
        stname      = student_name.getText().toString();
        sendfor1    = send2.getText().toString();
        bjstyle     = bingjia.getText().toString();
        // is_all_day follows the switch: "1" when on, "0" when off.
        if (isopen) {
            state = "1";
        } else {
            state = "0";
        }
        if (TextUtils.isEmpty(message1)) {
            Toast.makeText(getApplicationContext(), "请填写请假理由", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(daystart)) {
            Toast.makeText(getApplicationContext(), "请填写请假开始日期", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(dayend)) {
            Toast.makeText(getApplicationContext(), "请填写请假结束日期", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(stname)) {
            Toast.makeText(getApplicationContext(), "请填写学生姓名", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(sendfor1)) {
            Toast.makeText(getApplicationContext(), "请填写请假信息接收人", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(bjstyle)) {
            Toast.makeText(getApplicationContext(), "请填写请假类型", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // type and uid identify the sender as set in onCreate: the role string and the
                // student or teacher id.
                RequestParams params = new RequestParams();
                params.put("mobile",mobile);
                params.put("access_token",access_token);
                params.put("type",String.valueOf(roleId));
                params.put("uid",String.valueOf(userId));
                System.out.println("请假页userid="+String.valueOf(userId));
                params.put("start_time",daystart);
                params.put("end_time",dayend);
                // tea_one carries sendfor, the picker value, while the check above looked at the
                // recipient name shown in send2.
                params.put("tea_one",sendfor);
                params.put("student_name",stname);
                params.put("tea_zero",chaosend);
                params.put("leave_type",bjstyle);
                params.put("content",message1);
                params.put("is_all_day",state);
                // Each path that is an existing readable file is attached as "image" plus its list
                // index; others are skipped without renumbering, so with the middle of three
                // unreadable the parts are image0 and image2.
                for(int i = 0; i < paths.size(); ++i) {
                    File file = new File(paths.get(i));
                    if (file.exists() && file.isFile() && file.canRead()) {
                        params.put("image"+i, file);
                    }
                }
                doPost(Constants.getServiceUrl("send_leave_for_student"), params, new HttpCallback() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // On success the leave list screen is started and this one finished;
                            // any other status shows the server's info text.
                            if (jsonObject.getString("status").equals("y")) {
                                showToast("提交成功");
                                startActivity(new Intent(NewAskForActivity.this, AskForLeaveActivity.class));
                                finish();
                            } else {
                                showToast(jsonObject.getString("info"));
                            }
                        } catch (Exception e) {
                            System.out.println("上传请假信息错误ex="+e);
                            showToast("上传失败");
                        }finally {
                            // Restores the send button label and enables it whatever the reply
                            // held; onFailure does the same.
                            new_askfor.setText("发送");
                            new_askfor.setEnabled(true);
                        }
                    }

                    @Override
                    public void onFailure() {
                        showToast("上传失败");
                        new_askfor.setText("发送");
                        new_askfor.setEnabled(true);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("上传请假信息错误e="+e);
                showToast("上传失败");
            }
        }
    }

    public void studentname(View view) {
    }

    public void sickleave(View view) {
    }

    /**
     * 请假时间
     * @param view
     */
    public void startday(View view) {
        // The text is reset to initStartDateTime, the same value given to the picker, and the
        // switch is set to match isopen. With all-day on the TimePickDialogUtil picker is used,
        // otherwise DateTimePickDialogUtil; both get start_day to write into.
        start_day.setText(initStartDateTime);
        if (isopen) {
            state = "1";
            is_allday.setChecked(true);
            TimePickDialogUtil ft= new TimePickDialogUtil(this,initStartDateTime);
            System.out.println("获取到的开始时间str1=="+str1);
            ft.dateTimePickDialog(start_day);
        } else {
            state = "0";
            is_allday.setChecked(false);
            DateTimePickDialogUtil fdt= new DateTimePickDialogUtil(this,initStartDateTime);
            fdt.dateTimePickDialog(start_day);
        }
    }

    /**
     * 请假结束时间
     * @param view
     */
    public void endday(View view) {
        // Same flow as startday, applied to end_day and initEndDateTime.
        end_day.setText(initEndDateTime);
        if (isopen) {
            state = "1";
            is_allday.setChecked(true);
            TimePickDialogUtil ft= new TimePickDialogUtil(this,initEndDateTime);
            ft.dateTimePickDialog(end_day);
        } else {
            state = "0";
            is_allday.setChecked(false);
            DateTimePickDialogUtil fdt= new DateTimePickDialogUtil(this,initEndDateTime);
            fdt.dateTimePickDialog(end_day);
        }
    }


    /**
     * 发送 选择框
     * @param view
     */
    public void sendfor(View view) {
        // In both switch states this goes through is_allday, so the recipient picker opens only
        // after the date check passes.
        if (isopen) {
            is_allday();
        } else {
            is_allday();
        }
    }


    /**
     * 抄送 选择框
     * @param view
     */
    public void chaosend(View view) {
        // The copy picker receives the current chaosend as "value" and replies under request code
        // 5.
        Intent it = new Intent(NewAskForActivity.this,TeacherActivity2.class).putExtra("value", chaosend).putExtra("type", "2");
        startActivityForResult(it, 5);
    }


    /***
     * 请假类型选择框
      */
    public void reasonfor(View view) {
        // The dialog is built once in initview, so each tap reuses it.
        mSingleChoiceDialog.show();
    }


    public void initDialog(boolean[] dataSelect){
        // This runs from initview after mSingleDataList has been filled with the three leave
        // types.
        mSingleChoiceDialog = new SingleChoiceDialog(this, mSingleDataList);
        mSingleChoiceDialog.setTitle("请选择请假类型：");
        mSingleChoiceDialog.setOnOKButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selectItem = mSingleChoiceDialog.getSelectItem();
                // The selected index is used on leaveTypes, so it must stay within leaveTypes' three
                // entries.
                bingjia.setText(leaveTypes[selectItem]);
            }
        });
    }

}
