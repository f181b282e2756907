/*
 * Start-screen dialog that plays a bundled MP4 from the app's assets on a SurfaceView and reports
 * the end of the clip through onAnimComplete. onCreate must run before showAnim, because showAnim
 * takes its surface holder from the view found there. showAnim creates one MediaPlayer and reuses
 * it: it resets the player, loads the asset and prepares asynchronously, and playback starts once
 * preparation ends. releaseAnim stops and frees the player, so the next showAnim builds a new one.
 */
package com.lanveria.widget;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanveria.fbmarketvn.R;

public class AppStartDialog extends StartDialog {

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;

    public AppStartDialog(Activity context) {
        super(context);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_screen);

        mSurfaceView = findViewById(R.id.surfaceView);
        // Setting the push-buffer type is deprecated and ignored on newer Android versions, where
        // the type is set automatically.
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // All three callbacks are empty, so playback never waits for the surface to be created.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });

    }

    @Override
    public void showAnim() {
        // 播放动画
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        if (mSurfaceHolder == null) {
            mSurfaceHolder = mSurfaceView.getHolder();
            // Keeping the screen on applies only while the surface is displayed.
            mSurfaceHolder.setKeepScreenOn(true);
        }
        try {
            // reset returns a reused player to the idle state that setDataSource requires;
            // otherwise setDataSource throws IllegalStateException and the catch below swallows
            // it.
            mMediaPlayer.reset();
            AssetFileDescriptor assetfd = getContext().getAssets().openFd("res/mp4/start_screen.mp4");
            mMediaPlayer.setDataSource(assetfd.getFileDescriptor(), assetfd.getStartOffset(), assetfd.getLength());
            // The descriptor may be closed as soon as setDataSource returns, since the player has
            // already taken its offset and length.
            assetfd.close();
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnErrorListener(new OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mMediaPlayer.setDisplay(mSurfaceHolder);
                        mMediaPlayer.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            });
            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reaching the end of the clip hands control back to the base dialog.
                    onAnimComplete();
                }
            });
        } catch (Exception e) {
            e.toString();
        }

    }

    @Override
    public synchronized void releaseAnim() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
