// Stand-in for the LINE SDK's login future: STARTED until it completes on the main thread with
// SUCCESS or FAILED; listeners added later are told too (on the main thread).
package jp.line.android.sdk.login;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LineLoginFuture {
    public enum ProgressOfLogin { STARTED, SUCCESS, FAILED }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<LineLoginFutureListener> mListeners = new ArrayList<LineLoginFutureListener>();
    private ProgressOfLogin mProgress = ProgressOfLogin.STARTED;

    LineLoginFuture(final ProgressOfLogin result) {
        mMainHandler.post(new Runnable() {
            public void run() {
                mProgress = result;
                for (LineLoginFutureListener listener : new ArrayList<LineLoginFutureListener>(mListeners)) {
                    listener.loginComplete(LineLoginFuture.this);
                }
                mListeners.clear();
            }
        });
    }

    public ProgressOfLogin getProgress() {
        return mProgress;
    }

    public void addFutureListener(final LineLoginFutureListener listener) {
        if (mProgress == ProgressOfLogin.STARTED) {
            mListeners.add(listener);
        } else {
            mMainHandler.post(new Runnable() {
                public void run() {
                    listener.loginComplete(LineLoginFuture.this);
                }
            });
        }
    }
}
