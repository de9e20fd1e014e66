/*
 * Runs ExampleActivity under Robolectric and passes once the app prints "secure: -50". Standard
 * output is swapped for a PrintStream that writes every byte both to the real console and to an
 * in-memory buffer, so the test can watch the activity's println lines while they still show. The
 * URL extra comes from the example.url property, with a localhost RTMP default. The original
 * stream is put back in finally, even when the wait or the assertion fails.
 */
package com.solvevia.mysohalivestreamsdk.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solvevia.mysohalivestreamsdk.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs the example app under Robolectric, with the phone's part and nothing more. The stream URL
 * is the system property example.url.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runExample() {
        Phone.start();
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush is on so each println reaches both streams at once; write is synchronized
        // because the activity's callbacks can print from threads other than the test's.
        System.setOut(new PrintStream(new TeeStream(console, seen), true));
        try {
            Intent intent = new Intent().putExtra("url", System.getProperty("example.url", "rtmp://localhost/live/example"));
            ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            assertTrue(Phone.until(() -> seen.toString().contains("secure: -50"), 20000));
            app.pause().stop().destroy();
        } finally {
            System.setOut(console);
        }
    }

    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream first, second;

        TeeStream(java.io.OutputStream first, java.io.OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public synchronized void write(int b) throws java.io.IOException {
            first.write(b);
            second.write(b);
        }
    }
}
