package com.dalnetro.tamaandroid

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Lets [seconds] pass on the device's clock, then gives the GPS provider a fix, its time [ageSeconds]
 * before now. The app reads the wall clock, which Robolectric does not move, so a fix's age is set.
 */
fun simulateFix(lat: Double, lng: Double, accuracy: Float, seconds: Long = 3, ageSeconds: Long = 0): Location {
    // The device clock moves first, so each fix arrives later than the one before.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        this.accuracy = accuracy
        // Only the wall-clock time is set back; elapsedRealtimeNanos stays current. For example,
        // ageSeconds 125 makes a fix 02:05 old.
        time = System.currentTimeMillis() - ageSeconds * 1000
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    val locationManager = ApplicationProvider.getApplicationContext<TAMAApplication>().getSystemService(LocationManager::class.java)
    shadowOf(locationManager).simulateLocation(location)
    // Runs the delivered callbacks before returning, so callers can assert at once.
    shadowOf(Looper.getMainLooper()).idle()
    return location
}

/** Launches MainActivity past the permission and battery screens, with [username] logged in. */
fun launchLoggedIn(username: String): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<TAMAApplication>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    // The login is saved before launch, so the login screen is skipped.
    LoginPrefs.save(app, true, username)
    return ActivityScenario.launch(MainActivity::class.java)
}
