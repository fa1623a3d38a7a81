// Stand-in for LINE sign-in: login succeeds while the SDK holds the context given to initialize
// (it fails without one); logout ends the session, which keeps no state here, so a later login
// signs in again.
package jp.line.android.sdk.login;

import android.app.Activity;
import android.content.Context;

public class LineAuthManager {
    private final Context mContext;

    public LineAuthManager(Context context) {
        mContext = context;
    }

    public LineLoginFuture login(Activity activity) {
        return new LineLoginFuture(mContext != null
                ? LineLoginFuture.ProgressOfLogin.SUCCESS
                : LineLoginFuture.ProgressOfLogin.FAILED);
    }

    public void logout() {
    }
}
