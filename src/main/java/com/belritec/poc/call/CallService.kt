package com.belritec.poc.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.belritec.poc.MainActivity
import com.belritec.poc.R

/**
 * The phone-call foreground service that keeps the app alive for calls: its notification reads
 * "Ready for calls" while registered and "In call with <peer>" during a call. Both share one
 * notification id, so each start replaces the other.
 */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Anything but an in-call start with its peer shows the ready notification.
        val peer = if (intent?.action == ACTION_IN_CALL) intent.getStringExtra(EXTRA_PEER) else null
        val text = if (peer != null) "In call with $peer" else "Ready for calls"
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(text, inCall = peer != null),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
        )
        return START_NOT_STICKY
    }

    private fun notification(text: String, inCall: Boolean) =
        NotificationCompat.Builder(this, channel(this))
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            // The system already heads the notification with the app's name.
            .setContentTitle(text)
            .setCategory(if (inCall) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

    companion object {
        private const val CHANNEL_ID = "fab-calls-service"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_READY = "com.belritec.poc.call.READY"
        private const val ACTION_IN_CALL = "com.belritec.poc.call.IN_CALL"
        private const val EXTRA_PEER = "peer"

        /** Shows the in-call notification for [peer]. */
        fun start(context: Context, peer: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, CallService::class.java).setAction(ACTION_IN_CALL).putExtra(EXTRA_PEER, peer),
            )
        }

        /** Shows the ready-for-calls notification. */
        fun ready(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).setAction(ACTION_READY))
        }

        /** Ends the service and its notification. */
        fun stop(context: Context) {
            // stopService rather than a stop command: a command would first have to start the
            // service (and promise a foreground notification) just to end it.
            context.stopService(Intent(context, CallService::class.java))
        }

        /** The quiet channel the service's notification goes to (API 26+); creating it again changes nothing. */
        private fun channel(context: Context): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManagerCompat.from(context).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Call service", NotificationManager.IMPORTANCE_LOW),
                )
            }
            return CHANNEL_ID
        }
    }
}
