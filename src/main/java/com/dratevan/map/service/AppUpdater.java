/*
 * Downloads an app update package inside a background service and reports progress and the result
 * to callers. Callers never bind; each command is an intent sent through startService that carries
 * a message code and a task id, and onStartCommand routes it to a Task kept in mTasks. Each Task
 * downloads to a temporary file, renames it into the cache, retries after network failures, and
 * sends Message objects to the caller's Messenger. While no activity is visible, progress goes to
 * notifications instead, and the first notified task holds the foreground notification. The mTasks
 * lock also guards the notification builders and the foreground id, and the service stops itself
 * once the task map is empty.
 */
package com.dratevan.map.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import com.dratevan.map.DrateVanApplication;
import com.dratevan.map.R;
import com.dratevan.map.entity.VersionInfo;
import com.dratevan.map.manager.ActivityManager;
import com.dratevan.map.manager.FileCacheManager;
import com.dratevan.map.manager.FileDownloadManager;
import com.dratevan.map.manager.NetworkManager;
import com.dratevan.map.rx.DisposableManager;
import com.dratevan.map.utils.ActivityLifecycleAdapter;
import com.dratevan.map.utils.NetworkStateObserver;
import com.dratevan.map.utils.Toast;
import com.dratevan.map.utils.Utils;
import com.dratevan.map.utils.log.L;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Commands and Task callbacks run on the main thread; the synchronized blocks keep the shared maps
 * consistent with any Rx callback that might run elsewhere.
 */
public class AppUpdater extends LifecycleService {
    /**
     * Seconds to wait after a failure before the network state is checked a second time and the
     * download is retried.
     */
    private static final long DELAY_WHEN_NETWORK_PROBLEM = 10;

    /**
     * Sentinel used both as the getIntExtra default for a missing task id and as the value of
     * mForegroundTaskId when no notification is in the foreground.
     */
    public static final int NO_TASK = -1;

    /**
     * Values of Message.what sent to clients: progress carries a Float fraction in obj, completed
     * carries the absolute file path, and canceled and error carry no payload.
     */
    public static final int MESSAGE_TASK_PROGRESS = 1;
    public static final int MESSAGE_TASK_COMPLETED = 2;
    public static final int MESSAGE_TASK_CANCELED = 3;
    public static final int MESSAGE_TASK_ERROR = 4;

    /**
     * Internal commands carried under KEY_MESSAGE; MESSAGE_UNKNOWN is the default for a missing
     * extra and matches no case, so such an intent does nothing.
     */
    private static final int MESSAGE_UNKNOWN = 0;
    private static final int MESSAGE_START = 1;
    private static final int MESSAGE_STOP = 2;
    private static final int MESSAGE_BIND = 3;
    private static final int MESSAGE_UNBIND = 4;

    /**
     * Progress is quantised and only reported when the integer step grows, so the coarser
     * notification scale means fewer notify calls. For example, 0.4237 gives notification step 21
     * and UI step 423.
     */
    private static final int NOTIFICATION_MAX_PROGRESS = 50;
    private static final int UI_MAX_PROGRESS = 1000;

    private static final String KEY_VERSION = "KEY_VERSION";
    private static final String KEY_CLIENT = "KEY_CLIENT";
    private static final String KEY_TASK_ID = "KEY_TASK_ID";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    private static final String FILENAME = "app.apk";
    private static final String TEMP_FILE_PREFIX = "TEMP_";

    /**
     * Each start takes the next value, starting at 10000, and the same number is also used as the
     * task's notification id.
     */
    private static int sTaskId = 10000;

    private DisposableManager mDisposableManager;

    private NotificationManager mNotificationManager;
    private String mNotificationTitle;
    /**
     * True after an activity stops while none is visible, and false as soon as any activity
     * starts; it decides whether progress goes to a notification or to the client Messenger.
     */
    private AtomicBoolean mShowNotification = new AtomicBoolean(false);

    /**
     * Ensures stopSelf is requested only once per service instance.
     */
    private boolean mStopping = false;
    private final SparseArray<Task> mTasks = new SparseArray<>();
    /**
     * Id of the task whose notification is attached through startForeground.
     */
    private int mForegroundTaskId = NO_TASK;
    private final SparseArray<NotificationCompat.Builder> mNotificationBuilders = new SparseArray<>();

    private ActivityLifecycleAdapter mActivityLifecycleAdapter = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityStarted(Activity activity) {
            mShowNotification.set(false);
            // Returning to the UI removes every progress notification; later progress goes to the
            // client Messenger again.
            cancelAllNotification();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Switches to notifications only when ActivityManager reports that no activity is
            // visible.
            if (!ActivityManager.instance().anyVisible()) {
                mShowNotification.set(true);
            }
        }
    };

    /**
     * Gives callers the location a finished download normally has, using the same cache arguments
     * as Task.run. If that name is taken when a download finishes, the file gets a timestamped
     * name, so the path in the completed message is the one to use.
     */
    public static File getApkFile(VersionInfo info) {
        return FileCacheManager.instance().getFile(FILENAME, 1, "com.mapsay.mp2", info.versionName);
    }

    /**
     * Returns the new task id, which the caller must keep to stop, bind or unbind the task later.
     */
    public static int start(Context context, VersionInfo info, Messenger client) {
        final int taskId = sTaskId++;

        Intent starter = new Intent(context, AppUpdater.class);
        starter.putExtra(KEY_VERSION, info);
        starter.putExtra(KEY_CLIENT, client);
        starter.putExtra(KEY_TASK_ID, taskId);
        starter.putExtra(KEY_MESSAGE, MESSAGE_START);

        context.startService(starter);

        return taskId;
    }

    /**
     * Only asks the running download to cancel; an unknown id is ignored.
     */
    public static void stop(Context context, int taskId) {
        Intent starter = new Intent(context, AppUpdater.class);
        starter.putExtra(KEY_TASK_ID, taskId);
        starter.putExtra(KEY_MESSAGE, MESSAGE_STOP);

        context.startService(starter);
    }

    /**
     * Reattaches a client; this has an effect only when the task currently has no client.
     */
    public static void bind(Context context, int taskId, Messenger client) {
        Intent starter = new Intent(context, AppUpdater.class);
        starter.putExtra(KEY_CLIENT, client);
        starter.putExtra(KEY_TASK_ID, taskId);
        starter.putExtra(KEY_MESSAGE, MESSAGE_BIND);

        context.startService(starter);
    }

    /**
     * Detaches the client while the download continues; messages are dropped until another client
     * binds.
     */
    public static void unbind(Context context, int taskId) {
        Intent starter = new Intent(context, AppUpdater.class);
        starter.putExtra(KEY_TASK_ID, taskId);
        starter.putExtra(KEY_MESSAGE, MESSAGE_UNBIND);

        context.startService(starter);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Visibility tracking drives mShowNotification; the callbacks are unregistered in
        // onDestroy.
        DrateVanApplication.getInstance().registerActivityLifecycleCallbacks(mActivityLifecycleAdapter);
        // Every Rx subscription in this service is created through this manager, which is given
        // the service lifecycle.
        mDisposableManager = new DisposableManager(getLifecycle());
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationTitle = getString(R.string.app_update_notification_title);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service; with no tasks in memory, the
        // service just stops.
        if (intent == null) {
            stopIfNeed();
        } else {
            final int taskId = intent.getIntExtra(KEY_TASK_ID, NO_TASK);
            // Commands without a task id only check whether the service can stop.
            if (taskId == NO_TASK) {
                stopIfNeed();
            } else {
                handleMessage(taskId, intent);
            }
        }

        // The superclass dispatches the lifecycle start event and returns Service's default
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleMessage(final int taskId, Intent intent) {
        final int message = intent.getIntExtra(KEY_MESSAGE, MESSAGE_UNKNOWN);

        switch (message) {
            case MESSAGE_START: {
                synchronized (mTasks) {
                    Task task = mTasks.get(taskId);

                    // A duplicate start with the same id, or a start that lacks a version or a
                    // client, creates no task and only checks whether the service can stop.
                    if (task == null) {
                        final VersionInfo info = intent.getParcelableExtra(KEY_VERSION);
                        final Messenger client = intent.getParcelableExtra(KEY_CLIENT);

                        if (info != null && client != null) {
                            task = new Task(taskId, info, client);
                            mTasks.put(taskId, task);

                            // run may finish synchronously when the file is already cached and
                            // remove the task again; this works because synchronized is reentrant.
                            task.run();

                            // Skips the stop check below, since a new task now exists or run has
                            // already done that check itself.
                            return;
                        }
                    }

                    stopIfNeed();
                }
                break;
            }

            case MESSAGE_STOP: {
                synchronized (mTasks) {
                    Task task = mTasks.get(taskId);
                    if (task != null) {
                        // Only asks the download manager to cancel; the task stays in the map
                        // until a listener callback removes it.
                        task.cancel();
                    }
                }
                break;
            }

            case MESSAGE_BIND: {
                synchronized (mTasks) {
                    Task task = mTasks.get(taskId);
                    if (task != null) {
                        final Messenger client = intent.getParcelableExtra(KEY_CLIENT);
                        if (client != null) {
                            task.bind(client);
                        }
                    }
                }
                break;
            }

            case MESSAGE_UNBIND: {
                synchronized (mTasks) {
                    Task task = mTasks.get(taskId);
                    if (task != null) {
                        task.unbind();
                    }
                }
                break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not used for commands; clients talk to the service only through intents and
        // Messengers.
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        L.d("AppUpdate", "Service quit");

        mStopping = false;
        mTasks.clear();
        DrateVanApplication.getInstance().unregisterActivityLifecycleCallbacks(mActivityLifecycleAdapter);
    }

    /**
     * Creates one builder per task on first use. The first task notified while no task is in the
     * foreground is attached with startForeground, and all other tasks are posted as plain
     * notifications under their task id.
     */
    private void updateNotificationProgress(int taskId, int progress) {
        synchronized (mTasks) {
            NotificationCompat.Builder builder = mNotificationBuilders.get(taskId);
            if (builder == null) {
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, ActivityManager.instance().createTaskIntent(), PendingIntent.FLAG_ONE_SHOT);

                builder =
                        new NotificationCompat.Builder(this, "app_update")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(mNotificationTitle)
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .setAutoCancel(true);
                mNotificationBuilders.put(taskId, builder);
            }

            // Progress here is on the 0 to 50 notification scale, not a fraction.
            builder.setProgress(NOTIFICATION_MAX_PROGRESS, progress, false);

            if (mForegroundTaskId == NO_TASK) {
                mForegroundTaskId = taskId;
                startForeground(taskId, builder.build());
            } else {
                mNotificationManager.notify(taskId, builder.build());
            }
        }
    }

    /**
     * When the foreground task's notification goes away, the remaining task with the lowest id
     * (SparseArray keeps keys sorted) is promoted. Its plain notification is cancelled first and
     * then posted again as the foreground one. For example, with 10000 in the foreground and 10001
     * plain, removing 10000 moves 10001 into the foreground.
     */
    private void cancelNotification(int taskId) {
        synchronized (mTasks) {
            mNotificationBuilders.remove(taskId);
            if (mForegroundTaskId == taskId) {
                mForegroundTaskId = NO_TASK;
                stopForeground(true);

                if (mNotificationBuilders.size() > 0) {
                    int id = mNotificationBuilders.keyAt(0);
                    NotificationCompat.Builder builder = mNotificationBuilders.valueAt(0);

                    mForegroundTaskId = id;
                    mNotificationManager.cancel(id);
                    startForeground(id, builder.build());
                }
            } else {
                mNotificationManager.cancel(taskId);
            }
        }
    }

    /**
     * Cancels the foreground notification and the plain notification of every known task, then
     * clears the builders, so the next notified task rebuilds its builder and becomes the
     * foreground one again.
     */
    private void cancelAllNotification() {
        synchronized (mTasks) {
            stopForeground(true);

            for (int i = 0; i < mTasks.size(); ++i) {
                int taskId = mTasks.keyAt(i);
                mNotificationManager.cancel(taskId);
            }

            mForegroundTaskId = NO_TASK;
            mNotificationBuilders.clear();
        }
    }

    /**
     * Stops only when no task remains. mStopping makes repeated calls from several completion
     * paths harmless.
     */
    private void stopIfNeed() {
        synchronized (mTasks) {
            if (!mStopping) {
                if (mTasks.size() == 0) {
                    mStopping = true;
                    stopSelf();
                }
            }
        }
    }

    /**
     * Removal and the stop check happen under one lock, so no command can slip in between them.
     */
    private void removeTaskById(final int taskId) {
        synchronized (mTasks) {
            mTasks.remove(taskId);
            stopIfNeed();
        }
    }

    /**
     * One download. The client reference is atomic because bind and unbind replace it while
     * callbacks read it.
     */
    private class Task {
        private final int mId;

        private final VersionInfo mInfo;

        private final AtomicReference<Messenger> mClient;

        /**
         * Starting at -1 means the first step, even 0, is reported; for example, progress 0.0005
         * gives UI step 0, which is greater than -1.
         */
        private int mUiProgress = -1;
        private int mNotificationProgress = -1;

        /**
         * Stays null when the file was already cached or the setup failed before the download was
         * created.
         */
        private FileDownloadManager.Task mDownloadTask;

        Task(int id, VersionInfo info, Messenger client) {
            mId = id;
            mInfo = info;
            mClient = new AtomicReference<>(client);
        }

        void run() {
            final Context context = AppUpdater.this;
            final FileCacheManager cache = FileCacheManager.instance();
            final File file = cache.getFile(FILENAME, 1, "com.mapsay.mp2", mInfo.versionName);

            // An already downloaded version completes at once without touching the network.
            if (file.exists()) {
                onCompleted(file);
                stopIfNeed();
            } else {
                if (!cache.prepareForDir(1, "com.mapsay.mp2", mInfo.versionName)) {
                    onError();
                    stopIfNeed();
                    return;
                }

                //临时文件
                final File tempFile;
                try {
                    // The temporary file is created in the final file's directory, so the later
                    // renameTo only renames within one directory.
                    tempFile = File.createTempFile(TEMP_FILE_PREFIX, "", file.getParentFile());
                } catch (IOException e) {
                    e.printStackTrace();
                    onError();
                    stopIfNeed();
                    return;
                }

                final FileDownloadManager fileDownloadManager = FileDownloadManager.instance();
                final FileDownloadManager.Task task =
                        new FileDownloadManager.Task(mInfo.url, tempFile, mInfo.size, 1);
                mDownloadTask = task;

                final FileDownloadManager.OnTaskEventListener listener = new FileDownloadManager.OnTaskEventListener() {
                    // Reruns the same download task with this same listener; network recovery and
                    // failure retries both use it.
                    private final Runnable starter = () -> fileDownloadManager.runTask(mDisposableManager, task, this);

                    private final NetworkStateObserver observer = new NetworkStateObserver() {
                        @Override
                        protected void onStateChanged(int oldState, int newState) {
                            // Once the observed state changes to 1, the same value the failure
                            // path checks with NetworkManager, observing stops and the download
                            // restarts.
                            if (newState == 1) {
                                stop(context);
                                starter.run();
                            }
                        }
                    };

                    @Override
                    public void onStateChanged(FileDownloadManager.Task task, int state) {
                        switch (state) {
                            case FileDownloadManager.STATE_COMPLETED: {
                                // Moves the temporary file into place. If the target already
                                // exists, the next candidate is FILENAME followed by the current
                                // millisecond time, and the loop tries again until a free name is
                                // found. A failed rename throws, which leads to the error branch.
                                Single.create((SingleEmitter<File> emitter) -> {
                                    File finalFile = file;

                                    while (true) {
                                        if (finalFile.exists()) {
                                            finalFile =
                                                    cache.getFile(FILENAME + new Date().getTime(), 1, "com.mapsay.mp2", mInfo.versionName);
                                        } else if (!tempFile.renameTo(finalFile)) {
                                            throw new IOException("Fail to rename " + tempFile);
                                        } else {
                                            break;
                                        }
                                    }

                                    emitter.onSuccess(finalFile);
                                }).observeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(mDisposableManager.createSingleObserver(file -> {
                                                    // In UI mode, notifications were already cleared
                                                    // when an activity started, so only notification
                                                    // mode needs to remove this task's notification.
                                                    if (mShowNotification.get()) {
                                                        cancelNotification(mId);
                                                    }

                                                    onCompleted(file);
                                                    stopIfNeed();
                                                },
                                                e -> {
                                                    if (mShowNotification.get()) {
                                                        cancelNotification(mId);
                                                    }

                                                    // After a failed rename, the cache for this version
                                                    // group is cleaned before the error is reported and
                                                    // a toast is shown.
                                                    cleanCache(() -> {
                                                        onError();
                                                        Toast.showShort(R.string.fail_to_install_apk);
                                                        stopIfNeed();
                                                    });
                                                }));
                                break;
                            }

                            case FileDownloadManager.STATE_CANCELED: {
                                if (mShowNotification.get()) {
                                    cancelNotification(mId);
                                }

                                // The cache is cleaned first, and only then are the client told
                                // and the task removed.
                                cleanCache(() -> {
                                    onCanceled();
                                    stopIfNeed();
                                });
                                break;
                            }

                            case FileDownloadManager.STATE_FAILED: {
                                // Resets both steps so the retried download reports progress again
                                // from its first step.
                                mUiProgress = -1;
                                mNotificationProgress = -1;

                                // Waits 500 ms and checks the network. If the state is 1, it waits
                                // DELAY_WHEN_NETWORK_PROBLEM more seconds and checks again before
                                // restarting, so a steady state 1 retries after about 10.5 s.
                                // Otherwise it waits for the observer. Every failure schedules
                                // another attempt, with no limit on the count.
                                delay(500, TimeUnit.MILLISECONDS, () -> {
                                    final NetworkManager manager = NetworkManager.instance();
                                    if (manager.getNetworkState() == 1) {
                                        //有可能网络正在切换
                                        delay(DELAY_WHEN_NETWORK_PROBLEM, TimeUnit.SECONDS, () -> {
                                            if (manager.getNetworkState() == 1) {
                                                //网络切换完成
                                                starter.run();
                                            } else {
                                                observer.start(context);
                                            }
                                        });
                                    } else {
                                        observer.start(context);
                                    }
                                });
                                break;
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(FileDownloadManager.Task task, float progress) {
                        // The exact values 0 and 1 are ignored; completion is handled through
                        // STATE_COMPLETED.
                        if (progress > 0 && progress < 1) {
                            if (mShowNotification.get()) {
                                // For example, 0.37 × 50 = 18.5, which is truncated to step 18.
                                final int p = (int) (progress * NOTIFICATION_MAX_PROGRESS);
                                if (p > mNotificationProgress) {
                                    mNotificationProgress = p;
                                    updateNotificationProgress(mId, p);
                                }
                            } else {
                                // Only one scale is advanced at a time, depending on the current
                                // visibility mode.
                                final int p = (int) (progress * UI_MAX_PROGRESS);
                                if (p > mUiProgress) {
                                    mUiProgress = p;
                                    progress(progress);
                                }
                            }
                        }
                    }

                    // Runs the runnable on the main thread after the given time; errors are
                    // ignored.
                    private void delay(long time, TimeUnit timeUnit, Runnable runnable) {
                        Single.just(true)
                                .delay(time, timeUnit)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(mDisposableManager.createSingleObserver(
                                        b -> runnable.run(),
                                        e -> {
                                        }));
                    }

                    // Deletes this version group's cache on the io path and then runs the runnable
                    // on the main thread.
                    private void cleanCache(Runnable runnable) {
                        Utils.ignore(
                                Single.create(emitter -> emitter.onSuccess(cache.cleanCache(1, "com.mapsay.mp2")))
                                        .observeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                o -> runnable.run(),
                                                e -> {
                                                }));
                    }
                };

                // Starts the first attempt; every later attempt goes through starter.
                fileDownloadManager.runTask(mDisposableManager, task, listener);
            }
        }

        void bind(Messenger client) {
            // An existing client is kept; the new one is set only when no client is attached.
            mClient.compareAndSet(null, client);
        }

        void unbind() {
            mClient.set(null);
        }

        void cancel() {
            FileDownloadManager.instance().cancelTask(mDownloadTask);
        }

        /**
         * Sends the raw fraction as a Float between 0 and 1, not the quantised UI step.
         */
        private void progress(float progress) {
            Messenger client = mClient.get();
            if (client != null) {
                Message msg = new Message();
                msg.what =
                        MESSAGE_TASK_PROGRESS;
                msg.obj =
                        progress;

                try {
                    client.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        private void onCompleted(File file) {
            // The task is removed before the client is told, so the last finishing task lets the
            // service request its stop; the message is still sent from this call.
            removeTaskById(mId);

            Messenger client = mClient.get();
            if (client != null) {
                Message msg = new Message();
                msg.what =
                        MESSAGE_TASK_COMPLETED;
                msg.obj =
                        file.getAbsolutePath();

                try {
                    client.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The client receives no payload, only the canceled code.
         */
        private void onCanceled() {
            removeTaskById(mId);

            Messenger client = mClient.get();
            if (client != null) {
                Message msg = new Message();
                msg.what =
                        MESSAGE_TASK_CANCELED;

                try {
                    client.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Used for setup failures and rename failures; the client receives only the error code.
         */
        private void onError() {
            removeTaskById(mId);

            Messenger client = mClient.get();
            if (client != null) {
                Message msg = new Message();
                msg.what =
                        MESSAGE_TASK_ERROR;

                try {
                    client.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
