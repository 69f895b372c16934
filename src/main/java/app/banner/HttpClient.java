/*
 * Opens GET connections with this instance's timeouts and either returns them or hands them to a
 * ResponseCallback on a shared, lazily created pool. The range variants add a RANGE header with an
 * inclusive byte span. The connections come back unconnected; the caller's first status or stream
 * call sends the request.
 */
package app.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HttpClient {

    /**
     * Built once on first async use by double-checked locking; volatile so other threads see the
     * finished pool, which all instances share.
     */
    private static volatile ScheduledExecutorService executor;

    private final int connectTimeout;
    private final int readTimeout;

    public HttpClient() {
        // Defaults of 10 seconds, in milliseconds, for connecting and for reading.
        this(10000, 10000);
    }

    public HttpClient(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * 此代码需要联网权限才可以正常执行
     *
     * @param address 访问地址
     */
    public HttpURLConnection get(String address) throws IOException {
        HttpURLConnection httpURLConnection = openConnection(address);
        httpURLConnection.setRequestMethod("GET");
        return httpURLConnection;
    }

    /**
     * Joins the lines read with the platform default charset and drops the line breaks, so "a\nb"
     * becomes "ab"; the stream is closed afterwards.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        return response.toString();
    }


    /**
     * Returns at once; the callback runs on a pool thread, not on the caller's.
     */
    public void getAsync(String address, final ResponseCallback callback) {
        getExecutor().execute(() -> doGet(address, callback));
    }


    private ScheduledExecutorService getExecutor() {
        if (executor == null) {
            synchronized (HttpClient.class) {
                if (executor == null) {
                    executor = Executors.newScheduledThreadPool(64, HttpClient::newThread);
                }
            }
        }
        return executor;
    }

    private void doGet(String address, ResponseCallback callback) {
        try {
            HttpURLConnection httpURLConnection = openConnection(address);
            httpURLConnection.setRequestMethod("GET");
            // An IOException thrown from inside onResponse, such as while reading the body, is
            // also caught and handed to onError.
            callback.onResponse(httpURLConnection);
        } catch (IOException e) {
            callback.onError(e);
        }
    }

    public void getRangeAsync(String address, long startIndex, long endIndex, ResponseCallback callback) {
        getExecutor().execute(() -> doRangeGet(address, startIndex, endIndex, callback));
    }

    private void doRangeGet(String address, long startIndex, long endIndex, ResponseCallback callback) {
        try {
            HttpURLConnection httpURLConnection = openConnection(address);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("RANGE", "bytes=" + startIndex + "-" + endIndex);
            callback.onResponse(httpURLConnection);
        } catch (IOException e) {
            callback.onError(e);
        }
    }


    private static Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Keeps the default thread name after the prefix, so each pool thread stays distinct in
        // logs.
        thread.setName("HttpClient - " + thread.getName());
        return thread;
    }


    /**
     * 此代码需要联网权限才可以正常执行
     *
     * @param address 访问地址
     */
    public HttpURLConnection downloadFileByRange(String address, long startIndex, long endIndex) throws IOException {
        HttpURLConnection httpURLConnection = openConnection(address);
        httpURLConnection.setRequestMethod("GET");
        // Inclusive bounds: startIndex 0 and endIndex 99 ask for the first 100 bytes.
        httpURLConnection.setRequestProperty("RANGE", "bytes=" + startIndex + "-" + endIndex);
        return httpURLConnection;
    }

    /**
     * 对应网络访问的回调
     */
    public interface ResponseCallback {

        /**
         * 回调此方法则表示网络请求成功
         *
         * @param httpURLConnection 此对象中可以获取HTTP返回码等信息
         */
        void onResponse(HttpURLConnection httpURLConnection) throws IOException;

        /**
         * 回调此方法则表示网络请求失败
         *
         * @param throwable 失败的信息
         */
        void onError(IOException throwable);
    }

    /**
     * Turns a response into text: onResult gets the body and, for non-200 statuses, the
     * error-stream text, or null when there is none.
     */
    public abstract static class TextResponseCallback implements ResponseCallback {

        @Override
        public void onResponse(HttpURLConnection httpURLConnection) throws IOException {
            String error = null;
            // Any status other than 200 makes this read the error stream, if there is one, before
            // the body. For 4xx/5xx statuses getInputStream throws, so onResult is not reached.
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK && httpURLConnection.getErrorStream() != null) {
                error = readStream(httpURLConnection.getErrorStream());
            }
            onResult(readStream(httpURLConnection.getInputStream()), error);
        }

        public abstract void onResult(String response, String error);
    }

    private HttpURLConnection openConnection(String address) throws IOException {
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // A plain request header; it doesn't set the charset readStream decodes with.
        connection.setRequestProperty("Charset", "UTF-8");
        return connection;
    }

    /**
     * BitmapFactory returns null when the stream can't be decoded, so callers get null for bad
     * data.
     */
    public static Bitmap decodeBitmap(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }
}
