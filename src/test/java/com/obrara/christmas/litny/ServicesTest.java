package com.obrara.christmas.litny;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.selmelia.mengine.lib.MLineManager;
import com.selmelia.mengine.lib.MSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** PlayFab login, LINE login, customer support and crash reporting (jobs 21, 28, 29 and 1). */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends GameRun {
    Application app;

    @Before
    public void resetSdk() {
        Core.deviceToken = null;
        Core.language = null;
        Core.unreadCount = 0;
    }

    void start() {
        startGame();
        app = activity.getApplication();
    }

    static String log(String tag, String prefix) {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag))
            if (i.msg.startsWith(prefix)) b.append(i.msg).append('\n');
        return b.toString();
    }

    String shown() {
        idle();
        Intent i = shadowOf(activity).getNextStartedActivity();
        if (i == null) return null;
        assertEquals(Support.ACTION_SHOW, i.getAction());
        return i.getStringExtra("screen") + " " + i.getStringExtra("publish_id") + " " + i.getStringExtra("contact_us")
                + " " + new TreeMap<>((Map<?, ?>) i.getSerializableExtra("metadata"));
    }

    @Test
    public void playfabLoginKeepsPlayerOfDevice() {
        start();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        activity.playfabLogin();
        activity.playfabLogin();
        idle();
        String[] l = log("PLAYFAB", "").split("\n");
        assertEquals(2, l.length);
        assertTrue(l[0], l[0].matches("LoginResult\\{PlayFabId=\\w+, NewlyCreated=true}"));
        assertEquals(l[0].replace("true", "false"), l[1]);
    }

    @Test
    public void lineLoginLogoutLogin() {
        start();
        MLineManager.initialize(activity);
        MLineManager.LineLogin();
        awaitSG("MLineManager.nativeLineCallback(0)");
        MLineManager.LineLogout();
        awaitSG("MLineManager.nativeLineCallback(2)");
        ShadowLog.clear();
        MLineManager.LineLogin();
        awaitSG("MLineManager.nativeLineCallback(0)");
    }

    @Test
    public void supportTokenScreensAndUnread() {
        start();
        MSupport.getInstance().init(app, "key", "domain", "app");
        MSupport.refreshFcmToken(app, "tok");
        Core.deviceToken = null;
        MSupport.getInstance().init(app, "key", "domain", "app");
        assertEquals("tok", Core.deviceToken);
        MSupport.contactSupport("s1", 1);
        assertEquals("conversation null ALWAYS {payer=paid, support_id=s1}", shown());
        MSupport.handlePush(app, Map.of("origin", "helpshift"));
        MSupport.handlePush(app, Map.of("origin", "helpshift"));
        MSupport.requestUnreadMessages();
        awaitSG("MSupport.didReceiveUnreadMessages(2)");
        MSupport.setLang("ja");
        assertEquals("ja", Core.language);
    }

    @Test
    public void supportPayerContactUsAndShowTypes() {
        start();
        String[] payer = {"", "payer=paid, ", "payer=no paid, "};
        String[] contact = {"ALWAYS", "NEVER", "AFTER_VIEWING_FAQS", "AFTER_MARKING_ANSWER_UNHELPFUL"};
        String[] screen = {"faqs null ", "faq_section 7 ", "single_faq 7 "};
        for (int t = 0; t < 4; t++) {
            String m = " {" + payer[t % 3] + "support_id=s}";
            MSupport.contactSupport("s", t % 3);
            assertEquals("conversation null ALWAYS" + m, shown());
            MSupport.showFAQ("s", t % 3, t, t % 3, 7);
            assertEquals(screen[t % 3] + contact[t] + m, shown());
        }
        MSupport.showFAQ("s", 1, 0, 3, 7);
        assertNull(shown());
    }

    @Test
    public void supportBadInstallAndForeignPush() {
        start();
        MSupport.getInstance();
        MSupport.refreshFcmToken(app, "tok");
        Core.deviceToken = null;
        MSupport.getInstance().init(app, "", "domain", "app");
        assertNull(Core.deviceToken);
        assertNotEquals("", log("MSupport", "invalid install credentials"));
        MSupport.handlePush(app, Map.of("origin", "other"));
        MSupport.handlePush(app, new HashMap<>());
        assertEquals(0, Core.unreadCount);
    }

    @Test
    public void crashReportedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] got = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> got[0] = e);
        try {
            start();
            RuntimeException boom = new RuntimeException("boom");
            Thread t = new Thread(() -> { throw boom; });
            t.start();
            t.join();
            assertSame(boom, got[0]);
            assertSame(boom, ShadowLog.getLogsForTag("Crashlytics").get(0).throwable);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
