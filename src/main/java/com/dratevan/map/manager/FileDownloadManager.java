/*
 * Runs one HTTP GET per task on an I/O thread, streams the body into the task's file and reports
 * progress and a final state to the task's listener on the main thread. A Task holds the url,
 * target file and expected size, plus mutable state that runTask and cancelTask share: the current
 * state, the listener and the subscription. The subscription belongs to the caller's
 * DisposableManager, so it also ends when that lifecycle is destroyed.
 */
package com.dratevan.map.manager;

import com.dratevan.map.rx.DisposableManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads over HTTP off the main thread and tells the listener on the main thread. */
public class FileDownloadManager {
    /**
     * A new Task holds 0, which matches none of these states.
     */
    private static final int STATE_RUNNING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_CANCELED = 4;
    public static final int STATE_FAILED = 5;

    private static final FileDownloadManager sInstance = new FileDownloadManager();

    public static FileDownloadManager instance() {
        return sInstance;
    }

    public interface OnTaskEventListener {
        void onStateChanged(Task task, int state);

        void onProgressChanged(Task task, float progress);
    }

    public static class Task {
        private final String mUrl;
        private final File mFile;
        private final long mSize;

        private int mState;
        private OnTaskEventListener mListener;
        private Disposable mDisposable;

        /** The type is the cache type of the file; the download does not depend on it. */
        public Task(String url, File file, long size, int type) {
            mUrl = url;
            mFile = file;
            mSize = size;
        }
    }

    /** Downloads the task's url into its file, from the start; a canceled task does not run again. */
    public void runTask(DisposableManager disposableManager, Task task, OnTaskEventListener listener) {
        if (task.mState == STATE_CANCELED) {
            return;
        }
        task.mState = STATE_RUNNING;
        task.mListener = listener;
        // doOnNext comes after observeOn, so the listener gets progress on the main thread;
        // last(1f) turns the stream into a Single holding the final ratio, or 1 when the body was
        // empty, and its success or error decides between COMPLETED and FAILED.
        task.mDisposable = Observable.create((ObservableEmitter<Float> emitter) -> download(task, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(progress -> listener.onProgressChanged(task, progress))
                .last(1f)
                .subscribeWith(disposableManager.createSingleObserver(
                        progress -> setState(task, STATE_COMPLETED),
                        e -> setState(task, STATE_FAILED)));
    }

    /** Stops a running task, or one that failed and waits to run again: its listener hears STATE_CANCELED once. */
    public void cancelTask(Task task) {
        if (task.mState == STATE_RUNNING || task.mState == STATE_FAILED) {
            // Disposing stops the read loop at its next check and keeps the observer from
            // reporting COMPLETED or FAILED afterwards, so CANCELED is the state the listener
            // hears.
            task.mDisposable.dispose();
            setState(task, STATE_CANCELED);
        }
    }

    private void setState(Task task, int state) {
        task.mState = state;
        task.mListener.onStateChanged(task, state);
    }

    private void download(Task task, ObservableEmitter<Float> emitter) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(task.mUrl).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + task.mUrl);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(task.mFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                // isDisposed is checked before each read, so a cancel stops the download within
                // one buffer; the ratio is bytes so far over the expected size, so after 8192 of
                // 65536 bytes it is 0.125, and a body longer than the size goes above 1.
                while (!emitter.isDisposed() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    emitter.onNext((float) done / task.mSize);
                }
            }
            emitter.onComplete();
        } catch (IOException e) {
            // tryOnError drops the error when the stream was already disposed, instead of passing
            // it to the global handler.
            emitter.tryOnError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
