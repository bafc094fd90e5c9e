/*
 * Base for these Robolectric tests. Before each test it hooks a listener onto the app's shared
 * Volley queue, which counts the requests still in flight and records every queued URL. It then
 * starts and resets BackendServer, resets OneSignal and marks the phone online. After each test it
 * drains the queue, cancels what is left and stops it. Tests call waitFor to pump the main looper
 * until answers arrive, and queued to check what was sent.
 */
package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.brarotra.BraroTraCarWash.utilities.AppManager;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs each test under Robolectric against the back-end stand-in, with no answers set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Goes up on REQUEST_QUEUED and down on REQUEST_FINISHED, so zero means every queued request
     * has finished. It is atomic because the listener may run on threads other than the test's.
     */
    private final AtomicInteger requestsUnderWay = new AtomicInteger();
    /**
     * Synchronized because the listener adds URLs while queued may be reading them; queued also
     * locks it while it streams the list.
     */
    private final List<String> queuedUrls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startBackend() {
        AppManager.getInstance().httpRequestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queuedUrls.add(request.getUrl());
                requestsUnderWay.incrementAndGet();
            }
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                requestsUnderWay.decrementAndGet();
            }
        });
        BackendServer.start();
        // Reset straight after start, so answers and requests left by an earlier test are not
        // seen.
        BackendServer.reset();
        OneSignal.reset();
        // The phone is online.
        ConnectivityManager connectivityManager = (ConnectivityManager) AppManager.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Attaches capabilities that include internet to the active network, so the app's
        // connectivity check finds the phone online.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    @After
    public void stopQueue() throws InterruptedException {
        // Lets the requests under way finish, so that none reaches the back end in the next test.
        long deadline = System.currentTimeMillis() + 5000;
        // Bounded to 5 s so a request that never finishes cannot hang teardown. The main looper is
        // idled because Volley delivers answers there, and a request counts as finished only once
        // that delivery has run.
        while (requestsUnderWay.get() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Whatever did not finish within the limit is cancelled, and the queue's threads are
        // stopped.
        AppManager.getInstance().httpRequestQueue.cancelAll(request -> true);
        AppManager.getInstance().httpRequestQueue.stop();
    }

    /**
     * How many requests for ".../name.php" the app has queued in this test. The back end sees a
     * request only once Volley's threads have sent it, so checks that one was not sent use this.
     */
    protected int queued(String name) {
        synchronized (queuedUrls) {
            // The query string is dropped before matching, so ".../getappcontent.php?x=1" counts
            // for "getappcontent". The leading slash keeps "appcontent" from matching it.
            return (int) queuedUrls.stream().filter(url -> url.split("\\?")[0].endsWith("/" + name + ".php")).count();
        }
    }

    /** Runs the main looper for 2 s: longer than the 1.5 s that a transaction status timer waits before it first polls. */
    protected static void runPastFirstPoll() {
        long until = System.currentTimeMillis() + 2000;
        // Reuses waitFor, so the looper keeps running for the whole 2 s instead of the test only
        // sleeping.
        waitFor(() -> System.currentTimeMillis() > until);
    }

    protected static SharedPreferences preferences() {
        return AppManager.getInstance().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The condition is checked after each idle, so one that already holds returns after a
        // single pass. Past 20 s the test fails through fail(), which throws an AssertionError.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Condition not met within 20 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked, because this helper declares no checked exceptions.
                throw new AssertionError(e);
            }
        }
    }
}
