/*
 * Builds one day's menu out of meal types that are chosen with radio buttons, each type with its
 * own text and image paths, then posts every type that has text to the server. A HashMap keyed by
 * the checked button's label holds one DailyGroup per type. The text watcher and onActivityResult
 * write into the group for the current dateType, and the shared paths list is the same object as
 * that group's Paths. Receivers, chosen images and the edited image list come back through
 * onActivityResult under request codes 1, 3 and 4. send() fires one request per type that has text
 * and moves to the list screen once every reply has succeeded.
 */
package com.garvitra.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.FileUtils;
import com.veldeza.util.ImageCompress;
import com.veldeza.util.ImageUtil;
import com.veldeza.widget.WordWrapView;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Teacher;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendDailyMenu extends NavigationActivity {
    private TextView receiverText;
    /**
     * Receiver value returned by the picker under request code 1; send() refuses to post while it
     * is null or empty, and it is passed back to the picker as the "value" extra.
     */
    private String selectedValue;
    private WordWrapView imageLayout;
    /**
     * Image paths of the currently checked meal type; it is the same list object as that type's
     * DailyGroup.Paths, so adds and clears here also change the group until a type switch replaces
     * the reference.
     */
    private ArrayList<String> paths = new ArrayList<String>();
    private LayoutInflater inflater;
    private RadioGroup subjectGrp;
    /**
     * Label of the checked radio button; it is the key into dailyMap, and send() takes each
     * group's key as its datetype and as the title suffix.
     */
    private String dateType;
    private String content;
    private TextView dateView;
    private TextView textSts;
    private DbUtil dbUtil;
    private EditText contentView;
    /**
     * One DailyGroup per meal type that has been checked; a group is created the first time its
     * button is checked, so types never selected are absent and never sent.
     */
    private HashMap<String, DailyGroup> dailyMap;
    private Button sendButton;
    /**
     * totalCount is the number of requests fired by send(); count goes up on each successful
     * reply, and reaching totalCount closes the screen.
     */
    private int count;
    private int totalCount;
    private int teacherId = 0;
    private Teacher teacher;
    private String userName;
    private String accessToken;

    SharedPreferences preferences;

    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month,
                int dayOfMonth) {
            // Picker months count from 0, so one is added before padding; a month value of 8
            // becomes 9 and is written as "09", matching the yyyy-MM-dd shape the label gets at
            // start-up.
            month += 1;
            dateView.setText(String.format("%d-%s-%s", year,
                    month < 10 ? "0" + month : month,
                    dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_daily_menu);

        dailyMap = new HashMap<String, DailyGroup>();
        receiverText = findViewById(R.id.school_notif_rec_edit);

        contentView = findViewById(R.id.school_notif_content);
        textSts = findViewById(R.id.text_sts);
        // Keeps the counter label, the 180-character cap and the checked meal type's stored text
        // in step with every edit.
        contentView.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The remaining allowance is 180 minus the length before truncation, so pasting
                // 200 characters briefly shows -20 until the setText below runs this watcher again
                // with 180 characters and shows 0.
                textSts.setText(String.format("还可以输入%d个字",
                        (180 - s.toString().length())));
                // limit the content to 180 characters
                if (temp.length() > 180) {
                    // Drops everything past position 180, writes the text back and puts the cursor
                    // at the end; the setText call re-enters this watcher with the shortened text.
                    s.delete(180, temp.length());
                    contentView.setText(s);
                    contentView.setSelection(180);

                }
                // Stores the edit in the checked type's group so the text survives switching to
                // another type and back.
                DailyGroup daily = dailyMap.get(dateType);
                if (daily != null)
                    daily.Content = contentView.getText().toString();

                content = contentView.getText().toString();
            }
        });

        inflater = LayoutInflater.from(this);

        imageLayout = findViewById(R.id.images);

        addImageButton();
        subjectGrp = findViewById(R.id.school_rg_subject);
        subjectGrp
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The checked button's label becomes the meal type key for the editor, the
                        // image strip and dailyMap.
                        int subId = subjectGrp.getCheckedRadioButtonId();
                        RadioButton radioButton = subjectGrp
                                .findViewById(subId);
                        dateType = radioButton.getText().toString();
                        DailyGroup daily = dailyMap.get(dateType);
                        // First visit to this type: the editor and strip are cleared and a fresh
                        // group is registered whose Paths is the new shared list, so later image
                        // adds land in it; the setText("") runs the watcher before the group
                        // exists, so nothing is stored then.
                        if (daily == null) {
                            contentView.setText("");
                            contentView.setHint("点击这里输入" + dateType);
                            paths = new ArrayList<String>();
                            imageLayout.removeAllViews();

                            DailyGroup g = new DailyGroup();
                            g.Paths = paths;
                            dailyMap.put(dateType, g);
                        } else {
                            if (daily.Content == null || daily.Content.isEmpty())
                                contentView.setHint("点击这里输入" + dateType);
                            contentView.setText(daily.Content);
                            paths = daily.Paths;
                        }

                        // Rebuilds the thumbnail strip from whichever list paths now refers to.
                        notifyImageDataChanged();
                    }
                });

        // Checking the first button fires the listener above, which creates the first group before
        // any text can be typed.
        subjectGrp.check(R.id.rb1);

        Calendar calendar = Calendar.getInstance();
        // The dialog opens on today's date and reports choices through dateListener, which
        // rewrites the date label that send() posts as daytime.
        final DatePickerDialog dialog = new DatePickerDialog(this,
                dateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        dateView = findViewById(R.id.date);
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        dateView.setText(formatter.format(now));

        dateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        // Credentials saved under user_info supply the mobile and access_token fields that send()
        // posts with each request.
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        userName = preferences.getString("user_name", null);
        accessToken = preferences.getString("user_token", null);
        dbUtil = new DbUtil(this);

        // The stored teacher id defaults to 0 when absent and is used to load the logged-in
        // teacher record.
        teacherId = preferences.getInt("teacherid", 0);
        teacher = dbUtil.getLoginedTeacher(teacherId);
    }

    /**
     * Appends the add-image tile as the strip's last child; tapping it returns early unless
     * storage read permission passes the check for request code 2, and otherwise opens the image
     * chooser under request code 3.
     */
    private void addImageButton() {
        View imageButton = inflater.inflate(R.layout.act_msg_image_item, null);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasPermission("android.permission.READ_EXTERNAL_STORAGE", 2))
                    return;
                Intent intent = new Intent(SendDailyMenu.this,
                        ChooseImageActivity.class);
                startActivityForResult(intent, 3);
            }

        });

        imageLayout.addView(imageButton);
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions,@NonNull final int[] grantResults) {

        // Only a denial is handled: an empty or refused first result for request code 2 shows a
        // hint to enable storage access in system settings, and other codes stay silent; nothing
        // is retried after a grant.
        if(grantResults.length<=0||grantResults[0]!=PackageManager.PERMISSION_GRANTED){
            System.err.println("***permission denied.");

            String permissionName=null;
            switch (requestCode){
                case 2:
                    permissionName="读写手机存储";
                    break;
               default:
                   break;
            }
            if(permissionName!=null)
                showToast("应用需要"+permissionName+"权限，请在系统设置中开启权限");
        }
    }

    /**
     * Runs on every start, setting the title and showing the right-hand navigation button with its
     * label.
     */
    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.school_cookbook);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setText("餐单管理");
    }
    /**
     * Opens the student list under request code 1, passing the current selection as "value" and
     * "1,3" as "type"; onActivityResult handles the reply.
     */
    public void chooseReceiver(View view) {
        startActivityForResult(
                new Intent(this, StudentListActivity.class).putExtra("value",
                        selectedValue).putExtra("type","1,3"), 1);
    }

    /**
     * The navigation action opens the sent-menu list without finishing this screen.
     */
    @Override
    public void next(View view) {
        startActivity(new Intent(this, SendDailyMenuList.class));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing, including the group sync at the end.
        if (resultCode != RESULT_OK)
            return;
        // Receiver pick: an empty value keeps the previous receivers; otherwise the names go to
        // the label and the value is kept for send(). It returns before the group sync because
        // images are untouched.
        if (requestCode == 1) {
            String st = data.getStringExtra("value");
            if (st.isEmpty())
                return;
            String name = data.getStringExtra("text");
            receiverText.setText(name);
            selectedValue = data.getStringExtra("value");
            return;
        } else if (requestCode == 3) {
            // Chooser result: a single URI adds its path, otherwise the urls list is appended, so
            // repeated picks accumulate in the current type.
            Uri uri=data.getData();
            if(uri!=null)
                paths.add(uri.getPath());
            else {
                ArrayList<String> urls = data.getStringArrayListExtra("urls");
                if (urls != null)
                    paths.addAll(urls);
            }
            notifyImageDataChanged();
        } else if (requestCode == 4) {
            // Preview result: the returned list replaces the contents in place, so the group
            // sharing this list sees the removals.
            paths.clear();
            paths.addAll(data.getStringArrayListExtra("paths"));
            notifyImageDataChanged();
        }

        // Re-attaches paths to the current type's group so the group and the strip refer to the
        // same list.
        DailyGroup daily = dailyMap.get(dateType);

        if (daily != null)
            daily.Paths = paths;
    }

    /**
     * Draft for one meal type: Content is the typed text (null until the watcher writes it) and
     * Paths the image file paths; send() reads both.
     */
    class DailyGroup{
        public String Content;
        ArrayList<String> Paths;

    }

    /**
     * Opens the full-screen preview for the tapped thumbnail, handing over the whole list and the
     * tapped index; the edited list returns under request code 4.
     */
    private class ImageClickListener implements View.OnClickListener {
        private int position;
        ImageClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SendDailyMenu.this,
                    ViewSelectedImageActivity.class);
            intent.putStringArrayListExtra("paths", paths);
            intent.putExtra("selection", position);
            startActivityForResult(intent, 4);
            overridePendingTransition(R.anim.alpha_in_1, R.anim.alpha_out_1);
        }

    }

    /**
     * Rebuilds the strip from scratch, with one decoded thumbnail per path tagged with its index
     * and the add tile last; with three paths the strip holds four children, the add tile at index
     * 3.
     */
    private void notifyImageDataChanged() {
        imageLayout.removeAllViews();
        for (int i = 0; i < paths.size(); i++) {
            View itemView = inflater.inflate(R.layout.act_msg_image_item, null);
            ImageView image = itemView
                    .findViewById(R.id.image1);
            image.setBackgroundColor(0xFFFFFFF);
            Bitmap bitmap = ImageUtil.decodeBitmap(paths.get(i), 100, 100);
            image.setImageBitmap(bitmap);
            image.setOnClickListener(new ImageClickListener(i));
            imageLayout.addView(itemView);
        }
        addImageButton();
    }

    /**
     * Checks receivers and date, disables the button, then posts each meal type that has text. The
     * screen closes when count reaches totalCount; a refusal or failure gives the button back, and
     * so does a send with no text in any meal type.
     */
    public void send(View view) {
        ImageCompress compress;
        ImageCompress.CompressOptions opts;
        try {

            if (selectedValue == null || selectedValue.isEmpty()) {
                showToast("请选择接收人");

                return;
            }
            if (dateView.getText().length() == 0) {
                showToast("请选择餐单日期");
                return;
            }
            // From here the button stays disabled until every reply has succeeded, which closes
            // the screen, or one of the paths below re-enables it.
            sendButton = (Button) view;
            sendButton.setText("发布中...");
            sendButton.setEnabled(false);
            count = 0;
            totalCount = 0;

            // One request per meal type that has text; a type with only images is skipped.
            for (Map.Entry<String, DailyGroup> entry : dailyMap.entrySet()) {

                if (entry.getValue().Content == null
                        || entry.getValue().Content.isEmpty())
                    continue;
                totalCount++;
                RequestParams params = new RequestParams();
                params.put("receivers", selectedValue);
                params.put("mobile", userName);
                params.put("access_token", accessToken);
                params.put("daytime", dateView.getText().toString());
                params.put("receivernames", receiverText.getText().toString());

                // The title is the date text followed directly by the meal type label, with no
                // separator.
                params.put("title", dateView.getText().toString()
                        + entry.getKey());
                params.put("content", entry.getValue().Content);
                params.put("datetype", entry.getKey());
                // Each readable file is compressed and attached as "image" plus its index in
                // Paths; unreadable entries are skipped but still use an index, so with three
                // paths and the second missing the keys are image0 and image2.
                for (int i = 0; i < entry.getValue().Paths.size(); i++) {
                    File file = new File(entry.getValue().Paths.get(i));
                    if (file.exists() && file.isFile() && file.canRead()) {
                        compress = new ImageCompress();
                        opts = new ImageCompress.CompressOptions();
                        opts.uri = getUri(file);
                        // The name joins a timestamp to the second, the index and the meal type,
                        // so two types compressed in the same second still get distinct files.
                        opts.destFile = new File(FileUtils.GetPhotoPath()
                                + (new SimpleDateFormat("yyyyMMdd_HHmmss"))
                                        .format(new Date()) + i
                                + entry.getKey() + ".jpg");

                        // The returned Bitmap is recycled straight away, since only opts.destFile
                        // is attached.
                        compress.compressFromUri(this, opts).recycle();
                        params.put("image" + i, opts.destFile);
                    }
                }
                doPost(Constants.getServiceUrl("send_menus"), params,
                        new HttpCallback() {
                            // A failed request re-enables the button, even while other requests
                            // from the same send are still pending.
                            @Override
                            public void onFailure() {
                                showToast("亲，数据塞车了");
                                sendButton.setText("发布");
                                sendButton.setEnabled(true);
                            }

                            @Override
                            public void onResponse(String response) {

                                try {
                                    JSONObject obj = new JSONObject(response);
                                    // Status "y" counts as success; menuid is read only to require
                                    // it, so a reply lacking it lands in the JSONException branch.
                                    if ("y".equals(obj.getString("status"))) {
                                        obj.getInt("menuid");
                                        count++;
                                        // leave once every menu has been sent
                                        if (count == totalCount) {
                                            showToast("餐单发布成功");
                                            startActivity(new Intent(
                                                    SendDailyMenu.this,
                                                    SendDailyMenuList.class));
                                            finish();
                                        }

                                    } else {

                                        // A refusal shows the server's info text and gives the
                                        // button back.
                                        String info = obj.getString("info");
                                        showToast(info);
                                        sendButton.setText("发布");
                                        sendButton.setEnabled(true);
                                    }
                                } catch (JSONException e) {

                                    showToast("亲，数据塞车了");
                                    sendButton.setText("发布");
                                    sendButton.setEnabled(true);
                                }
                            }
                        });
            }
            // No meal type had text, so nothing was sent and the button is restored at once.
            if (totalCount == 0) {
                showToast("请填写内容");
                sendButton.setText("发布");
                sendButton.setEnabled(true);
            }
        } catch (Exception e) {
            showToast("发布失败");
            count = 0;
            sendButton.setText("发布");
            sendButton.setEnabled(true);
        }
    }
}
