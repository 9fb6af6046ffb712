/*
 * Each start command posts a low-importance foreground notification naming the user, then takes
 * the application's shared TAMALocationManager, starts a new session on it and routes every update
 * it reports to GeoSyncManager.send with that start's username. onDestroy stops updates and
 * removes the callback, while the manager object itself stays with the application.
 */
package com.dalnetro.tamaandroid.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.dalnetro.tamaandroid.TAMAApplication
import com.dalnetro.tamaandroid.data.GeoData
import com.dalnetro.tamaandroid.location.TAMALocationManager
import java.util.Date

/**
 * Keeps location tracking running in the foreground while a user is logged in, and hands each
 * logged fix to the app's GeoSyncManager.
 */
class LocationForegroundService : Service() {
    private var locationManager: TAMALocationManager? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives an empty username, which is then shown in the
        // notification and sent with each record.
        val username = intent?.getStringExtra("username") ?: ""
        // The channel must exist before startForeground is given a notification that uses it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Location tracking", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Tracking location")
            .setContentText("Logged in as $username")
            .build())

        val app = application as TAMAApplication
        val manager = app.getOrCreateLocationManager()
        // Kept so onDestroy stops the same instance that this start configured.
        locationManager = manager
        manager.resetForNewSession()
        // setOnUpdate keeps only the first callback, and the service is started again when the
        // username changes.
        manager.clearOnUpdate()
        // Each record's timestamp is the time the callback runs, not the time carried by the fix.
        manager.setOnUpdate { lat, lng ->
            app.geoSyncManager.send(username, GeoData(lat = lat!!, lng = lng!!, timestamp = Date()))
        }
        manager.startUpdatingLocation()
        manager.startHeartbeat()
        // If the system kills the service, it restarts it with the same intent, so the username
        // comes back.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        locationManager?.stopUpdatingLocation()
        locationManager?.clearOnUpdate()
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "location"
        private const val NOTIFICATION_ID = 1
    }
}
