/*
 * Shows the homework a teacher has assigned in a pull-to-refresh list, filled first from the local
 * database and then page by page from the server, and plays voice attachments through a bound
 * PlayService. onCreate builds the adapter over the shared homeworkList, binds the service and
 * calls getDataFromLocalDb, which shows cached rows and starts the first request. Pull-down resets
 * pageIndex to 1 so the response replaces the list, pull-up advances it so the response is
 * appended, and failed requests roll the page back. For playback, playVoice chooses between
 * toggling the current clip and switching rows. start records the tapped row's views and prepares
 * the clip, and the listeners installed in onServiceConnected start the clip, drive the one-second
 * progress updates and call stop on completion.
 */
package com.garvitra.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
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
import com.garvitra.service.PlayService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignHomeWorkListActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private DbUtil dbUtil;
    /**
     * 1-based page number sent as "pi". It is moved before each request and moved back when that
     * request fails, so the next pull asks for the same page again.
     */
    private int pageIndex = 1;
    /**
     * Rows per page, sent as "ps".
     */
    private int pageSize = 15;
    private int teacherId = 0;
    private SharedPreferences preferences;
    /**
     * Backing list shared with the adapter. Every change to it is followed by
     * adapter.notifyDataSetChanged.
     */
    private List<HomeWork> homeworkList;
    private PullToRefreshListView listView;
    private AssignHomeWorkListAdapter adapter;

    /**
     * Null until onServiceConnected runs and again after a disconnect.
     */
    private PlayService playService;
    /**
     * Views of the row whose clip is loaded. start sets them and stop and the listeners update
     * them.
     */
    private ImageView playingButton;
    private ProgressBar playingProgressBar;

    private Handler handler;
    /**
     * Path read from the row's plain tag and appended to the server base when the data source is
     * set.
     */
    private String playingURL;
    /**
     * Homework id of the row whose clip is loaded. 0 means no row is selected, which makes start
     * read a fresh row from the tapped view.
     */
    private int NId = 0;
    private TextView timeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_assign_homework_list);
        this.listView = findViewById(R.id.listview);

        this.homeworkList = new ArrayList<>();
        // The 2 here matches the second argument passed to dbUtil.getHomeWorkList in
        // getDataFromLocalDb.
        adapter = new AssignHomeWorkListAdapter(this, homeworkList, 2);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);

        preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Falls back to 0 when no teacher id is stored.
        teacherId = preferences.getInt("teacherid", 0);

        dbUtil = new DbUtil(this);
        handler = new Handler();
        // Binding completes asynchronously. A tap before onServiceConnected reaches
        // playService.reset in start with a null service, and the catch in playVoice reports that
        // error.
        bindService(new Intent(this, PlayService.class), conn, Context.BIND_AUTO_CREATE);
        getDataFromLocalDb();
    }

    /**
     * Posts the stored credentials plus the page number and size. On a "y" status it parses each
     * homework and its attachments, saves them to the database, then replaces or extends the list.
     * Every path ends in onRefreshComplete so the indicator is hidden.
     */
    public void getHomeWorkListFromNet() {
        RequestParams params = new RequestParams();
        params.put("mobile", preferences.getString("user_name", null));
        params.put("access_token", preferences.getString("user_token", null));
        params.put("pi", String.valueOf(pageIndex));
        params.put("ps", String.valueOf(pageSize));

        String url = Constants.getServiceUrl("get_assign_homework_list");
        doPost(url, params, new HttpCallback() {
            @Override
            public void onFailure() {
                pageIndex--;
                showToast("亲，数据塞车了");
                listView.onRefreshComplete();
            }

            @Override
            public void onResponse(String content) {
                try {
                    JSONObject jo = new JSONObject(content);
                    // Any status other than "y" carries a message in "info", which is shown to the
                    // user.
                    if ("y".equals(jo.getString("status"))) {
                        JSONArray array = jo.getJSONArray("homeworks");
                        // An empty array means there are no further rows: the list and pageIndex
                        // are left as they are.
                        if (array.length() != 0) {
                            List<HomeWork> temp = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                HomeWork homework = new HomeWork();
                                homework._Id = obj.getInt("id");
                                homework.Content = obj.getString("content");
                                homework.Receiver = obj.getString("receiver");
                                homework.SendDate = obj.getString("senddate");
                                homework.Subject = obj.getString("subject");
                                // The sender is taken from the stored teacher id, not from the
                                // response.
                                homework.SendUserId = preferences.getInt("teacherid", 0);
                                temp.add(homework);
                                homework.Attachments = new ArrayList<>();
                                JSONArray attachments = obj.getJSONArray("attachments");
                                for (int j = 0; j < attachments.length(); j++) {
                                    JSONObject att = attachments.getJSONObject(j);
                                    Attachment attachment = new Attachment();
                                    attachment.Type = att.getInt("type");
                                    attachment.Duration = att.getDouble("length");
                                    // Each attachment is written to the database as soon as it is
                                    // parsed, tagged with CategoryId 1 and the homework id as NId.
                                    attachment.CategoryId = 1;
                                    attachment.NId = homework._Id;
                                    attachment.Url = att.getString("url");
                                    dbUtil.addAttachment(attachment);
                                    homework.Attachments.add(attachment);
                                }
                            }
                            // The whole page is persisted before it is displayed.
                            dbUtil.updateHomeWork(temp);
                            // Page 1 replaces everything, including rows loaded from the local
                            // cache. Later pages append: 15 rows from page 1 plus 15 from page 2
                            // gives 30.
                            if (pageIndex == 1) {
                                homeworkList.clear();
                                homeworkList.addAll(temp);

                            } else {
                                homeworkList.addAll(temp);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            showToast("没有更多数据了");
                        }
                    } else {
                        pageIndex--;
                        String inf = jo.getString("info");
                        showToast(inf);
                    }
                } catch (Exception ex) {
                    pageIndex--;
                    showToast("亲，数据塞车了" + ex);
                } finally {
                    listView.onRefreshComplete();
                }
            }
        });
    }

    public void getDataFromLocalDb() {
        // Cached homework is shown at once. Because pageIndex is still 1, the network response
        // then replaces it.
        List<HomeWork> list = dbUtil.getHomeWorkList(teacherId, 2);
        if (list != null) {
            homeworkList.addAll(list);
            adapter.notifyDataSetChanged();
        }
        listView.setRefreshing(true);
        getHomeWorkListFromNet();
    }

    /**
     * Tag R.id.v_id holds the row's homework id. The same row while playing stops playback. The
     * same row while idle replays it with the stored views, since NId is non-zero. A different row
     * clears NId and stops the old clip so start reads the new row.
     */
    public void playVoice(View v) {
        try {
            if (v.getTag(R.id.v_id) == null) return;
            // equals compares the tag object with the boxed NId, so a match needs the tag to be an
            // Integer of the same value.
            if (v.getTag(R.id.v_id).equals(NId)) {
                if (playService.isPlaying()) {
                    stop();
                    return;
                }
            } else {
                NId = 0;
                stop();
            }
            start(v);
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
        setTitle(R.string.assigned_homework);
    }

    public void homeworks(View view) {
        Intent intent = new Intent(this, AssignHomeWorkActivity.class);
        startActivity(intent);
    }

    /**
     * Returns to the teacher home screen with the "tab" extra 2 and closes this screen.
     */
    public void back33(View view) {
        startActivity(new Intent(this, TeacherHomeActivity.class)
                .putExtra("tab", 2));
        finish();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Playback is stopped before the list is reloaded from page 1.
        stop();
        pageIndex = 1;
        getHomeWorkListFromNet();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        stop();
        // The next page's rows are appended by the response handler.
        pageIndex++;
        getHomeWorkListFromNet();
    }

    /**
     * Reads the URL path, child views and id from the view only when no row is selected. Otherwise
     * it reuses those of the current row. Pending progress updates are removed before the service
     * is reset and the source reloaded.
     */
    private void start(View view) {
        if (NId == 0) {
            playingURL = view.getTag().toString();
            playingButton = view.findViewById(R.id.btn_play);
            playingProgressBar = view.findViewById(R.id.play_progress);
            timeView = view.findViewById(R.id.play_time);
            NId = Integer.parseInt(view.getTag(R.id.v_id).toString());
        }

        handler.removeCallbacks(playRunnable);
        playService.reset();
        playService.setDataSource("http://app.example" + playingURL);
        // A spinning refresh icon shows while the clip prepares, and onPrepared swaps it for the
        // stop icon.
        playingButton.setImageResource(R.drawable.all_icon_refresh_action);
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        playingButton.startAnimation(rotate);
        playService.prepareAsync();
    }

    /**
     * The null checks let this run before the service connects or before any row has been played.
     * NId is kept, so a later tap on the same row replays it.
     */
    private void stop() {
        handler.removeCallbacks(playRunnable);
        // reset also drops a clip still preparing, which would otherwise start when prepared.
        if (playService != null) {
            playService.reset();
        }
        if (playingButton != null && playingProgressBar != null) {
            playingButton.clearAnimation();
            playingButton.setImageResource(R.drawable.all_phonetics_play);
            playingProgressBar.setProgress(0);
        }
    }

    /**
     * Listeners are attached each time the service connects, and all of them act on the row
     * recorded by start.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            playService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playService = ((PlayService.PlayBinder)service).getService();
            playService.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The progress bar's maximum is the duration in milliseconds and the label
                    // shows whole seconds, so 12500 ms displays as 12''. Progress polling begins
                    // one second later.
                    playingButton.clearAnimation();
                    playingButton.setImageResource(R.drawable.all_phonetics_stop);
                    playService.start();
                    playingProgressBar.setMax(playService.getDuration());
                    String timeStr = String.format("%d''", playService.getDuration() / 1000);
                    timeView.setText(timeStr);
                    handler.postDelayed(playRunnable, 1000);
                }
            });

            playService.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Completion runs the same reset as a manual stop.
                    stop();
                }
            });

            playService.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer player, int percent) {
                    // Once buffering reaches 100% during playback, the spinner is replaced by the
                    // stop icon in case it is still showing.
                    if (percent == 100 && player.isPlaying()) {
                        playingButton.clearAnimation();
                        playingButton.setImageResource(R.drawable.all_phonetics_stop);
                    }
                }
            });
        }
    };

    /**
     * Updates the progress bar with the current position and reposts itself every second until
     * stop, start or onDestroy removes it.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            playingProgressBar.setProgress(playService.getCurrentPosition());
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The runnable is removed before the service is released so it cannot query a released
        // player, and the service is unbound last.
        handler.removeCallbacks(playRunnable);
        if (playService != null) {
            playService.release();
        }
        unbindService(conn);
    }
}
