// Stand-in for the LINE SDK's login listener: told on the main thread when a login completes.
package jp.line.android.sdk.login;

public interface LineLoginFutureListener {
    void loginComplete(LineLoginFuture future);
}
