/*
 * Keeps purchase receipts as files under the app's files directory in a gb folder and posts them
 * to the payment server. Each file holds a title, a tab and the receipt data, encoded as UTF-8
 * with every bit inverted. saveReceiptData writes one file per new title. getReceiptData and
 * getReceiptDataHash read all files back. sendReceiptData posts every file at once, and each reply
 * may delete its file. The shared counter mSendCount blocks overlapping sends and triggers the
 * single completion callback when the last reply arrives.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrodex.sgp.SgpResourceConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.PostFinishedListener;
import com.solrodex.sgp.network.PostTask;
import com.solrodex.sgp.util.SgpNetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * ReceiptData送信処理クラス
 */
public class SgpPfSender {
	private static final String TAG = SgpPfSender.class.getSimpleName();
	
	/** コンテキスト */
	private Context mContext = null;
	/** 送信中の件数 */
	private int mSendCount = 0;

	/** 送信データファイル数 */
	private int mFileCount = 0;

	/** 送信終了コールバックリスナー */
	private OnPfSenderListener mListener = null;

	/**送信エラーフラグ */
	private boolean mError = false;

	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public SgpPfSender(Context context){
		mContext = context.getApplicationContext();
	}
	
	/**
	 * 領収書データ保存処理
	 * @param data 領収書データ
	 * @param title タイトル
	 * @return 処理結果
	 */
	@SuppressLint("DefaultLocale")
	public int saveReceiptData(String data, String title){
		Logger.info(TAG, "saveReceiptData title = " + title);
		FileOutputStream output = null;
		int result = 1;
		try{
			// 重複チェック
			HashMap<String, String> data_list = getReceiptDataHash();
			// A title already present in a stored file is not saved again, and the method returns
			// 1. A new title is written and 0 is returned; any exception gives -1.
			if (data_list.get(title) == null){

				// 保存処理
				mSendCount = 1;
				// Readers split on the first tab, so a title must not contain a tab.
				data = title + "\t" + data;
				byte[] dat = null;
				try {
					dat = data.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (dat != null){
	
					// １バイトずつ排他的論理和処理(全ビット反転)
					for (int i = 0; i < dat.length; i++){
						// XOR with 0xFFFFFFFF (int -1) flips all eight bits of the byte; for
						// example, 0x41 becomes 0xBE. The same step on read restores the text.
						dat[i] = (byte) (dat[i] ^ 0xFFFFFFFF);
					}
	
					long time = Calendar.getInstance().getTimeInMillis();
					String filename = getGlDir();
					// The file is named after the current time in milliseconds; for example, time
					// 12345 gives .../gb/12345.dat.
					filename = String.format(Locale.US, "%s%d.dat", filename, time);
					output = new FileOutputStream(filename);
					output.write(dat);
					output.flush();
					output.close();
					
				}
				result = 0;
				mError = false;
			}
		} catch (Exception e){
			Logger.error(TAG, e.getMessage());
			result = -1;
		} finally {
			mSendCount = 0;
		}
		return result;
	}
	
	/**
	 * レシートデータを送信する
	 */
	public void sendReceiptData(OnPfSenderListener listener){
		Logger.info(TAG, "sendReceiptData start");
		try{
			FileInputStream fis = null;
			if(mSendCount > 0){
							// 送信中の場合
					return;
			}
			mListener = listener;
			// 送信エラーフラグを初期化
			mError = false;
			
			// ネットワークチェック
			if (!SgpNetworkUtils.isConnected(mContext))
				return;
			
			// Reached only when connected; offline, the method returned above without notifying
			// mListener.
			File dir = new File(getGlDir());
			// レシート情報をストックしているファイルをすべて取得
			File[] dirList = dir.listFiles();
			int dirSize = dirList.length;
			Logger.debug(TAG, "sendReceiptData dirSize = " + dirSize);
			// Both counters start at the file count. Each sendData reply decrements mSendCount.
			// The listener receives mFileCount, the number of files attempted, not the number that
			// succeeded.
			mSendCount = dirSize;
			mFileCount = mSendCount;
			for (int i = 0; i < dirSize; i++){
				fis = new FileInputStream(dirList[i]);
				if (fis != null) {
	
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] buffer = new byte[1];

					// The one-byte buffer reads the file a byte at a time until read returns -1.
					while (fis.read(buffer) > 0) {
						bo.write(buffer);
					}

					bo.close();
					fis.close();
					fis = null;

					byte[] dat = bo.toByteArray();
					
					String rData = null;
					if (dat != null) {
		
						// １バイトずつ排他的論理和処理(全ビット反転)
						for (int j = 0; j < dat.length; j++) {
							dat[j] = (byte) (dat[j] ^ 0xFFFFFFFF);
						}

						String str = new String(dat, "UTF-8");
						// Only the text after the first tab is posted. If a file has no tab,
						// indexOf gives -1 and substring(0) posts the whole text.
						int index = str.indexOf("\t");
						str = str.substring(index + 1);
						
						rData = str;
					}
					Logger.info(TAG, "sendReceiptData " + i + " to sendData");
					sendData(dirList[i].getAbsolutePath(), rData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	/**
	 * レシートデータ(タイトル)取得処理
	 *
	 * @return 未送信の領収書データ(タイトル)
	 */
	public String getReceiptData() {
		// Joins the titles with newlines in HashMap order; for example, titles a and b give a, a
		// newline, then b. It returns null when no file exists, which SgpBillingRecovery reads as
		// nothing to send.
		String itemLists = null;
		try {
			HashMap<String,String> datas = getReceiptDataHash();
			Set<String> keys = datas.keySet();
			for (String key : keys) {
			    if (itemLists == null){
			    	itemLists = key;
			    }else{
			    	itemLists = itemLists + "\n" + key;
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemLists;
	}
	
	/**
	 * レシートデータ(タイトル、データ)取得処理
	 *
	 * @return 未送信の領収書データ(title, data)
	 */
	public HashMap<String,String> getReceiptDataHash() {
		String title = null;
		String data = null;
		FileInputStream fis = null;
		HashMap<String,String> dataList = null;
		// Files sharing a title collapse into one entry, the last one read. An exception stops the
		// loop, for example a file without a tab making substring(0, -1) throw, and the entries
		// read so far are returned.
		try {
			dataList = new HashMap<String, String>();
					
			File dir = new File(getGlDir());
			// レシート情報をストックしているファイルをすべて取得 
			File[] dirList = dir.listFiles();
			for (File f : dirList) {
				fis = new FileInputStream(f);
				if (fis != null) {

					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] buffer = new byte[1];

					while (fis.read(buffer) > 0) {
						bo.write(buffer);
					}

					bo.close();
					fis.close();
					fis = null;

					byte[] dat = bo.toByteArray();
					if (dat != null) {
		
						// １バイトずつ排他的論理和処理(全ビット反転)
						for (int i = 0; i < dat.length; i++) {
							dat[i] = (byte) (dat[i] ^ 0xFFFFFFFF);
						}

						String str = new String(dat, "UTF-8");
						int index = str.indexOf("\t");

						title = str.substring(0, index);
						data = str.substring(index + 1);
					}
					dataList.put(title, data);
					Logger.debug(TAG, "getReceiptDataHash title = " + title);
				}
			}
	
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
		return dataList;		
	}
	
	/**
	 * 格納先ファイルディレクトリ取得処理(gl)
	 *
	 * @return 格納ディレクトリ
	 */
	private String getGlDir() {
		String dir = null;
		try {
			// The path ends in a slash so callers can append a file name. The directory is created
			// on first use.
			dir = mContext.getFilesDir().getAbsolutePath() + "/gb/";
			File file = new File(dir);
			if (!file.exists()){
				if (file.mkdirs()){
					Logger.debug(TAG, "getGlDir mkdirs");
				}
			}

		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
		return dir;
	}


	// ******************************************
	// PUTリクエスト送信処理
	// ******************************************
	@SuppressLint("DefaultLocale")
	private void sendData(final String fileName, final String data){

		// The endpoint is the configured payment URL with put appended. PostTask receives it
		// together with the data after the tab.
		String urls = SgpResourceConfig.getInstance(mContext).getPaymentUrl();
		urls += "put";

		String userAgent = SgpUtility.getUserAgent(mContext);

		Logger.debug(TAG, "sendData url = " + urls + " userAgent " + userAgent);

		new PostTask(userAgent, new PostFinishedListener() {

			@Override
			public void onPostFinished(final JSONObject root) {
				boolean delFlag = false;
				int status = 0;
				try {
					// A null response leaves status 0, which falls to the default case and keeps
					// the file for a later send.
					if  (root != null){
						status = (Integer) root.get("status");
					}
					Logger.debug(TAG, "sendData status " + status);
					// Statuses 201, 430 and 437 delete the stored file. Status 400 marks the batch
					// as failed and deletes the file only when a listener is set. Any other status
					// keeps the file.
					switch(status){
					case 201:
					case 430:
					case 437:
						delFlag = true;
						break;
					case 400:
						// 送信エラーフラグをエラーに設定
						mError = true;
						if (mListener != null){
							// リスナーが設定されている場合はファイルを削除
							delFlag = true;
						}
						break;
					default:
						delFlag = false;
						break;
					}
					
					if ((delFlag == true) && fileName != null){
						File file = new File(fileName);
						file.delete();
					}
					
				} catch (Exception e) {
					Logger.error(TAG, e.getMessage());
				}
				// 送信中の件数をデクリメント
				decrementSendCount();
			}
		}).execute(urls, data);
	}
	
	/**
	 * 送信中の件数をデクリメントするメソッド
	 */
	private synchronized void decrementSendCount() {
		// synchronized guards the counter shared by all replies. At 0 the listener gets the error
		// flag and the file total. A value below 0 is clamped back to 0.
		mSendCount--;
		if (mSendCount == 0) {
			if (mListener != null) {
					// 送信完了を通知
					mListener.onFinished(mError, mFileCount);
			}
		} else if (mSendCount < 0) {
			mSendCount = 0;
		}
	}
}
