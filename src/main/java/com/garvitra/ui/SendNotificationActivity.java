/*
 * Lets the teacher found in the local database compose a notification and hand it to
 * SendNotificationService as one intent. The notification has receivers, a title, content of up to
 * 180 characters, an optional push-to-talk voice clip, picked images and files whose Uris came
 * with the starting intent. onCreate reads the login from the user_info preferences, wires the
 * editors and calls put_voice for the record and seek handlers. Pickers for receivers, templates,
 * images and student names report back through onActivityResult by request codes 1 to 5. The clip
 * lives in _ESApp/video on external storage, and fileName, startTime and recordState are shared by
 * recording, playback, reset and sending. next checks receivers, title and content, collects the
 * attachments that still exist and can be read, starts the service and closes the screen.
 */
package com.garvitra.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.ImageUtil;
import com.veldeza.util.SoundMeter;
import com.veldeza.widget.SwitchButton;
import com.veldeza.widget.WordWrapView;
import com.garvitra.adapter.ReceivedFileRecyclerAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.ReceivedFile;
import com.garvitra.model.Teacher;
import com.garvitra.service.SendNotificationService;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on NavigationActivity, whose mRightButton, showToast, hasPermission, doPost and next this
 * class uses or overrides.
 */
public class SendNotificationActivity extends NavigationActivity {
    private DbUtil dbUtil;
    private Teacher teacher;
    /**
     * Read from the teacherid preference, 0 when absent, and sent to the service together with the
     * teacher's name.
     */
    private int teacherId = 0;
    /**
     * Receiver selection returned under request code 1; next refuses to send while it is null or
     * empty, and chooseReceiver passes it back out as the value extra.
     */
    private String selectedValue;

    private TextView receiverText;
    private EditText titleEdit;
    private EditText contentEdit;
    private TextView textSts;
    private WordWrapView imageLayout;
    private LayoutInflater inflater;
    /**
     * Image paths added through request 3 or replaced through request 4; notifyImageDataChanged
     * rebuilds the thumbnail row from it and next sends the ones still readable.
     */
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * Built once in onCreate and never null afterwards, even when the intent carries no Uris, so
     * next can loop over it without a check.
     */
    private ArrayList<ReceivedFile> receivedFiles;
    /**
     * One player serves every playback; it is reset after each one so playde can give it a data
     * source again, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * 录音
     */
    private Button btnRecord, resetBtn, addNoticeBtn, saveTemplateBtn;
    /**
     * 回放
     */
    private Button btn_play;

    /**
     * Copied from the editors by next just before sending; doSend reads these fields rather than
     * the editors.
     */
    private String content, title;

    /**
     * A new timer is made for each playback to push the player position into the seek bar; it is
     * cancelled on completion, on stop and in onDestroy.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    private SeekBar seekbar;
    /**
     * Start of the current recording in wall-clock milliseconds and also the stem of its file
     * name; 0 means the current press recorded nothing. playde overwrites it when playback starts.
     */
    private long startTime = 0;
    /**
     * Name of the latest clip as startTime plus .amr; it stays set after reset even though the
     * file itself is deleted.
     */
    private String fileName;
    private SoundMeter mSensor;
    /**
     * Playback toggle read by playde: 1 starts playing and 2 stops. It becomes 2 once playback
     * starts and goes back to 1 after completion, stop or reset.
     */
    private int recordState = 1;
    private Handler handler;
    /**
     * True while the user drags the seek bar, so the timer task does not move the thumb under the
     * finger.
     */
    private boolean isChanging = false;
    SharedPreferences preferences;
    private String userName;
    private String accessToken;

    /**
     * The need_return value sent to the service: "1" when the return switch is on, otherwise "0".
     */
    public String state;
    private String stateString = null;
    private SwitchButton is_return;

    /**
     * Mirrors the is_return switch; next turns it into state.
     */
    private boolean isopen = false;
    /**
     * Overlay shown only while the record button is held; it holds the level image and the hint
     * text.
     */
    private View recordingContainer;
    private ImageView micImage;
    private TextView recordingHint;

    /**
     * Builds the form and restores the login. The recorder, handler and player are created before
     * put_voice runs, because the handlers it installs use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.act_send_notification);

        TextView addStudentName = findViewById(R.id.txtAddStudentName);
        receiverText = findViewById(R.id.school_notif_rec_edit);
        titleEdit = findViewById(R.id.edit_title);
        Date date = new Date();
        // The default title is the current month and day, formatted in the device's default locale
        // and time zone, followed by 通知.
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        String datestr = sdf.format(date);
        titleEdit.setText(String.format("%s 通知", datestr));
        contentEdit = findViewById(R.id.school_notif_content);
        textSts = findViewById(R.id.text_sts);
        // Keeps the content at 180 characters at most and shows how many remain.
        contentEdit.addTextChangedListener(new TextWatcher() {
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
                // The count can go negative for a moment: pasting text that brings the total to
                // 185 shows -5 before the cut below.
                textSts.setText(String.format("还可以输入%d个字", 180 - s.toString().length()));
                if (temp.length() > 180) {
                    // Drops everything past index 180, writes the text back and puts the cursor at
                    // the end. setText runs this watcher again, which then finds 180 characters
                    // and shows 0 remaining.
                    s.delete(180, temp.length());
                    contentEdit.setText(s);
                    contentEdit.setSelection(180);
                }
            }
        });
        // Request 5: the names StudentListActivity returns are appended to the content by
        // onActivityResult.
        addStudentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SendNotificationActivity.this, StudentListActivity.class);
                intent.putExtra("title_type", "chooseStudentName");
                intent.putExtra("type", "1");
                startActivityForResult(intent, 5);
            }
        });
        // user_name is sent as mobile and user_token as access_token with every save and send;
        // both are null when the preferences lack them.
        preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        userName = preferences.getString("user_name", null);
        accessToken = preferences.getString("user_token", null);

        dbUtil = new DbUtil(this);
        teacherId = preferences.getInt("teacherid", 0);
        // next and doSend read teacher.Name from this object when they build the service intent.
        teacher = dbUtil.getLoginedTeacher(teacherId);
        inflater = LayoutInflater.from(this);
        imageLayout = findViewById(R.id.images);
        // At first the row holds only the add-image tile; notifyImageDataChanged later puts
        // thumbnails in front of it.
        addImageButton();


        btnRecord = findViewById(R.id.btn_record);
        mSensor = new SoundMeter();
        handler = new Handler();
        mediaPlayer = new MediaPlayer();
        resetBtn = findViewById(R.id.btn_reset);
        btn_play = findViewById(R.id.btn_play);
        // Reset stays disabled and dimmed until a clip long enough to keep exists.
        resetBtn.setEnabled(false);
        resetBtn.setAlpha(0.6f);

        recordingContainer = findViewById(R.id.recording_container);
        micImage = findViewById(R.id.mic_image);
        recordingHint = findViewById(R.id.recording_hint);

        is_return = findViewById(R.id.is_return);
        // Keeps isopen in step with the switch, so next can turn it into the need_return value.
        is_return.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    stateString = "on";
                    isopen = true;
                    is_return.setChecked(true);
                } else {
                    stateString = "off";
                    isopen = false;
                    is_return.setChecked(false);
                }
            }
        });

        // Each Uri from the starting intent is resolved to a file path through getRealPathFromURI,
        // and only that path is kept in a ReceivedFile.
        ArrayList<Uri> list = getIntent().getParcelableArrayListExtra("receivedFiles");
        receivedFiles = new ArrayList<>();
        // The list view is set up only when at least one Uri arrived; otherwise receivedFiles
        // stays empty and the recycler is left without an adapter.
        if (list != null && !list.isEmpty()) {
            for (Object o : list) {
                if (o instanceof Uri) {
                    ReceivedFile file = new ReceivedFile();
                    file.setFilePath(getRealPathFromURI((Uri) o).getPath());
                    receivedFiles.add(file);
                }
            }
            RecyclerView recyclerView = findViewById(R.id.recycler);
            ReceivedFileRecyclerAdapter adapter = new ReceivedFileRecyclerAdapter(this, receivedFiles);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);
        }

        put_voice();
    }


    /**
     * Puts the voice area in its recording layout, with only the record button visible. Then
     * installs the press-and-hold recording handler and the seek-bar handler.
     */
    private void put_voice() {
        seekbar = findViewById(R.id.seekbar);


        btn_play.setVisibility(View.GONE);
        resetBtn.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);

        // A press starts a recording; a release or cancel stops it and then either discards the
        // clip or keeps it for playback. Returning true keeps the whole gesture on this button.
        btnRecord.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.err.println(event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        System.err.println("action_down");
                        // Returning true still consumes the gesture, so nothing is recorded on
                        // this press, and startTime stays 0 so the release keeps nothing. The
                        // request codes 1 and 2 are the ones onRequestPermissionsResult turns into
                        // a permission name.
                        startTime = 0;
                        if (!hasPermission(Manifest.permission.RECORD_AUDIO, 1))
                            return true;
                        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 2))
                            return true;
                        System.err.println("start");
                        btnRecord.setEnabled(false);
                        btnRecord.setBackgroundResource(R.drawable.center_btn);
                        // Missing external storage only brings up a toast; the recording still
                        // goes ahead.
                        boolean sdCardExist = Environment.getExternalStorageDirectory()
                                .exists();
                        if (!sdCardExist) {
                            showToast("亲，外部存储卡不存在！");
                        }

                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText("松开手指，录音结束");
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);


                        // The button is enabled again before the press ends. The framework calls a
                        // touch listener only on an enabled view, so otherwise the release would
                        // not reach this handler.
                        btnRecord.setEnabled(true);
                        resetBtn.setAlpha(0.6f);
                        // mSensor.start receives only the bare name; playde, reset and next all
                        // look for the clip in this folder.
                        File audioSampleDir = new File(Environment.getExternalStorageDirectory() + "/_ESApp/video/");
                        if (!audioSampleDir.exists()) {
                            audioSampleDir.mkdirs();
                        }
                        // The start time doubles as a unique clip name, so each recording gets its
                        // own file.
                        startTime = System.currentTimeMillis();
                        fileName = startTime + ".amr";
                        mSensor.start(fileName);
                        // Starts the once-a-second tick that updates the elapsed time and level
                        // display; the first tick comes one second after the press.
                        handler.postDelayed(updateRecordTime, 1000);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        System.err.println("action_up");
                        recordingContainer.setVisibility(View.INVISIBLE);
                        try {

                            System.err.println("stop");
                            // Stop runs on every release, including presses that recorded nothing,
                            // so any exception is caught and printed rather than passed on.
                            mSensor.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The tick is removed before the length check, so the button text stops
                        // changing as soon as the finger lifts.
                        handler.removeCallbacks(updateRecordTime);
                        if (startTime == 0) {
                            break;
                        }
                        // One second is taken off the elapsed time before the length check, so a
                        // press must last at least 2000 ms to keep the clip. For example, holding
                        // for 1800 ms gives 800, so the file is deleted, the button reads "录音太短",
                        // and reset runs 2 s later unless a new recording has started. Holding for
                        // 4500 ms gives 3500, and the play controls replace the record button.
                        long timeCount = System.currentTimeMillis() - startTime - 1000;
                        if (timeCount < 1000) {
                            btnRecord.setText("录音太短");
                            // reset deletes whatever file fileName names. Pinning the discarded
                            // name lets the delayed runnable tell whether a newer recording has
                            // since replaced it, so the new clip is not deleted.
                            final String shortName = fileName;
                            File file = new File(Environment.getExternalStorageDirectory() + "/_ESApp/video/" + fileName);
                            if (file.exists()) {
                                file.delete();
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (shortName.equals(fileName)) {
                                        reset(null);
                                    }
                                }
                            }, 2000);
                        } else {
                            btn_play.setVisibility(View.VISIBLE);
                            resetBtn.setVisibility(View.VISIBLE);
                            btnRecord.setVisibility(View.GONE);
                            seekbar.setVisibility(View.VISIBLE);
                            text = showTimeCount(timeCount);
                            resetBtn.setEnabled(true);
                            resetBtn.setAlpha(1f);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        System.err.println("action_move");
                        break;
                    default:
                }

                return true;
            }
        });
        // Only drags by the user move the player; progress set by the timer task arrives with
        // fromUser false and is ignored.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isChanging = false;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isChanging = true;

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    // Progress is in milliseconds, because playde sets the bar's maximum to the
                    // player's duration.
                    mediaPlayer.seekTo(progress);
                }
            }
        });
    }

    /**
     * Play-button handler that toggles on recordState. In state 1 it plays the clip named by
     * fileName and starts progress polling. In state 2 it stops playback and gives the controls
     * back after 2 s; after a natural end they return after 1 s.
     */
    public void playde(View v) {
        btn_play.setBackgroundResource(R.drawable.ico_on);
        resetBtn.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.GONE);
        seekbar.setVisibility(View.VISIBLE);
        // Disabled first; the state-1 path enables it at once so a second tap can stop playback,
        // while the state-2 path leaves it off until its delayed runnable runs.
        btn_play.setEnabled(false);
        if (recordState == 1) {
            try {
                btn_play.setEnabled(true);
                startTime = System.currentTimeMillis();
                File file = new File(Environment.getExternalStorageDirectory() + "/_ESApp/video/" + fileName);
                if (file.exists() == false) {
                    return;
                }
                // setDataSource needs the player in its idle state; every earlier playback ends
                // with reset, which puts it back there.
                mediaPlayer.setDataSource(file.getAbsolutePath());
                // Reset is locked during playback, so the clip being played cannot be deleted.
                resetBtn.setEnabled(false);
                resetBtn.setAlpha(0.6f);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // reset returns the player to idle for the next playde; the polling timer
                        // and the play-time tick stop with it.
                        mediaPlayer.reset();
                        mTimer.cancel();
                        handler.removeCallbacks(updatePlayTime);
                        // State goes back to 1, and the play icon and reset come back one second
                        // after playback ends.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recordState = 1;
                                btn_play.setEnabled(true);
                                btn_play.setBackgroundResource(R.drawable.ico_off);
                                resetBtn.setAlpha(1f);
                                resetBtn.setEnabled(true);
                            }
                        }, 1000);

                    }
                });
                mediaPlayer.prepare();
                // The bar's range is the clip length in milliseconds, which matches the positions
                // the timer task reports.
                seekbar.setMax(mediaPlayer.getDuration());
                mTimer = new Timer();
                // Runs on the timer's own thread every 10 ms and skips while the user drags; a
                // failed position read sets the bar to 0.
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (isChanging == true) {
                            return;
                        }
                        int position=0;
                        try {
                            position = mediaPlayer.getCurrentPosition();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        seekbar.setProgress(position);

                    }
                };
                mTimer.schedule(mTimerTask, 0, 10);
                mediaPlayer.start();
                handler.postDelayed(updatePlayTime, 1000);
                // Set last, so a failure anywhere above leaves state 1 and the catch block gives
                // the buttons back.
                recordState = 2;
            } catch (Exception e) {
                e.printStackTrace();
                btn_play.setEnabled(true);
                resetBtn.setAlpha(1f);
                resetBtn.setEnabled(true);
            }
        } else if (recordState == 2) {
            // Stop and then reset return the player to idle, so the next play can set its source
            // again.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mTimer.cancel();
            handler.removeCallbacks(updatePlayTime);
            Toast.makeText(getApplicationContext(), "已停止", Toast.LENGTH_SHORT).show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordState = 1;
                    btn_play.setEnabled(true);
                    resetBtn.setAlpha(1f);
                    resetBtn.setEnabled(true);
                }
            }, 2000);

        }
    }

    // 更新话筒状态
    private void updateDisplay(double signalEMA) {
        // The amplitude is cut to an int and picks a mic frame. Values 0 to 13 each have a case,
        // with 1 and 2 sharing frame 02 and 12 and 13 both showing frame 13. Anything else,
        // negatives included, shows frame 14. For example 5.8 becomes 5 and shows frame 05.
        int dB = (int) signalEMA;
        switch (dB) {
            case 0:
                micImage.setImageResource(R.drawable.record_animate_01);
                break;
            case 1:
                micImage.setImageResource(R.drawable.record_animate_02);
                break;
            case 2:
                micImage.setImageResource(R.drawable.record_animate_02);
                break;
            case 3:
                micImage.setImageResource(R.drawable.record_animate_03);
                break;
            case 4:
                micImage.setImageResource(R.drawable.record_animate_04);
                break;
            case 5:
                micImage.setImageResource(R.drawable.record_animate_05);
                break;
            case 6:
                micImage.setImageResource(R.drawable.record_animate_06);
                break;
            case 7:
                micImage.setImageResource(R.drawable.record_animate_07);
                break;
            case 8:
                micImage.setImageResource(R.drawable.record_animate_08);
                break;
            case 9:
                micImage.setImageResource(R.drawable.record_animate_09);
                break;
            case 10:
                micImage.setImageResource(R.drawable.record_animate_10);
                break;
            case 11:
                micImage.setImageResource(R.drawable.record_animate_11);
                break;
            case 12:
                micImage.setImageResource(R.drawable.record_animate_13);
                break;
            case 13:
                micImage.setImageResource(R.drawable.record_animate_13);
                break;
            default:
                micImage.setImageResource(R.drawable.record_animate_14);
                break;
        }
    }

    /**
     * Deletes the current clip and returns the voice area to its recording layout; it also runs 2
     * s after a too-short recording. fileName is kept, so next then finds no file and sends no
     * voice.
     */
    public void reset(View v) {
        File file = new File(Environment.getExternalStorageDirectory() + "/_ESApp/video/" + fileName);
        if (file.exists()) {
            file.delete();
        }
        recordState = 1;
        btnRecord.setText(R.string.button_pushtotalk);

        resetBtn.setEnabled(false);
        btn_play.setVisibility(View.GONE);
        resetBtn.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);
        btnRecord.setBackgroundResource(R.drawable.center_btn);
        resetBtn.setAlpha(0.6f);
        btnRecord.setEnabled(true);
    }

    /**
     * While the button is held, this shows the time since startTime on the button and the level
     * from mSensor, then reposts itself every second until the release removes it. For example,
     * the third tick shows about 00:00:03.
     */
    Runnable updateRecordTime = new Runnable() {
        public void run() {
            long timeCount = (System.currentTimeMillis() - startTime);
            btnRecord.setText(showTimeCount(timeCount));

            double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            handler.postDelayed(this, 1000);
        }
    };

    String text = "";

    /**
     * Formats milliseconds as HH:MM:SS by putting a 0 before each part and keeping its last two
     * digits. For example 3,725,000 ms gives 1 h, 2 min and 5 s, so 01:02:05. Times of 360,000,000
     * ms (100 hours) or more return 00:00:00.
     */
    public String showTimeCount(long time) {
        if (time >= 360000000) {
            return "00:00:00";
        }
        String hour = "0" + time / 3600000;
        hour = hour.substring(hour.length() - 2, hour.length());
        String min = "0" + time % 3600000 / 60000;
        min = min.substring(min.length() - 2, min.length());
        String sec = "0" + time % 60000 / 1000;
        sec = sec.substring(sec.length() - 2, sec.length());
        return hour + ":" + min + ":" + sec;
    }

    /**
     * Reposts itself every second from the start of playback; playde's stop branch and
     * onCompletion remove it.
     */
    Runnable updatePlayTime = new Runnable() {
        public void run() {
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Appends the add-image tile at the end of the row. A tap first asks for storage read
     * permission under code 2, then opens ChooseImageActivity under request 3.
     */
    private void addImageButton() {

        View itemView = inflater.inflate(R.layout.act_msg_image_item, null);
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 2))
                    return;
                Intent intent = new Intent(SendNotificationActivity.this, ChooseImageActivity.class);
                startActivityForResult(intent, 3);
            }
        });
        imageLayout.addView(itemView);

    }

    /**
     * Only denials are handled: code 1 or 2 brings a toast that names the recording or storage
     * permission, and other codes are ignored. A grant does nothing, so the user has to press
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            System.err.println("***permission denied.");
            String permissionName = null;
            switch (requestCode) {
                case 1:
                    permissionName = "录音";
                    break;
                case 2:
                    permissionName = "读写手机存储";
                    break;
            }
            if (permissionName != null) {
                showToast("应用需要" + permissionName + "权限，请在系统设置中开启权限");
            }
        }
    }

    /**
     * Makes the navigation bar's right button visible and labels it as the send button each time
     * the screen starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        mRightButton.setVisibility(View.VISIBLE);
        setTitle(R.string.school_send_notification_title);
        mRightButton.setText(R.string.school_send);
    }

    /**
     * Cancelling the timer stops the progress polling before the player is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mTimer!=null)
            mTimer.cancel();
        mediaPlayer.release();
        // The database helper opened in onCreate is closed here.
        dbUtil.close();
    }

    /**
     * Opens SendNotificationListActivity and finishes this screen.
     */
    public void back4(View v) {
        startActivity(new Intent(this, SendNotificationListActivity.class));
        if (mediaPlayer.isPlaying() == false) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        finish();
    }

    /**
     * Request 1, passing the current selection as value and 1,2,3,5 as the type extra.
     */
    public void chooseReceiver(View v) {
        startActivityForResult(new Intent(this, StudentListActivity.class).putExtra("value", selectedValue).putExtra("type", "1,2,3,5"), 1);
    }

    /**
     * Dispatches on the request code the pickers were started with: 1 receivers, 2 template text,
     * 3 added images, 4 edited image list, 5 student names. Results other than RESULT_OK are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // An empty value leaves the earlier receivers in place; otherwise the shown text
                // and the value are updated together.
                if (!data.getStringExtra("value").isEmpty()) {
                    receiverText.setText(data.getStringExtra("text"));
                    selectedValue = data.getStringExtra("value");
                }
            } else if (requestCode == 2) {//本地模板
                contentEdit.setText(data.getStringExtra("content"));
            } else if (requestCode == 3) {//选择图片
                // One picked image arrives as the data Uri, and only its path part is kept;
                // several arrive as the urls list. Either way they are appended to paths.
                Uri uri = data.getData();
                if (uri != null) {
                    paths.add(uri.getPath());
                } else {
                    ArrayList<String> urls = data.getStringArrayListExtra("urls");
                    if (urls != null) {
                        paths.addAll(urls);
                    }
                }
                notifyImageDataChanged();
            } else if (requestCode == 4) {//预览或删除图片
                // The viewer returns the whole remaining list, so it replaces paths instead of
                // being merged into it.
                paths.clear();
                paths.addAll(data.getStringArrayListExtra("paths"));
                notifyImageDataChanged();
            } else if (requestCode == 5) {//选择学生，插入通讯簿
                String names = data.getStringExtra("names");
                // Names are appended at the end of the content, where the 180-character watcher
                // still applies.
                if (contentEdit != null && names != null)
                    contentEdit.append(names);
            }
        }
    }

    /**
     * Rebuilds the image row from paths: one thumbnail per path, decoded through ImageUtil with
     * 100 and 100, each opening the viewer at its own index. The add tile is then appended again.
     */
    private void notifyImageDataChanged() {

        imageLayout.removeAllViews();
        for (int index = 0; index < paths.size(); index++) {
            View itemView = inflater.inflate(R.layout.act_msg_image_item, null);
            ImageView image = itemView.findViewById(R.id.image1);
            image.setBackgroundColor(0x0fffffff);
            image.setImageBitmap(ImageUtil.decodeBitmap(paths.get(index), 100, 100));
            image.setOnClickListener(new ImageClickListener(index));
            imageLayout.addView(itemView);
        }
        addImageButton();
    }

    /**
     * Remembers its thumbnail's index and opens ViewSelectedImageActivity on the full list at that
     * index under request 4.
     */
    private class ImageClickListener implements View.OnClickListener {
        private int position;

        ImageClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SendNotificationActivity.this, ViewSelectedImageActivity.class);
            intent.putStringArrayListExtra("paths", paths);
            intent.putExtra("selection", position);
            SendNotificationActivity.this.startActivityForResult(intent, 4);
            // overridePendingTransition must come right after startActivityForResult to apply the
            // fade to this transition.
            SendNotificationActivity.this.overridePendingTransition(R.anim.alpha_in_1, R.anim.alpha_out_1);
        }
    }

    /**
     * Request 2: the chosen template's content replaces the whole content field.
     */
    public void chooseTemplate(View v) {
        startActivityForResult(new Intent(this, ChooseTemplateActivity.class).putExtra("categoryId", "1"), 2);
    }

    /**
     * Posts the content as a template with category 6 and locks the button until callback answers;
     * empty content only brings up a toast.
     */
    public void saveTemplate(View v) {
        String content = contentEdit.getText().toString();
        if(content.isEmpty()) {
            showToast("请填写内容");
            return;
        }
        else {
            // The pressed view is kept so callback can restore its label and enable it again.
            saveTemplateBtn = (Button) v;
            saveTemplateBtn.setText("正在存储...");
            saveTemplateBtn.setEnabled(false);
            RequestParams params = new RequestParams();
            params.put("mobile", userName);
            params.put("access_token", accessToken);
            params.put("content", content);
            params.put("category_id", "6");

            doPost(Constants.getServiceUrl("save_template"), params, callback);
        }
    }

    /**
     * Answers saveTemplate's request: status y means saved, otherwise the info field is shown. A
     * failed request or a reply that cannot be parsed shows a generic error, and both paths give
     * the button back.
     */
    HttpCallback callback = new HttpCallback() {
        @Override
        public void onFailure() {
            showToast("亲，数据塞车了");
            saveTemplateBtn.setEnabled(true);
            saveTemplateBtn.setText("存储为模板");
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject object = new JSONObject(response);
                String status = object.getString("status");
                if("y".equals(status)) {
                    showToast("模板保存成功");
                } else {
                    String info = object.getString("info");
                    showToast(info);
                }
            } catch (JSONException e) {
                showToast("亲，数据塞车了");
            } finally {
                saveTemplateBtn.setEnabled(true);
                saveTemplateBtn.setText("存储为模板");
            }
        }
    };

    /**
     * Sends as the navigation bar's button does.
     */
    public void send(View v) {
        next(v);
    }

    /**
     * Checks receivers, title and content in that order and stops at the first empty one with a
     * toast. Then it locks the pressed button, collects the voice clip, images and received files,
     * and starts SendNotificationService with them. finish follows at once, so the upload runs in
     * the service.
     */
    @Override
    public void next(View v) {
        try {

            if (selectedValue == null || selectedValue.isEmpty()) {

                showToast("请选择接收人");
                return;
            }
            title = titleEdit.getText().toString();
            if (title.isEmpty()) {
                showToast("请填写标题");
                return;
            }
            content = contentEdit.getText().toString();
            if (content.isEmpty()) {
                showToast("请填写内容");
                return;
            }
            if (isopen == true) {
                state = "1";
            } else {
                state = "0";
            }
            addNoticeBtn = (Button) v;
            addNoticeBtn.setText("发布中...");
            addNoticeBtn.setEnabled(false);
            List<File> images = new ArrayList<>();
            List<File> files = new ArrayList<>();

            File video = null;
            // The clip goes along only if fileName is set and its file still exists; after reset
            // or a too-short recording the file is gone and video stays null.
            if (fileName != null && !fileName.isEmpty()) {
                File file = new File(Environment.getExternalStorageDirectory() + "/_ESApp/video/" + fileName);
                if (file.exists() && file.isFile() && file.canRead()) {
                    video = file;
                }
            }
            // Paths that no longer point to a readable plain file are dropped without a message.
            for (int i = 0; i < paths.size(); i++) {
                File file = new File(paths.get(i));
                if (file.exists() && file.isFile() && file.canRead()) {
                    images.add(file);
                }
            }
            // Received files only need to exist and be readable; unlike images, they are not
            // checked to be plain files.
            for (int i = 0; i < receivedFiles.size(); i++) {
                ReceivedFile rf = receivedFiles.get(i);
                File file = new File(rf.getFilePath());
                if (file.exists() && file.canRead()) {
                    files.add(file);
                }
            }

            Intent intent = new Intent(this, SendNotificationService.class);
            intent.setAction("com.garvitra.service.action.SEND_NOTIFICATION");
            // Every key is SEND_NOTIFICATION_ plus a field name, so renaming one here changes what
            // the service receives.
            intent.putExtra("SEND_NOTIFICATION_" + "receivers", selectedValue);
            intent.putExtra("SEND_NOTIFICATION_" + "mobile", userName);
            intent.putExtra("SEND_NOTIFICATION_" + "access_token", accessToken);
            intent.putExtra("SEND_NOTIFICATION_" + "title", title);
            intent.putExtra("SEND_NOTIFICATION_" + "content", content);
            intent.putExtra("SEND_NOTIFICATION_" + "need_return", state);
            intent.putExtra("SEND_NOTIFICATION_" + "receivernames", receiverText.getText().toString());
            intent.putExtra("SEND_NOTIFICATION_" + "video", video);
            // The lists are ArrayLists, which are Serializable, so each one travels as a single
            // extra.
            intent.putExtra("SEND_NOTIFICATION_" + "image", (Serializable) images);
            intent.putExtra("SEND_NOTIFICATION_" + "file", (Serializable) files);
            intent.putExtra("SEND_NOTIFICATION_" + "teacherId", teacherId);
            intent.putExtra("SEND_NOTIFICATION_" + "teacherName", teacher.Name);
            startService(intent);

            finish();
        } catch (Exception e) {
            e.printStackTrace();
            showToast("发布失败");
            if(addNoticeBtn!=null){
                addNoticeBtn.setText("发布");
                addNoticeBtn.setEnabled(true);
            }
        }
    }

    /**
     * 分割数组，每个子数组大小为subSize
     */
    private String[][] splitArr(String[] string, int subSize) {
        // Collects each finished group as an array, in input order.
        List<String[]> subArrList = new ArrayList<String[]>();
        List<String> subArr = null;
        int count = 0;
        // Walks one step past the end so the last partial group is flushed. Five strings with
        // subSize 2 give [a,b], [c,d], [e]; an exact multiple adds no empty group, and an empty
        // input gives no groups.
        for (int i = 0; i <= string.length; i++) {

            if (i == string.length - 1) {
                System.err.println();
            }
            // A full group resets count, and a count of 0 then closes the previous group and opens
            // a new one.
            if (count == subSize) {
                count = 0;
            }
            if (count == 0) {

                if (subArr != null) {
                    subArrList.add(subArr.toArray(new String[subArr.size()]));
                }
                if (i == string.length) {
                    break;
                }
                subArr = new ArrayList<>(subSize);
            }

            if (i == string.length) {
                subArrList.add(subArr.toArray(new String[subArr.size()]));
                break;
            }
            subArr.add(string[i]);
            count++;
        }
        return subArrList.toArray(new String[subArrList.size()][]);
    }

    /**
     * Starts the same service request as next, using the given receivers and attachments plus the
     * title, content and state fields that next fills in, so those fields must be set before it
     * runs.
     */
    private void doSend(String selectedValue, Serializable images, Serializable files, File video) {
        System.err.println(System.currentTimeMillis());
        Intent intent = new Intent(this, SendNotificationService.class);
        intent.setAction("com.garvitra.service.action.SEND_NOTIFICATION");
        intent.putExtra("SEND_NOTIFICATION_" + "receivers", selectedValue);
        intent.putExtra("SEND_NOTIFICATION_" + "mobile", userName);
        intent.putExtra("SEND_NOTIFICATION_" + "access_token", accessToken);
        intent.putExtra("SEND_NOTIFICATION_" + "title", title);
        intent.putExtra("SEND_NOTIFICATION_" + "content", content);
        intent.putExtra("SEND_NOTIFICATION_" + "need_return", state);
        intent.putExtra("SEND_NOTIFICATION_" + "receivernames", receiverText.getText().toString());
        intent.putExtra("SEND_NOTIFICATION_" + "video", video);
        intent.putExtra("SEND_NOTIFICATION_" + "image", images);
        intent.putExtra("SEND_NOTIFICATION_" + "file", files);
        intent.putExtra("SEND_NOTIFICATION_" + "teacherId", teacherId);
        intent.putExtra("SEND_NOTIFICATION_" + "teacherName", teacher.Name);
        startService(intent);
    }

}
