/*
 * Turns a push message into a system notification through one shared instance. showNotification
 * drops a message without a notification part, ensures the channel exists on Android O and later,
 * and posts a notification whose tap launches MainActivity and then dismisses it. Each call takes
 * a fresh id from the companion's counter, so messages stack instead of replacing one another.
 */
package mx.pririzo.televisa.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage

import mx.pririzo.televisa.R
import mx.pririzo.televisa.activities.MainActivity

/** Shows a push message's title and body as a notification that opens the app. */
class NotificationPublisher private constructor() {

    fun showNotification(context: Context, remoteMessage: RemoteMessage?) {
        val notification = remoteMessage?.notification ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not duplicate it, so this can run on
            // every call.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        manager.notify(nextId++, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }

    companion object {
        private const val CHANNEL_ID = "news"

        private val instance = NotificationPublisher()

        private var nextId = 0

        fun getInstance() = instance
    }
}
