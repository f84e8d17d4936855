/*
 * Builds a homework assignment and hands it to AssignHomeworkService. The teacher picks receivers,
 * a subject and text of up to 180 characters, and can add images, a push-to-talk voice clip and
 * files shared in through the launching intent. Pickers are started with request codes 1 to 5, and
 * onActivityResult writes their results into selectedValue, paths or the content box. The voice
 * controls share fileName, startTime and recordState: the record button writes a clip named after
 * its start time under _ESApp/video, playde plays it back with a Timer driving the seek bar, and
 * reset deletes it. next checks the input, keeps only files that exist and can be read, starts the
 * service and closes the screen.
 */
package com.garvitra.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veldeza.util.FileUtils;
import com.veldeza.util.ImageUtil;
import com.veldeza.util.SoundMeter;
import com.veldeza.widget.PopupLayout;
import com.veldeza.widget.WordWrapView;
import com.garvitra.adapter.ReceivedFileRecyclerAdapter;
import com.garvitra.data.DbUtil;
import com.garvitra.model.ReceivedFile;
import com.garvitra.model.Teacher;
import com.garvitra.service.AssignHomeworkService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AssignHomeWorkActivity extends NavigationActivity {

    private RadioGroup subjectGrp;
    /**
     * Set from the label of the checked radio button only when next runs, then sent as the subject
     * extra.
     */
    private String subject;
    private TextView receiverText;
    private EditText contentEdit;
    private WordWrapView imageLayout;
    private LayoutInflater inflater;
    private PopupLayout photoDialog;
    /**
     * Read from the user_info preferences with a null default, and forwarded to the service as the
     * access_token extra.
     */
    private String accessToken;
    private String userName;
    private String content;
    private TextView textSts;
    private DbUtil dbUtil;
    SharedPreferences preferences;
    private Teacher teacher;
    /**
     * Falls back to 0 when the preference is missing; used both for the database lookup of teacher
     * and as the teacherId extra.
     */
    private int teacherId=0;
    /**
     * Stays null until the picker with request code 1 returns a non-empty value; next will not
     * send while it is null or empty.
     */
    private String selectedValue;//选择的student id
    /**
     * Image paths in thumbnail order. An index here is the position given to ImageClickListener,
     * and request code 4 replaces the whole list.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private Button addHomeworkBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pans the window instead of resizing it, so the focused box stays visible above the soft
        // keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.act_assign_homework);
        receiverText = findViewById(R.id.school_notif_rec_edit);
        subjectGrp = findViewById(R.id.school_rg_subject);
        // Preselects the first subject so one is normally checked, though next still handles the
        // unchecked id -1.
        subjectGrp.check(R.id.rb1);

        //content
        contentEdit = findViewById(R.id.school_notif_content);
        textSts = findViewById(R.id.text_sts);
        // Enforces the 180 character limit and keeps the remaining-count label current after every
        // edit, including pasted text and names appended from the picker.
        contentEdit.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count is 180 minus the current length, so 175 characters show 5 left; pasted
                // text can make it negative until the trim below runs.
                textSts.setText(String.format("还可以输入%d个字", Integer.valueOf(180 - s.toString().length())));
                // temp holds the text from onTextChanged. With 200 characters, positions 180 to
                // 200 are deleted, and setText re-enters this watcher with the shortened text, so
                // the label ends at 0 and the cursor moves to the end.
                if (temp.length() > 180) {
                    s.delete(180, temp.length());
                    contentEdit.setText(s);
                    contentEdit.setSelection(180);
                }
            }
        });

        photoDialog = findViewById(R.id.more_photo);

        // Supplies the user name, token and teacher id that next forwards to the service.
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        userName = preferences.getString("user_name", null);
        accessToken = preferences.getString("user_token", null);
        dbUtil = new DbUtil(AssignHomeWorkActivity.this);
        teacherId= preferences.getInt("teacherid",0);
        // The teacher row supplies the Name that next sends along with teacherId.
        teacher=dbUtil.getLoginedTeacher(teacherId);

        inflater = LayoutInflater.from(this);
        imageLayout = findViewById(R.id.images);
        // The strip starts with only the add tile; notifyImageDataChanged rebuilds it once images
        // are chosen.
        addImageButton();

        //***************************Voice Initialization*****************************************
        btnRecord = findViewById(R.id.btn_record);
        mSensor = new SoundMeter();
        handler = new Handler();
        mediaPlayer = new MediaPlayer();
        resetBtn = findViewById(R.id.btn_reset);
        btn_play = findViewById(R.id.btn_play);
        // Reset stays disabled and dimmed until a clip long enough to keep has been recorded.
        resetBtn.setEnabled(false);
        resetBtn.setAlpha(0.6f);

        recordingContainer = findViewById(R.id.recording_container);
        micImage = findViewById(R.id.mic_image);
        recordingHint = findViewById(R.id.recording_hint);

        put_voice();

        //choose receiver
        TextView txtAdd = findViewById(R.id.txtAddStudentName);
        txtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AssignHomeWorkActivity.this, StudentListActivity.class);
                intent.putExtra("title_type","chooseStudentName");
                intent.putExtra("type", "1");
                // Request code 5: onActivityResult appends the returned names to the content text,
                // not to the receivers.
                startActivityForResult(intent, 5);
            }
        });

        // Only Uri entries are kept, and each is copied into the cache to give a path. The list is
        // created even when nothing was received, so next can loop over it safely.
        ArrayList<Parcelable> receivedUris = getIntent().getParcelableArrayListExtra("receivedFiles");
        receivedFiles = new ArrayList<>();
        if (receivedUris != null && !receivedUris.isEmpty()) {
            for (Parcelable parcelable : receivedUris) {
                if (parcelable instanceof Uri) {
                    ReceivedFile receivedFile = new ReceivedFile();
                    receivedFile.setFilePath(getRealPathFromURI((Uri) parcelable).getPath());

                    receivedFiles.add(receivedFile);
                }
            }
            // The list view is set up only when something was received; otherwise receivedFiles
            // stays empty.
            RecyclerView recyclerView = findViewById(R.id.recycler);
            ReceivedFileRecyclerAdapter adapter = new ReceivedFileRecyclerAdapter(this, receivedFiles);
            LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);
        }
    }

    //**********************************Voice Recording********************************************//
    private Button btnRecord;
    private Button resetBtn;
    private Button btn_play;
    private View recordingContainer;
    private ImageView micImage;
    private TextView recordingHint;
    private String fileName;
    private Handler handler;
    private SoundMeter mSensor;
    /**
     * Shared by the record handler and updateRecordTime. 0 marks a press that never started
     * recording; playde also overwrites it when playback starts.
     */
    private long startTime = 0;
    private MediaPlayer mediaPlayer;
    /**
     * 1 means no playback is running and 2 means a clip is playing; playde switches between them,
     * and reset forces 1.
     */
    private int recordState = 1;
    private SeekBar seekbar;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * True while the user drags the seek bar, so the timer task stops pushing positions that would
     * pull the thumb back.
     */
    private boolean isChanging = false;
    /**
     * Never null after onCreate, even when the launching intent carried no files, because next
     * iterates it.
     */
    private ArrayList<ReceivedFile> receivedFiles;
    //****************************Voice Recording Hand Event******************************************//
    private void put_voice() {
        // Starts in record mode with only the record button visible. Press and hold records, and
        // release either discards a short clip or switches to play and reset mode.
        seekbar = findViewById(R.id.seekbar);
        btn_play.setVisibility(View.GONE);
        resetBtn.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);
        // Returning true for every event consumes the press; without consuming ACTION_DOWN the
        // view would not receive the later ACTION_UP.
        btnRecord.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stays 0 when the press breaks out below, so ACTION_UP keeps nothing.
                        startTime = 0;
                        // Request codes 1 and 2 are the ones onRequestPermissionsResult turns into
                        // a message naming the missing permission.
                        if (!hasPermission(Manifest.permission.RECORD_AUDIO, 1)) {
                            break;
                        }

                        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 2)) {
                            break;
                        }

                        btnRecord.setEnabled(false);
                        btnRecord.setBackgroundResource(R.drawable.center_btn);
                        // A missing storage directory only shows a toast; recording still goes
                        // ahead.
                        if(!Environment.getExternalStorageDirectory().exists())
                        {
                            showToast("亲，外部存储卡不存在！");
                        }
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText("松开手指，录音结束");
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);

                        btnRecord.setEnabled(true);
                        resetBtn.setAlpha(0.6f);
                        // reset, playde and next all look for the clip in this same folder by
                        // fileName.
                        File f = new File(Environment.getExternalStorageDirectory() + "/_ESApp/video/");
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                        startTime = System.currentTimeMillis();
                        String time = startTime + "";
                        // Each press gets a new name from its start time, which lets the delayed
                        // check for a short clip tell whether another recording has begun since.
                        fileName = time + ".amr";
                        mSensor.start(fileName);
                        // The first tick comes one second in, and updateRecordTime then reposts
                        // itself every second.
                        handler.postDelayed(updateRecordTime, 1000);
                        break;

                    case MotionEvent.ACTION_UP:
                        recordingContainer.setVisibility(View.INVISIBLE);
                        // Wrapped so that a failing stop still lets the ticks be removed and the
                        // press be evaluated.
                        try {
                            mSensor.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The ticks are removed before the startTime check, so no press leaves
                        // them running.
                        handler.removeCallbacks(updateRecordTime);
                        if (startTime == 0) {
                            break;
                        }
                        // One second is subtracted from the held time, so a press must last at
                        // least 2000 ms. Held 1800 ms gives 800 and the clip is discarded; held
                        // 3500 ms gives 2500 and it is kept.
                        long intervalTime = (System.currentTimeMillis() - startTime) - 1000;
                        if (intervalTime < 1000) {
                            btnRecord.setText("录音太短");
                            // The short clip is deleted right away. reset is delayed 2 s so the
                            // "too short" text stays visible, and is skipped once a new recording
                            // has started.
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
                            }, 2 * 1000);
                            break;
                        }
                        // Switches to playback mode: play, reset and the seek bar replace the
                        // record button.
                        btn_play.setVisibility(View.VISIBLE);
                        resetBtn.setVisibility(View.VISIBLE);
                        btnRecord.setVisibility(View.GONE);
                        seekbar.setVisibility(View.VISIBLE);
                        // The kept duration as hh:mm:ss, e.g. 2500 ms becomes 00:00:02.
                        text = showTimeCount(intervalTime);
                        resetBtn.setEnabled(true);
                        resetBtn.setAlpha(1f);
                        break;
                }
                return true;
            }
        });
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
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user seek; the timer's own setProgress calls arrive with
                    // fromUser false, so they cause no seek.
                    mediaPlayer.seekTo(progress);
                }
            }
        });
    }

    /**
     * Play button handler that toggles on recordState: in state 1 it starts playing the recorded
     * clip, in state 2 it stops playback. Both paths leave the buttons locked until playback ends
     * or a 2 s pause passes.
     */
    public void playde(View mButton) {
        btn_play.setBackgroundResource(R.drawable.ico_on);  //设置背影图片
        btn_play.setVisibility(View.VISIBLE);
        resetBtn.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.GONE);
        seekbar.setVisibility(View.VISIBLE);
        // In state 1 the button is enabled again at once, while in state 2 it stays disabled until
        // the delayed runnable below.
        btn_play.setEnabled(false);
        if (recordState == 1) {
            try {
                btn_play.setEnabled(true);
                startTime = System.currentTimeMillis();
                File file = new File(Environment.getExternalStorageDirectory() + "/_ESApp/video/" + fileName);
                // With no clip on disk this returns with recordState still 1, so nothing plays and
                // a later tap tries again.
                if (file.exists() == false) {
                    return;
                }
                // setDataSource needs a player in its idle state, which is why both the completion
                // listener and the stop branch call reset before the next play.
                mediaPlayer.setDataSource(file.getAbsolutePath());

                resetBtn.setEnabled(false);//播放的时候不能点擦除
                resetBtn.setAlpha(0.6f);

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.reset();
                        mTimer.cancel();
                        handler.removeCallbacks(updatePlayTime);
                        // The 2 s delay keeps play and reset locked briefly before recordState
                        // goes back to 1.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                recordState = 1;
                                btn_play.setEnabled(true);
                                btn_play.setBackgroundResource(R.drawable.ico_off);  //设置背影图片
                                resetBtn.setAlpha(1f);
                                resetBtn.setEnabled(true);
                            }
                        }, 2 * 1000);
                    }
                });
                // The duration is only known once prepare has finished, and it becomes the seek
                // bar maximum in milliseconds, so progress equals playback position.
                mediaPlayer.prepare();

                seekbar.setMax(mediaPlayer.getDuration());
                mTimer = new Timer();
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (isChanging == true) {
                            return;
                        }
                        // Runs on the Timer thread, not the main thread.
                        seekbar.setProgress(mediaPlayer.getCurrentPosition());
                    }
                };
                // Runs every 10 ms on the Timer's own thread. It only pauses while isChanging is
                // set. The end of playback, a stop and onDestroy cancel the timer.
                mTimer.schedule(mTimerTask, 0, 10);

                mediaPlayer.start();
                handler.postDelayed(updatePlayTime, 1000);
                recordState = 2;
            } catch (Exception e) {
                e.printStackTrace();
                btn_play.setEnabled(true);
                resetBtn.setAlpha(1f);
                resetBtn.setEnabled(true);
            }
        } else if (recordState == 2) {
            // Stops playback early and brings the player back to idle for the next play,
            // cancelling the timer and the play ticks.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mTimer.cancel();
            handler.removeCallbacks(updatePlayTime);
            Toast.makeText(getApplicationContext(), "已停止", Toast.LENGTH_SHORT).show();

            handler.postDelayed(new Runnable() {
                public void run() {
                    recordState = 1;
                    btn_play.setEnabled(true);
                    resetBtn.setAlpha(1f);
                    resetBtn.setEnabled(true);//擦除键可用
                }
            }, 2 * 1000);
        }
    }

    /**
     * Holds the formatted duration of the last clip kept by the record button.
     */
    String text = "";
//=========== Thread
    Runnable updateRecordTime = new Runnable() {
        public void run() {
            long intervalTime = System.currentTimeMillis() - startTime;
            btnRecord.setText(showTimeCount(intervalTime));

        double ratio = mSensor.getAmplitude();
        updateDisplay(ratio);

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Only reposts itself every second; playde starts it with playback and removes it when
     * playback stops or completes.
     */
    Runnable updatePlayTime = new Runnable() {
        public void run() {
            handler.postDelayed(this, 1000);
        }
    };
//=========== UI Refresh
    private void updateDisplay(double signalEMA)
    {
        // The amplitude is truncated to an int, so 4.7 picks record_animate_04. Levels 1 and 2
        // share one image, as do 12 and 13, and negative values or 14 and above use
        // record_animate_14.
        switch((int)signalEMA)
        {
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
     * Called from the reset button, or with null from the delayed short-clip check. It deletes the
     * clip and returns to record mode, but keeps fileName, so next later finds no file and sends
     * no audio.
     */
    public void reset(View mButton) {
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
        btnRecord.setBackgroundResource(R.drawable.center_btn);  //设置背影图片
        resetBtn.setAlpha(0.6f);
        btnRecord.setEnabled(true);//录音键可用

    }

    public String showTimeCount(long time) {
        // 360000000 ms is 100 hours, the first value whose hour count no longer fits in two
        // digits; such durations show as 00:00:00.
        if (time >= 360000000) {
            return "00:00:00";
        }
        // Example: 3725000 ms gives hour 1, then 125000 ms left gives minute 2, then 5000 ms gives
        // second 5, so the result is 01:02:05.
        long hour = time / (60 * 60 * 1000);
        String strhour = ("0" + hour);
        // Prefixing "0" and keeping the last two characters pads to two digits: 5 becomes "05" and
        // 12 becomes "12".
        strhour = strhour.substring(strhour.length() - 2, strhour.length());

        time = time - hour * (60 * 60 * 1000);
        long minute = time / (60 * 1000);
        String strminute = ("0" + minute);
        strminute = strminute.substring(strminute.length() - 2, strminute.length());

        time = time - minute * (60 * 1000);
        long second = time / 1000;
        String strsecond = ("0" + second);
        strsecond = strsecond.substring(strsecond.length() - 2, strsecond.length());
        return strhour + ":" + strminute + ":" + strsecond;
    }

    //***************************************************************************//
    private void addImageButton() {
        // Adds the tile that opens the image chooser; notifyImageDataChanged adds it again last
        // after each rebuild.
        View view = inflater.inflate(R.layout.act_msg_image_item, null);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Code 2 is the storage request, matching the storage message in
                // onRequestPermissionsResult.
                if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 2)) {
                    return;
                }

                // Request code 3: the chosen image paths are appended to paths in
                // onActivityResult.
                final Intent intent = new Intent(AssignHomeWorkActivity.this,
                        ChooseImageActivity.class);
                startActivityForResult(intent, 3);
            }
        });
        imageLayout.addView(view);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, and request codes other than 1 and 2 get no
        // toast.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            System.err.println("***permission denied.");
            String msg = null;
            switch (requestCode) {
                case 1:
                    msg = "录音";
                    break;
                case 2:
                    msg = "读写手机存储";
                    break;
            }

            if (msg != null) {
                showToast("应用需要" + msg + "权限，请在系统设置中开启权限");
            }
        }
    }

    /**
     * Request code 1 opens the receiver picker; the current selectedValue is passed along with the
     * request.
     */
    public void chooseReceiver(View view) {
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("value", selectedValue);
        intent.putExtra("type", "1,3");
        intent.putExtra("showSelectTeacher", false);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {//choose student
                // An empty value leaves the earlier receiver names and ids untouched.
                if (!data.getStringExtra("value").isEmpty()) {
                    receiverText.setText(data.getStringExtra("text"));
                    selectedValue = data.getStringExtra("value");
                }
            } else if (requestCode == 2) {//choose template
                contentEdit.setText(data.getStringExtra("content"));
            } else if (requestCode == 3) {//选择图片
                // A single pick arrives as the data Uri and multiple picks as the urls list; both
                // are appended to any images already chosen.
                Uri uri = data.getData();
                if (uri != null) {//select one picture from cell phone.
                    paths.add(uri.getPath());
                } else {//select multiple pictures.
                    ArrayList<String> list = data.getStringArrayListExtra("urls");
                    if (list != null) {
                        paths.addAll(list);
                    }
                }

                notifyImageDataChanged();
            } else if (requestCode == 4) {
                // The viewer returns the complete list, which replaces paths rather than adding to
                // it.
                paths.clear();
                paths.addAll(data.getStringArrayListExtra("paths"));
                notifyImageDataChanged();
            } else if (requestCode == 5) { //add student name in notes content.
                String names = data.getStringExtra("names");
                if (contentEdit != null && names != null) {
                    // Appending goes through the content watcher, so names past 180 characters are
                    // trimmed off.
                    contentEdit.append(names);
                }
            }
        }
    }

    /**
     * Rebuilds the whole strip from paths so thumbnails match its order, then puts the add tile
     * back at the end.
     */
    private void notifyImageDataChanged() {
        imageLayout.removeAllViews();

        for (int i = 0; i < paths.size(); i++) {
            View convertView = inflater.inflate(
                    R.layout.act_msg_image_item, null);
            ImageView image1 = convertView
                    .findViewById(R.id.image1);
            image1.setBackgroundColor(268435455);
            // Each thumbnail is decoded at a requested size of 100 by 100, and its listener keeps
            // its index i.
            image1.setImageBitmap(ImageUtil.decodeBitmap(paths.get(i), 100, 100));
            image1.setOnClickListener(new ImageClickListener(i));
            imageLayout.addView(convertView);
        }

        addImageButton();
    }

    /**
     * Opens the image viewer at the tapped thumbnail's index; the viewer's result comes back as
     * request code 4.
     */
    private class ImageClickListener implements View.OnClickListener {

        private int position;

        ImageClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AssignHomeWorkActivity.this, ViewSelectedImageActivity.class);
            // Passes the full list together with the index, so the viewer can show every image
            // starting at the tapped one.
            intent.putStringArrayListExtra("paths", paths);
            intent.putExtra("selection", position);
            startActivityForResult(intent, 4);
            overridePendingTransition(R.anim.alpha_in_1, R.anim.alpha_out_1);
        }
    }

    /**
     * Checks receivers, subject and content, in that order, stopping at the first missing one with
     * a toast. It then gathers the files that can be read and passes everything to
     * AssignHomeworkService; the upload happens in the service after this screen has closed.
     */
    @Override
    public void next(View view) {
        try {
            if (selectedValue == null || selectedValue.isEmpty()) {
                showToast("请选择接收人");
                return;
            }

            int id = subjectGrp.getCheckedRadioButtonId();
            if (id == -1) {
                showToast("请选择科目");
                return;
            }
            subject = ((RadioButton) subjectGrp.findViewById(id)).getText().toString();
            content = contentEdit.getText().toString();
            if (content.isEmpty()) {
                showToast("请填写内容");
                return;
            }

            // The clicked view is taken as the send button and locked with a busy label so it
            // cannot be pressed twice.
            addHomeworkBtn = (Button) view;
            addHomeworkBtn.setText("发布中...");
            addHomeworkBtn.setEnabled(false);

            //---------------音频文件------------------------------
            File videoFile = null;
            // The voice clip is sent only when fileName is set and the file is still on disk and
            // readable; after reset or with no recording it is null.
            if (fileName != null && !fileName.isEmpty()) {
                videoFile = new File(Environment.getExternalStorageDirectory() + "/_ESApp/video/" + fileName);
                if(!videoFile.exists() || !videoFile.isFile() || !videoFile.canRead()) {
                    videoFile = null;
                }
            }

            //--------------图片文件-------------------------------
            List<File> imageFiles = new ArrayList<>();
            // Paths that no longer point to a readable file are dropped silently.
            for (int i = 0; i < paths.size(); i++) {
                File file = new File(paths.get(i));
                if (file.exists() && file.isFile() && file.canRead()) {
                    imageFiles.add(file);
                }
            }

            //----------received files------------------------------
            List<File> files = new ArrayList<>();
            // Received files need only to exist and be readable; unlike images they are not
            // checked with isFile.
            for (int i = 0; i < receivedFiles.size(); i++) {
                ReceivedFile receivedFile = receivedFiles.get(i);
                File file = new File(receivedFile.getFilePath());
                if (file.exists() && file.canRead()) {
                    files.add(file);
                }
            }

            Intent intent = new Intent(this, AssignHomeworkService.class);
            intent.putExtra("subject", subject);
            intent.putExtra("receivers", selectedValue);
            intent.putExtra("mobile", userName);
            intent.putExtra("access_token", accessToken);
            intent.putExtra("content", content);
            intent.putExtra("receivernames",receiverText.getText().toString());
            // The lists are built as ArrayList, which is Serializable, so the casts hold at
            // runtime.
            intent.putExtra("files", (Serializable) files);
            intent.putExtra("image", (Serializable) imageFiles);
            intent.putExtra("video", videoFile);

            // The service reads the action set on the intent along with the extras.
            intent.setAction("com.garvitra.service.action.ASSIGN_HOMEWORK");
            intent.putExtra("teacherName",teacher.Name);
            intent.putExtra("teacherId",teacherId);
           startService(intent);
            // The screen closes as soon as the service has been started; the send outcome is not
            // reported back here.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            showToast("发布失败");
            if (addHomeworkBtn != null) {
                addHomeworkBtn.setText("发布");
                addHomeworkBtn.setEnabled(true);
            }
        }
    }

    //-------------------template-----------
    public void chooseTemplate(View view) {
        // Category 2 selects the template list; the chosen text replaces the content through
        // request code 2.
        Intent intent = new Intent(this, ChooseTemplateActivity.class).putExtra("categoryId", "2");
        startActivityForResult(intent, 2);
    }

    //---------the methods of select img--------------
    public void Selecting_LocalPhoto(View v) {
        // Opens the system picker for openable JPEG images with request code 0, then closes the
        // photo popup.
        Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);

        intent2.addCategory(Intent.CATEGORY_OPENABLE);
        intent2.setType("image/jpeg");
        startActivityForResult(intent2, 0);
        photoDialog.cancel();
    }

    public void Taking_Photo(View v) {
        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its picture to a new time-named file in the photo folder from
        // FileUtils.
        intent1.putExtra(MediaStore.EXTRA_OUTPUT,
                getUri(FileUtils.GetPhotoPath() + System.currentTimeMillis() + ".jpg"));
        // Not 1, which is the receivers' picker.
        startActivityForResult(intent1, 6);
        photoDialog.cancel();
    }

    /**
     * Shows the navigation bar's right button and labels it as send, alongside the screen title.
     */
    @Override
    public void onStart() {
        super.onStart();
        mRightButton.setVisibility(View.VISIBLE);
        setTitle(R.string.school_assign_homework);
        mRightButton.setText(R.string.school_send);
    }

    /**
     * Stops the progress timer, frees the media player and closes the database helper opened in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
        mediaPlayer.release();
        dbUtil.close();
    }
}
