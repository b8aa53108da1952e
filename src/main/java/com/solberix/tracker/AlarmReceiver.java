/*
 * Handles an alarm broadcast by posting a notification built from the intent's title and text
 * extras, and first hands monthly custom alarms back to NotificationsUtils. On API 26 and later
 * the alerts channel is created before posting. Tapping the notification opens the splash activity
 * and dismisses the notification. The notification id comes from the not_id extra, with a fixed
 * fallback when that extra is missing or not positive.
 */
package com.solberix.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.utils.NotificationsUtils;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Every value below is read from the extras bundle, so an intent without one is ignored
        // entirely.
        if (intent == null || intent.getExtras() == null)
                return;
        String applicationName;
        // The app name chosen here is used only as the notification's ticker text.
        if(ApplicationPeriodTrackerLite.isDeluxe()){
            applicationName = "Period Tracker Deluxe";
        }else{
            applicationName = "Period Tracker Lite";
        }
        final CharSequence contentTitle = intent.getExtras().getString("title");
        final CharSequence contentText = intent.getExtras().getString("text");

        Log.d("AlarmReceiver", "received contentText->" + contentText);
        if (contentTitle != null) {
            // A title equal to Monthly Alarm in any letter case passes the alarm fields to
            // NotificationsUtils before the notification is shown. The month extra is passed one
            // higher, so a stored month of 3 is passed as 4.
            if (contentTitle.toString().equalsIgnoreCase("Monthly Alarm")) {
                NotificationsUtils.monthlyCustomAlert(intent.getExtras().getInt("alarmID"),
                                intent.getExtras().getInt("month") + 1,
                                intent.getExtras().getInt("day"),
                                intent.getExtras().getInt("hour"),
                                intent.getExtras().getInt("minute"),
                                intent.getExtras().getInt("ampm"),
                                contentText.toString(),
                                context);
            }
        }


        final CharSequence tickerText =  applicationName;

        NotificationManager notificationManager;

        String channelId = context.getString(R.string.alerts_notification_channel_id);
        CharSequence name
                = context.getString(R.string.alerts_notification_channel_name);

        // Channels exist only from API 26, and creating a channel whose id already exists does not
        // add a second one, so this runs on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager =
                    context.getSystemService(NotificationManager.class);

            NotificationChannel channel =
                    new NotificationChannel(channelId,
                            name,
                            NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        } else {
            // Pre 26.
            notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Notification notification = null;

        Intent notificationIntent = new Intent(context, ActivitySplash.class);

        // Every alarm uses request code 0 and the same splash intent. FLAG_IMMUTABLE supplies the
        // mutability flag that newer Android versions require for a PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        // Before API 26 a separate notification icon is tinted with a fixed accent color. Later
        // versions use the app icon and set no color.
        if (Build.VERSION.SDK_INT < 26) {
            builder.setSmallIcon(R.drawable.icon_notification);
            builder.setColor(Color.parseColor("#4a8000"));
        } else {
            builder.setSmallIcon(R.drawable.icon);
        }
        builder.setTicker(tickerText);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        builder.setWhen(System.currentTimeMillis());


        notification = builder.build();

        // These defaults only take effect before API 26, because from then on sound and vibration
        // follow the channel's settings.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // A missing not_id reads as 0, so the notification is posted under 1444, and each
        // notification posted that way replaces the previous one with that id.
        int notId = intent.getExtras().getInt("not_id");
        Log.d("AlarmReceiver", "notId->" + notId);
        if (notId > 0)
            notificationManager.notify(notId, notification);
        else
            notificationManager.notify(1444, notification);
    }
}
