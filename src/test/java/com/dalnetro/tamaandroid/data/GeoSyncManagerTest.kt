/*
 * Checks that a record whose send fails stays queued and is sent once connectivity returns. No
 * server is listening at first, so the post fails; the stub GeoServer is then started, and a faked
 * network loss followed by a return through the ConnectivityManager shadow leads to the flush.
 */
package com.dalnetro.tamaandroid.data

import android.net.ConnectivityManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.dalnetro.tamaandroid.TAMAApplication
import com.dalnetro.tamaandroid.launchLoggedIn
import com.dalnetro.tamaandroid.stubs.GeoServer
import java.net.URL
import java.util.Date
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class GeoSyncManagerTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Polls for up to 5 s, because sends run on GeoSyncManager's own thread and their log lines
     * reach the UI later.
     */
    private fun debugLogShows(text: String) = compose.waitUntil(5000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun recordTakenOfflineIsSentOnceTheNetworkComesBack() {
        val app = ApplicationProvider.getApplicationContext<TAMAApplication>()
        launchLoggedIn("aimers")
        // Opens the tester view, whose debug log shows the sync messages.
        compose.onRoot().performTouchInput { swipeLeft() }
        val record = GeoData(lat = 52.0, lng = 4.0, timestamp = Date())
        app.geoSyncManager.send("aimers", record)
        debugLogShows("failed ${record.id}")
        // The failure message reports the record as still queued.
        debugLogShows("1 pending")

        val server = GeoServer.start(8765, "/geo")
        try {
            val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            // Each registered callback sees a loss and then a return, as it would on a real
            // reconnect.
            callbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
            // Lets the disconnected state reach the UI before the reconnect is reported.
            compose.waitForIdle()
            callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            debugLogShows("sent ${record.id}, 0 pending")
            // A GET lists every stored record, and exactly one is expected, the record that had
            // been kept.
            val received = JSONArray(URL("http://localhost:8765/geo").readText())
            assertEquals(1, received.length())
            assertEquals(record.id, received.getJSONObject(0).getString("id"))
        } finally {
            server.stop(0)
        }
    }
}
