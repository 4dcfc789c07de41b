/*
 * Plays background music and sound effects from raw resources. Each sound is a Track with its own
 * MediaPlayer and a small state machine. BGM and SE tracks sit in two lists. The head of the BGM
 * list is the one playing, and a new BGM waits behind a fading head. Each track acts on its state
 * on a short-lived background thread. On reaching DISPOSING, that thread releases the player and
 * posts the track type to a Handler. The Handler calls cleanupFinished on its looper thread to
 * drop disposed tracks and request the new head. Sound on/off is kept in memory and persisted as a
 * ".sound_off" entry.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private static final String logTag = SoundManager.class.getSimpleName();
    private SgpBaseActivity activity = null;
    private final int maxChannels = 4;
    /**
     * Volume removed per fade pass. With a 4 ms sleep per pass, volume 1.0 reaches 0 in about ten
     * passes, roughly 40 ms plus call time.
     */
    private final float fadeStep = 0.1f;
    private List<Track> bgmTracks = null;
    private List<Track> seTracks = null;
    private boolean soundEnabled = false;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs this manager, which must have one.
     */
    private Handler handler = new TrackHandler(this);

    /**
     * コンストラクタ
     */
    public SoundManager(SgpBaseActivity act) {
        activity = act;
        // The in-memory flag starts from the persisted preference.
        soundEnabled = loadSoundEnabled(activity);
        bgmTracks = new ArrayList<Track>();
        seTracks = new ArrayList<Track>();
    }

    //----------------------------------------------------------------
    // 全トラック操作周り
    //----------------------------------------------------------------
    /**
     * 全部停止　主に解放時に呼ばれる　
     */
    public void stopAll() {
        stopBgm();
        stopSe();
    }

    //----------------------------------------------------------------
    // 個別トラック操作周り
    //----------------------------------------------------------------
    /*
     * メディアプレイヤの解放。リスナも外す。
     */
    private void releasePlayer(Track tr) {
        // Sets DISPOSING before touching the player, then stops it, detaches listeners, resets and
        // releases it. Nulling the player lets the playback thread's restart check see it is gone.
        // Errors from stop and reset are ignored.
        if (tr != null) {
            tr.state = Track.TRACKSTATE_DISPOSING;
            if ((tr.player != null)) {
                try {
                    if (tr.player.isPlaying()) {
                        tr.player.stop();
                    }
                } catch (Exception e) {
                    // ignore.
                }

                tr.player.setOnCompletionListener(null);
                tr.player.setOnPreparedListener(null);

                try {
                    tr.player.reset();
                } catch (Exception e) {
                    // ignore.
                }

                tr.player.release();
                tr.player = null;
            }
        }
    }

    /**
     * Runs from the handler after a track has posted its type. It drops every DISPOSING track and
     * then calls requestPlay on the new head. requestPlay only raises the pending flag while the
     * head is at PREPARED or earlier, which is the flag that head's playback loop waits for.
     */
    public synchronized void cleanupFinished(int trackType) {
        List<Track> target = null;
        switch (trackType) {
        case Track.TRACKTYPE_BGM:
            target = bgmTracks;
            break;
        case Track.TRACKTYPE_SE:
            target = seTracks;
            break;
        default:
            break;
        }
        // Walks backward so that remove(i) leaves the indexes still to be visited unchanged.
        for (int i = target.size() - 1; i >= 0; i--) {
            Track tr = target.get(i);
            if (tr.state == Track.TRACKSTATE_DISPOSING) {
                target.remove(i);
            }
        }

        // For a head already past PREPARED, such as an SE requested when it started, this request
        // changes nothing.
        if (target.size() > 0) {
            target.get(0).requestPlay();
        }
    }

    //==============================================================
    // BGM関連関数
    //==============================================================
    /**
     * BGMを再生する。
     * @param source        再生するサウンドデータのresourceName
     * @param loop          ループする場合は true, しない場合は false
     */
    public void playBgm(String source, boolean loop) {
        startTrack(Track.TRACKTYPE_BGM, source, loop);
    }

    /**
     * BGMを停止する。正確には停止コマンドを出す。
     */
    public void stopBgm() {
        stopTracks(Track.TRACKTYPE_BGM);
    }

    /**
     * BGMを一時停止する。
     */
    public void pauseBgm() {
        pauseTracks(Track.TRACKTYPE_BGM);
    }

    /**
     * BGMを再開する。
     */
    public void resumeBgm() {
        resumeTracks(Track.TRACKTYPE_BGM);
    }


    //==============================================================
    // SE再生周り
    //==============================================================
    /**
     * SEを再生する。
     * @param source        再生するサウンドデータのresourceName
     */
    public void playSe(String source) {
        startTrack(Track.TRACKTYPE_SE, source, false);
    }

    /**
     * SEを停止する。正確には停止コマンドを出す。
     */
    public void stopSe() {
        stopTracks(Track.TRACKTYPE_SE);
    }

    //--------------------------------------------------------------
    // 共通＆ヘルパー
    //--------------------------------------------------------------
    private void startTrack(int trackType, String source, boolean loop) {
        // Does nothing while sound is off. For BGM, a track with the same name already in the list
        // ends the call, so asking for the music already playing never restarts it.
        if (soundEnabled) {
            String typeName = null;
            List<Track> target = null;
            switch (trackType) {
            case Track.TRACKTYPE_BGM:
                typeName = "BGM";
                target = bgmTracks;
                // 同じトラックが再生中の場合にはカット
                for (Track tr: target) {
                    if (tr.trackName.compareTo(source) == 0) {
                        return;
                    }
                }
                // The current head fades out and tracks still queued behind it are dropped; the new
                // track waits until cleanupFinished removes them and calls requestPlay on it.
                if (target.size() > 0) { // 他の再生をストップさせる
                    target.get(0).fadeOut();
                    for (int i = 1; i < target.size(); i++) {
                        target.get(i).markFinished();
                    }
                }
                break;
            case Track.TRACKTYPE_SE:
                typeName = "SE";
                target = seTracks;
                break;
            default:
                break;
            }

            // Building the Track looks up the raw resource by name and creates its MediaPlayer. An
            // unknown name leaves the player null, so the track is only logged and never added to
            // a list.
            Track track = new Track(trackType, source, loop);
            if (track.player != null) {
                switch (trackType) {
                case Track.TRACKTYPE_BGM:
                    // The size is read after the fade loop above, which removes nothing, so a
                    // previous head still counts and the new BGM stays unrequested until
                    // cleanupFinished.
                    if (target.size() == 0) {
                        track.requestPlay();        // BGMは先頭のものだけ即時再生とし、以降はペンディングになる
                    }
                    break;
                case Track.TRACKTYPE_SE:
                    track.requestPlay();
                    break;
                default:
                    break;
                }

                target.add(track);
                // play() starts the track's thread. A requested track moves on to READY and starts
                // playing; an unrequested one stays in its loop waiting for the pending flag.
                track.play();
            } else {
                if(Logger.isEnabled()) {
                    Logger.error(logTag , String.format("サウンドリソース %s が見つかりません。(%s)", 
                                source, typeName));
                }
            }
        }
    }

    private void stopTracks(int trackType) {
        List<Track> target = null;
        switch (trackType) {
        case Track.TRACKTYPE_BGM:
            target = bgmTracks;
            break;
        case Track.TRACKTYPE_SE:
            target = seTracks;
            break;
        default:
            break;
        }
        // The head fades out on its own thread and the rest are marked for disposal. The list is
        // then emptied at once, so a following playBgm finds no same-named track and an empty
        // list, and requests its track immediately.
        int nTracks = target.size();
        for (int i = 0; i < nTracks; i++) {
            Track tr = target.get(i);
            if (i == 0) {
                tr.fadeOut();
            } else {
                tr.markFinished();
            }
        }
        target.clear();
    }

    private void pauseTracks(int trackType) {
        List<Track> target = null;
        switch (trackType) {
        case Track.TRACKTYPE_BGM:
            target = bgmTracks;
            break;
        case Track.TRACKTYPE_SE:
            target = seTracks;
            break;
        default:
            break;
        }

        if (target.size() > 0) { // 再生しているものが無ければ何もしない
            // Only the head is paused, so for SE any other effects still playing carry on.
            if (target.get(0).player != null) {
                try {
                    if (target.get(0).player.isPlaying()) {
                        // 再開可能なポーズを行う
                        target.get(0).player.pause();
                    }
                } catch (Exception e) {
                    // ignore.
                }
            }
        }
    }

    private void resumeTracks(int trackType) {
        // Ignored while sound is off, so a paused head stays paused until sound is enabled and
        // resume is called again.
        if (soundEnabled) {
            List<Track> target = null;
            switch (trackType) {
            case Track.TRACKTYPE_BGM:
                target = bgmTracks;
                break;
            case Track.TRACKTYPE_SE:
                target = seTracks;
                break;
            default:
                break;
            }
            if (target.size() > 0) { // 再生しているものが無ければ何もしない
                if (target.get(0).player != null) {
                    try {
                        if (!target.get(0).player.isPlaying()) { // 再生中で無ければ
                            // 現在の場所から再開可能
                            target.get(0).player.start();
                        }
                    } catch (Exception e) {
                        // ignore.
                    }
                }
            }
        }
    }

    public boolean setSoundEnabled(Context context, boolean enabled, boolean setPref) {
        // Turning sound off stops both lists at once; turning it on starts nothing. With setPref,
        // on deletes the ".sound_off" entry and off writes "1" to it. Failures are logged, not
        // thrown, and the argument is returned unchanged.
        soundEnabled = enabled;
        if (!soundEnabled) {
            stopSe();
            stopBgm();
        }

        try {
            if(setPref) {
                if(enabled) {
                    SgpUtility.deleteData(context, ".sound_off", false);
                } else {
                    SgpUtility.writeData(context, ".sound_off", false, "1");
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
        }

        return enabled;
    }

    public boolean loadSoundEnabled(Context context) {
        // A missing or empty ".sound_off" value means on, as does a read error, because rc keeps
        // its default. Any non-empty value means off.
        boolean rc = true;

        try {
            String value = SgpUtility.readData(context, ".sound_off", false);
            rc = ((value == null) || (value.length() <= 0));
        } catch(Exception e) {
            Logger.error(logTag, e.getMessage());
        }

        return rc;
    }

    /**
     * One sound holding its MediaPlayer, its current volume and a state that normally moves
     * PREPARED, READY, PLAYING, or FADING then DISPOSING on stop. state and playPending are
     * volatile because the playback thread reads them while other threads set them.
     */
    private class Track {
        public final static int TRACKTYPE_BGM = 1;
        public final static int TRACKTYPE_SE  = 2;

        public final static int TRACKSTATE_INVALID      = -1;
        public final static int TRACKSTATE_PREPARED     =  0;
        public final static int TRACKSTATE_READY        =  1;
        public final static int TRACKSTATE_PLAYING      =  2;
        public final static int TRACKSTATE_FADING       =  3;
        public final static int TRACKSTATE_DISPOSING    =  9;

        public int trackType = TRACKTYPE_BGM;
        public String trackName = null;
        public MediaPlayer player = null;
        public float volume = 1.0f;
        public volatile int state = TRACKSTATE_INVALID;
        public volatile boolean playPending = false;

        private volatile boolean threadRunning = false;

        public Track(int type, String name, boolean loop) {
            trackType = type;
            trackName = name;

            // The raw resource is found by name through the application's prefs object. resId 0
            // means there is no such resource, and the player stays null.
            int resId = activity.getSgpApplication().getPrefs().getResourceId(trackName, "raw");
            if ( resId > 0 ) {
                player = MediaPlayer.create(activity, resId);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setLooping(loop);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Preparation resets the volume to 0; the READY step raises it to full
                        // before starting.
                        volume = 0.0f;
                        state = TRACKSTATE_PREPARED;
                    }
                });
                // A track that plays to its end (not looping) is released and leaves its list.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        markFinished();
                    }
                });
            }
        }

        public void play() {
            runPlaybackThread();
        }

        public void requestPlay() {
            // Ignored once the track is past PREPARED, so a playing, fading or disposing track is
            // never restarted by it.
            if (state <= TRACKSTATE_PREPARED) {
                playPending = true;
            }
        }

        public void fadeOut() {
            // Sets FADING even while a thread is running. That thread's loop, or its end-of-run
            // check, then acts on it.
            state = TRACKSTATE_FADING;
            runPlaybackThread();
        }

        public void markFinished() {
            // Used both for queued tracks that are dropped and for a track that played to its end.
            state = TRACKSTATE_DISPOSING;
            runPlaybackThread();
        }

        private void notifyFinished() {
            // Runs on the playback thread. The player is released here, and list cleanup is left
            // to the handler, whose message what is this track's type.
            releasePlayer(this);
            handler.sendEmptyMessage(trackType);
        }

        /**
         * 状態遷移を行うプレイバックスレッドの実行。
         *  ・prepare完了待ち。
         *  ・start ～ 再生中状態遷移。
         *  ・停止 ～ 破棄状態遷移。
         */
        public synchronized void runPlaybackThread() {
            // At most one thread per track; while one runs, a call only changes state, which the
            // running loop then acts on, or the ending thread starts a new one for.
            if (!threadRunning) {
                threadRunning = true;
                Thread playbackThread = new Thread() {
                    private boolean done = false;

                    @Override
                    public void run() {
                        // Only the fading pass sleeps. In other states the loop keeps re-reading
                        // state until it changes or a case sets done.
                        while (!done) {
                            switch (state) {
                            case TRACKSTATE_PREPARED://再生要求待ち。
                                if (playPending) {
                                    playPending = false;
                                    state = TRACKSTATE_READY;
                                }
                                break;
                            case TRACKSTATE_READY://再生開始。
                                // Playback starts from position 0 at full volume. Player errors
                                // are ignored, and the thread ends either way, so later fade or
                                // stop requests start a new thread.
                                state = TRACKSTATE_PLAYING;
                                volume = 1.0f;
                                try {
                                    player.setVolume(volume, volume);
                                    player.seekTo(0);
                                    player.start();
                                } catch (Exception e) {
                                    // ignore.
                                }
                                done = true;
                                break;
                            case TRACKSTATE_PLAYING://再生中状態遷移。
                                break;
                            case TRACKSTATE_FADING://フェードアウト。
                                // Each pass lowers the volume by fadeStep and sleeps 4 ms. Once
                                // the volume is no longer above 0, it is set to exactly 0 and the
                                // same loop goes on to DISPOSING.
                                volume -= fadeStep;
                                if (volume > 0.0f) {
                                    try {
                                        player.setVolume(volume, volume);
                                    } catch (Exception e) {
                                        // ignore.
                                    }
                                    try {
                                        Thread.sleep(4);
                                    } catch (InterruptedException ie) {
                                    }
                                } else {
                                    volume = 0.0f;
                                    try {
                                        player.setVolume(volume, volume);
                                    } catch (Exception e) {
                                        // ignore.
                                    }
                                    state = TRACKSTATE_DISPOSING; // -> 破棄状態へ。
                                }
                                break;
                            case TRACKSTATE_DISPOSING://破棄状態遷移。
                                // Releases the player and posts cleanup, then ends the thread.
                                notifyFinished();
                                done = true;
                                break;
                            default:
                                break;
                            }
                        }
                        // The flag is cleared before the check below so that the call there is
                        // able to start a new thread.
                        threadRunning = false;
                        // A fade-out or stop that came after the loop ended found the flag still set.
                        if (state == TRACKSTATE_FADING || (state == TRACKSTATE_DISPOSING && player != null)) {
                            // A DISPOSING track whose player is already null has been through
                            // notifyFinished, so only an unreleased one gets a new thread.
                            runPlaybackThread();
                        }
                    }
                };
                playbackThread.start();
            }
        }
    }

    /**
     * Static nested handler that holds its owner explicitly. Each message's what is a track type,
     * passed on to cleanupFinished on the handler's looper thread.
     */
    private static class TrackHandler extends Handler {
        SoundManager owner = null;
        public TrackHandler(SoundManager manager) {
            owner = manager;
        }

        @Override
        public void handleMessage(Message m) {
            owner.cleanupFinished(m.what);
        }
    }
}
