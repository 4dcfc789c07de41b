/*
 * Plays an opening video full screen on a black window, then either returns to the caller or opens
 * the web view screen. The file comes from the "play_file" extra, or else the OPENING_MOVIE config
 * string, and is resolved as a raw resource; with neither, the end step runs at once. Playback
 * begins when the player is prepared, and both completion and any touch call onMovieEnd, which
 * releases the VideoView first. Pausing rewinds to the start, and the screen is kept on while the
 * activity is resumed.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.log.Logger;

/**
 * オープニングムービー再生画面
 *   画面表示用Activityクラス
 *
 */
public class SgpMovieActivity extends SgpBaseActivity {
    /** ログ出力用タグ */
    private static final String TAG = SgpMovieActivity.class.getSimpleName();

    /** メディアプレーヤ */
    private VideoView videoView = null;

    /** 再生後に終了するよう指定した起動インテントを作成する */
    public static Intent createIntent(Activity caller) {
        // Sent with request_code 1, the movie ends by finishing back to the caller instead of
        // opening the web view.
        Logger.debug(TAG, "createResultIntent " + caller.getLocalClassName());
        Intent intent = new Intent(caller, SgpMovieActivity.class);
        // request_code 1 makes onMovieEnd just finish instead of opening the web view.
        intent.putExtra("request_code", 1);
        return intent;
    }


    /**
     * Called when the activity is first created.
     */
    @SuppressLint("newAPI")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the history screen, this one uses the base class's normal onCreate.
        super.onCreate(savedInstanceState);
        String videoFileName = getIntent().getStringExtra("play_file");
        // ウィンドウデザイン切り替え
        final View decor = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The decor background is cleared and then set to black, so any area the video does
            // not cover is black.
            decor.setBackground(null);
        } else {
            decor.setBackgroundDrawable(null);
        }
        decor.setBackgroundColor(Color.BLACK);
        setContentView(SgpResourceIds.LayoutIds.sgp_movie_activity_layout);

        // メディアプレーヤ設定
        videoView = (VideoView) findViewById(SgpResourceIds.ViewIds.SgpVideoView);
        videoView.setPadding(0, 0, 0, 0);
        videoView.invalidate();

        // 準備完了時に再生を開始するハンドラをセットする。
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            public void onPrepared(MediaPlayer mp) {
                if (mp != null) {
                    try {
                        // Errors from starting a prepared player are swallowed, which leaves the
                        // view stopped.
                        mp.start();
                    } catch (Exception e) {
                        // データ不正対策
                    }
                }
            }
        });

        // 再生完了時に呼び出されるハンドラをセットする。
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mp){
                onMovieEnd();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                 // Returning false leaves the error to VideoView's own handling.
                 return false;
            }
        });

        // タッチイベントハンドラをセットする
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch event, not only a tap, calls onMovieEnd, and returning false lets
                // the event go on to the view.
                onMovieEnd();

                return false;
            }
        });

        // 再生元をセットする。
        if (videoFileName == null || videoFileName.trim().length() == 0) {
            // The config string is used only when the extra is missing or blank.
            videoFileName = appConfig.getStringResource("OPENING_MOVIE");
        }

        if (videoFileName != null && videoFileName.trim().length() > 0) {
            // Builds an android.resource URI from the package name and the id of the named raw
            // resource.
            String videoPath = "android.resource://" + getPackageName() + "/" + appConfig.getResourceId(videoFileName, "raw");
            videoView.setVideoPath(videoPath);
        } else {
            // With no file name at all, the movie step is skipped and the end step runs directly.
            onMovieEnd();
        }
    }

    /**
     * 一時停止時の処理
     *  再生を止めて先頭に戻す
     *
     *
     */
    @Override
    public final void onPause() {
        // Playback is rewound to 0 on pause, so resuming starts the video over.
        clearKeepScreenOn();
        if (videoView != null) {
            try {
                videoView.pause();
                videoView.seekTo(0);
            } catch (Exception e) {
                // データ不正対策
            }
        }
        super.onPause();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public final void onResume() {
        super.onResume();
        keepScreenOn();
        // The field is copied locally because release can set it to null.
        VideoView videoView = this.videoView;
        try {
            if (videoView != null)
            {
                // A view that is not playing, such as one rewound in onPause, is started again;
                // after release the field is null and nothing happens.
                if (videoView.isPlaying()) {
                    videoView.resume();
                } else {
                    videoView.start();
                }
            }
        } catch (Exception e) {
            // データ不正対策
        }
    }

    /**
     * 再生を停止してVideoViewを解放する
     *
     */
    private void releaseVideoView() {
        clearKeepScreenOn();
        if (videoView != null) {
            try {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
            } catch (Exception e) {
                // データ不正対策
            }
            // Nulling the field makes later pause, resume and release calls skip the view.
            videoView = null;
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected final void onDestroy() {
        releaseVideoView();
        super.onDestroy();
    }

    /**
     * Webview画面を遅延起動するためのRunnable
     *
     */
    private class OpenWebviewRunnable implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent(getApplication(), SgpWebviewActivity.class);
            // NEW_TASK with CLEAR_TOP starts the web view from the application context and clears
            // activities above an existing instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // The movie screen finishes once the web view has been started.
            SgpMovieActivity.this.finish();
        }
    }

    /**
     * onMovieEnd can run more than once, from a touch or from completion. With request_code
     * 1 it returns to the caller. Otherwise the web view opens after 1 s, but only when
     * canCreateNewId is true; if not, nothing else happens here.
     */
    private void onMovieEnd() {
        releaseVideoView();

        if (getIntent().getIntExtra("request_code", 0) == 1) {
            finish();
        } else if (application.canCreateNewId()) {
            // The web view opens one second later; further onMovieEnd calls each post another
            // open.
            new Handler().postDelayed(new OpenWebviewRunnable(), 1000);
        }
    }

}
