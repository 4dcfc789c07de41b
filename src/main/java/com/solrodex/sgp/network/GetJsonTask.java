/*
 * Runs an HTTP request on an AsyncTask worker thread and hands the outcome to a JsonCallback on
 * the main thread. fetchJson opens the connection through HttpHelper, optionally writes a body,
 * keeps a 200 or 201 response body as a raw string under "entry", and records the HTTP code under
 * "status". Every failure collapses to {"status":0}, so fetchJson never returns null to
 * deliverResult.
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

public class GetJsonTask extends AsyncTask<String, Void, JSONObject> {
    private static final String TAG = GetJsonTask.class.getSimpleName();

    private String userAgent = null;
    /**
     * Read only when the result is delivered; if still null, the result is logged and dropped.
     */
    private JsonCallback listener = null;

    public GetJsonTask(String ua) {
        super();
        userAgent = ua;
    }

    public void setListener(JsonCallback l) {
        listener = l;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        return fetchJson(args);
    }

    /**
     * args[0] is the URL and args[1] an optional body. An unopenable URL yields a null connection,
     * so the next call throws and the outer catch turns it into status 0.
     */
    protected JSONObject fetchJson(String... args) {
        Logger.debug(TAG, "doInBackground");
        HttpURLConnection conn = HttpHelper.openConnection(args[0]);
        InputStream in = null;
        JSONObject json = null;
        try {
            // configurePost adds the X-SOL-UA header and enables input and output; the request
            // method is then overridden.
            conn = HttpHelper.configurePost(conn, userAgent);
            conn.setRequestMethod("GET");

            //Post Dataの設定
            String postData = null;
            if (args.length > 1) postData = args[1];
            if(postData != null){
                PrintStream ps = new PrintStream(conn.getOutputStream());
                ps.print(postData);
                ps.close();
            }
            int responseCode = conn.getResponseCode();
            HttpHelper.logHeaders(conn);
            Logger.debug(TAG, "conn getResponseCode = " + responseCode);
            switch(responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    in = conn.getInputStream();
                    try {
                        json = new JSONObject();
                        String body = HttpHelper.readStream(in);
                        body = body.replaceAll("\n", "");
                        // The body is kept as a string, not parsed; a blank body leaves no "entry"
                        // key, e.g. a blank 200 gives {"status":200}.
                        if (body.trim().length() != 0)
                            json.put("entry", body);
                        json.put("status", responseCode);
                    } catch (IOException e) {
                        json = null;
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    break;
                default:
                    // Other codes, such as 404, produce only {"status":404} and the response body
                    // is not read.
                    json = new JSONObject();
                    json.put("status", responseCode);
                    break;
            }
        }catch(Exception e){
            json = null;
        } finally {
            if(conn != null) conn.disconnect();
        }

        // Status 0 marks that no usable response was obtained: an open, write, read or JSON
        // failure.
        if (json == null) {
            json = new JSONObject();
            try {
                json.put("status", 0);
            } catch (JSONException e1) {
                Logger.error(TAG, e1.getMessage());
            }
        }

        return json;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        deliverResult(result);
    }

    protected void deliverResult(JSONObject result) {
        Logger.debug(TAG, "onPostExecute result " + result);
        if (listener != null) {
            listener.onResult(result);
        }
    }

}
