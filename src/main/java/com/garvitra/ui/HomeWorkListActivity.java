/*
 * Lists homework for the stored student, showing cached rows from the local database first and
 * then paging fresh data from the server with pull-to-refresh. Each server page is written back to
 * the database; page 1 replaces the list and also updates the homework notification entry. Voice
 * attachments play through a bound PlayService. playVoice picks or toggles the row, start()
 * prepares playback asynchronously, the prepared listener starts it and schedules playRunnable to
 * update progress every second, and stop() cancels that runnable and resets the row's controls.
 */
package com.garvitra.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.AssignHomeWorkListAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Attachment;
import com.garvitra.model.HomeWork;
import com.garvitra.model.NotificationItem;
import com.garvitra.service.PlayService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeWorkListActivity extends NavigationActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private PlayService playService;
	private ProgressBar playingProgressBar;
	private ImageView playingButton;
	private String playingURL;

	/**
	 * playService stays null until binding completes, so playback methods must not run before
	 * onServiceConnected.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			playService = ((PlayService.PlayBinder) service).getService();
			playService.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Fires after prepareAsync in start(); it swaps the spinning loading icon for
					// the stop icon and then begins playback.
					playingButton.clearAnimation();
					playingButton.setImageResource(R.drawable.all_phonetics_stop);
					playService.start();
					playingProgressBar.setMax(playService.getDuration());
					// Duration is in milliseconds and shown in whole seconds, e.g. 12500 ms shows
					// as "12''".
					timeView.setText(playService.getDuration() / 1000 + "''");
					handler.postDelayed(playRunnable, 1000);
				}
			});
			playService.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					HomeWorkListActivity.this.stop();
				}
			});
			playService.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// Once buffering reaches 100% while playing, the loading animation is cleared
					// in case it is still running.
					if (percent == 100 && mp.isPlaying()) {
						playingButton.clearAnimation();
						playingButton.setImageResource(R.drawable.all_phonetics_stop);
					}
				}
			});
		}
	};
	/**
	 * Reschedules itself every second until stop() or start() removes it from the handler.
	 */
	private Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
			playingProgressBar.setProgress(playService.getCurrentPosition());
			handler.postDelayed(this, 1000);
		}
	};
	
	private PullToRefreshListView listView;
	private AssignHomeWorkListAdapter adapter;
	private DbUtil dbUtil;
	private List<HomeWork> homeworkList;
	/**
	 * Page numbers start at 1; pull-down resets this to 1 and pull-up increments it before the
	 * request.
	 */
	private int pageIndex = 1;
	private int loadedPageIndex = 0;// 已从服务器加载到的页，请求失败或空页时退回到这里
	private int pageSize = 15;
	private int userId;
	private SharedPreferences preferences;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_homework_list);
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		// Without a stored user name, the activity relaunches the app's launch screen and closes
		// before binding the service, so handler stays null.
		if (!preferences.contains("user_name")) {
			Intent intent = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		userId = (int) preferences.getLong("studentId", 0);
		listView = findViewById(R.id.listview);
		homeworkList = new ArrayList<HomeWork>();
		adapter = new AssignHomeWorkListAdapter(this, homeworkList,
				1);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		dbUtil = new DbUtil(this);
		Intent intent = getIntent();
		int id = intent.getIntExtra("_id", 0);
		// Resets the unread count of the notification item whose id came in the "_id" extra.
		dbUtil.updateNotificationItemCount(id, 0);
		handler = new Handler();
		// BIND_AUTO_CREATE starts PlayService if needed; conn fills playService once it is
		// connected.
		bindService(new Intent(this, PlayService.class), conn,
				BIND_AUTO_CREATE);
		// Shows cached rows at once and then starts the first network page.
		getDataFromLocalDb();
	}

	public void getHomeWorkListFromNet() {
		String mobile = preferences.getString("user_name", null);
		String token = preferences.getString("user_token", null);
		String url = Constants.getServiceUrl("get_homework_list");
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", token);
		// pi and ps are the page index and page size, so page 2 with size 15 asks for items 16 to
		// 30.
		params.put("pi", String.valueOf(pageIndex));
		params.put("ps", String.valueOf(pageSize));
		params.put("userid", String.valueOf(userId));
		HttpCallback callback = new HttpCallback() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String status = jsonObject.getString("status");
					if ("y".equals(status)) {
						JSONArray hwArray = jsonObject
								.getJSONArray("homeworks");
						// An empty page means nothing more to load; pageIndex rolls back so the
						// next pull-up asks for the same page again.
						if (hwArray.length() == 0) {
							showToast("没有更多数据了");
							pageIndex = loadedPageIndex;
							return;
						}
						List<HomeWork> hwList = new ArrayList<HomeWork>();
						for (int i = 0; i < hwArray.length(); i++) {
							JSONObject item = hwArray.getJSONObject(i);
							HomeWork hw = new HomeWork();
							hw._Id = item.getInt("id");
							hw.Content = item.getString("content");
							hw.Receiver = item.getString("receiver");
							// The response carries no receiver id, so each row is tagged with the
							// current student so it can be read back from the local database.
							hw.ReceiverUserId = userId;
							hw.SendDate = item.getString("senddate");
							hw.Subject = item.getString("subject");
							hw.SendUserId = item.getInt("senduserid");
							hw.Sender = item.getString("sender");
							hwList.add(hw);
							hw.Attachments = new ArrayList<Attachment>();
							JSONArray attaArray = item
									.getJSONArray("attachments");
							for (int j = 0; j < attaArray.length(); j++) {
								JSONObject att = attaArray.getJSONObject(j);
								Attachment a = new Attachment();
								a.Type = att.getInt("type");
								a.Duration = att.getDouble("length");
								// Every attachment is tied to its homework through NId and saved
								// with category 1.
								a.CategoryId = 1;
								a.NId = hw._Id;
								a.Url = att.getString("url");
								hw.Attachments.add(a);
								dbUtil.addAttachment(a);
							}
						}
						// The whole page is stored locally before it is displayed, so the next
						// launch can show it from getDataFromLocalDb.
						dbUtil.updateHomeWork(hwList);
						// Page 1 replaces the cached rows, and its first item, which is treated as
						// the latest, updates the homework notification summary with a count of 0.
						if (pageIndex == 1) {
							homeworkList.clear();
							if (hwList.size() > 0) {
								HomeWork hw = hwList.get(0);
								NotificationItem ni = new NotificationItem();
								ni.UserId = (int) preferences.getLong(
										"studentId", 0);
								ni.RoleId = 1;
								ni.Content = hw.Content;
								ni.LastSendDate = hw.SendDate;
								ni.MsgType = 1;
								ni.Title = "家庭作业";
								ni.Type = 3;
								ni.ContactUserId = 0;
								ni.ContactRoleId = 0;
								ni.Count = 0;
								dbUtil.updateNotification(ni);
							}
							homeworkList.addAll(hwList);
						} else {
							homeworkList.addAll(hwList);
						}
						adapter.notifyDataSetChanged();
						// Recorded only after a page is fully parsed and shown, which gives the
						// rollback point used on failure.
						loadedPageIndex = pageIndex;
					} else {
						String msg = jsonObject.getString("info");
						showToast(msg);
						pageIndex = loadedPageIndex;
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("亲，数据塞车了" + e);
					pageIndex = loadedPageIndex;
				}finally {
					// Runs on every outcome, including the empty-page return, so the
					// pull-to-refresh spinner always stops.
					listView.onRefreshComplete();
				}
			}

			@Override
			public void onFailure() {
				showToast("亲，数据塞车了");
				listView.onRefreshComplete();
				pageIndex = loadedPageIndex;
			}
		};
		doPost(url, params, callback);
	}

	public void getDataFromLocalDb() {
		List<HomeWork> homeWorkList = dbUtil.getHomeWorkList(
				(int) preferences.getLong("studentId", 0),
				1);
		if (homeWorkList != null) {
			homeworkList.addAll(homeWorkList);
			adapter.notifyDataSetChanged();
		}
		// Shows the refresh indicator while the network request runs.
		listView.setRefreshing();
		getHomeWorkListFromNet();
	}
	
	private int NId = 0;
	private TextView timeView;
    public void playVoice(View view){
    	try {
			// Rows without a v_id tag carry no playable attachment.
			if(view.getTag(R.id.v_id)==null){
				return;
			}
			// NId is boxed to Integer here, so this matches only when the tag is an Integer with
			// the same value.
			if (view.getTag(R.id.v_id).equals(NId)){
				// Tapping the row that is playing acts as a stop toggle; if it is not playing, the
				// same row is started again below.
				if(playService.isPlaying()){//播放中
					ViewGroup vg = (ViewGroup) view.getParent();
					vg.setTag(R.id.play_progress, "no");//不播放
					stop();//停止
					return;
				}
			}else{
				// Switching rows clears NId so start() reads the new row's URL and views from the
				// tapped view.
				NId = 0;
				ViewGroup vg = (ViewGroup) view.getParent();
				vg.setTag(R.id.play_progress, "no");//不播放
				stop();//停止
			}
			// Reached for a new row, or for the current row when it is not playing.
			start(view);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("播放错误!");
			playingProgressBar.setProgress(0);
			playingButton.clearAnimation();
			playingButton.setImageResource(R.drawable.all_phonetics_play);
		}
    }

	@Override
	public void onStart() {
		super.onStart();
		setTitle(R.string.school_homework);
		setNavigationBackground(R.color.nor_blue);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		pageIndex = 1;
		getHomeWorkListFromNet();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		pageIndex++;
		getHomeWorkListFromNet();
	}
	
	private void start(View view){
		// When NId is still set, the previous URL and views are reused, so replaying the same row
		// reuses its views.
		if(NId==0){
			playingURL = view.getTag().toString();
			playingButton = view.findViewById(R.id.btn_play);
			playingProgressBar = view
					.findViewById(R.id.play_progress);
			timeView = view.findViewById(R.id.play_time);
			// The v_id tag is parsed as an int, so a non-numeric tag throws and is caught in
			// playVoice.
			NId = Integer.parseInt(view.getTag(R.id.v_id).toString());
		}
		((ViewGroup) view.getParent()).setTag(R.id.play_progress,
				"yes");
		// Cancels any progress updates from the previous track before the player is reset.
		handler.removeCallbacks(playRunnable);
		playService.reset();
		// The row's untagged tag holds a path that is appended to a fixed host.
		playService.setDataSource("http://esapp.example" + playingURL);
		playingButton.setImageResource(R.drawable.all_icon_refresh_action);
		Animation rotate = AnimationUtils.loadAnimation(HomeWorkListActivity.this, R.anim.anim_rotate);
		playingButton.startAnimation(rotate);
		// Preparation runs asynchronously; playback starts only in the prepared listener.
		playService.prepareAsync();
	}

	private void stop() {
		handler.removeCallbacks(playRunnable);
		// Checks for null because stop() can run from onPause before the service has connected.
		if (playService != null && playService.isPlaying()) {
			playService.stop();
		}
		// Both views are null until the first start(), so the reset is skipped before any
		// playback.
		if(playingButton!=null&&playingProgressBar!=null){
			playingButton.clearAnimation();
			playingButton.setImageResource(R.drawable.all_phonetics_play);
			playingProgressBar.setProgress(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback whenever the screen leaves the foreground.
		stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player before unbinding the service.
		if(playService!=null)
			playService.release();
		if(handler!=null)// 未登录时onCreate在绑定服务之前就已结束
			unbindService(conn);
	}
}
