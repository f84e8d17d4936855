/*
 * Shows a swipeable full-screen gallery of class photo posts fetched from the server. It lets the
 * user delete their own post and, when the stored role is not "1", toggle a post's visibility.
 * onCreate reads the login identity from the "user_info" preferences and posts a
 * "get_photoshow_all" request. The response callback fills imageList, which the pager adapter
 * reads by index. The field position tracks the shown page and is shared by the page listener, the
 * delete and visibility handlers, and back(), which opens KakaxiuReplyActivity for the current
 * image and finishes this screen.
 */
package com.garvitra.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.ImageUtil;
import com.veldeza.widget.photo.HackyViewPager;
import com.veldeza.widget.photo.PhotoView;
import com.garvitra.data.Constants;
import com.garvitra.model.KImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KakaxiuPreviewActivity extends BaseActivity {

	private ViewPager mViewPager;
	private ImagePagerAdapter adapter;
	private ArrayList<KImage> imageList = new ArrayList<KImage>();
	/**
	 * Index of the shown image in imageList. It starts at the entry matching showId, is updated on
	 * each page change, and is read by every action handler.
	 */
	private int position = 0;

	private SharedPreferences preferences;
	private String mobile, access_token;

	private TextView titleView;
	private TextView dateView;
	private TextView userView;
	private TextView raiseView;

	private Button btnDelete;
	private Button btnPingBi;

	/**
	 * Post id passed by the caller. The response loop picks the starting page by matching it, and
	 * setIsShow falls back to it while imageList is empty.
	 */
	private int showId;

	private String photoType;

	private String userId, roleId;

	private String classId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_kakaxiu_preview);

		preferences = getSharedPreferences("user_info", MODE_PRIVATE);

		mViewPager = (HackyViewPager) findViewById(R.id.mImageViewPager);
		titleView = findViewById(R.id.title);
		dateView = findViewById(R.id.date);
		userView = findViewById(R.id.user_name);
		raiseView = findViewById(R.id.raise_count);

		adapter = new ImagePagerAdapter(this);
		mViewPager.setAdapter(adapter);

		// Refreshes the caption fields and both buttons for the newly selected page, then records
		// the page index in the activity's position field.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				KImage image = imageList.get(position);
				if (image != null) {
					titleView.setText(image.Title);
					dateView.setText(image.SendDate);
					userView.setText(image.Sender);
					raiseView.setText(image.RaiseCount + "");

					if (image.IsShow == 1) {
						btnPingBi.setText("屏蔽");
					} else {
						btnPingBi.setText("取消屏蔽");
					}

					// Delete is offered only when the logged-in userId string equals the sender id
					// as text, e.g. userId "42" and SenderUserId 42 make it visible.
					if (userId.equals(String.valueOf(image.SenderUserId))) {
						btnDelete.setVisibility(View.VISIBLE);
					} else {
						btnDelete.setVisibility(View.GONE);
					}
				}
				KakaxiuPreviewActivity.this.position = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});

		// These buttons are looked up after the listener is registered, which works because the
		// listener only runs on page changes after onCreate returns.
		btnDelete = findViewById(R.id.btn_delete);
		btnPingBi = findViewById(R.id.btn_pingbi);

		classId = getIntent().getStringExtra("classid");

		// Integer.parseInt throws NumberFormatException when the "id" extra is missing or not
		// numeric.
		showId = Integer.parseInt(getIntent().getStringExtra("id"));

		mobile = preferences.getString("user_name", null);
		access_token = preferences.getString("user_token", null);

		photoType = getIntent().getStringExtra("phototype");

		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);

		roleId = preferences.getString("user_role", null);
		params.put("type", roleId);
		// Role "1" reads a long studentId; any other role reads an int teacherid and also gets the
		// visibility button. Both default to 0.
		if ("1".equals(roleId)) {
			// 学生
			userId = String.valueOf(preferences.getLong("studentId", 0));
		} else {
			// 教师
			userId = String.valueOf(preferences.getInt("teacherid", 0));

			btnPingBi.setVisibility(View.VISIBLE);
		}
		params.put("userid", userId);

		params.put("classid", classId);
		params.put("phototype", photoType);
		doPost(Constants.getServiceUrl("get_photoshow_all"), params, callback);
	}

	/**
	 * On status "y", each "photoshow" entry becomes a KImage appended to imageList. position ends
	 * at the index of the last entry whose id equals showId, or keeps its old value if none match.
	 * Malformed JSON or a missing key lands in the catch and shows a failure toast.
	 */
	HttpCallback callback = new HttpCallback() {

		@Override
		public void onResponse(String body) {
			try {
				JSONObject object = new JSONObject(body);
				if (object.getString("status").equals("y")) {
					JSONArray array = object.getJSONArray("photoshow");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						KImage image = new KImage();
						image.Id = json.getInt("id");
						if (image.Id == showId) {
							position = i;
						}

						image.Title = json.getString("content");
						image.Url = json.getString("url");
						image.SendDate = json.getString("senddate");
						image.Sender = json.getString("sender");
						image.SenderUserId = json.getInt("senduserid");
						image.RaiseCount = json.getInt("raisecount");
						image.IsShow = json.getInt("isshow");
						imageList.add(image);
					}
					adapter.notifyDataSetChanged();
					mViewPager.setCurrentItem(position, false);
					// When the target is page 0 the pager's current item does not change, so
					// onPageSelected cannot be relied on and the captions and buttons are filled
					// here instead.
					if (position == 0) {
						KImage image = imageList.get(0);
						if (image != null) {
							titleView.setText(image.Title);
							dateView.setText(image.SendDate);
							userView.setText(image.Sender);
							raiseView.setText(image.RaiseCount + "");

							if (image.IsShow == 1) {
								btnPingBi.setText("屏蔽");
							} else {
								btnPingBi.setText("取消屏蔽");
							}

							if (userId.equals(String.valueOf(image.SenderUserId))) {
								btnDelete.setVisibility(View.VISIBLE);
							} else {
								btnDelete.setVisibility(View.GONE);
							}
						}
					}
				} else {
					showToast(object.getString("info"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("进入预览模式失败");
			}
		}

		@Override
		public void onFailure() {
			showToast("进入预览模式失败");
		}
	};

	/**
	 * Creates one PhotoView per page and loads that image's URL into it. instantiateItem returns
	 * the view itself, so isViewFromObject matches pages by identity and destroyItem removes that
	 * same view.
	 */
	class ImagePagerAdapter extends PagerAdapter {
		private Context mContext;
		private DisplayImageOptions displayImageoptions = null;

		public ImagePagerAdapter(Context context) {
			// The same loading drawable serves as stub, empty-URI and failure image, and loaded
			// images are cached both in memory and on disc.
			displayImageoptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.loading)
					.showImageForEmptyUri(R.drawable.loading).showImageOnFail(R.drawable.loading).cacheInMemory(true)
					.cacheOnDisc(true).build();
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// The server's url field is a path that is appended to a fixed host.
			String url = "http://app.example" + imageList.get(position).Url;
			PhotoView photoView = new PhotoView(container.getContext());
			ImageUtil.displayImage(mContext, url, photoView, displayImageoptions);

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Disables the button until the server answers, so repeated taps cannot send duplicate
	 * deletes. It is re-enabled in finally or in onFailure.
	 */
	public void deleteShow(View view) {
		btnDelete.setEnabled(false);

		RequestParams params = new RequestParams();
		params.put("userid", userId);
		params.put("type", roleId);
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		params.put("photoshowid", String.valueOf(imageList.get(position).Id));

		doPost(Constants.getServiceUrl("delete_photoshow"), params, new HttpCallback() {

			@Override
			public void onResponse(String body) {
				try {
					JSONObject object = new JSONObject(body);
					if (object.getString("status").equals("y")) {
						showToast("删除成功");

						imageList.remove(position);
						// Setting the adapter again makes the pager rebuild its pages from the
						// shortened list. The default getItemPosition reports POSITION_UNCHANGED,
						// so notifyDataSetChanged alone would keep the removed page's view.
						mViewPager.setAdapter(adapter);

						// Steps back when the last item was removed: with 3 images at index 2, the
						// list shrinks to 2 and position becomes 1. Deleting a sole image leaves
						// position 0 and an empty list.
						if (position == imageList.size() && position > 0) {
							position = position - 1;
						}
						mViewPager.setCurrentItem(position, true);

						// Once the last image is gone there is nothing left to show or delete.
						KImage image = imageList.isEmpty() ? null : imageList.get(position);
						if (image != null) {
							titleView.setText(image.Title);
							dateView.setText(image.SendDate);
							userView.setText(image.Sender);
							raiseView.setText(image.RaiseCount + "");

							if (userId.equals(String.valueOf(image.SenderUserId))) {
								btnDelete.setVisibility(View.VISIBLE);
							} else {
								btnDelete.setVisibility(View.GONE);
							}
						} else {
							btnDelete.setVisibility(View.GONE);
						}
					} else {
						showToast(object.getString("info"));
					}
				} catch (Exception e) {
					showToast("操作失败");
				} finally {
					btnDelete.setEnabled(true);
				}
			}

			@Override
			public void onFailure() {
				showToast("操作失败");
				btnDelete.setEnabled(true);
			}

		});
	}

	/**
	 * The server replies with the new isshow value. It is stored on the shown KImage and mirrored
	 * in the button label, where 1 gives "屏蔽" and anything else gives "取消屏蔽".
	 */
	public void setIsShow(View view) {
		btnPingBi.setEnabled(false);

		RequestParams params = new RequestParams();
		params.put("userid", userId);
		params.put("type", roleId);
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		// act on the image currently shown, not only the one the preview was opened with
		params.put("photoshowid", String.valueOf(imageList.isEmpty() ? showId : imageList.get(position).Id));

		doPost(Constants.getServiceUrl("update_photoshow_isshow"), params, new HttpCallback() {

			@Override
			public void onResponse(String body) {
				try {
					JSONObject object = new JSONObject(body);
					if (object.getString("status").equals("y")) {
						int isShow = object.getInt("isshow");
						imageList.get(position).IsShow = isShow;
						if (isShow == 1) {
							btnPingBi.setText("屏蔽");
						} else {
							btnPingBi.setText("取消屏蔽");
						}
					} else {
						showToast(object.getString("info"));
					}
				} catch (Exception e) {
					showToast("操作失败");
				} finally {
					btnPingBi.setEnabled(true);
				}
			}

			@Override
			public void onFailure() {
				showToast("操作失败");
				btnPingBi.setEnabled(true);
			}

		});
	}

	/**
	 * Passes the shown image's id to the detail screen, or an empty string when no images were
	 * loaded, along with the class id and photo type.
	 */
	public void back(View view) {
		String id = "";
		if (imageList != null && !imageList.isEmpty()) {
			id = String.valueOf(imageList.get(position).Id);
		}
		startActivity(new Intent(this, KakaxiuReplyActivity.class).putExtra("id", id).putExtra("classid", classId)
				.putExtra("phototype", photoType));
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		back(null);
	}
}
