/*
 * Wraps the Helpshift support SDK for the engine. init installs the SDK and registers a push token
 * saved earlier, if there is one. contactSupport and showFAQ open support screens on the main
 * thread with metadata built from a support id and a payer code. handlePush, refreshFcmToken,
 * requestUnreadMessages and setLang do nothing until getInstance has created the singleton; init
 * itself does not create it. Unread message counts go back to native code on the GL thread.
 */
package com.selmelia.mengine.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;

import java.util.HashMap;
import java.util.Map;

public class MSupport {	
	/**
	 * Lazily creates the singleton; its existence is what enables the instance-gated static
	 * methods.
	 */
	public static MSupport getInstance(){
		if(instance == null)	{
			instance = new MSupport();
		}
		return instance;
	}
	
	public void init(Application application, String consumerTextAppKey, String domain, String appId){
        // Core.init runs before install; if install throws InstallException it is logged and no
        // saved token is registered.
        InstallConfig installConfig = new InstallConfig.Builder().build();
        Core.init(All.getInstance());
		try {
			Core.install(application, consumerTextAppKey, domain, appId, installConfig);
			// The token that refreshFcmToken stored in default shared preferences is registered
			// again on every init.
			String token = PreferenceManager.getDefaultSharedPreferences(application).getString(FCM_TOKEN, null);
		
			if(token != null) {
				Core.registerDeviceToken(application, token);
			}
		} catch (InstallException e) {
			Log.e(TAG, "invalid install credentials : ", e);
		}
	}

    /**
     * Integer codes that showFAQ and contactSupport receive; each group is matched by value in a
     * switch.
     */
    static final int SHOW_TYPE_DEFAULT = 0;
    static final int SHOW_TYPE_SECTION = 1;
    static final int SHOW_TYPE_SINGLE = 2;

	static final int CONTACT_US_TYPE_ALWAYS = 0;
	static final int CONTACT_US_TYPE_NEVER = 1;
    static final int CONTACT_US_TYPE_AFTER_VIEWING_FAQS = 2;
    static final int CONTACT_US_TYPE_AFTER_MARKING_ANSWER_UNHELPFUL = 3;

	static final int PAYER_TYPE_UNKNOWN = 0;
	static final int PAYER_TYPE_PAID = 1;
	static final int PAYER_TYPE_NO_PAID = 2;

	public static void contactSupport(final String supportId, final int payerType){
		MEngineHelper.runOnMainThread(new Runnable() {
			public void run() {
		        HashMap<String, Object> userData = new HashMap<String, Object>();

                userData.put("support_id", supportId);
				// PAYER_TYPE_UNKNOWN, or any other value, adds no "payer" key, leaving only
				// "support_id".
				switch (payerType){
					case PAYER_TYPE_PAID:
						userData.put("payer", "paid");
						break;
					case PAYER_TYPE_NO_PAID:
						userData.put("payer", "no paid");
						break;
					default:
						break;
				}

		        final Metadata metadata = new Metadata(userData);

					ApiConfig apiConfig = new ApiConfig.Builder()
							.setCustomMetadata(metadata)
							.build();

					// The helper context is cast to Activity, so it must be one when this runs.
					Support.showConversation((Activity)MEngineHelper.getContext(), apiConfig);
				}
			}
		);
	}
	
	
	public static void showFAQ(final String supportId, final int payerType, final int contactUsType, final int showType, final int publishId) {
		MEngineHelper.runOnMainThread(new Runnable() {

			public void run() {
				ApiConfig.Builder builder =  new ApiConfig.Builder();
                HashMap<String, Object> userData = new HashMap<String, Object>();

				userData.put("support_id", supportId);

				switch (payerType) {
					case PAYER_TYPE_PAID:
						userData.put("payer", "paid");
						break;
					case PAYER_TYPE_NO_PAID:
						userData.put("payer", "no paid");
						break;
					default:
						break;
				}

				final Metadata metadata = new Metadata(userData);
				builder.setCustomMetadata(metadata);

				// An unknown contactUsType leaves the builder's default contact-us setting.
				switch (contactUsType){
					case CONTACT_US_TYPE_ALWAYS:
						builder.setEnableContactUs(Support.EnableContactUs.ALWAYS);
						break;
					case CONTACT_US_TYPE_NEVER:
						builder.setEnableContactUs(Support.EnableContactUs.NEVER);
                        break;
					case CONTACT_US_TYPE_AFTER_VIEWING_FAQS:
						builder.setEnableContactUs(Support.EnableContactUs.AFTER_VIEWING_FAQS);
						break;
					case CONTACT_US_TYPE_AFTER_MARKING_ANSWER_UNHELPFUL:
						builder.setEnableContactUs(Support.EnableContactUs.AFTER_MARKING_ANSWER_UNHELPFUL);
						break;
					default:
						break;
				}

				// publishId is passed as its decimal string, e.g. 42 becomes "42", for the section
				// and single-FAQ screens; an unknown showType opens nothing.
				switch (showType){
					case SHOW_TYPE_DEFAULT:
						Support.showFAQs((Activity)MEngineHelper.getContext(), builder.build());
						break;
					case SHOW_TYPE_SECTION:
						Support.showFAQSection((Activity)MEngineHelper.getContext(), String.valueOf(publishId), builder.build());
						break;
					case SHOW_TYPE_SINGLE:
						Support.showSingleFAQ((Activity)MEngineHelper.getContext(), String.valueOf(publishId), builder.build());
						break;
					default:
						break;
				}
			}
		});
	}

    public static void handlePush(Context context, Map<String, String> data) {
        if (instance == null) {
            return;
        }

        // Only pushes whose "origin" is exactly "helpshift" reach the SDK; all others are ignored
        // here.
        String origin = data.get("origin");
        if (origin != null && origin.equals("helpshift"))
            Core.handlePush(context, data);
    }

    public static void refreshFcmToken(Context context, String token) {
        if (instance == null) {
            return;
        }

        // The token is registered now and also saved, so the next init can register it again.
        Core.registerDeviceToken(context, token);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(instance.FCM_TOKEN, token).apply();
    }

	public static void requestUnreadMessages() {
		MEngineHelper.runOnMainThread(new Runnable() {
				public void run() {
					if (MSupport.instance == null)
						return;

					// The first handler receives the count in the message's Bundle under "value"
					// and forwards it to native code on the GL thread.
					Support.getNotificationCount(new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							Bundle data = (Bundle)msg.obj;
							final int count = data.getInt("value");
							MEngineHelper.runOnGLThread(new Runnable() {
								public void run() {
									didReceiveUnreadMessages(count);
								}
							});
							return false;
						}
					}), new Handler());
				}
			}
		);
	}

	/**
	 * Called on the GL thread with the unread count.
	 */
	static native void didReceiveUnreadMessages(int count);

	public static void setLang(String aLang) {
		if (instance == null)
			return;

		Core.setSDKLanguage(aLang);
	}

	private static MSupport instance = null;
	private final String TAG = "MSupport";
	/**
	 * Preference key shared by init and refreshFcmToken; as an instance field it is reached from
	 * static code through instance.
	 */
	private final String FCM_TOKEN = "fcm_token";

	private MSupport(){}
}
