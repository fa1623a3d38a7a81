// Stand-in for the Facebook SDK's ShareDialog: starts the service's share screen for result
// (action "com.facebook.SHARE", extra "link"); an OK result is a successful share.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
	private static final int REQUEST_CODE = 0xFB02;

	private final Activity activity;

	public ShareDialog(Activity activity) { this.activity = activity; }

	public static boolean canShow(Class<?> contentType) { return contentType == ShareLinkContent.class; }

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) { callbackManager.registerCallback(REQUEST_CODE, callback, (data, cb) -> cb.onSuccess(new Sharer.Result())); }

	public void show(ShareLinkContent content)
	{
		Intent intent = new Intent("com.facebook.SHARE");
		intent.putExtra("link", String.valueOf(content.getContentUrl()));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
