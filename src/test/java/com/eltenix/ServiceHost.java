package com.eltenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Runs the service under Robolectric as a program, not a test: copies each -Dpersist.* property
 * into Android's SystemProperties, starts EltenixService, prints the Android log, and moves the
 * main looper's clock in step with real time until stopped, or for -Dhost.seconds=N.
 */
public class ServiceHost {

    /**
     * Host runs through JUnitCore so that Robolectric sets up the Android classes. The exit code
     * is 1 if run() throws.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            // This is set first so that the service's startup log also reaches stdout.
            ShadowLog.stream = System.out;
            // The properties are copied before create() so the service sees them when it starts.
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("persist.")) {
                    SystemProperties.set(name, System.getProperty(name));
                }
            }
            Robolectric.buildService(EltenixService.class).create();
            long seconds = Long.getLong("host.seconds", 0);
            long start = System.currentTimeMillis(), last = start;
            // With host.seconds at 0 or below (the default), this loop never ends.
            while (seconds <= 0 || System.currentTimeMillis() - start < seconds * 1000) {
                Thread.sleep(10);
                long now = System.currentTimeMillis();
                // The clock moves by the time that really passed, not by the 10 ms asked for. A
                // sleep that took 13 ms moves it 13 ms, so delayed messages run near their real
                // times.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
            }
        }
    }
}
