/*
 * Holds at most one MediaRecorder at a time. start creates and runs it, while stop or a failed
 * start releases it and sets the field back to null. getAmplitude reads the recorder while it
 * exists and returns 0 otherwise.
 */
package com.veldeza.util;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.IOException;

/**
 * 录音（AMR）并读取音量
 */

public class SoundMeter {
    private MediaRecorder mRecorder = null;

    /**
     * 录到 外部存储/_ESApp/video/fileName；调用者已建好该目录
     */
    public void start(String fileName) {
        // A second start while recording is ignored, so the first recording and its file continue.
        if (mRecorder != null) {
            return;
        }
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(Environment.getExternalStorageDirectory() + "/_ESApp/video/" + fileName);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            // Releasing and clearing the recorder here makes getAmplitude return 0 and lets a
            // later start try again.
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } finally {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /**
     * 当前音量，约 0 到 12
     */
    public double getAmplitude() {
        if (mRecorder != null) {
            // getMaxAmplitude peaks at 32767, so the result tops out near 12.1. It reports the
            // peak since the previous call.
            return mRecorder.getMaxAmplitude() / 2700.0;
        }
        return 0;
    }
}
