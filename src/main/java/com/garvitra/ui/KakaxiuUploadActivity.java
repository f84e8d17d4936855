/*
 * Lets the user upload a photo with a title to a class's photo feed. onCreate reads the saved
 * login from the "user_info" preferences. It then fills the class choice either from the local
 * student record (role 1) or from the server through getClasses, and it loads photo types through
 * getType. The user picks an image from the gallery or takes one with the camera, onActivityResult
 * shows it, and next checks the form, compresses the image into a new file and posts it with the
 * form fields. classId, photoPath and the label views are shared state that the picker callbacks
 * write and next reads.
 */
package com.garvitra.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.FileUtils;
import com.veldeza.util.ImageCompress;
import com.veldeza.util.ImageCompress.CompressOptions;
import com.veldeza.widget.PopupLayout;
import com.garvitra.adapter.ClassAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Student;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传咔咔秀
 */
public class KakaxiuUploadActivity extends NavigationActivity {

    private PopupLayout classPopupLayout; // 班级PopupLayout
    private PopupLayout typePopupLayout; // 类型PopupLayout
    private PopupLayout selectImagePopupLayout; // 选择图片PopupLayout
    private ListView classListView; // 班级列表
    private ListView typeListView; // 类型列表
    private SharedPreferences preferences; // 首选项对象
    /**
     * Each entry maps "classid" and "classname". The list is shared with classAdapter, so anything
     * added later needs notifyDataSetChanged before it shows.
     */
    private ArrayList<HashMap<String, String>> mapList = new ArrayList<>();
    private ClassAdapter classAdapter;
    private TextView classView;
    private TextView photoTypeView;
    private TextView titleView;
    private ImageView photoView;
    /**
     * Set before the gallery or camera is launched, filled by the result in onActivityResult, and
     * checked and read by next.
     */
    private String photoPath; // 图片路径
    /**
     * 1 selects the student branch; every other value is handled as a teacher.
     */
    private int roleId;
    private String mobile;
    private String access_token;
    private int userId;
    /**
     * Set up in onCreate with the screen width and a 500 pixel height limit; next builds its own
     * compressor and options instead.
     */
    private ImageCompress compress;
    private CompressOptions options;
    /**
     * Sent as "classid" on upload. It comes from the student record, the first class the server
     * returns, or the tag of the tapped class button.
     */
    private String classId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_kakaxiu_upload);
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // The role is stored as a string, and a missing role defaults to "1", a student. A
        // non-numeric value makes parseInt throw.
        roleId = Integer.parseInt(preferences.getString("user_role", "1"));

        DbUtil dbUtil = new DbUtil(this);
        mobile = preferences.getString("user_name", null);
        access_token = preferences.getString("user_token", null);

        classPopupLayout = findViewById(R.id.act_select_class);
        classListView = findViewById(R.id.class_listview);
        classAdapter = new ClassAdapter(this, mapList);
        classListView.setAdapter(classAdapter);
        classView = findViewById(R.id.class_name);

        typePopupLayout = findViewById(R.id.act_choose_type);
        typeListView = findViewById(R.id.type_listview);
        photoTypeView = findViewById(R.id.photo_type_name);

        selectImagePopupLayout = findViewById(R.id.act_upload_type);

        photoView = findViewById(R.id.image);
        titleView = findViewById(R.id.kakaxiu_title);
        options = new CompressOptions();
        options.maxWidth = getResources().getDisplayMetrics().widthPixels;
        options.maxHeight = 500;
        compress = new ImageCompress();

        // A student has one class from the local database. A teacher's list arrives
        // asynchronously, so classView stays empty until getClasses gets its response.
        if (roleId == 1) { // 学生
            // The student id is stored as a long and narrowed to int here.
            userId = (int) preferences.getLong("studentId", 0);
            Student student = dbUtil.getLoginedStudent(userId);
            HashMap<String, String> map = new HashMap<>();
            map.put("classid", student.ClassId);
            map.put("classname", student.ClassName);
            mapList.add(map);
            classView.setText(student.ClassName);
            classId = student.ClassId;
        } else { // 教师
            userId = preferences.getInt("teacherid", 0);
            getClasses();
        }
        // Photo types are fetched for both roles.
        getType();
    }

    /**
     * 选择班级
     */
    public void selectClass(View view) {
        classPopupLayout.show();
    }

    public void selectPhotoType(View view) {
        typePopupLayout.show();
    }

    /**
     * 设置班级
     */
    public void setClass(View view) {
        // The clicked view must be a Button whose text is the class name and whose tag holds the
        // class id, or the cast or getTag call fails.
        classView.setText(((Button)view).getText().toString());
        classId = view.getTag().toString();
        classPopupLayout.cancel();
    }

    public void setType(View view) {
        // Only the label changes, because next sends the type taken from photoTypeView's text.
        photoTypeView.setText(((Button)view).getText().toString());
        typePopupLayout.cancel();
    }

    /**
     * 进入选择图片页面
     */
    public void selectImage(View view) {
        selectImagePopupLayout.show();
    }

    /**
     * 从相册选择图片
     */
    public void selectAlbum(View view) {
        selectImagePopupLayout.cancel();
        // 获取图片保存路径
        photoPath = FileUtils.GetPhotoPath() + System.currentTimeMillis() + ".jpg";
        // 启动图片选择器
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker is limited to JPEG. Request code 0 falls into the album branch of
        // onActivityResult.
        intent.setType("image/jpeg");
        startActivityForResult(intent, 0);
    }

    /**
     * 拍照
     */
    public void takePhoto(View view) {
        selectImagePopupLayout.cancel();
        // 先检查相机权限
        if (hasPermission(Manifest.permission.CAMERA, 1)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A null result means no app can take pictures, so nothing starts and photoPath is
            // left unchanged.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // 获取图片保存路径
                photoPath = FileUtils.GetPhotoPath() + System.currentTimeMillis() + ".jpg";
                // 启动拍照应用
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(photoPath));
                startActivityForResult(intent, 1);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between the prefix and ".jpg", so two calls
        // in the same second still get different files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Like the pickers, this points photoPath at the new file.
        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * 权限请求回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, and an empty array, as from an interrupted request,
        // counts as a denial.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            System.err.println("***permission denied.");
            String str = null;
            // Codes other than 1 and 2 leave str null, so a denial is only logged.
            switch (requestCode) {
                case 1:
                    str = "录音";
                    break;
                case 2:
                    str = "读写手机存储";
                    break;
            }
            if (str != null) {
                showToast("应用需要" + str + "权限，请在系统设置中开启权限");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored and the current preview stays.
        if (resultCode == RESULT_OK) {
            // Code 1 is the camera; every other code, including the gallery's 0, takes the album
            // branch.
            if (requestCode == 1) { // 拍照
                // Decodes the file the camera wrote through EXTRA_OUTPUT.
                photoView.setImageBitmap(BitmapFactory.decodeFile(photoPath));
            } else { // 相册
                options.uri = data.getData();
                Bitmap bitmap = null;
                try {
                    // Loads the full bitmap from the content URI and saves a copy at photoPath, so
                    // next finds a real file there. If an IOException occurs before the bitmap
                    // loads, the preview is not changed.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                    FileOutputStream out = new FileOutputStream(new File(photoPath));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * 获取班级列表
     */
    public void getClasses() {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("access_token", access_token);
        params.put("userid", String.valueOf(userId));
        doPost(Constants.getServiceUrl("get_userclass_list"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("获取班级失败");
            }

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Status "y" means success; any other status has a message in "info", which is
                    // shown as is.
                    if (json.getString("status").equals("y")) {
                        JSONArray array = json.getJSONArray("class");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject classObject = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("classid", classObject.getString("classid"));
                            map.put("classname", classObject.getString("classname"));
                            mapList.add(map);
                            // The first class returned becomes the default selection, so the form
                            // is already filled for a teacher.
                            if (i == 0) {
                                classView.setText(classObject.getString("classname"));
                                classId = classObject.getString("classid");
                            }
                        }
                        // The adapter reads mapList, so it is refreshed once after all classes
                        // have been added.
                        classAdapter.notifyDataSetChanged();
                    } else {
                        showToast(json.getString("info"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse error or missing key leaves any classes added before it in mapList,
                    // but the adapter is not refreshed.
                    showToast("获取班级失败");
                }
            }
        });
    }

    public void getType() {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("access_token", access_token);
        doPost(Constants.getServiceUrl("get_phototype_list"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("获取相册类型失败");
            }

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getString("status").equals("y")) {
                        // Types arrive as one comma-separated string; for example "A,B" gives two
                        // list rows, and "A" becomes the default label.
                        String[] arr = json.getString("phototype").split(",");
                        if (arr.length > 0) {
                            photoTypeView.setText(arr[0]);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(KakaxiuUploadActivity.this, R.layout.act_type_item, arr);
                            typeListView.setAdapter(adapter);
                        }
                    } else {
                        showToast(json.getString("info"));
                    }
                } catch (Exception e) {
                    // A parse error leaves the type label empty, so next will refuse to upload
                    // until a type is set.
                    showToast("获取相册类型失败");
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle("上传班级圈");
        // Students get a blue bar and the second right button, while teachers get the first right
        // button; both are labelled for upload.
        if (roleId == 1) {
            setNavigationBackground(R.color.nor_blue);
            mRightButton2.setVisibility(View.VISIBLE);
            mRightButton2.setText("上传");
        } else {
            mRightButton.setVisibility(View.VISIBLE);
            mRightButton.setText("上传");
        }
    }

    @Override
    public void next(final View view) {
        // Checks run in order, and the first failure shows its message and stops.
        if (photoPath == null || photoPath.isEmpty()) {
            showToast("请选择文件后再试");
            return;
        }
        if (classView.getText().toString().isEmpty()) {
            showToast("请选择班级");
            return;
        }
        if (photoTypeView.getText().toString().isEmpty()) {
            showToast("请选择相册类型");
            return;
        }
        if (titleView.getText().toString().isEmpty()) {
            showToast("请填写标题");
            return;
        }

        File file = new File(photoPath);
        // The file can be missing if the camera wrote nothing or the gallery copy failed.
        if (!file.isFile() || !file.exists()) {
            showToast("图片不存在");
            return;
        }
        // 压缩图片
        File destFile = new File(FileUtils.GetPhotoPath() + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        ImageCompress compress = new ImageCompress();
        CompressOptions options = new CompressOptions();
        options.uri = getUri(photoPath);
        options.destFile = destFile;
        // The returned bitmap is recycled at once because only the file in destFile is sent.
        Bitmap bitmap = compress.compressFromUri(this, options);
        bitmap.recycle();

        final Button button = (Button) view;
        // Disabling the button keeps a second tap from posting a duplicate while the request is
        // pending. Both callbacks turn it back on.
        button.setText("上传中...");
        button.setEnabled(false);
        try {
            RequestParams params = new RequestParams();
            params.put("mobile", mobile);
            params.put("access_token", access_token);
            // Sends the role as the "type" field, so the server can tell students and teachers
            // apart.
            params.put("type", String.valueOf(roleId));
            params.put("userid", String.valueOf(userId));
            params.put("phototype", photoTypeView.getText().toString());
            params.put("classid", classId);
            params.put("content", titleView.getText().toString());
            params.put("image", destFile);
            doPost(Constants.getServiceUrl("send_photoshow"), params, new HttpCallback() {
                @Override
                public void onFailure() {
                    showToast("上传失败");
                    button.setText("上传");
                    button.setEnabled(true);
                }

                @Override
                public void onResponse(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getString("status").equals("y")) {
                            showToast("上传成功");
                            // Passes the class id and name so the feed opens on the same class,
                            // then finish removes this screen from the back stack.
                            startActivity(new Intent(KakaxiuUploadActivity.this, KakaxiuActivity.class)
                                    .putExtra("classid", classId)
                                    .putExtra("classname", classView.getText()));
                            finish();
                        } else {
                            showToast(json.getString("info"));
                        }
                    } catch (Exception e) {
                        showToast("上传失败");
                    } finally {
                        // Runs on every response, including success just before finish, so the
                        // button is never left disabled after a reply.
                        button.setText("上传");
                        button.setEnabled(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showToast("上传失败");
        }
    }
}
