/*
 * Runnable base for the download jobs: run calls work, then marks the job inactive and not running
 * and calls any callback left by cancel. cancel only clears isActive, which the work in
 * DownloadTask checks between steps, so a callback given to cancel runs after work returns.
 */
package ad.manager.download;

abstract class MarkJob implements Runnable {
    public volatile boolean isActive = true;
    private volatile boolean isRunning;
    private volatile CancelCallback mCancelCallback;

    public interface CancelCallback {
        void onCancel();
    }

    @Override
    public void run() {
        // isActive is true from construction, so a cancel while the job is still queued holds.
        isRunning = true;
        work();
        this.isActive = false;
        isRunning = false;
        CancelCallback cancelCallback = mCancelCallback;
        if (cancelCallback != null) {
            cancelCallback.onCancel();
        }
    }


    public abstract void work();

    public boolean isRunning() {
        return isRunning;
    }

    public void cancel() {
        cancel(null);
    }

    public void cancel(CancelCallback cancelCallback) {
        // A later cancel replaces an earlier callback; if the job never runs, the callback is
        // never called.
        mCancelCallback = cancelCallback;
        isActive = false;
    }
}
