/*
 * Drives the AppUpdater service by hand in Robolectric: await delivers each queued start intent,
 * runs posted main-thread work, destroys the service once it has stopped itself, and checks a
 * condition, polling until it holds or ten seconds pass. Client records the messages sent to its
 * Messenger.
 */
package com.dratevan.map.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays Android's part for AppUpdater: hands each started intent to the service and ends it once it stopped itself. */
class ServiceHost {
    /**
     * Kept after destroy, so stoppedBySelf still answers for the last service.
     */
    AppUpdater service;
    private ServiceController<AppUpdater> mController;
    private int mStartId = 0;

    /** Delivers the started intents and runs the main thread until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (mController == null) {
                    // The service is created once, on the first intent, and every later intent
                    // reuses it until it is destroyed.
                    mController = Robolectric.buildService(AppUpdater.class, intent).create();
                    service = mController.get();
                }
                // Each start gets a new, increasing id.
                mController.withIntent(intent).startCommand(0, ++mStartId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (mController != null && stoppedBySelf()) {
                mController.destroy();
                mController = null;
                // Idling again runs work posted by the destroy before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    boolean stoppedBySelf() {
        return service != null && shadowOf(service).isStoppedBySelf();
    }

    /** A screen's Messenger that keeps what it receives. */
    static class Client {
        final List<Message> messages = new ArrayList<>();
        /**
         * The copy is needed because the Looper recycles a message once its handler returns.
         */
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg))));

        boolean has(int what) {
            return messages.stream().anyMatch(msg -> msg.what == what);
        }
    }
}
