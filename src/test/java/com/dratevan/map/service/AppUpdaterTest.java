/*
 * Tests the update download service under Robolectric: a MockWebServer serves 64 KiB of seeded
 * random bytes, ServiceHost delivers start intents and runs the main thread, and Client Messengers
 * record what the service sends. The tests cover progress and completion messages, reuse of a
 * finished file, binding and unbinding clients, stopping, foreground notifications while no
 * activity is started, retry after the network returns, and error cases.
 */
package com.dratevan.map.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.dratevan.map.R;
import com.dratevan.map.entity.VersionInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final ServiceHost.Client client = new ServiceHost.Client();
    private final byte[] apk = new byte[64 * 1024];

    /** Serves the APK, 4 KiB each period when the period is above 0. */
    private VersionInfo serve(long periodMillis) {
        // The same seed on every call fills the array with the same bytes, so each response and
        // the expected file match.
        new Random(7).nextBytes(apk);
        // With a period above 0 the 65536 bytes go out as 16 chunks of 4096, so 50 ms makes about
        // 0.8 s, long enough to act mid-download; 0 sends without delay.
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)).throttleBody(4096, periodMillis, TimeUnit.MILLISECONDS));

        VersionInfo info = new VersionInfo();
        info.versionName = "2.0";
        info.url = server.url("/app.apk").toString();
        info.size = apk.length;
        return info;
    }

    @Test
    public void downloadsTheApkWithProgressAndStopsWhenDone() throws Exception {
        VersionInfo info = serve(0);
        AppUpdater.start(app, info, client.messenger);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_COMPLETED));

        assertTrue(client.has(AppUpdater.MESSAGE_TASK_PROGRESS));
        // Every message except the last must be progress strictly between 0 and 1, and the last
        // the completion carrying the apk's absolute path.
        for (Message msg : client.messages.subList(0, client.messages.size() - 1)) {
            assertEquals(AppUpdater.MESSAGE_TASK_PROGRESS, msg.what);
            float progress = (Float) msg.obj;
            assertTrue(progress > 0 && progress < 1);
        }
        File apkFile = AppUpdater.getApkFile(info);
        assertEquals(apkFile.getAbsolutePath(), client.messages.get(client.messages.size() - 1).obj);
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        // The service must stop itself once its only task is done.
        assertTrue(host.stoppedBySelf());
    }

    @Test
    public void reusesADownloadedApk() throws Exception {
        VersionInfo info = serve(0);
        AppUpdater.start(app, info, client.messenger);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_COMPLETED));

        ServiceHost.Client again = new ServiceHost.Client();
        AppUpdater.start(app, info, again.messenger);
        host.await(() -> again.has(AppUpdater.MESSAGE_TASK_COMPLETED));

        // The second start is answered by the completion alone and makes no new request, so the
        // file from the first download is used.
        assertEquals(1, again.messages.size());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aBoundClientGetsTheRestAndTheUnboundOneNothing() throws Exception {
        VersionInfo info = serve(50);
        int taskId = AppUpdater.start(app, info, client.messenger);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_PROGRESS));

        // await(() -> true) makes one pass, delivering the unbind before the message count is
        // taken.
        AppUpdater.unbind(app, taskId);
        host.await(() -> true);
        int seen = client.messages.size();
        ServiceHost.Client next = new ServiceHost.Client();
        AppUpdater.bind(app, taskId, next.messenger);
        host.await(() -> next.has(AppUpdater.MESSAGE_TASK_COMPLETED));

        // The unbound client received nothing more, while the newly bound one got progress and
        // completion for the same task id.
        assertEquals(seen, client.messages.size());
        assertTrue(next.has(AppUpdater.MESSAGE_TASK_PROGRESS));
    }

    @Test
    public void stopsADownloadAndCleansItsFolder() throws Exception {
        VersionInfo info = serve(50);
        int taskId = AppUpdater.start(app, info, client.messenger);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_PROGRESS));

        AppUpdater.stop(app, taskId);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_CANCELED));

        assertFalse(client.has(AppUpdater.MESSAGE_TASK_COMPLETED));
        // The version folder from getApkFile must be deleted along with the partial download.
        assertFalse(AppUpdater.getApkFile(info).getParentFile().exists());
        assertTrue(host.stoppedBySelf());
    }

    @Test
    public void showsProgressInANotificationWhileInTheBackground() throws Exception {
        // setup starts the activity, so it counts as started; stopping it later leaves none
        // started.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        VersionInfo info = serve(50);
        AppUpdater.start(app, info, client.messenger);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_PROGRESS));

        activity.pause().stop();
        // While none is started, the service must be in the foreground with a notification on the
        // app_update channel whose tap intent targets the last started activity.
        host.await(() -> shadowOf(host.service).getLastForegroundNotification() != null);
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("app_update", notification.getChannelId());
        assertEquals(app.getString(R.string.app_update_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        activity.start();
        int seen = client.messages.size();
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_COMPLETED));
        // After the activity has started again, the foreground state and all notifications are
        // gone, and progress messages resume.
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(AppUpdater.MESSAGE_TASK_PROGRESS, client.messages.get(seen).what);
        // Brings ActivityManager's started count back down.
        activity.pause().stop();
    }

    @Test
    public void aFinishedTaskInTheBackgroundTakesItsNotificationAlong() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Each task's notification id equals the id that start returns, which the lookups below
        // rely on.
        int first = AppUpdater.start(app, serve(50), client.messenger);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_PROGRESS));
        activity.pause().stop();
        host.await(() -> shadowOf(notifications()).getNotification(first) != null);
        // A second version with a 100 ms period, so it is still running when the first completes.
        VersionInfo other = serve(100);
        other.versionName = "2.1";
        int second = AppUpdater.start(app, other, new ServiceHost.Client().messenger);
        host.await(() -> shadowOf(notifications()).getNotification(second) != null);

        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_COMPLETED));
        // The finished first task's notification is removed, and the second one's becomes the
        // foreground notification.
        assertNull(shadowOf(notifications()).getNotification(first));
        assertEquals(second, shadowOf(host.service).getLastForegroundNotificationId());
        host.await(host::stoppedBySelf);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void retriesWhenTheNetworkComesBack() throws Exception {
        // The 503 is queued ahead of the apk, so the first request fails and only the retry gets
        // the body.
        server.enqueue(new MockResponse().setResponseCode(503));
        VersionInfo info = serve(0);
        startWhileOffline(info);
        setNetwork(NetworkInfo.State.CONNECTED);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_COMPLETED));

        // Two requests: the failed one and the retry after the connected broadcast.
        assertEquals(2, server.getRequestCount());
        assertArrayEquals(apk, Files.readAllBytes(AppUpdater.getApkFile(info).toPath()));
    }

    @Test
    public void aStopWhileWaitingForTheNetworkCancelsOnce() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        int taskId = startWhileOffline(serve(0));
        // The second stop must do nothing: exactly one canceled message, and no request when the
        // network returns.
        AppUpdater.stop(app, taskId);
        AppUpdater.stop(app, taskId);
        host.await(host::stoppedBySelf);
        setNetwork(NetworkInfo.State.CONNECTED);
        host.await(() -> true);

        assertEquals(1, client.messages.size());
        assertEquals(AppUpdater.MESSAGE_TASK_CANCELED, client.messages.get(0).what);
        assertEquals(1, server.getRequestCount());
    }

    /** Starts a download while offline; returns once its task failed and waits for the network. */
    private int startWhileOffline(VersionInfo info) throws Exception {
        setNetwork(NetworkInfo.State.DISCONNECTED);
        int taskId = AppUpdater.start(app, info, client.messenger);
        // A registered receiver for connectivity changes shows that the failed task is waiting for
        // the network.
        host.await(() -> shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        return taskId;
    }

    private void setNetwork(NetworkInfo.State state) {
        // NetworkManager reads the active network info, so setting it before the broadcast makes
        // receivers see the new state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void reportsAnErrorWhenTheVersionFolderCannotBeMade() throws Exception {
        VersionInfo info = serve(0);
        File dir = AppUpdater.getApkFile(info).getParentFile();
        // A plain file where the version folder belongs makes the folder impossible to create.
        assertTrue(dir.getParentFile().mkdirs() && dir.createNewFile());

        AppUpdater.start(app, info, client.messenger);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_ERROR));

        // Only the error message arrives, and no request is made.
        assertEquals(1, client.messages.size());
        assertEquals(0, server.getRequestCount());
        assertTrue(host.stoppedBySelf());
    }

    @Test
    public void reportsAnErrorWhenTheDownloadedTempFileIsGone() throws Exception {
        VersionInfo info = serve(50);
        AppUpdater.start(app, info, client.messenger);
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_PROGRESS));
        // Deleting the files in the version folder mid-download must end in an error and the
        // install-failure toast rather than completion.
        for (File temp : AppUpdater.getApkFile(info).getParentFile().listFiles()) {
            assertTrue(temp.delete());
        }
        host.await(() -> client.has(AppUpdater.MESSAGE_TASK_ERROR));

        assertFalse(client.has(AppUpdater.MESSAGE_TASK_COMPLETED));
        assertEquals(app.getString(R.string.fail_to_install_apk), ShadowToast.getTextOfLatestToast());
        assertTrue(host.stoppedBySelf());
    }

    @Test
    public void ignoresAStartWithoutClient() throws Exception {
        VersionInfo info = serve(0);
        // A null Messenger must stop the service without any request or folder.
        AppUpdater.start(app, info, null);
        host.await(host::stoppedBySelf);

        assertEquals(0, server.getRequestCount());
        assertFalse(AppUpdater.getApkFile(info).getParentFile().exists());
    }
}
