// Stand-in for Crashlytics' crash reporting kit: once started it is the default uncaught-exception
// handler; it logs each uncaught exception (tag "Crashlytics") and hands it to the handler it replaced.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics implements Kit, Thread.UncaughtExceptionHandler {
    private static final String TAG = "Crashlytics";

    private Thread.UncaughtExceptionHandler mPrevious;

    @Override
    public void start(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Already installed (the activity was created again): keep one handler in the chain.
        if (current instanceof Crashlytics) {
            return;
        }
        mPrevious = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
