/*
 * Gives one activity a flat set of calls, each of which forwards to another object. Analytics and
 * offer-wall calls go to the application's bridge, startBilling goes to the activity, and music
 * and effects go to a SoundManager. The rest use the clipboard or start a movie activity. The
 * application and sound manager are fetched once in the constructor. After release sets the sound
 * manager to null, none of the sound calls may be used.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.log.Logger;

public class BillingBridge {
    private static final String logTag = BillingBridge.class.getSimpleName();
    private SgpBaseActivity activity = null;
    private SgpApplication application = null;
    private SoundManager soundManager = null;

    // コンストラクタ
    public BillingBridge(SgpBaseActivity act) {
        activity = act;
        application = SgpApplication.getInstance(activity);
        // The sound manager is requested from the application with this activity, not created
        // here.
        soundManager = application.getSoundManager(activity);
    }

    public void viewOfferWallAdbrix() {
    }

    public void sendAdjustTutorialClearEvent() {
        // The two Adjust events send the application's current auth code with each event.
        application.getBridge().sendAdjustTutorialClearEvent(
                application.getAuthCode());
    }
    /**
     * The application's current auth code is sent with every named event.
     */
    public void sendAdjustEvent(String eventName) {
        application.getBridge().sendAdjustEvent(eventName, application.getAuthCode());
    }
    public void sendFacebookTutorialEndEvent() {application.getBridge().sendFacebookTutorialEndEvent(); }
    public void viewOfferWall() {application.getBridge().viewOfferWall(); }
    public void sendFacebookCustomEvent(String eventParam) {
        application.getBridge().sendFacebookCustomEvent(eventParam);
    }
    public void startBilling() {
        Logger.warning(logTag, "startBilling");
        // Does nothing when the bridge was built without an activity.
        if (activity != null) {
            activity.startBilling();
        }
    } 

    // サウンド関連
    public boolean isSoundEnabled() {
        // Reads the persisted preference through the manager rather than the manager's in-memory
        // flag.
        return soundManager.loadSoundEnabled(activity);
    }
    public boolean setSoundEnabled(boolean enable) {
        // Passing true persists the choice as well as applying it, and the given value is
        // returned.
        return soundManager.setSoundEnabled(activity, enable, true);
    }
    public void playBgm(String source) {
        // Background music started through here always loops.
        soundManager.playBgm(source, true);
    }
    public void playSe(String source) {
        soundManager.playSe(source);
    }
    public void stopBgm() {
        soundManager.stopBgm();
    }
    public void pauseBgm() {
        soundManager.pauseBgm();
    }
    public void resumeBgm() {
        soundManager.resumeBgm();
    }
    public void stopSe() {
        soundManager.stopSe();
    }
    public void release() {
        // Stops BGM and then SE before dropping the reference.
        soundManager.stopAll();
        soundManager = null;
    }

    // クリップボードへのコピー
    public void copyToClipboard(String text) {
        // Uses the android.text ClipboardManager, whose setText copies plain text only.
        @SuppressWarnings("deprecation")
        ClipboardManager clipManager =
            (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipManager.setText(text);
    }

    public void openMovie(String filename) {
        Intent intent = new Intent(activity.getApplication(), SgpMovieActivity.class);
        intent.putExtra("request_code", 1);
        // request_code 1 is always sent. play_file is added only for a non-blank name, so null, ""
        // or "  " start the movie activity without it.
        if (filename != null && filename.trim().length() > 0) {
            intent.putExtra("play_file", filename);
        }
        activity.startActivity(intent);
    }
}
