/*
 * Sends a POST with an optional body from a background thread and returns the parsed JSON reply to
 * a PostFinishedListener on the main thread. A 200 or 201 body is parsed as a JSON object; any
 * other code takes its object from the error stream when that parses. Either way the HTTP code is
 * stored under "status". Unlike PostTask, a failure can surface as a null result that reaches the
 * listener unchanged.
 */
package com.solrodex.sgp.network;

import android.os.AsyncTask;

import com.solrodex.sgp.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバへPOSTを行い、結果をJSONで返すクラス
 */
public class PostJsonTask extends AsyncTask<String,Void,JSONObject> {
	private final static String TAG = PostJsonTask.class.getSimpleName();
    private String userAgent;
    /**
     * Fixed at construction; when null the result is only logged.
     */
    private PostFinishedListener listener = null;

    public PostJsonTask(String userAgent, PostFinishedListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

	@Override
	protected JSONObject doInBackground(String... args) {
        return postJson(args);
	}

    /**
     * args[0] is the URL and args[1] is the optional body. Returns null on I/O or JSON failure,
     * or when the URL can't be opened, unlike PostTask. A 2xx body must be a JSON object, which
     * gains a "status" key.
     */
    protected JSONObject postJson(String... args) {
        HttpURLConnection conn = HttpHelper.openConnection(args[0]);
        // Stays 0 if getResponseCode throws; the else branch then builds an object with status 0
        // instead of returning null.
        int status = 0;
        InputStream is = null;
        Logger.info(TAG, "api " + args[0]);
        Logger.info(TAG, "mUserAgent = " + userAgent);
        JSONObject obj = null;
        try {
            conn = HttpHelper.configurePost(conn, userAgent);
            // configurePost returns null both for an unopened URL and for a rejected request
            // method.
            if (conn == null) return null;

            //Post Dataの設定
            String postData = null;
            if (args.length > 1) postData =  args[1];
            if(postData != null){
                Logger.info(TAG, "POST_Data = " + postData);
                PrintStream ps = new PrintStream(conn.getOutputStream());
                ps.print(postData);
                ps.close();
            }

            try {
            	// Caught here so that a failed response still reaches the status check rather than
            	// the outer catch.
            	status = conn.getResponseCode();
            } catch (IOException e) {
            	Logger.error(TAG, e.getMessage());
            }
            Logger.info(TAG, "status = " + status);
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                is = conn.getInputStream();
                try {
                    String body = HttpHelper.readStream(is);
                    body = body.replaceAll("\n", "");
                    if (body.trim().length() == 0) {
                        obj = new JSONObject();
                    } else {
                        // A body that is valid JSON but not an object, such as [1], throws here
                        // and the result becomes null.
                        obj = new JSONObject(body);
                    }
                    obj.put("status", status);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                    obj = null;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                // A non-2xx error body that is a JSON object (e.g. Google's
                // {"error":"invalid_token"}) becomes the result; any other body gives an empty
                // object. The status is put last, so it is always the HTTP code.
                obj = new JSONObject();
                is = conn.getErrorStream();
                // getErrorStream is null when the server sent no error body, leaving the empty
                // object.
                if (is != null) {
                    try {
                        obj = new JSONObject(HttpHelper.readStream(is).replaceAll("\n", ""));
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
                obj.put("status", status);
            }
        } catch(IOException e){
        	// Reached when writing the body or opening the 2xx input stream fails.
        	Logger.error(TAG, e.getMessage());
            obj = null;
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
            obj = null;
        }
        return obj;
    }

	@Override
	protected void onPostExecute(JSONObject result) {
        deliverResult(result);
	}

    /**
     * デリバリーメソッド
     * @param json
     */
    protected void deliverResult(JSONObject json) {
        // Pretty-prints with an indent of 4 for the log; a null result skips logging but is still
        // passed on.
        if (json != null) {
            try {
                Logger.info(TAG, "SgpHttpPostJsonTask onPostExecute json = " + json.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (listener != null) {
            listener.onPostFinished(json);
        }
    }

}
