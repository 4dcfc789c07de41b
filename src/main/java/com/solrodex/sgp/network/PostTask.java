/*
 * Sends a POST with an optional body from a background thread and reports the reply to a
 * PostFinishedListener on the main thread. A 200 or 201 body is parsed into a JSON object with
 * "status" added, and any other code yields only {"status":code}. Every failure is mapped to
 * {"status":0}, so postJson never returns null. The connection is disconnected in a finally block
 * once the response has been handled.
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

public class PostTask extends AsyncTask<String,Void,JSONObject> {
	private final static String TAG = PostTask.class.getSimpleName();

    private String userAgent;
    private PostFinishedListener listener = null;

    public PostTask(String userAgent, PostFinishedListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

	@Override
	protected JSONObject doInBackground(String... args) {
        return postJson(args);
	}

    protected JSONObject postJson(String... args) {
        // A null connection from an unopenable URL makes later calls throw, which the outer catch
        // converts into status 0.
        HttpURLConnection conn = HttpHelper.openConnection(args[0]);
        InputStream is = null;
        JSONObject json = null;
        Logger.info(TAG, "api " + args[0]);
        Logger.info(TAG, "mUserAgent = " + userAgent);

        try {
            conn = HttpHelper.configurePost(conn, userAgent);

            //Post Dataの設定
            String postData = null;
            if (args.length > 1) postData =  args[1];
            if(postData != null){
                Logger.info(TAG, "POST_Data = " + postData);
                PrintStream ps = new PrintStream(conn.getOutputStream());
                ps.print(postData);
                ps.close();
            }

            // getResponseCode sends the request if it has not been sent yet, so a network failure
            // here also ends as status 0.
            int responseCode = conn.getResponseCode();
            Logger.debug(TAG, "connection status = " + responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    is = conn.getInputStream();
                    try {
                        String body = HttpHelper.readStream(is);
                        body = body.replaceAll("\n", "");
                        if (body.trim().length() == 0) {
                            json = new JSONObject();
                        } else {
                            // A body that is not a JSON object throws JSONException, which skips
                            // the inner IOException catch and becomes status 0 through the outer
                            // catch.
                            json = new JSONObject(body);
                        }
                        json.put("status", responseCode);
                    } catch (IOException e) {
                        json = null;
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                    break;
                default:
                    // Non-2xx response bodies are ignored; e.g. a 500 gives {"status":500}.
                    json = new JSONObject();
                    json.put("status", responseCode);
                    break;
            }

        }catch(Exception e){
            Logger.error(TAG, e.getMessage());
            json = null;
        }finally{
            if(conn != null) conn.disconnect();
        }

        // Fallback so listeners can always read "status" without a null check; 0 means no HTTP
        // response was processed.
        if (json == null) {
            json = new JSONObject();
            try {
                json.put("status", 0);
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
            }
        }

        return json;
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
        if (json != null) {
            try {
                Logger.info(TAG, "onPostExecute json = " + json.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When null, the result is only logged.
        if (listener != null) {
            listener.onPostFinished(json);
        }
    }

}
