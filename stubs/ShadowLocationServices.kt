// Stand-in for Google Play services' fused location provider, which Robolectric's device does not
// have (the real client fails there with ApiException 17 and never calls back). A Robolectric
// shadow of LocationServices.getFusedLocationProviderClient, registered in robolectric.properties:
// its client does only what the app calls, forwarding each request to LocationManager's GPS
// provider at the request's interval and handing each fix on as a LocationResult, so fixes given
// with ShadowLocationManager.simulateLocation reach the app.
package com.dalnetro.tamaandroid.stubs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val locationManager = context.getSystemService(LocationManager::class.java)
            val listeners = HashMap<LocationCallback, LocationListener>()
            // Unlike the real client, every method except requestLocationUpdates and
            // removeLocationUpdates throws UnsupportedOperationException here; the request's
            // priority is ignored and only the GPS provider gives fixes.
            return Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                when (method.name) {
                    "requestLocationUpdates" -> {
                        // As the real client does, a request without the location permission throws.
                        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            throw SecurityException("no location permission")
                        val request = args[0] as LocationRequest
                        val callback = args[1] as LocationCallback
                        // A second request for the same callback replaces the first.
                        listeners.remove(callback)?.let(locationManager::removeUpdates)
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis,
                            0f, listener, args[2] as Looper?)
                    }
                    "removeLocationUpdates" -> listeners.remove(args[0])?.let(locationManager::removeUpdates)
                    else -> throw UnsupportedOperationException(method.name)
                }
                Tasks.forResult<Void>(null)
            } as FusedLocationProviderClient
        }
    }
}
