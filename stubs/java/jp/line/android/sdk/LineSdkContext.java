// Stand-in for the LINE SDK's context: holds the auth manager bound to the initialized context.
package jp.line.android.sdk;

import android.content.Context;

import jp.line.android.sdk.login.LineAuthManager;

public class LineSdkContext {
    private final LineAuthManager mAuthManager;

    LineSdkContext(Context context) {
        mAuthManager = new LineAuthManager(context);
    }

    public LineAuthManager getAuthManager() {
        return mAuthManager;
    }
}
