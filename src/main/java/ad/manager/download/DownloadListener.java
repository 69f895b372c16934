/*
 * Receives a download's progress, finish, pause, cancel and error events, each keyed by its URL.
 */
package ad.manager.download;

public interface DownloadListener {


    void onProgress(String url, long contentLength, long progress);

    void onFinish(String url, String filepath);

    void onPause(String url);

    void onCancel(String url);

    void onError(String url, Exception e);
}
