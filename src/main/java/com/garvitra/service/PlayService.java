/*
 * Bound service that owns one MediaPlayer and forwards calls to it, so a client bound through
 * PlayBinder can play audio. The listener setters store each listener as well as applying it,
 * which lets reset rebuild the player after release and reattach them. MediaPlayer's state order
 * applies: reset, setDataSource, prepareAsync, then start once prepared. Apart from reset,
 * isPlaying and release, every method needs a live player, so after release reset must run first.
 */
package com.garvitra.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * 播放作业语音。绑定后通过 PlayBinder 拿到服务，调用方式与 MediaPlayer 相同；
 * 监听器在 onServiceConnected 里设置一次，release 之后再 reset 会建一个新播放器并装回监听器。
 */
public class PlayService extends Service {

    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    /**
     * One binder for the service's life; getService returns the instance itself, so only clients
     * in the same process can use it.
     */
    private final PlayBinder binder = new PlayBinder();

    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created at once so the setters work as soon as a client binds.
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
        mediaPlayer.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
        mediaPlayer.setOnCompletionListener(listener);
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
        mediaPlayer.setOnBufferingUpdateListener(listener);
    }

    public void reset() {
        // After release the field is null; a new player is built and given the stored listeners,
        // then reset like a reused one.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        }
        // Puts the player back to idle, the only state in which setDataSource is allowed.
        mediaPlayer.reset();
    }

    /**
     * 设置播放地址。读取失败时抛出非受检异常，由调用方的 catch 提示播放错误。
     */
    public void setDataSource(String url) {
        try {
            mediaPlayer.setDataSource(url);
        } catch (IOException e) {
            // The IOException is wrapped so callers need no checked catch; the unchecked
            // exceptions setDataSource throws pass through as they are.
            throw new RuntimeException(e);
        }
    }

    public void prepareAsync() {
        // Returns at once; start is valid only after the prepared listener fires.
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void stop() {
        mediaPlayer.stop();
    }

    public boolean isPlaying() {
        // 已释放时不算在播放
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        // Valid only once the player is prepared.
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void release() {
        if (mediaPlayer != null) {
            // Nulled after release, so a second release does nothing and reset knows to build a
            // new player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Frees the player when the system destroys the service.
        release();
        super.onDestroy();
    }
}
