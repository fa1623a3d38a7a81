// Stand-in for the LINE SDK's context manager: initialize(context) makes the SDK context that keeps
// the context; getSdkContext() is null before initialize.
package jp.line.android.sdk;

import android.content.Context;

public class LineSdkContextManager {
    private static LineSdkContext sSdkContext = null;

    public static void initialize(Context context) {
        sSdkContext = new LineSdkContext(context);
    }

    public static LineSdkContext getSdkContext() {
        return sSdkContext;
    }
}
