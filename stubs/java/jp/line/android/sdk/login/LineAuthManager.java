// Stand-in for LINE sign-in: login succeeds while the SDK holds the context given to initialize
// (it fails without one) and starts a session; logout ends the session, and a later login starts
// a new one.
package jp.line.android.sdk.login;

import android.app.Activity;
import android.content.Context;

public class LineAuthManager {
    private final Context mContext;
    private boolean mLoggedIn = false;

    public LineAuthManager(Context context) {
        mContext = context;
    }

    public LineLoginFuture login(Activity activity) {
        mLoggedIn = mContext != null;
        return new LineLoginFuture(mLoggedIn
                ? LineLoginFuture.ProgressOfLogin.SUCCESS
                : LineLoginFuture.ProgressOfLogin.FAILED);
    }

    public void logout() {
        mLoggedIn = false;
    }
}
