/*
 * Low-level helpers shared by the request tasks, used in the order openConnection, configurePost,
 * body write, getResponseCode, logHeaders, readStream. Every helper is static and keeps no state;
 * openConnection and configurePost report failure as a null connection rather than an exception.
 */
package com.solrodex.sgp.network;

import com.solrodex.sgp.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpHelper {
	private static final String TAG = HttpHelper.class.getSimpleName();
	
	/**
     * HttpURLConnectionの生成をhttpとhttpsで切り分けるメソッド
     * @param api_str
     * @return HttpURLConnection
     */
    public static HttpURLConnection openConnection(String api_str){
        // Any exception, such as a malformed URL, is swallowed and null is returned. The https
        // cast changes only the static type of the same object.
        HttpURLConnection conn = null;
        try {
            URL api = new URL(api_str);
            if (api_str.startsWith("https")) {
                conn = (HttpsURLConnection) api.openConnection();
            } else {
                conn = (HttpURLConnection) api.openConnection();
            }
        } catch (Exception e) {
        }
        return conn;
    }
    
    public static HttpURLConnection configurePost(HttpURLConnection conn, String userAgent) {
        try {
            // A null connection passes straight through, so a failed openConnection stays null for
            // the caller to detect.
            if (conn == null) {
                return conn;
            }

            if (userAgent != null) {
                //SOL UA
                conn.setRequestProperty("X-SOL-UA", userAgent);
            }

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            return conn;
        } catch (ProtocolException e) {
            // setRequestMethod threw, so the connection is released and null signals the failure.
            conn.disconnect();
            return null;
        }
    }
    
    public static void logHeaders(HttpURLConnection conn) {
		// Reading the header map needs the response, so call this after getResponseCode; each
		// value is followed by a space in the log line.
		Map<String, List<String>> headers = conn.getHeaderFields();
        Iterator<String> it = headers.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            List<String> lst = headers.get(key);
            StringBuilder sb = new StringBuilder();
            for (Object obj : lst) {
                sb.append(obj + " ");
            }
            Logger.info(TAG, "checkHeaders " + key + " : " + sb.toString());
        }
	}
    
    public static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        // readLine strips line terminators and nothing is re-inserted, so "a\nb" becomes "ab";
        // closing the reader also closes the caller's stream.
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }
        reader.close();
        return out.toString();
    }

}
