package com.evdatec.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does and Robolectric does not: services that the app started
 * with startService are created here, as Android would create them. Also a wait that keeps the
 * main looper running while the app's threads talk to the teaching PC.
 */
public final class AppHost {
    private static final Map<String, Service> created = new HashMap<>();
    private static Application createdFor;

    private AppHost() {
    }

    /** Creates every service that the app has asked to start so far, unless it runs already. */
    @SuppressWarnings("unchecked")
    public static void createStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != createdFor) {
            created.clear();
            createdFor = app;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service running = created.get(name);
            if (running != null && !shadowOf(running).isStoppedBySelf()) {
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                created.put(name, Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after the given milliseconds. */
    public static void until(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * SystemClock.sleep that sleeps, as on a phone (Robolectric's only moves its clock, so the
     * app's paced loops, e.g. the heartbeat, would spin): @Config(shadows = AppHost.RealSleep.class).
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
