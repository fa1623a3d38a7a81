package com.obrara.christmas.litny;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.selmelia.mengine.lib.MEngineActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifShareTest extends GameRun {
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    List<Integer> alarms() {
        idle();
        List<Integer> codes = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            codes.add(shadowOf(a.operation).getRequestCode());
        }
        return codes;
    }

    @Test
    public void alarmFiresNotification() throws Exception {
        startGame();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        activity.LocalNotifSend("Come back", "daily", 2.7, null);
        idle();
        ScheduledAlarm a = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
        assertEquals(2700, a.triggerAtTime - now, 300);
        a.operation.send();
        idle();
        Notification n = shadowOf(nm).getNotification(shadowOf(a.operation).getRequestCode());
        assertEquals("Litny", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        activity.ClearBadges();
        idle();
        assertEquals(0, shadowOf(nm).size());
        assertTrue(activity.isNotificationsEnable());
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(activity.isNotificationsEnable());
    }

    @Test
    public void lowestFreeIdPerGameIdAndCancelByStoredId() {
        startGame();
        activity.getSharedPreferences("LOCAL_NOTIF_PREF_IDS", 0).edit().clear().putInt("a", 0).putInt("b", 1).putInt("c", 3).commit();
        activity.LocalNotifSend("d", "d", 60, null);
        activity.LocalNotifSend("b", "b", 60, null);
        activity.LocalNotifSend("b again", "b", 90, null);
        assertEquals(List.of(1, 2), alarms().stream().sorted().toList());
        activity.LocalNotifCancel("d");
        assertEquals(List.of(1), alarms());
        activity.LocalNotifSend("d", "d", 60, null);
        activity.LocalNotifCancelAll();
        assertEquals(List.of(), alarms());
    }

    IntentForResult share(String url) throws Exception {
        Method m = MEngineActivity.class.getDeclaredMethod("ShareExtension", String.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(activity, "Share", "Merry", url);
        IntentForResult r = null;
        for (int i = 0; i < 500 && r == null; i++) {
            idle();
            Thread.sleep(10);
            r = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(8347, r.requestCode);
        return r;
    }

    @Test
    public void shareImageThenTextOnlyWhenDownloadFails() throws Exception {
        startGame();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/i.png", x -> {
            x.sendResponseHeaders(200, PNG.length);
            x.getResponseBody().write(PNG);
            x.close();
        });
        s.start();
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/i.png";
        assertEquals("text/plain", share(url.replace("i.png", "none")).intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType()); // 404
        IntentForResult r = share(url);
        Intent send = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.obrara.christmas.litny.fileprovider/images/downloaded_image.png", uri.toString());
        assertArrayEquals(PNG, Files.readAllBytes(new File(activity.getFilesDir(), "images/downloaded_image.png").toPath()));
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, null);
        awaitSG("MEngineActivity.nativeShareExtensionCallback()");
        s.stop(0);
        send = share(url).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Merry", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    String view(String uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ri.activityInfo.name = "app";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(i, ri);
        activity.LoginToGoogle();
        idle();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void storePageWebFallbackAndSettings() {
        startGame();
        String id = "details?id=com.obrara.christmas.litny";
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("http://play.google.com/store/apps/" + id, view("http://play.google.com/store/apps/" + id));
        assertEquals("market://" + id, view("market://" + id));
        shadowOf(activity.getApplication()).checkActivities(false);
        activity.openSettings();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.obrara.christmas.litny", i.getDataString());
    }
}
