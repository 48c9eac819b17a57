/*
 * Posts a push message as a system notification built from the "title" and "text" strings of a
 * Bundle. show() does nothing for a null bundle or when Setting.getBoolean("allow_push") is false.
 * Otherwise it builds a tap intent that reopens MainActivity in a fresh task and posts under one
 * fixed id, so each message replaces the previous one. API 26 and up use the platform builder with
 * a low-importance channel rebuilt on every call, while older releases use NotificationCompat with
 * the same content. Any exception is printed and swallowed.
 */
package co.pelvibex.PelviBex.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.MyApp.Companion.get
import co.pelvibex.PelviBex.main.MainActivity
import com.zenronex.library.util.Setting

object PelviBexNotification {
    var TAG = PelviBexNotification::class.java.simpleName
    /**
     * Every notify call uses this id, so a new message replaces the one on screen instead of
     * stacking.
     */
    const val NOTIFICATION_MESSAGE_ID = 1000

    fun show(args: Bundle?) {
        if (args != null) {
            if (!Setting.getBoolean("allow_push")) return
            try {
                val mainIntent = Intent(get(), MainActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from the application context.
                    // CLEAR_TASK makes a tap discard the existing task and open MainActivity
                    // fresh.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code
                // 0 and creates a new one.
                val pendingIntent = PendingIntent.getActivity(get(), 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                // A missing key gives null here.
                val title = args.getString("title")
                val text = args.getString("text")

                val collapsedRemoteViews = RemoteViews(get().packageName, R.layout.notification_push)
                collapsedRemoteViews.setTextViewText(R.id.titleTxt, title)
                collapsedRemoteViews.setTextViewText(R.id.textTxt, text)
                // Both branches use the same channel id; NotificationCompat ignores it below API
                // 26.
                val CHANNEL_ID = get().getString(R.string.default_notification_channel_id)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notification = Notification.Builder(get(), CHANNEL_ID)
                            .setTicker(get().getString(R.string.app_name))
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(get().resources, R.mipmap.ic_launcher))
                            .setStyle(Notification.BigTextStyle().setBigContentTitle(text).bigText(text))
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .build()
                    val mNotificationManager = get().getSystemService(NotificationManager::class.java)
                    val mChannel = NotificationChannel(
                            CHANNEL_ID, get().getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW)
                    mChannel.enableLights(true)
                    mChannel.lightColor = get().getColor(R.color.colorPrimary)
                    mChannel.enableVibration(true)
                    // Waits 0 ms, then vibrates for 1000 ms.
                    mChannel.vibrationPattern = longArrayOf(0, 1000)
                    // The channel is deleted and created again on every call, and creation must
                    // come before notify, because on API 26 and up a notification posted to a
                    // missing channel is not shown.
                    mNotificationManager.deleteNotificationChannel(CHANNEL_ID)
                    mNotificationManager.createNotificationChannel(mChannel)
                    mNotificationManager.notify(NOTIFICATION_MESSAGE_ID, notification)
                } else {
                    // Older releases have no channels, so low importance is set as a priority, and
                    // the vibration and lights go on the notification itself. The lights stay on
                    // for 0 ms and off for 2000 ms.
                    val notification = NotificationCompat.Builder(get(), CHANNEL_ID)
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setTicker(get().getString(R.string.app_name))
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(get().resources, R.mipmap.ic_launcher))
                            .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(text).bigText(text))
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setSound(null)
                            .setVibrate(longArrayOf(0, 1000))
                            .setLights(ContextCompat.getColor(get(), R.color.colorPrimary), 0, 2000)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .build()
                    val mNotificationManagerCompat = get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManagerCompat.notify(NOTIFICATION_MESSAGE_ID, notification)
                }
            } catch (e: Exception) {
                // The method still returns normally; if the failure came before notify, no
                // notification is posted.
                e.printStackTrace()
            }
        }
    }

}
