/*
 * Returns notification builders bound to a channel id, creating that channel on Android 8.0 and
 * later the first time the id is seen. Channels made here are low importance, with lights and
 * vibration off and badges on, and every builder alerts only once per notification.
 */
package com.dortevex.rishiqing.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationUtils {
    fun getBuilder(context: Context, channelId:String, channelName:String?, smallIcon: Int): NotificationCompat.Builder {
        // Channels exist only from API 26; on older versions the builder accepts the id without
        // using it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = NotificationManagerCompat.from(context)
            val notificationChannel = manager.getNotificationChannel(channelId)
            // An existing channel is left as it is, so edits to notificationChannel do not reach
            // channels already created on a device.
            if (notificationChannel == null) { //若通道不存在
                manager.createNotificationChannel(notificationChannel(channelName, channelId))
            }
        }
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setSmallIcon(smallIcon)
        // Re-posting the same notification id then updates it without sounding or vibrating again.
        builder.setOnlyAlertOnce(true)
        return builder
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun notificationChannel(
        channelName: String?,
        channelId: String
    ): NotificationChannel {
        val channel: NotificationChannel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.enableLights(false)
        channel.setShowBadge(true) //是否在桌面icon右上角展示小红点
        channel.enableVibration(false)
        return channel
    }

}
