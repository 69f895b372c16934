/*
 * Downloads one file into a preallocated temp file with four parallel HTTP range jobs, resuming
 * from per-range record files after a pause or restart. start queues a job that resolves the final
 * URL, checks status and free space, prepares the temp file, loads the four saved ranges or
 * divides the length anew, and launches one range job per slot. Each range job writes under a file
 * lock, advances and saves its BreakPoint and posts progress; one that finds every range done
 * renames the temp file and reports onFinish. Failed range jobs restart after five seconds, and
 * every listener call is posted to the main thread.
 */
package ad.manager.download;

import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import app.banner.HttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadTask {

    /**
     * Shared by every task, so start jobs, range jobs and delayed retries of all downloads compete
     * for the same 32 threads.
     */
    private final static ScheduledExecutorService sThreadPool = new ScheduledThreadPoolExecutor(32);
    private final static Handler sMainHandler = new Handler(Looper.getMainLooper());
    private final HttpClient mHttpClient;
    private final FilePoint mFilePoint;
    private final DownloadListener mDownloadListener;
    /**
     * Slot i of mJobs, mRecordFiles and mBreakPoints belong together: the running job, the file
     * that persists its range, and the range it still has to fetch.
     */
    private final MarkJob[] mJobs = new MarkJob[JOB_COUNT];
    private final File[] mRecordFiles = new File[JOB_COUNT];
    private final BreakPoint[] mBreakPoints = new BreakPoint[JOB_COUNT];
    /**
     * The latest start job; start checks whether it is still running before queuing a new one.
     */
    private MarkJob mStartJob;
    /**
     * Milliseconds, passed to HttpClient for both connecting and reading; a stalled read fails
     * after this and the range is retried.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    private File mTempFile;
    private RandomAccessFile mTempRandomFile;
    private boolean mCancel;
    /**
     * 2 MiB; trySplitJob leaves a range whole unless it has at least twice this left.
     */
    private static final int MINIMUM_LENGTH_PER_JOB = 2_097_152;
    private static final int JOB_COUNT = 4;
    /**
     * Set by the start job from the server's Content-Length; getContentLength returns an int, and
     * -1 when the length is unknown.
     */
    private int mContentLength = 0;

    public DownloadTask(FilePoint filePoint, DownloadListener downloadListener) {
        mHttpClient = new HttpClient(CONNECT_TIMEOUT, READ_TIMEOUT);
        this.mFilePoint = filePoint;
        this.mDownloadListener = downloadListener;
        for (int i = 0; i < JOB_COUNT; i++) {
            // Record files sit next to the target as job<i>_<name>.cache, so a later task for the
            // same path and name finds the saved ranges.
            mRecordFiles[i] = new File(this.mFilePoint.getFilePath(), "job" + i + "_" + this.mFilePoint.getName() + ".cache");//缓存文件
        }
    }

    /**
     * 开始下载，如果已初始化则继续下载
     */
    public synchronized void start() {
        // Runs on the pool; each error exit posts onError only while this start job is still
        // active, so a start that was paused ends quietly.
        MarkJob startJob = new MarkJob() {
            @Override
            public void work() {
                RandomAccessFile randomAccessFile = null;
                try {
                    File urlFile = new File(mFilePoint.getFilePath(), mFilePoint.getName() + ".ru");
                    // The .ru file holds the address resolved by an earlier run, so a resumed
                    // download asks the same final URL; an empty file counts as none.
                    String lastUrl = urlFile.exists() ? FileUtils.readString(urlFile) : null;
                    if (TextUtils.isEmpty(lastUrl))
                        lastUrl = null;
                    String address = lastUrl == null ? mFilePoint.getUrl() : lastUrl;
                    // getContentLength below sends the request; HttpURLConnection follows
                    // same-protocol redirects by default, so getURL then gives the address that
                    // served the file.
                    HttpURLConnection httpURLConnection = mHttpClient.get(address);//断点续传
                    mContentLength = httpURLConnection.getContentLength();//文件长度
                    // A non-200 status, or a length of -1 or 0, stops here, since the ranges can't
                    // be computed without a length.
                    if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK || mContentLength <= 0) {
                        if (isActive) {
                            sMainHandler.post(() -> mDownloadListener.onError(mFilePoint.getUrl(), new DownloadException("获取文件长度失败")));
                        }
                        return;
                    }
                    // The range jobs request this resolved address, and it is saved for the next
                    // start.
                    mFilePoint.setRealResUrl(httpURLConnection.getURL().toString());
                    FileUtils.write(urlFile, mFilePoint.getRealResUrl());
                } catch (IOException e) {
                    if (isActive) {
                        sMainHandler.post(() -> mDownloadListener.onError(mFilePoint.getUrl(), new DownloadException("获取文件长度失败", e)));
                    }
                    return;
                }

                if (!isActive) {
                    return;
                }
                StatFs statFs = new StatFs(new File(mFilePoint.getFilePath()).getAbsolutePath());
                // Free space is compared with the whole length, even when part of the file is
                // already on disk.
                if (statFs.getAvailableBytes() < mContentLength && isActive) {
                    sMainHandler.post(() -> mDownloadListener.onError(mFilePoint.getUrl(), new DownloadException("设备存储空间不足")));
                    return;
                }

                if (!isActive) {
                    return;
                }
                int index = 0;
                mTempFile = new File(mFilePoint.getFilePath(), mFilePoint.getName() + ".tmp");

                // Only a temp file of exactly mContentLength bytes is kept, since an earlier run
                // preallocated it for this length; otherwise all records are dropped and the
                // download starts from zero.
                if (!mTempFile.exists() || mTempFile.length() != mContentLength) {//不完整则删除
                    for (File recordFile : mRecordFiles) {
                        if (recordFile.exists()) {
                            recordFile.delete();
                        }
                    }
                    mTempFile.delete();
                }
                File folder = mTempFile.getParentFile();
                if (folder != null) {
                    try {
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        // createNewFile is true only when no temp file was kept, so only a fresh
                        // file is sized; "rwd" writes content to the device synchronously.
                        if (mTempFile.createNewFile()) {
                            randomAccessFile = new RandomAccessFile(mTempFile, "rwd");
                            randomAccessFile.setLength(mContentLength);
                        } else {
                            // A temp file of the right length is kept with its records: resume.
                            randomAccessFile = new RandomAccessFile(mTempFile, "rwd");
                        }
                    } catch (IOException e) {
                        if (isActive) {
                            sMainHandler.post(() -> mDownloadListener.onError(mFilePoint.getUrl(), new DownloadException("创建临时文件失败", e)));
                        }
                        return;
                    }
                }

                // Still null only when the temp file has no parent folder.
                if (randomAccessFile == null) {
                    if (isActive) {
                        sMainHandler.post(() -> mDownloadListener.onError(mFilePoint.getUrl(), new DownloadException("创建临时文件失败")));
                    }
                    return;
                }

                mTempRandomFile = randomAccessFile;


                if (!isActive) {
                    return;
                }
                // Saved ranges are used only when all four records load; if any reads as null, all
                // four are recomputed below and overwrite the others.
                boolean hasBreakPoint = true;
                for (int i = 0; i < JOB_COUNT; i++) {
                    mBreakPoints[i] = BreakPoint.readFile(mRecordFiles[i].getAbsolutePath());
                    if (mBreakPoints[i] == null) {
                        hasBreakPoint = false;
                    }
                }



                if (!hasBreakPoint) {
                    // Example: length 10 gives lengthPerJob 2 and ranges (0,2), (2,2), (4,2),
                    // (6,4). The last range takes the remainder.
                    int lengthPerJob = mContentLength / JOB_COUNT;
                    for (int i = 0; i < JOB_COUNT; i++) {
                        int currentLength = lengthPerJob;
                        if (i == JOB_COUNT - 1) {
                            currentLength = mContentLength - (lengthPerJob * (JOB_COUNT - 1));
                        }
                        // Each range is saved at once, so a restart before any byte arrives still
                        // finds four records and keeps this split.
                        mBreakPoints[i] = new BreakPoint(i * lengthPerJob, currentLength);
                        mBreakPoints[i].writeFile(mRecordFiles[i]);
                    }
                }

                if (!isActive) {
                    return;
                }

                // startDownloadJob queues each job before returning, so the four ranges start in
                // parallel.
                while (index < JOB_COUNT) {
                    mJobs[index] = startDownloadJob(index, mBreakPoints[index]);
                    index++;
                }
            }
        };

        // A still-running start job is cancelled and the new one is queued from its cancel
        // callback, which runs only after the old work returns; otherwise it is queued now.
        if (mStartJob == null || !mStartJob.isRunning()) {
            sThreadPool.execute(startJob);
        } else {
            mStartJob.cancel(() -> sThreadPool.execute(startJob));
        }
        mStartJob = startJob;
    }

    /**
     * Marks the start job and the range jobs inactive; the last range job to stop reports onPause.
     */
    public synchronized void pause() {
        // Only clears the jobs' isActive flags; a range job notices between reads, so it may
        // finish a read of up to 128 KiB first.
        if (mStartJob != null) {
            mStartJob.cancel();
        }
        for (MarkJob job : mJobs) {
            if (job != null) {
                job.cancel();
            }
        }
    }

    /**
     * Like pause, but the records and the temp file are deleted and onCancel is reported.
     */
    public synchronized void cancel() {
        // The last range job to stop reads this to choose between the cancel cleanup and onPause;
        // doOnCancel resets it.
        mCancel = true;
        pause();
    }

    /**
     * Creates and queues a job that fetches bytes index through index + remaining - 1 into the
     * same positions of the temp file. The BreakPoint is the object held in mBreakPoints and is
     * changed in place as data arrives, so progress and the record file follow it.
     */
    private MarkJob startDownloadJob(int index, BreakPoint breakPoint) {
        Log.i(DownloadTask.class.getSimpleName(), " start " + index);
        MarkJob job = new MarkJob() {
            @Override
            public void work() {
                // A range with nothing left only checks whether the whole download is done.
                if (breakPoint.remaining <= 0) {
                    tryFinish();
                    return;
                }
                try {
                    // Range ends are inclusive: index 100 with 50 remaining asks for
                    // bytes=100-149.
                    HttpURLConnection httpURLConnection = mHttpClient.downloadFileByRange(
                            mFilePoint.getRealResUrl(),
                            breakPoint.index,
                            breakPoint.index + breakPoint.remaining - 1);
                    // 416 for a range that starts at the file's end means this range has nothing
                    // left, so the whole download may be complete.
                    if (httpURLConnection.getResponseCode() == 416 && breakPoint.index == mContentLength) {
                        tryFinish();
                    } else if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        httpURLConnection.disconnect();
                        retry(this, index, breakPoint);
                        return;
                    }
                    // 128 KiB per read; each read is written and recorded before the next one.
                    byte[] buffer = new byte[128 * 1024];
                    try (InputStream inputStream = httpURLConnection.getInputStream()) {
                        int offset;
                        while ((offset = inputStream.read(buffer)) > 0) {
                            // Cancellation is checked between reads. Once every job has stopped,
                            // the shared file is closed and a cancel or a pause is reported.
                            if (!this.isActive) {
                                if (checkAllJobCancel(index, this)) {
                                    mTempRandomFile.close();
                                    if (mCancel) {
                                        doOnCancel();
                                    } else {
                                        sMainHandler.post(() -> mDownloadListener.onPause(mFilePoint.getUrl()));
                                    }
                                }
                                break;
                            }
                            // Spins until the lock is taken. tryLock throws
                            // OverlappingFileLockException while another thread of this process
                            // holds the lock, so the loop retries instead of blocking. Any other
                            // failure, such as a closed file, goes to the retry below.
                            while (true) {
                                FileLock fileLock;
                                try {
                                    fileLock = mTempRandomFile.getChannel().tryLock();
                                } catch (OverlappingFileLockException ignore) {
                                    continue;
                                }
                                if (fileLock != null) {
                                    // Index and remaining move by the bytes written: at 1000 with
                                    // 5000 left, a 1024-byte read leaves 2024 and 3976, and the
                                    // record is rewritten after each write so a restart resumes at
                                    // 2024.
                                    long position = breakPoint.index;
                                    long remainingLength = breakPoint.remaining;
                                    mTempRandomFile.seek(position);
                                    mTempRandomFile.write(buffer, 0, offset);
                                    breakPoint.index = position + offset;
                                    breakPoint.remaining = remainingLength - offset;
                                    breakPoint.writeFile(mRecordFiles[index]);
                                    fileLock.release();
                                    // Progress is the sum over all four ranges, not just this one.
                                    if (isActive) {
                                        sMainHandler.post(() -> mDownloadListener.onProgress(mFilePoint.getUrl(), mContentLength, getDownloadProgress(mContentLength)));
                                    }
                                    if (breakPoint.remaining <= 0 && tryFinish()) {
                                        trySplitJob(index);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    retry(this, index, breakPoint);
                }
            }
        };
        // Queued before returning, so the job may already be running when the caller stores it in
        // mJobs.
        sThreadPool.execute(job);
        return job;
    }

    /**
     * Bytes done are the length minus what every range still has left: length 10 with remaining 1,
     * 0, 2 and 0 gives 7; a null slot counts as nothing left.
     */
    private long getDownloadProgress(long fileLength) {
        long progress = fileLength;
        long remaining;
        for (BreakPoint breakPoint : mBreakPoints) {
            remaining = breakPoint == null ? 0 : breakPoint.remaining;
            progress -= remaining;
        }
        return progress;
    }

    /**
     * Marks the failed job inactive and, five seconds later, stores a fresh job for the same slot
     * and range in mJobs.
     */
    private void retry(MarkJob markJob, int i, BreakPoint breakPoint) {
        markJob.cancel();
        sThreadPool.schedule(() -> mJobs[i] = startDownloadJob(i, breakPoint), 5, TimeUnit.SECONDS);
    }

    /**
     * Synchronized on the task, so when two jobs finish at the same moment only one renames the
     * file and reports onFinish.
     */
    private synchronized boolean tryFinish() {
        // Once the temp file is renamed, later callers find it gone and don't finish again.
        boolean isCompleted = mTempFile.exists() && checkAllJobComplete();
        if (isCompleted) {
            try {
                mTempRandomFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The finished file takes the FilePoint's name in the same folder, and the records are
            // removed so no later start resumes from them.
            File file = new File(mFilePoint.getFilePath(), mFilePoint.getName());
            mTempFile.renameTo(file);
            for (File recordFile : mRecordFiles) {
                recordFile.delete();
            }
            sMainHandler.post(() -> mDownloadListener.onFinish(mFilePoint.getUrl(), file.getAbsolutePath()));
        }

        return isCompleted;
    }

    /**
     * Finds the slot with the most bytes left and, when that is at least twice
     * MINIMUM_LENGTH_PER_JOB, cancels its job and splits its range between that slot and
     * currentJobIndex, starting a job for each half.
     */
    private void trySplitJob(int currentJobIndex) {
        long maxRemaining = 0;
        long index = 0;
        int jobIndex = 0;
        for (int i = 0; i < JOB_COUNT; i++) {
            BreakPoint breakPoint = mBreakPoints[i];
            if (breakPoint == null) {
                continue;
            }
            if (breakPoint.remaining > maxRemaining) {
                maxRemaining = breakPoint.remaining;
                index = breakPoint.index;
                jobIndex = i;
            }
        }

        // each half must keep at least the minimum length
        if (mBreakPoints[jobIndex] == null || maxRemaining < MINIMUM_LENGTH_PER_JOB * 2) {
            return;
        }

        MarkJob targetJob = mJobs[jobIndex];
        if (targetJob != null) {
            targetJob.cancel();
        }

        // Example: index 0 with 5000001 left gives (0, 2500000) and (2500000, 2500001); the second
        // half takes the odd byte.
        mBreakPoints[jobIndex] = new BreakPoint(index, maxRemaining / 2);
        mBreakPoints[currentJobIndex] = new BreakPoint(index + (maxRemaining >> 1), maxRemaining - (maxRemaining >> 1));

        mJobs[jobIndex] = startDownloadJob(jobIndex, mBreakPoints[jobIndex]);
        mJobs[currentJobIndex] = startDownloadJob(currentJobIndex, mBreakPoints[currentJobIndex]);
    }

    /**
     * A range counts as done when nothing remains or it starts at or past the file's end; null
     * slots are skipped.
     */
    private synchronized boolean checkAllJobComplete() {
        boolean isCompleted = true;
        for (BreakPoint bp : mBreakPoints) {
            if (bp == null) {
                continue;
            }
            if (!(bp.remaining <= 0) && bp.index < mContentLength) {
                isCompleted = false;
                break;
            }
        }
        return isCompleted;
    }

    /**
     * The calling job is still inside run, so it still reports isRunning; clearing its own slot is
     * what lets it be counted as stopped.
     */
    private synchronized boolean checkAllJobCancel(int index, MarkJob stoppedJob) {
        // The job that noticed gives up its slot, so only the last job to stop closes and reports.
        if (mJobs[index] == stoppedJob) {
            mJobs[index] = null;
        }
        int canceledCount = 0;
        for (MarkJob job : mJobs) {
            if (job == null || !job.isRunning()) {
                canceledCount++;
            }
        }
        return canceledCount == JOB_COUNT;
    }

    /**
     * Resets mCancel so a later pause reports onPause again, and removes the records and the temp
     * file so the next start begins from zero.
     */
    private void doOnCancel() {
        mCancel = false;
        for (File recordFile : mRecordFiles) {
            recordFile.delete();
        }
        mTempFile.delete();
        sMainHandler.post(() -> mDownloadListener.onCancel(mFilePoint.getUrl()));
    }
}
