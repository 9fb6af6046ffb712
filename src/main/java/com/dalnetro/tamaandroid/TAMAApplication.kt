package com.dalnetro.tamaandroid

import android.app.Application
import com.dalnetro.tamaandroid.data.GeoSyncManager
import com.dalnetro.tamaandroid.location.TAMALocationManager

class TAMAApplication : Application() {
    /** The app's one sync manager: the tracking service feeds it, MainActivity flushes it. */
    val geoSyncManager by lazy { GeoSyncManager(this) }
    private var locationManager: TAMALocationManager? = null

    /**
     * Created on the first call and then reused, so the service and the tests get the same
     * manager.
     */
    fun getOrCreateLocationManager(): TAMALocationManager =
        locationManager ?: TAMALocationManager(this).also { locationManager = it }
}
