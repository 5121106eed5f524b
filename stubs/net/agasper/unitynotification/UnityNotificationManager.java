// Stand-in for the Unity local-notification plug-in: one AlarmManager alarm per notification, shown when it fires.
package net.agasper.unitynotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class UnityNotificationManager extends BroadcastReceiver {
    public static void SetNotification(int id, long delayMs, String title, String message, String ticker, int sound,
                                       String soundName, int vibrate, int lights, String largeIconResource,
                                       String smallIconResource, int bgColor, String bundle, String channel,
                                       ArrayList<?> actions) {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, UnityNotificationManager.class)
                .putExtra("id", id).putExtra("title", title).putExtra("message", message).putExtra("ticker", ticker)
                .putExtra("smallIcon", smallIconResource).putExtra("color", bgColor)
                .putExtra("bundle", bundle).putExtra("channel", channel);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent(activity, id, intent));
    }

    public static void CancelPendingNotification(int id) {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(activity, id, new Intent(activity, UnityNotificationManager.class)));
    }

    private static PendingIntent pendingIntent(Context context, int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = intent.getStringExtra("channel");
        if (notificationManager.getNotificationChannel(channel) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }

        String bundle = intent.getStringExtra("bundle");
        Notification notification = new Notification.Builder(context, channel)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setTicker(intent.getStringExtra("ticker"))
                .setColor(intent.getIntExtra("color", 0))
                .setSmallIcon(context.getResources().getIdentifier(intent.getStringExtra("smallIcon"), "mipmap", bundle))
                .setAutoCancel(true)
                .build();
        notificationManager.notify(intent.getIntExtra("id", 0), notification);
    }
}
