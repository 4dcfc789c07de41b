/*
 * Runs a 30-second watchdog for one page load on a background thread and reports the outcome to
 * the SgpWebView on the UI thread.
 */
package com.solrodex.sgp.web;

import android.os.AsyncTask;

import com.solrodex.sgp.log.Logger;

import java.util.Calendar;

/**
 * Watches one page load. It returns true if 30000 ms pass before clearTimeout, and false if it is
 * cleared or cancelled first.
 */
public class SgpWebTimerTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = SgpWebTimerTask.class
			.getSimpleName();

	private final int TIMEOUT_MS = 30000;

	private final SgpWebView webView;
	/**
	 * Absolute deadline in epoch milliseconds, where 0 means cleared; the UI thread writes it and
	 * doInBackground reads it, hence the synchronized accessors.
	 */
	private long timeoutTime = 0;

	public SgpWebTimerTask(SgpWebView webView) {
		this.webView = webView;
		this.resetTimeout();
	}

	private synchronized void resetTimeout() {
		this.timeoutTime = Calendar.getInstance().getTimeInMillis()
				+ TIMEOUT_MS;
	}

	private synchronized void clearTimeout() {
		Logger.debug(TAG, "clearTimeoutTime");
		this.timeoutTime = 0;
	}

	private synchronized long getTimeoutTime() {
		return this.timeoutTime;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean isTimeout = true;
		// Polls every 100 ms, so a clear or cancel is noticed within about that time; e.g. a task
		// created at 1,000 ms times out on the first poll after 31,000 ms.
		while (true) {
			long time = this.getTimeoutTime();
			if (time == 0 || isCancelled()) {// パラメータが0に初期化されていたら、または中止されたら処理終了.
				Logger.error(TAG, "処理終了");
				isTimeout = false;
				break;
			} else if (Calendar.getInstance().getTimeInMillis() > time) {// 現在時刻とタイムアウト時間を比較してタイムアウトをチェック.
				Logger.error(TAG, "timeOut");
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// Reads the deadline again so that a clear landing after the deadline check still yields
		// false.
		if (this.getTimeoutTime() == 0) {
			isTimeout = false;
		}

		return isTimeout;
	}

	@Override
	protected void onPostExecute(Boolean isTimeout) {
		Logger.debug(TAG, "SgpWebTimerThread onPostExecute isTimeout = "
				+ isTimeout);
		this.webView.onViewTimeout(isTimeout);
	}

	/**
	 * After cancel, AsyncTask calls this instead of onPostExecute, so onViewTimeout is not called
	 * for a cancelled task.
	 */
	@Override
	protected void onCancelled() {
		Logger.debug(TAG, "onCancelled");
		this.clearTimeout();
	}
}
