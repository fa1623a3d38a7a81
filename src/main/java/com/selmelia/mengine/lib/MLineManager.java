/*
 * Exposes LINE SDK login and logout to the engine through static calls. initialize creates the
 * single instance and sets up the SDK context; until then, LineLogin and LineLogout do nothing and
 * no callback is sent. SDK calls run on the main thread through MEngineHelper.runOnMainThread.
 * Each result is handed back to native code on the GL thread as one of the status constants.
 */
package com.selmelia.mengine.lib;

import android.app.Activity;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture;
import jp.line.android.sdk.login.LineLoginFutureListener;

public class MLineManager {

	/**
	 * Created by the first initialize; later calls, even with another activity, keep the first
	 * instance.
	 */
	private static MLineManager gInstance = null;

	private Activity mParentActivity;

	// LINE Callback
	private static final int LOGIN_SUCCESS = 0;
	private static final int LOGIN_FAILED = 1;
	private static final int LOGOUT = 2;

	private MLineManager(Activity activity)	{
		mParentActivity = activity;
		LineSdkContextManager.initialize(mParentActivity);
	}

	public static void initialize(Activity activity) {
		if(gInstance == null)
			gInstance = new MLineManager(activity);
	}

	private void login() {
		MEngineHelper.runOnMainThread(new Runnable() {
			public void run() {
				LineSdkContext lineSdkContext = LineSdkContextManager.getSdkContext();
				LineAuthManager authManager = lineSdkContext.getAuthManager();

				// login returns a future whose listener runs on completion; any progress other
				// than SUCCESS, cancellation included, is reported as LOGIN_FAILED.
				LineLoginFuture loginFuture = authManager.login(mParentActivity);
				loginFuture.addFutureListener(new LineLoginFutureListener() {
					@Override
					public void loginComplete(LineLoginFuture future) {
						switch(future.getProgress()) {
							case SUCCESS:
								sendCallBackToGLThread(LOGIN_SUCCESS);
								break;
							default:
								sendCallBackToGLThread(LOGIN_FAILED);
								break;
						}
					}
				});
			}
		});
	}

	private void logout() {
		MEngineHelper.runOnMainThread(new Runnable() {
			public void run() {
				LineSdkContext lineSdkContext = LineSdkContextManager.getSdkContext();
				LineAuthManager authManager = lineSdkContext.getAuthManager();
				authManager.logout();
				// LOGOUT is reported as soon as authManager.logout returns, with no completion
				// listener.
				sendCallBackToGLThread(LOGOUT);
			}
		});
	}
	
	/**
	 * Moves the result from the main thread to the GL thread before calling native code.
	 */
	private void sendCallBackToGLThread(final int status) {
		MEngineHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeLineCallback(status);
			}
		});
	}

	/**
	 * Static entry points; without a prior initialize they return silently.
	 */
	public static void LineLogin() {
		if(gInstance != null) {
			gInstance.login();
		}
	}

	public static void LineLogout() {
		if(gInstance != null) {
			gInstance.logout();
		}
	}

	public static void LineSendMessage(String msg) {
	}
	
	private static native void nativeLineCallback(int status);
}
