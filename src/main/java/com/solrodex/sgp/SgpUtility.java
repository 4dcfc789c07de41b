package com.solrodex.sgp;

import android.content.Context;
import android.os.Environment;

import com.solrodex.sgp.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SgpUtility {

	static {
		// Runs once at class initialization; if the library cannot be loaded, initialization fails
		// and none of the native methods can be called.
		System.loadLibrary( "SgpUtility" );
	}
	
	private static final String logTag = SgpUtility.class.getSimpleName();
	
	private static native int nativeCheckNT(Context context);
	public static native String nativeGetUserAgent(Context context);
	private static native String nativeReadFile(Context context, String fname, boolean isExternal, int svno) ;
	private static native int nativeWriteFile(Context context, String fname, boolean isExternal, int svno, String data);
	private static native int nativeDeleteFile(Context context, String fname, boolean isExternal, int svno);
	
	/**
	 * Appends " Build:<n>" to the native agent text, formatted with Locale.US so the number is
	 * always ASCII digits; for example, buildNumber 57 gives "<agent> Build:57".
	 */
	public static String getUserAgentForBuild(Context context, int buildNumber){
		return nativeGetUserAgent(context) +
				String.format(Locale.US, " Build:%d", buildNumber);
	}
	
	public static String getUserAgent(Context context){
		// Same result as getUserAgentForBuild, but the build number comes from
		// SgpResourceConfig.getVersionCode().
		SgpResourceConfig sgp_config = SgpResourceConfig.getInstance(context);
		return nativeGetUserAgent(context) +
				String.format(Locale.US, " Build:%d", sgp_config.getVersionCode());
	}

	// NTかの判定
	public static boolean isNtEnabled(Context context){
		// Any nonzero native result counts as enabled, not just 1.
		int bRtn = nativeCheckNT(context);
		return (bRtn != 0);
	}
    /**
     * The file methods are synchronized on the class, so only one native file call runs at a time
     * in this process; the lock is held per call only, so the reads and later writes in getTermId
     * and the others are separate locked steps.
     */
    public synchronized static String readData(Context context, String fname, boolean isExternal) throws Exception {
    	checkStorage(context,isExternal);
        SgpResourceConfig sgp_config = SgpResourceConfig.getInstance(context);
        return nativeReadFile( context, fname, isExternal, sgp_config.getSvno() );
    }

    public synchronized static int writeData(Context context, String fname, boolean isExternal, String wdata) throws Exception {
    	checkStorage(context,isExternal);
        SgpResourceConfig sgp_config = SgpResourceConfig.getInstance(context);

        // 書きこみ
        int iRet = nativeWriteFile( context, fname, isExternal, sgp_config.getSvno(), wdata );
        // Checks the write by reading it back: a native success of 0 becomes -1 when the stored
        // text differs from wdata, and nonzero native codes are returned unchanged.
        if( iRet == 0 && wdata.compareTo(nativeReadFile( context, fname, isExternal, sgp_config.getSvno()) ) != 0 ){
        	iRet = -1;
        }
        return iRet;
    }

    public synchronized static int deleteData(Context context, String fname, boolean isExternal) throws Exception {
    	checkStorage(context,isExternal);
        SgpResourceConfig sgp_config = SgpResourceConfig.getInstance(context);
        return nativeDeleteFile( context, fname, isExternal, sgp_config.getSvno() );
    }
    
	// メモリカードをアプリから使えるかの判定
	public static void checkAllStorage(Context context) throws Exception {
		// The external area is checked first, so an unmounted card throws before the internal
		// check runs.
		checkStorage(context, true);
		checkStorage(context, false);
	}
	
	protected static void checkStorage(Context context, boolean isExternal) throws Exception {
		try {
			String stat = Environment.getExternalStorageState();
			// For the internal area the mount state is ignored; the external area is usable only
			// when fully mounted, and both read-only and every other state throw IOException.
			if (!isExternal || Environment.MEDIA_MOUNTED.equals(stat)) {
				// 使用可能
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(stat)) {
				// 読み取り専用
				throw new IOException("can not use ExternalStorage");
			} else {
				// 無いパターン
				throw new IOException("can not use ExternalStorage");
			}

			// Externalが有効かつAndroid.permission.WRITE_EXTERNAL_STORAGE が入っているかチェック
			if (context != null) {
				// With a null context the directory check is skipped; a null directory is reported
				// as IOException.
				File target = (isExternal ? Environment.getExternalStorageDirectory() : context.getFilesDir());
				if (target == null) {
					throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	private static boolean isAlphanumeric(String target) {
		// The * lets the empty string match, so "" counts as alphanumeric; only ASCII letters and
		// digits pass, so "ab-1" fails.
		Pattern pattern = Pattern.compile("^[0-9a-zA-Z]*$");
		Matcher matcher = pattern.matcher(target);
		return matcher.matches();
	}

	/**
	 * 端末ID(termId)を取得します
	 * @param context
	 * @return 端末ID
	 * @throws Exception
	 */
	static String getTermId(Context context) throws Exception {
		String retval = null;
		String strApp = null;
		String strCmn = null;
		boolean isFlagApp = false;
		boolean isFlagCmn = false;
		Logger.debug(logTag, "getTermId");
		try {

			String appTerms[] = null;
			String strIdApp = null;

			{
				Logger.info(logTag, "loadData");
				// アプリ領域からのデータ取得
				strApp = readData(context, null, false);
				Logger.debug(logTag, "getTermId \u30a2\u30d7\u30ea\u9818\u57df\u304b\u3089\u53d6\u5f97 strApp = " + strApp);
				if (strApp != null && strApp.length() > 0) {
					// A store made only of newlines splits to an empty array, which is why the
					// length is checked.
					appTerms = strApp.split("\n");
					if (appTerms != null && appTerms.length > 0) {
						strIdApp = appTerms[0];
						if (strIdApp.trim().length() == 0) {
							strIdApp = null;
						}
						if (strIdApp != null && !isAlphanumeric(strIdApp)) {
							appTerms[0] = "";
							strIdApp = null;
						}
					}
				}
			}

			String cmnTerms[] = null;
			String strIdCmn = null;
			{
				// 共通領域からのデータ取得
				strCmn = readData(context, null, true);
				Logger.debug(logTag, "getTermId \u5171\u901a\u9818\u57df\u304b\u3089\u53d6\u5f97 strCmn = " + strCmn);
				if (strCmn != null && strCmn.length() > 0) {
					cmnTerms = strCmn.split("\n");
					if (cmnTerms != null && cmnTerms.length > 0) {
						strIdCmn = cmnTerms[0];
						if (strIdCmn.trim().length() == 0) {
							strIdCmn = null;
						}
						if (strIdCmn != null && !isAlphanumeric(strIdCmn)) {
							cmnTerms[0] = "";
							strIdCmn = null;
						}
					}
				}
			}

			// When neither store has an ID, nothing is written and null is returned.
			if(strIdApp == null && strIdCmn == null){
				// termIDの取得に失敗
			}else{
				Logger.debug(logTag , "getTermId \u7aef\u672bID\u306e\u78ba\u8a8d \u53cc\u65b9\u306b\u30c7\u30fc\u30bf\u6709\u308a strIdApp = " + strIdApp + " strIdCmn = " + strIdCmn);
				boolean isFlagSave = false;
				retval = null;
				if( strIdApp != null && strIdCmn != null ){
					if( strIdApp.compareTo(strIdCmn) != 0 ){
						// termIDの異なる
						isFlagSave = true;
						isFlagApp = true;
						isFlagCmn = true;
						retval = strIdCmn;
						strIdApp = null;	// アプリ領域はクリアする
					}else{
						retval = strIdCmn;
					}
				}

				if (strIdApp == null) {
					if( strIdCmn == null ){
						// 異常
						isFlagApp = isFlagSave;
					} else {
						// アプリ領域にデータがない場合
						if (appTerms != null && appTerms.length > 0) {
							appTerms[0] =  strIdCmn;
						} else {
							appTerms = new String[1];
							appTerms[0] = strIdCmn;
						}
						isFlagApp = true;
						retval = strIdCmn;
					}
				} else if (strIdCmn == null) {
					// 共通領域にデータがない場合
					if (cmnTerms != null && cmnTerms.length > 0) {
						cmnTerms[0] = strIdApp;
					} else {
						cmnTerms = new String[1];
						cmnTerms[0] = strIdApp;
					}
					isFlagCmn = true;
					retval = strIdApp;
				}

				if (isFlagApp) {
					// アプリ領域へのデータ保存
					StringBuffer strDataApp = new StringBuffer();
					// Adding "\n" after every line matches split("\n"), which drops the trailing
					// empty piece, so lines keep their order and count when read again.
					for (int i = 0; i < appTerms.length; i++) {
						strDataApp.append(appTerms[i]).append("\n");
					}
					int iRet = writeData(context, null, false, strDataApp.toString());
					if( iRet != 0 ){
						// A failed write is only logged; retval is still returned.
						Logger.error(logTag , String.format(Locale.US, "saveData [%d]", iRet));
					}
				}

				if (isFlagCmn) {
					// 共通領域へのデータ保存
					StringBuffer strDataCmn = new StringBuffer();
					for (int i = 0; i < cmnTerms.length; i++) {
						strDataCmn.append(cmnTerms[i]).append("\n");
					}
					int iRet = writeData(context, null, true, strDataCmn.toString());
					if( iRet != 0 ){
						Logger.error(logTag , String.format(Locale.US, "saveData [%d]", iRet));
					}
				}
			}

		} catch (Exception ex) {
			throw ex;
		}
		return retval;
	}

	/**
	 * 端末ID(termId)を更新します
	 * @param context
	 * @param termId 書き込む端末ID
	 * @throws Exception
	 */
	static void setTermId(Context context, String termId) throws Exception {
		Logger.debug(logTag, "setTermId termId = " + termId);
		try {
			// Bad input is rejected with IllegalArgumentException before either store is read or
			// written.
			if( termId == null || termId.trim().length() == 0 ){
				throw new IllegalArgumentException("termId is null");
			}
			if( !isAlphanumeric(termId) ) {
				throw new IllegalArgumentException("termId is error");
			}
			String strApp = null;
			String appTerms[] = null;
			{
				// アプリ領域からのデータ取得
				strApp = readData(context, null, false);
				if (strApp != null && strApp.length() > 0) {
					appTerms = strApp.split("\n");
					if (appTerms != null && appTerms.length > 0) {
						appTerms[0] =  termId;
					} else {
						appTerms = new String[1];
						appTerms[0] =  termId;
					}
				} else {
					appTerms = new String[1];
					appTerms[0] =  termId;
				}
			}

			StringBuffer strDataApp = new StringBuffer();
			for (int i = 0; i < appTerms.length; i++) {
				strDataApp.append(appTerms[i]).append("\n");
			}
			// The return code is ignored, and the app store is written before the shared store is
			// read, so if a later step throws, the app store already holds the new ID.
			writeData(context, null, false, strDataApp.toString());

			String strCmn = null;
			String cmnTerms[] = null;
			{
				// 共通領域からのデータ取得
				strCmn = readData(context, null, true);
				if (strCmn != null && strCmn.length() > 0) {
					cmnTerms = strCmn.split("\n");
					if (cmnTerms != null && cmnTerms.length > 0) {
						cmnTerms[0] = termId;
					} else {
						cmnTerms = new String[1];
						cmnTerms[0] = termId;
					}
				} else {
					cmnTerms = new String[1];
					cmnTerms[0] = termId;
				}
			}

			StringBuffer strDataCmn = new StringBuffer();
			for (int i = 0; i < cmnTerms.length; i++) {
				strDataCmn.append(cmnTerms[i]).append("\n");
			}
			writeData(context, null, true, strDataCmn.toString());
			
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 認証情報を取得します
	 * @param context
	 * @return 認証情報 [0]=authCode、[1]=googleId、[2]=facebookId
	 * @throws Exception
	 */
	static String[] getAuthInfo(Context context) throws Exception {
		try {
			String retval = null;
			String terms[] = null;

			boolean isFlagApp = false;
			boolean isFlagCmn = false;

			// The trailing "=" makes this the prefix of this package's line; indexOf == 0 means
			// the line starts with it.
			String pkgName = context.getPackageName() + "=";

			// 該当パッケージ行の位置(見つからない場合は0)
			int appIndex = 0;
			int cmnIndex = 0;

			String strApp = null;
			String appTerms[] = null;
			String strIdApp = null;
			{
				// アプリ領域からのデータ取得
				strApp = readData(context, null, false);
				if (strApp != null && strApp.length() > 0) {
					appTerms = strApp.split("\n");
					if (appTerms != null && appTerms.length > 0) {
						for (int i = 0; i < appTerms.length; i++) {
							if (appTerms[i].indexOf(pkgName) == 0) {
								strIdApp = appTerms[i].substring(pkgName.length());
								// A package line with an empty value gives null but keeps its
								// index, so that line is overwritten later instead of a second one
								// being appended.
								if (strIdApp.trim().length() == 0) {
									strIdApp = null;
								}
								appIndex = i;
								break;
							}
						}
					}
				}
			}
			String strCmn = null;
			String cmnTerms[] = null;
			String strIdCmn = null;
			{
				// 共通領域からのデータ取得
				strCmn = readData(context, null, true);
				if (strCmn != null && strCmn.length() > 0) {
					cmnTerms = strCmn.split("\n");
					if (cmnTerms != null && cmnTerms.length > 0) {
						for (int i = 0; i < cmnTerms.length; i++) {
							if (cmnTerms[i].indexOf(pkgName) == 0) {
								strIdCmn = cmnTerms[i].substring(pkgName.length());
								if (strIdCmn.trim().length() == 0) {
									strIdCmn = null;
								}
								cmnIndex = i;
								break;
							}
						}
					}
				}
			}

			String termId = null;
			if (cmnTerms != null && cmnTerms.length > 0) {
				if (!isAlphanumeric(cmnTerms[0])) {
					isFlagCmn = true;
				} else {
					termId = cmnTerms[0];
				}
			}
			if (appTerms != null && appTerms.length > 0) {
				if (!isAlphanumeric(appTerms[0])) {
					isFlagApp = true;
				} else {
					if (termId == null) {
						termId = appTerms[0];
					}
				}
			}

			if (termId == null) {
				termId = "";
			}

			if (cmnTerms == null || cmnTerms.length == 0) {
				cmnTerms = new String[1];
			}
			cmnTerms[0] = termId;

			if (appTerms == null || appTerms.length == 0) {
				appTerms = new String[1];
			}
			appTerms[0] = termId;

			if (strIdApp == null && strIdCmn == null) {
				retval = null;
				terms = null;
			} else {
				if( strIdApp != null && strIdCmn != null ){
					// On a conflict the shared value wins, and the app line is then rewritten with
					// it below.
					if( strIdApp.compareTo(strIdCmn) != 0 ){
						retval = strIdCmn;
						strIdApp = null;
					}else{
						retval = strIdCmn;
					}
				}

				if (strIdApp == null) {
					if( strIdCmn != null ){
						// アプリ領域にデータがない場合
						if( appIndex > 0 ){
							appTerms[appIndex] = new String(pkgName+strIdCmn);
						}
						isFlagApp = true;
						retval = strIdCmn;
					}
				} else if (strIdCmn == null) {
					// 共通領域にデータがない場合
					if( cmnIndex > 0 ){
						cmnTerms[cmnIndex] = new String(pkgName+strIdApp);
					}
					isFlagCmn = true;
					retval = strIdApp;
				}

				// A value with no tab becomes {value, null, null}. Otherwise split("\t") drops
				// trailing empty fields, so "abc\t\t" (what setAuthInfo stores for two null IDs)
				// gives {"abc"} of length 1, and "abc\tg1\t" gives {"abc", "g1"}.
				if (retval.indexOf('\t') < 0) {
					terms = new String[] { retval, null, null };
				} else {
					terms = retval.split("\t");
				}
			}

			if (isFlagApp) {
				// アプリ領域へのデータ保存
				StringBuffer strDataApp = new StringBuffer();
				for (int i = 0; i < appTerms.length; i++) {
					strDataApp.append(appTerms[i]).append("\n");
				}

				if (appIndex == 0 && retval != null) {
					strDataApp.append(pkgName).append(retval).append("\n");
				}

				writeData(context, null, false, strDataApp.toString());
			}
			if (isFlagCmn) {
				// 共通領域へのデータ保存
				StringBuffer strDataCmn = new StringBuffer();
				for (int i = 0; i < cmnTerms.length; i++) {
					strDataCmn.append(cmnTerms[i]).append("\n");
				}

				if (cmnIndex == 0 && retval != null) {
					strDataCmn.append(pkgName).append(retval).append("\n");
				}

				writeData(context, null, true, strDataCmn.toString());
			}

			return terms;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 認証情報を設定します
	 * @param context
	 * @param authCd 認証コード
	 * @param googleId Google ID
	 * @param facebookId Facebook ID
	 * @throws Exception
	 */
	static void setAuthInfo(Context context, String authCd, String googleId, String facebookId) throws Exception {
		String strApp = null;
		String strCmn = null;
		try {
			// The auth code is validated before any storage access; a bad code throws
			// IllegalArgumentException.
			if(authCd == null || authCd.trim().length() == 0 ){
				throw new IllegalArgumentException("authCode is null");
			}
			if( !isAlphanumeric(authCd) ){
				throw new IllegalArgumentException("authCode is error");
			}

			if(googleId == null){
				googleId = "";
			}
			if(facebookId == null){
				facebookId = "";
			}
			// Null IDs become empty fields, so ("abc", null, "f9") is stored as "abc\t\tf9".
			String newAuth = String.format("%s\t%s\t%s", authCd, googleId, facebookId);

			String pkgName = context.getPackageName() + "=";

			// 該当パッケージ行の位置(見つからない場合は0)
			int appIndex = 0;
			int cmnIndex = 0;
			{
				String appTerms[] = null;
				{
					// アプリ領域からのデータ取得
					strApp = readData(context, null, false);
					if (strApp != null && strApp.length() > 0) {
						appTerms = strApp.split("\n");
						if (appTerms != null && appTerms.length > 0) {
							for (int i = 0; i < appTerms.length; i++) {
								if (appTerms[i].indexOf(pkgName) == 0) {
									// The first line with this package's prefix is replaced in
									// place, and its index is recorded so the record is not
									// appended again.
									appTerms[i] = new String(pkgName+newAuth);
									appIndex = i;
									break;
								}
							}
						}
					}
				}
				String cmnTerms[] = null;
				{
					// 共通領域からのデータ取得
					strCmn = readData(context, null, true);
					if (strCmn != null && strCmn.length() > 0) {
						cmnTerms = strCmn.split("\n");
						if (cmnTerms != null && cmnTerms.length > 0) {
							for (int i = 0; i < cmnTerms.length; i++) {
								if (cmnTerms[i].indexOf(pkgName) == 0) {
									cmnTerms[i] = new String(pkgName+newAuth);
									cmnIndex = i;
									break;
								}
							}
						}
					}
				}
				if (appTerms == null || appTerms.length == 0) {
					if (cmnTerms == null || cmnTerms.length == 0) {
						throw new Exception("termId not found");
					}
					appTerms = new String[] { cmnTerms[0] };
				} else if (cmnTerms == null || cmnTerms.length == 0) {
					cmnTerms = new String[] { appTerms[0] };
				} else {
					appTerms[0] = cmnTerms[0];
				}
				{
					// アプリ領域へのデータ保存
					StringBuffer strDataApp = new StringBuffer();
					for (int i = 0; i < appTerms.length; i++) {
						strDataApp.append(appTerms[i]).append("\n");
					}

					// An appIndex of 0 means no existing line was replaced, so the record is
					// appended.
					if (appIndex == 0) {
						strDataApp.append(pkgName).append(newAuth).append("\n");
					}

					// Both stores are always rewritten here, and the writeData return codes are
					// ignored.
					writeData(context, null, false, strDataApp.toString());
				}
				{
					// 共通領域へのデータ保存
					StringBuffer strDataCmn = new StringBuffer();
					for (int i = 0; i < cmnTerms.length; i++) {
						strDataCmn.append(cmnTerms[i]).append("\n");
					}

					if (cmnIndex == 0) {
						strDataCmn.append(pkgName).append(newAuth).append("\n");
					}

					writeData(context, null, true, strDataCmn.toString());
				}
		    }
		} catch (Exception ex) {
			throw ex;
		}
	}
}
