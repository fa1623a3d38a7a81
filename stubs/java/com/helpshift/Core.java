// Stand-in for the Helpshift SDK's Core: init keeps the API provider, install (after init) refuses
// empty credentials; the device token, the language and the unread-message count (handlePush adds one,
// Support.showConversation clears it) are kept in the public static fields below.
package com.helpshift;

import android.app.Application;
import android.content.Context;

import com.helpshift.exceptions.InstallException;

import java.util.Map;

public class Core {
    public static volatile String deviceToken = null;
    public static volatile String language = null;
    public static volatile int unreadCount = 0;

    private static All sProvider = null;

    public static void init(All provider) {
        sProvider = provider;
    }

    public static void install(Application application, String apiKey, String domain, String appId, InstallConfig config) throws InstallException {
        if (sProvider == null) {
            throw new IllegalStateException("Core.init must be called before Core.install");
        }
        if (isEmpty(apiKey) || isEmpty(domain) || isEmpty(appId)) {
            throw new InstallException("apiKey, domain and appId must not be empty");
        }
    }

    public static void registerDeviceToken(Context context, String token) {
        deviceToken = token;
    }

    public static synchronized void handlePush(Context context, Map<String, String> data) {
        unreadCount++;
    }

    public static void setSDKLanguage(String lang) {
        language = lang;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
