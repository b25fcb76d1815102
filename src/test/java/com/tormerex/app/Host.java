/*
 * Test helpers that take the Android host's place. They start each test with a new local broadcast
 * manager and with AsyncTasks that run synchronously on the calling thread. They run queued
 * main-looper work and hand started intents to IntentServices. They also record local broadcasts
 * and shorten their actions for comparison. Tests call reset first, then record, and drive
 * services with idle or runStartedServices so that queued broadcasts reach the recorder.
 */
package com.tormerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the tests: services started by the app are run, local broadcasts delivered.
 */
final class Host {

    private Host() {
    }

    /**
     * A new LocalBroadcastManager for each test, and AsyncTasks that run at once.
     */
    static void reset() throws Exception {
        // LocalBroadcastManager keeps a static singleton. Clearing it by reflection means
        // getInstance builds a new one, which drops the receivers earlier tests registered through
        // record.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Each AsyncTask's work then runs on the calling thread at once, so a test sees its result
        // without waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands each intent the app has started to a new instance of its service, until none is left.
     */
    static void runStartedServices() throws Exception {
        // Queued main-looper work runs first, because it may itself start services.
        idle();
        Intent intent;
        // The loop re-reads the queue after every service, so services started while another is
        // handled are also run. Each intent must name its component explicitly, and that class
        // must extend IntentService, or asSubclass throws.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            idle();
        }
    }

    /**
     * @return The local broadcasts with these actions, as they arrive.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps only the text after the last dot. For example, "x.action.PLAYLIST_SAVED" gives
            // "PLAYLIST_SAVED", and an action with no dot is kept whole, because lastIndexOf
            // returns -1.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
