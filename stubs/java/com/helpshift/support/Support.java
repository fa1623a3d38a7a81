// Stand-in for Helpshift's Support: each show* call starts the support screen with
// activity.startActivity(Intent) whose action is ACTION_SHOW and whose extras are:
//   "screen"     String: "conversation", "faqs", "faq_section" or "single_faq"
//   "publish_id" String: the section or FAQ id (faq_section and single_faq only)
//   "metadata"   Serializable HashMap<String, Object>: the custom metadata (absent when none)
//   "contact_us" String: the EnableContactUs name, e.g. "ALWAYS"
// showConversation clears Core.unreadCount; getNotificationCount sends it to the success handler
// as a Message whose obj is a Bundle with the int "value".
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.helpshift.Core;

public class Support {
    public static final String ACTION_SHOW = "com.helpshift.support.SHOW";

    public enum EnableContactUs { ALWAYS, NEVER, AFTER_VIEWING_FAQS, AFTER_MARKING_ANSWER_UNHELPFUL }

    public static void showConversation(Activity activity, ApiConfig config) {
        Core.unreadCount = 0;
        show(activity, "conversation", null, config);
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        show(activity, "faqs", null, config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, ApiConfig config) {
        show(activity, "faq_section", sectionPublishId, config);
    }

    public static void showSingleFAQ(Activity activity, String questionPublishId, ApiConfig config) {
        show(activity, "single_faq", questionPublishId, config);
    }

    public static void getNotificationCount(Handler success, Handler failure) {
        Bundle data = new Bundle();
        data.putInt("value", Core.unreadCount);
        Message msg = success.obtainMessage();
        msg.obj = data;
        success.sendMessage(msg);
    }

    private static void show(Activity activity, String screen, String publishId, ApiConfig config) {
        Intent intent = new Intent(ACTION_SHOW);
        intent.putExtra("screen", screen);
        if (publishId != null) {
            intent.putExtra("publish_id", publishId);
        }
        if (config.mMetadata != null) {
            intent.putExtra("metadata", config.mMetadata.mData);
        }
        intent.putExtra("contact_us", config.mEnableContactUs.name());
        activity.startActivity(intent);
    }
}
