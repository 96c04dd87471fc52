/*
 * Passes each incoming push message, which may be null, unchanged to the shared
 * NotificationPublisher to be shown as a notification.
 */
package mx.pririzo.televisa.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        NotificationPublisher.getInstance().showNotification(this, remoteMessage)
    }
}
