// Stand-in for the Facebook SDK's AppInviteDialog: starts the service's invite screen (action
// "com.facebook.APP_INVITE", extras "applink_url", "preview_image_url"); nothing listens for its result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog
{
	public static boolean canShow() { return true; }

	public static void show(Activity activity, AppInviteContent content)
	{
		Intent intent = new Intent("com.facebook.APP_INVITE");
		intent.putExtra("applink_url", content.getApplinkUrl());
		intent.putExtra("preview_image_url", content.getPreviewImageUrl());
		activity.startActivityForResult(intent, 0xFB04);
	}
}
