/*
 * Sends the module's backend requests asynchronously through one shared OkHttpClient and hands
 * each result to a ResponseCallback on the main thread. getX and postX only build the request
 * (query parameters or a JSON body) and pass the builder to send. send adds the token header and
 * enqueues the call. On OkHttp's thread it turns the HTTP status, the JSON envelope or an
 * exception into a code, msg and data triple. deliver then posts that triple to the main looper.
 * The base URL is read again for every request, so a change to the system property takes effect on
 * the next call.
 */
package com.alvanix.module_rtc;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client of the app's backend, whose base URL is the system property rtc.base_url. The token goes
 * in a header named token. The backend answers {"code":"200","msg":...,"data":...}: code 200 gives
 * onSuccess with the JSON text of data, anything else, or an HTTP or I/O failure, gives onFailure.
 * Callbacks run on the main thread.
 */
public class OkHttpUtils {

    /**
     * Media type of the body that postX sends.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static OkHttpUtils sInstance;

    /**
     * One client for every call, so all requests share its connection pool and dispatcher threads.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that two threads calling this for the first time cannot create two
     * instances.
     */
    public static synchronized OkHttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpUtils();
        }
        return sInstance;
    }

    /**
     * GET with the params as query parameters.
     */
    public void getX(String path, String token, Map<String, Object> params, ResponseCallback<String> callback) {
        HttpUrl.Builder url = HttpUrl.get(baseUrl() + path).newBuilder();
        // params must not be null. Entries whose value is null are skipped, and the rest go
        // through String.valueOf, so the Integer 10001 becomes the query value "10001".
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                url.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        send(new Request.Builder().url(url.build()), token, callback);
    }

    /**
     * POST with the params as a JSON body.
     */
    public void postX(String path, String token, Map<String, Object> params, ResponseCallback<String> callback) {
        // A new Gson serialises the whole map as the body on each call.
        RequestBody body = RequestBody.create(JSON, new Gson().toJson(params));
        send(new Request.Builder().url(baseUrl() + path).post(body), token, callback);
    }

    /**
     * Falls back to localhost:8080 when the property is unset.
     */
    private static String baseUrl() {
        return System.getProperty("rtc.base_url", "http://localhost:8080");
    }

    private void send(Request.Builder request, String token, ResponseCallback<String> callback) {
        // With a null token the request is sent with no token header at all.
        if (token != null) {
            request.header("token", token);
        }
        // enqueue returns at once, and both callbacks below run on OkHttp's dispatcher thread, so
        // they pass through deliver to reach the main thread.
        mClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection and timeout failures use the code "-1" with the exception's message,
                // which can be null.
                deliver(callback, "-1", e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The try-with-resources block closes the body on every path, including the early
                // return for a non-2xx status.
                try (ResponseBody body = response.body()) {
                    // A non-2xx status becomes the code: an HTTP 500 gives onFailure("500", reason
                    // phrase).
                    if (!response.isSuccessful()) {
                        deliver(callback, String.valueOf(response.code()), response.message(), null);
                        return;
                    }
                    // A body that is not a JSON object throws a RuntimeException from Gson, and
                    // the catch below turns it into "-1".
                    JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
                    String msg = json.has("msg") ? json.get("msg").getAsString() : "";
                    // The code is read as a string, so "200" and the bare number 200 both become
                    // "200". A missing code throws a NullPointerException and lands in the catch.
                    // data is passed on as JSON text, for example {"username":"Bella","sex":"2"};
                    // a missing or null data gives the string "null".
                    deliver(callback, json.get("code").getAsString(), msg, String.valueOf(json.get("data")));
                } catch (IOException | RuntimeException e) {
                    // This catch also covers I/O errors that happen while body.string() reads the
                    // stream.
                    deliver(callback, "-1", e.getMessage(), null);
                }
            }
        });
    }

    /**
     * Only the exact string "200" counts as success; every other code, including "-1", goes to
     * onFailure with msg.
     */
    private void deliver(ResponseCallback<String> callback, String code, String msg, String data) {
        mMainHandler.post(() -> {
            if ("200".equals(code)) {
                callback.onSuccess(data);
            } else {
                callback.onFailure(code, msg);
            }
        });
    }
}
