package com.jalrovan.rvetb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrovan.rvetb.thread.StatuThread;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper until a reply from the stub server has been handled. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Idles the main looper until cond holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 15 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends the status polling that home screens of earlier tests left running in this JVM. */
    public static void stopStatusPolling() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof StatuThread) {
                ((StatuThread) thread).setRun(false);
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
