package com.dalnetro.tamaandroid.location

import android.Manifest
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalnetro.tamaandroid.TAMAApplication
import com.dalnetro.tamaandroid.simulateFix
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The logging rules, with fixes given through the stand-in for the fused location provider. */
@RunWith(RobolectricTestRunner::class)
class TAMALocationManagerTest {
    private val app = ApplicationProvider.getApplicationContext<TAMAApplication>()
    private val manager = app.getOrCreateLocationManager()
    /**
     * Each fix handed to the update callback, in order.
     */
    private val logged = mutableListOf<Pair<Double?, Double?>>()

    /** Starts tracking as the service does; the first burst logs a fix at 52, 4 taken now. */
    private fun startTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.setOnUpdate { lat, lng -> logged.add(lat to lng) }
        manager.startUpdatingLocation()
        repeat(3) { simulateFix(52.0, 4.0, 10f) }
        assertEquals(listOf(52.0 to 4.0), logged)
        logged.clear()
    }

    @Test
    fun streamingLogsTheBestSampleAfterFiveMilesOrThirtyMinutes() {
        startTracking()
        simulateFix(52.01, 4.0, 3f, seconds = 30, ageSeconds = 31 * 60)  // 1.1 km away
        simulateFix(53.0, 4.0, -1f, seconds = 30)  // far, but an invalid fix
        assertEquals(emptyList<Pair<Double?, Double?>>(), logged)
        // Distance is counted from the last logged fix at 52.0: 0.08° of latitude is about 8.9 km,
        // beyond five miles (about 8.05 km).
        simulateFix(52.08, 4.0, 20f, seconds = 30)  // 8.9 km away: logs the best sample since the last log
        assertEquals(listOf(52.01 to 4.0), logged)
        simulateFix(52.011, 4.0, 8f, seconds = 30)  // near, but the logged fix is 31 minutes old
        assertEquals(listOf(52.01 to 4.0, 52.011 to 4.0), logged)
    }

    @Test
    fun heartbeatBurstsOnlyWhenNothingWasLoggedWithinTheInterval() {
        startTracking()
        manager.startHeartbeat()
        // By the wall clock, which does not move here, the first log is still recent, so the
        // heartbeat skips its burst.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        assertEquals(3, manager.lastThreeSamples.value.size)  // a burst would have cleared them
        // This fix is logged with a time 31 minutes back, so at the next heartbeat nothing counts
        // as logged within the interval.
        simulateFix(52.1, 4.0, 5f, seconds = 30, ageSeconds = 31 * 60)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        assertTrue(manager.lastThreeSamples.value.isEmpty())
        repeat(3) { simulateFix(52.2, 4.0, 10f) }
        assertEquals(listOf(52.1 to 4.0, 52.2 to 4.0), logged)
    }

    @Test
    fun appOpenAndManualRequestStartABurstButLeaveARunningOneAlone() {
        startTracking()
        // A manual request starts a burst, which clears the samples.
        manager.requestLocationAndSend()
        assertTrue(manager.lastThreeSamples.value.isEmpty())
        simulateFix(52.0, 4.0, 7f)
        // A burst is already running, so opening the app neither clears its one sample nor starts
        // another.
        manager.onAppOpened()
        assertEquals(1, manager.lastThreeSamples.value.size)
        simulateFix(52.0, 4.0, 6f)
        simulateFix(52.0, 4.0, 9f)
        // Of 7, 6 and 9 m, the 6 m sample is logged.
        assertEquals(6f, manager.lastLoggedLocation.value!!.accuracy)
        // A burst whose request fails, here for want of the location permission, blocks no later one.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.onAppOpened()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.onAppOpened()
        assertTrue(manager.lastThreeSamples.value.isEmpty())
        repeat(3) { simulateFix(52.3, 4.0, 10f) }
        assertEquals(52.3, manager.lastLoggedLocation.value!!.latitude, 0.0)
    }
}
