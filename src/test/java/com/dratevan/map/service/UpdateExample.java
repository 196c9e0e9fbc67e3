package com.dratevan.map.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.dratevan.map.entity.VersionInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Plays the screen that updates the app: serves the file that -Dapk names from a local stand-in of the
 * update server, starts AppUpdater on it and prints what the client's Messenger receives.
 * Run: mvn -q test -Dtest=UpdateExample -Dapk=some/file
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
    @Test
    public void update() throws Exception {
        File source = new File(System.getProperty("apk"));
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(source.toPath()))));

            VersionInfo info = new VersionInfo();
            info.versionName = "example";
            info.url = server.url("/" + source.getName()).toString();
            // Taken from the file itself, so progress reaches 1 at the end of the body.
            info.size = source.length();

            // A one-element array lets the handler lambda assign the result. The handler runs on
            // the main looper that await drives.
            String[] completed = new String[1];
            Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                System.out.println("message " + msg.what + (msg.obj == null ? "" : ": " + msg.obj));
                if (msg.what == AppUpdater.MESSAGE_TASK_COMPLETED) {
                    // The completion message's obj is the path of the apk file, as a String.
                    completed[0] = (String) msg.obj;
                }
                return true;
            }));

            System.out.println("downloading " + info.url);
            AppUpdater.start(RuntimeEnvironment.getApplication(), info, client);
            // await fails after 10 seconds, so a file that takes longer to serve will time out.
            new ServiceHost().await(() -> completed[0] != null);
            System.out.println("completed: " + completed[0] + " (" + new File(completed[0]).length() + " bytes)");
        }
    }
}
