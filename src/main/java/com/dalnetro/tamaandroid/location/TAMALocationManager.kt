package com.dalnetro.tamaandroid.location

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Handles location tracking using the Fused Location Provider API.
 *
 * Two modes:
 *   1. Streaming mode (always on while updatingLocation = true):
 *      Requests location every 30s via requestLocationUpdates.
 *      Only logs a new location if the user moved >5 miles from the last logged position
 *      or 30 minutes passed since it was logged.
 *
 *   2. Burst mode (used for heartbeats and app-open events):
 *      Requests 2-second updates until 3 usable fixes are collected.
 *      Takes the best and logs it.
 *
 * Callbacks are managed via setOnUpdate/clearOnUpdate so Fragments can register
 * and unregister cleanly.
 */
class TAMALocationManager(private val context: Context) {

    /**
     * Null when the client cannot be created; every location call then does nothing.
     */
    private val client: FusedLocationProviderClient? = try {
        LocationServices.getFusedLocationProviderClient(context)
    } catch (_: Exception) { null }
    private var onUpdate: ((Double, Double) -> Unit)? = null

    // Latest raw coordinates (updated on every location callback)
    private val _latitude = MutableStateFlow<Double?>(null)
    val latitude: StateFlow<Double?> = _latitude.asStateFlow()
    private val _longitude = MutableStateFlow<Double?>(null)
    val longitude: StateFlow<Double?> = _longitude.asStateFlow()

    // Last position that was passed to the update callback
    private val _lastLoggedLocation = MutableStateFlow<Location?>(null)
    val lastLoggedLocation: StateFlow<Location?> = _lastLoggedLocation.asStateFlow()

    fun setOnUpdate(callback: (Double?, Double?) -> Unit) {
        // Only the first registered callback is kept; a second caller must call clearOnUpdate
        // before its own callback takes effect.
        if (!callbackSet) {
            onUpdate = callback
            callbackSet = true
        }
    }

    fun clearOnUpdate() {
        onUpdate = null
        callbackSet = false
    }

    // Sample buffer shared by streaming and burst modes
    private val sampleBuffer = CopyOnWriteArrayList<Location>()
    private var inBurst = false
    private var updatingLocation = false
    private var callbackSet = false

    // Expose the last 3 samples
    private val _lastThreeSamples = MutableStateFlow<List<Location>>(emptyList())
    val lastThreeSamples: StateFlow<List<Location>> = _lastThreeSamples.asStateFlow()

    // Heartbeat coroutine (30-min cycle)
    private var heartbeatJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Clears the logged location and collected samples at session start.
     */
    fun resetForNewSession() {
        _lastLoggedLocation.value = null
        sampleBuffer.clear()
        _lastThreeSamples.value = emptyList()
        inBurst = false
    }

    // ── Streaming request ────────────────────────────────────

    private val streamRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        STREAM_INTERVAL_MS
    )
        .setMinUpdateIntervalMillis(STREAM_MIN_INTERVAL_MS)
        .setWaitForAccurateLocation(false)
        .setMaxUpdates(Integer.MAX_VALUE)
        .build()

    /**
     * Runs while streaming is active; raw coordinates are published for every valid fix, but the
     * callback fires only when the logging rule below passes.
     */
    private val streamCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { loc ->
                if (loc.accuracy < 0f) return@forEach  // skip invalid fixes
                _latitude.value  = loc.latitude
                _longitude.value = loc.longitude
                // Accumulate into ring buffer
                sampleBuffer.add(loc)
                // Keeps at most MAX_SAMPLES entries, dropping the oldest first.
                while (sampleBuffer.size > MAX_SAMPLES) sampleBuffer.removeAt(0)

                val last = _lastLoggedLocation.value
                val distance = if (last == null) Double.MAX_VALUE else loc.distanceTo(last).toDouble()
                val elapsed = if (last == null) 0L else System.currentTimeMillis() - last.time

                // The first fix after a reset is always logged; after that either 8,046.72 m of
                // movement or 30 minutes since the logged fix's own time is enough. Elapsed time
                // only counts while callbacks arrive.
                if (last == null || distance >= DISTANCE_THRESHOLD_M || elapsed >= HEARTBEAT_INTERVAL_MS) {
                    // Smaller accuracy means a tighter radius, so the lowest value is the best
                    // fix; the buffer already holds loc, so the fallback only covers an empty
                    // list.
                    val bestLoc = sampleBuffer.minByOrNull { it.accuracy } ?: loc
                    _lastLoggedLocation.value = bestLoc
                    onUpdate?.invoke(bestLoc.latitude, bestLoc.longitude)
                    _lastThreeSamples.value = sampleBuffer.toList()
                    // Clearing after logging means the next logged fix is chosen only from samples
                    // taken since this one.
                    sampleBuffer.clear()
                }
            }
        }
    }

    // ── Burst request ────────────────────────────────────────

    private val fastLocationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        2000L  // 2-second updates during burst
    )
        .setMinUpdateIntervalMillis(1000L)
        .setWaitForAccurateLocation(false)
        .setMaxUpdates(Integer.MAX_VALUE)
        .build()

    /**
     * Collects MAX_SAMPLES valid fixes, logs the most accurate one, then removes itself and hands
     * back to streaming.
     */
    private val burstCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { loc ->
                if (loc.accuracy < 0f) return@forEach  // skip invalid fixes
                _latitude.value  = loc.latitude
                _longitude.value = loc.longitude
                sampleBuffer.add(loc)
                while (sampleBuffer.size > MAX_SAMPLES) sampleBuffer.removeAt(0)
                _lastThreeSamples.value = sampleBuffer.toList()

                // Wait until 3 samples are collected
                if (sampleBuffer.size < MAX_SAMPLES) return

                // Stop burst updates
                client?.removeLocationUpdates(this)

                // Take the sample with the lowest accuracy value (best fix)
                val bestLoc = sampleBuffer.minByOrNull { it.accuracy } ?: loc
                _lastLoggedLocation.value = bestLoc
                onUpdate?.invoke(bestLoc.latitude, bestLoc.longitude)
                _lastThreeSamples.value = sampleBuffer.toList()

                sampleBuffer.clear()
                inBurst = false

                // Restart streaming if we're still supposed to be tracking
                if (updatingLocation) startStream()
                // Leaves onLocationResult so the rest of this batch is not fed into a buffer that
                // was just cleared.
                return
            }
        }
    }

    // ── Public API ───────────────────────────────────────────

    /**
     * Start the streaming location tracker.
     * Also triggers a burst so we have a fresh fix immediately.
     * The location permission should be checked before calling this.
     */
    fun startUpdatingLocation() {
        updatingLocation = true
        // Streaming begins only after this burst finishes, so the first logged fix comes from the
        // burst.
        startBurst()  // get a fix right now
    }

    /**
     * Stop all location updates and the heartbeat.
     */
    fun stopUpdatingLocation() {
        updatingLocation = false
        // Heartbeat is cancelled here as well, so stopping tracking also ends the periodic bursts.
        heartbeatJob?.cancel()
        heartbeatJob = null
        client?.removeLocationUpdates(streamCallback)
        client?.removeLocationUpdates(burstCallback)
        inBurst = false
    }

    /**
     * Start the heartbeat timer (30-min interval).
     * Skips the burst if a location was logged within the interval.
     */
    fun startHeartbeat() {
        heartbeatJob?.cancel()
        // Runs on the main dispatcher, so bursts start on the same thread as the location
        // callbacks.
        heartbeatJob = scope.launch {
            // Wait one interval before the first check
            delay(HEARTBEAT_INTERVAL_MS)
            while (true) {
                // Only burst if nothing was logged within the interval
                val last = _lastLoggedLocation.value
                // A fix logged by streaming within the last 30 minutes makes the burst unnecessary
                // for this cycle.
                if (last == null || System.currentTimeMillis() - last.time >= HEARTBEAT_INTERVAL_MS) {
                    startBurst()
                }
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    /**
     * Stop the heartbeat timer.
     */
    fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Fire a burst for app-open events.
     */
    fun onAppOpened() {
        startBurst()
    }

    /**
     * Manually trigger a location burst.
     */
    fun requestLocationAndSend() {
        startBurst()
    }

    // ── Private helpers ──────────────────────────────────────

    private fun startStream() {
        try {
            // Removing first keeps the callback from being registered twice.
            client?.removeLocationUpdates(streamCallback) // clear any stale request before restarting
            client?.requestLocationUpdates(streamRequest, streamCallback, null)
        } catch (_: Exception) {
            // Permission not yet granted or other error — skip
        }
    }

    private fun startBurst() {
        // A burst already running is left alone; inBurst is cleared only by a completed or failed
        // burst, stopUpdatingLocation or resetForNewSession.
        if (inBurst) return
        val c = client ?: return
        try {
            // Stop streaming while burst is active so we don't get double callbacks
            c.removeLocationUpdates(streamCallback)
            // The burst needs three fresh fixes, so samples left over from streaming must not
            // count toward them.
            sampleBuffer.clear()
            _lastThreeSamples.value = emptyList()
            inBurst = true
            c.requestLocationUpdates(fastLocationRequest, burstCallback, null)
        } catch (_: Exception) {
            // Permission not granted or other error — skip this burst and go back to streaming
            inBurst = false
            if (updatingLocation) startStream()
        }
    }

    companion object {
        private const val MAX_SAMPLES = 3
        private const val STREAM_INTERVAL_MS      = 30_000L   // 30s request interval
        private const val STREAM_MIN_INTERVAL_MS  = 15_000L   // 15s minimum between updates
        /**
         * 5 miles × 1,609.344 m = 8,046.72 m.
         */
        private const val DISTANCE_THRESHOLD_M    = 8_046.72  // ~5 miles in meters
        private const val HEARTBEAT_INTERVAL_MS   = 30L * 60 * 1_000  // 30 minutes
    }
}
