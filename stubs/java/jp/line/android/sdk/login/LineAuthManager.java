// Stand-in for LINE sign-in: login succeeds while the context given to initialize is kept;
// logout clears it, so logins after it fail until LineSdkContextManager.initialize runs again.
package jp.line.android.sdk.login;

import android.app.Activity;
import android.content.Context;

public class LineAuthManager {
    private Context mContext;

    public LineAuthManager(Context context) {
        mContext = context;
    }

    public LineLoginFuture login(Activity activity) {
        return new LineLoginFuture(mContext != null
                ? LineLoginFuture.ProgressOfLogin.SUCCESS
                : LineLoginFuture.ProgressOfLogin.FAILED);
    }

    public void logout() {
        mContext = null;
    }
}
