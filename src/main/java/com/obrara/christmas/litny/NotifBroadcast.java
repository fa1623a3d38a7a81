package com.obrara.christmas.litny;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Shows a local notification when an alarm set by MEngineActivity.LocalNotifSend fires. The
 * extras are notif_id (the notification id), notif_text and the optional notif_sound, the name
 * of a raw resource.
 */
public class NotifBroadcast extends BroadcastReceiver {
    private static final String CHANNEL_ID = "local_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("notif_id", 0);
        String text = intent.getStringExtra("notif_text");
        String soundName = intent.getStringExtra("notif_sound");
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        CharSequence label = pm.getApplicationLabel(context.getApplicationInfo());

        // A sound name that is not a raw resource of the app keeps the default sound.
        Uri sound = null;
        if (soundName != null && context.getResources().getIdentifier(soundName, "raw", packageName) != 0) {
            sound = Uri.parse("android.resource://" + packageName + "/raw/" + soundName);
        }

        // On API 26+ the sound belongs to the channel, so each sound gets a channel of its own.
        String channelId = sound == null ? CHANNEL_ID : CHANNEL_ID + "_" + soundName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, label, NotificationManager.IMPORTANCE_DEFAULT);
            if (sound != null) {
                channel.setSound(sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Tapping the notification opens the game.
        Intent launch = pm.getLaunchIntentForPackage(packageName);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(label)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (sound != null) {
            builder.setSound(sound);
        }

        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
