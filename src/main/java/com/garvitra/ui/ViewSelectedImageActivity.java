/*
 * Shows images whose file paths arrive in the launching Intent as swipeable pages, lets the user
 * delete the current one after a confirmation dialog, and returns the remaining paths as the
 * activity result. onCreate decodes every image up front and builds the pager. onStart finds the
 * navigation bar views, so setTitle can only write once it has run. The selection field links the
 * page listener to onStart, and both back and the hardware Back key send the list back under the
 * key "paths".
 */
package com.garvitra.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldeza.util.ImageUtil;
import com.veldeza.widget.CustomDialog;
import com.veldeza.widget.CustomViewPager;
import com.garvitra.adapter.ViewSelectedImagePagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看选中的图片列表再详图
 *
 */
public class ViewSelectedImageActivity extends Activity {

	// navigationButton左、right按钮
	public ImageButton mBackButton;
	public TextView mTitle;
	public Button mRightButton;
	public View navigationBar;
	public ArrayList<String> imgList;


	/** 页卡内容 */
	private CustomViewPager pager;

	/**
	 * Holds one page view per entry of imgList at the same index; deletions remove from both lists
	 * so the two stay aligned.
	 */
	private List<View> listImgViews;
	private ViewSelectedImagePagerAdapter adapter;
	/**
	 * The current page index, starting from the Intent's "selection" extra and updated by the page
	 * listener so onStart restores the page after a restart.
	 */
	private int selection = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_view_selected_image_list);
		pager = findViewById(R.id.pager);
		imgList = getIntent().getStringArrayListExtra("paths");
		selection = getIntent().getIntExtra("selection", 0);
		listImgViews = new ArrayList<View>();
		// All pages are kept at once, so each image is sampled down to about the screen's shorter
		// side, whichever way it is turned.
		int side = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		// The Intent must carry a "paths" string list, since the loop walks it directly.
		for (String s : imgList) {
			Bitmap bmBitmap = ImageUtil.decodeBitmap((new File(s)).getAbsolutePath(), side, side);
			ImageView img_view = (ImageView) LayoutInflater.from(ViewSelectedImageActivity.this)
					.inflate(R.layout.choose_image, null);
			img_view.setImageBitmap(bmBitmap);
			listImgViews.add(img_view);
		}
		adapter = new ViewSelectedImagePagerAdapter(listImgViews);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int page_no) {
				// The title counts from one, so selecting page 0 of 4 shows "1/4".
				selection = page_no;
				if (imgList != null && imgList.size() > 0) {
					ViewSelectedImageActivity.this.setTitle((page_no + 1) + "/" + imgList.size());
				}
			}

		});
	}

	protected void onStart() {
		super.onStart();
		navigationBar = findViewById(R.id.navigation);
		mBackButton = findViewById(R.id.btn_back);
		mTitle = findViewById(R.id.nav_title);
		mRightButton = findViewById(R.id.nav_btn_right);

		// A selection of 2 with five paths shows "3/5" before the pager is moved to that page.
		setTitle((selection + 1) + "/" + imgList.size());
		pager.setCurrentItem(selection);
		ViewSelectedImageActivity.this.mRightButton.setText("删除");
		mRightButton.setEnabled(true);
	}

	/**
	 * @param strTitle 主标题
	 */
	public void setTitle(String strTitle) {
		// Writes to the navigation bar's title view rather than the window title; a String
		// argument picks this method over Activity.setTitle(CharSequence).
		mTitle.setText(strTitle);
	}

	/**
	 * Sends back the possibly shortened path list, so the caller sees deletions made here.
	 */
	public void back(View v) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("paths", imgList);
		ViewSelectedImageActivity.this.setResult(Activity.RESULT_OK, intent);
		ViewSelectedImageActivity.this.finish();
		overridePendingTransition(R.anim.alpha_in_1, R.anim.alpha_out_1);
	}

	/**
	 * 删除图片
	 */
	public void next(final View v) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage("确定要删除此图片吗？");
		builder.setTitle("删除提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The same index is removed from both lists before the adapter is rebuilt from the
				// shortened view list.
				imgList.remove(pager.getCurrentItem());
				listImgViews.remove(pager.getCurrentItem());
				adapter = new ViewSelectedImagePagerAdapter(listImgViews);
				pager.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// The title is worked out from the item the pager holds after the new adapter is
				// set: with two pages left and item 0 it reads "1/2". Removing the last image
				// forces "0/0" and disables the delete button.
				int p = pager.getCurrentItem() + 1;
				if (imgList.size() == 0) {
					p = 0;
					v.setEnabled(false);
				}
				setTitle(p + "/" + imgList.size());
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		CustomDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns the same result as back(), so leaving by either route keeps the deletions.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("paths", imgList);
			ViewSelectedImageActivity.this.setResult(Activity.RESULT_OK, intent);
			ViewSelectedImageActivity.this.finish();
			overridePendingTransition(R.anim.alpha_in_1, R.anim.alpha_out_1);
		}
		return super.onKeyDown(keyCode, event);
	}

}
