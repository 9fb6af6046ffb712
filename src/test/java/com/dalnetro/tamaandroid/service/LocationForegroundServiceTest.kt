/*
 * Runs LocationForegroundService under Robolectric against the stub sync server and feeds it a
 * burst of three fixes. It checks that the most accurate fix reaches the server under the intent's
 * username. It then destroys the service and checks that a later fix no longer changes the logged
 * location.
 */
package com.dalnetro.tamaandroid.service

import android.Manifest
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dalnetro.tamaandroid.TAMAApplication
import com.dalnetro.tamaandroid.simulateFix
import com.dalnetro.tamaandroid.stubs.GeoServer
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationForegroundServiceTest {
    @Test
    fun trackedFixReachesTheSyncServerForTheUser() {
        val app = ApplicationProvider.getApplicationContext<TAMAApplication>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The port and path are the stub's defaults, which the sync URL points to.
        val server = GeoServer.start(8765, "/geo")
        try {
            val messages = LinkedBlockingQueue<String>()
            // The logger is set before the service starts, so the first queued message is
            // captured, and the blocking queue lets the test wait for the sender thread.
            app.geoSyncManager.setLogger { messages.add(it) }
            val intent = Intent(app, LocationForegroundService::class.java).putExtra("username", "bob")
            // startCommand runs onStartCommand with the intent that carries the username.
            val controller = Robolectric.buildService(LocationForegroundService::class.java, intent).create().startCommand(0, 1)
            assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

            simulateFix(52.0, 4.0, 20f)
            // With accuracies of 20, 5 and 12 m, this 5 m fix is the best sample of the burst.
            val best = simulateFix(52.0001, 4.0001, 5f)
            simulateFix(52.0002, 4.0002, 12f)
            val logged = app.getOrCreateLocationManager().lastLoggedLocation
            assertEquals(best.accuracy, logged.value!!.accuracy)

            // The record id after the last space is dropped, leaving the fixed prefix.
            assertEquals("Geo sync: queued", messages.poll(5, TimeUnit.SECONDS)!!.substringBeforeLast(" "))
            val sent = messages.poll(5, TimeUnit.SECONDS)!!
            // The next message must report a successful send that left nothing pending.
            assert(sent.endsWith(", 0 pending")) { sent }
            val record = JSONArray(URL("http://localhost:8765/geo").readText()).getJSONObject(0)
            assertEquals("bob", record.getString("username"))
            assertEquals(best.latitude, record.getDouble("lat"), 1e-9)
            assertEquals(best.longitude, record.getDouble("lng"), 1e-9)
            // The id named in the log is the id of the stored record.
            assert(sent.contains(record.getString("id")))

            controller.destroy()
            // An hour later, a 1 m fix would be logged if tracking were still running; an
            // unchanged accuracy shows that destroy stopped the updates.
            simulateFix(53.0, 5.0, 1f, seconds = 3600)
            assertEquals(best.accuracy, logged.value!!.accuracy)
        } finally {
            server.stop(0)
        }
    }
}
