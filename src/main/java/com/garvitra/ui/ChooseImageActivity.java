/*
 * Image picker that loads the device's images through a CursorLoader on MediaStore, shows them in
 * a grid through ThumbnailAdapter, and returns either the ticked paths as "urls" or a single photo
 * taken on the spot. Tapping the first cell starts the camera, after a permission check, writing
 * to imagePath; onActivityResult compresses that file and returns its file URI. checkedCount is
 * kept by toggle and is recounted on each load, so the complete button can show the ticked count
 * over the total.
 */
package com.garvitra.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veldeza.util.FileUtils;
import com.veldeza.util.ImageCompress;
import com.garvitra.adapter.ThumbnailAdapter;
import com.garvitra.utils.UriUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChooseImageActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ChooseImageActivity.class.getSimpleName();

	/**
	 * DATA supplies the file path that is checked on disk, and _ID fills Thumbnail.Id.
	 */
	private static final String[] PROJECTION= {MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};
	public CursorLoader cursorLoader;
	private ThumbnailAdapter adapter;
	private List<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
	private GridView gridView;
	/**
	 * The number of ticked thumbnails; toggle changes it, and onLoadFinished resets and recounts
	 * it.
	 */
	private int checkedCount = 0;
	private CheckBox checkBox;
    public ImageButton mBackButton;
    public Button mRightButton;
    public TextView mTitle;
    public View navigationBar;
    public String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_choose_image_list);

        gridView = findViewById(R.id.gridview);
        adapter = new ThumbnailAdapter(this,thumbnails,this);
        gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(clickListener);

        // The name comes from the creation time as yyyyMMdd_HHmmss plus .jpg. It is fixed once per
        // instance so the camera and onActivityResult use the same file, and a second capture in
        // the same instance reuses that name.
        imagePath= FileUtils.GetPhotoPath()+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".jpg";
        Log.i(TAG,"onCreate:"+imagePath);

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i(TAG,"onConfigurationChanged:"+(gridView==null));
        Log.i(TAG,"onConfigurationChanged:"+(adapter==null));
        Log.i(TAG,"onConfigurationChanged:"+thumbnails.size());
        Log.i(TAG,"onConfigurationChanged:"+imagePath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // An empty grantResults array, as when a request is cancelled, counts as denied.
        boolean permissionGranted =(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if(!permissionGranted) {
            System.err.println("***permission denied.");

            String name=null;
            // Only codes 1 and 3 show a toast; any other denied code only prints to stderr.
            switch (requestCode) {
                case 1:
                    name = "录音";
                    break;
                case 3:
                    name = "拍照和录像";
                    break;
            }

            if(name!=null){
                Toast.makeText(this,"应用需要"+name+"权限，请在系统设置中开启权限",Toast.LENGTH_SHORT).show();
            }
        }

    }

    // 检查是否有权限，没有则提示或发起申请

    public boolean hasPermission(String name,int requestCode){
        // Generic fallback text for permission names other than the three listed below.
        String permissionDesc="相关";
        switch (name){
            case Manifest.permission.CAMERA:
                permissionDesc="拍照和录像";
                break;
            case Manifest.permission.RECORD_AUDIO:
                permissionDesc="录音";
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                permissionDesc="读写手机存储";
                break;
        }
        // If we do not have permission, warn the user or request it.
        if(ActivityCompat.checkSelfPermission(this, name)!= PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, name)){
                Toast.makeText(this,"应用需要"+permissionDesc+"权限，请在系统设置中开启权限",Toast.LENGTH_SHORT).show();
            }
            else{
                ActivityCompat.requestPermissions(this,new String[]{name},requestCode);
            }
            return false;
        }
        return true;

    }
	

	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Only position 0 acts here; taps on other positions do nothing in this listener.
            if(position==0){

                if(hasPermission(Manifest.permission.CAMERA,3)){
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    // The camera writes the full image to the URI that UriUtils builds for
                    // imagePath, and request code 1 matches the case handled in onActivityResult.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtils.getUri(ChooseImageActivity.this,imagePath));
                    startActivityForResult(intent, 1);
                }

            }
           
		}
	};


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed captures skip the switch and leave the picker open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // temp image path
                    File tempImage = new File(imagePath);

                    Intent intent = new Intent();

                    ImageCompress compress=new ImageCompress();
                    ImageCompress.CompressOptions options=new ImageCompress.CompressOptions();

                    // The file URI is passed to compressFromUri, and that same URI is returned, so
                    // the result's data points at imagePath.
                    options.uri=Uri.parse("file://" + imagePath);
                    compress.compressFromUri(this,options);

                    // The camera path returns data and no "urls" extra, so the caller must handle
                    // both result shapes.
                    intent.setDataAndType(options.uri,"image/*");
                    setResult(RESULT_OK,intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

        // mTitle is assigned only here, so setTitle works only after the first onStart.
        navigationBar = findViewById(R.id.navigation);
        mBackButton = findViewById(R.id.btn_back);
        mTitle = findViewById(R.id.nav_title);
        mRightButton = findViewById(R.id.nav_btn_right);

        setTitle("选择图片");

        //完成按钮初始为半透明
        mRightButton.setAlpha(0.6f);
        mRightButton.setText("完成");
    }

    public void setTitle(String title){
        mTitle.setText(title);
    }

    public void back(View v) {
	    finish();
    }
    
    /**
     * Takes the new checked state. For example, ticking 3 of 40 images shows "完成(3/40)" and
     * enables the button; falling back to 0 dims and disables it.
     */
    public void toggle(boolean isChecked){
        if(isChecked)
            checkedCount++;
        else
            checkedCount--;

        //设置完成按钮状态
        if(checkedCount>0) {
            mRightButton.setAlpha(1f);
            mRightButton.setEnabled(true);
            mRightButton.setText(String.format("完成(%d/%d)", checkedCount, thumbnails.size()));
        }else{
            mRightButton.setAlpha(0.6f);
            mRightButton.setEnabled(false);
            mRightButton.setText("完成");
        }

	}

	public void next(View v) {
        // Collects ticked paths in grid order, which is newest first.
        ArrayList<String> selected=new ArrayList<String>();
        for(int i=0;i<thumbnails.size();i++){
            Thumbnail thumbnail=thumbnails.get(i);
            if(thumbnail.isChecked){
                selected.add(thumbnail.path);
            }
        }

        Intent intent=new Intent();
        intent.putStringArrayListExtra("urls",selected);
        setResult(RESULT_OK, intent);
        finish();
	}
	
	/**
	 * Each object keeps only a flag and a path; the activity's count changes through the outer
	 * toggle, not through Thumbnail.toggle.
	 */
	public  class Thumbnail{
		public int Id; //image id
	    public boolean isChecked=false;
	    public String path;

	    public void toggle(){
	        isChecked=!isChecked;
        }
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows are sorted by DATE_ADDED ascending, and onLoadFinished walks them backwards so the
		// newest images come first.
		cursorLoader = new CursorLoader(this,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,PROJECTION,
				null, null, MediaStore.Images.Media.DATE_ADDED);
		
		return cursorLoader;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// initLoader reuses an existing loader with id 0 instead of starting a new query, and
		// redelivers its last cursor to onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// Each delivery (again on a resume or a change in the store) holds all the images, so the
		// list is built anew from it; ticked images stay ticked and are counted again.
		List<String> checked = new ArrayList<String>();
		for (Thumbnail thumbnail : thumbnails) {
			if (thumbnail.isChecked) {
				checked.add(thumbnail.path);
			}
		}
		thumbnails.clear();
		checkedCount = 0;
		int count = data.getCount();

        // Walks from the last row to the first; with 3 rows it visits positions 2, 1 and 0.
        for(int i=count;i>0;i--) {
            if (data.moveToPosition(i-1)) {
                String path = data.getString(data.getColumnIndex(MediaStore.Images.Media.DATA));

                //check file exists, can be read and is not empty
                File file = new File(path);
                // Skips entries whose file is missing, unreadable or zero bytes, so the list can
                // be shorter than count.
                if (file.isFile() && file.canRead() && file.length() > 0) {
                    Thumbnail thumbnail=new Thumbnail();
                    thumbnail.Id=data.getInt(data.getColumnIndex(MediaStore.Images.Media._ID));
                    thumbnail.path=path;
                    // Ticks are restored by matching paths; a ticked image that is no longer in
                    // the store drops out and is not counted again.
                    if (checked.contains(path)) {
                        thumbnail.isChecked = true;
                        checkedCount++;
                    }
                    thumbnails.add(thumbnail);
                }
            }
        }
		// The adapter redraws from the rebuilt list.
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}



	
}
