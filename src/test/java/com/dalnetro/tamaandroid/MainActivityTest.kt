/*
 * Robolectric tests drive MainActivity through its setup flow: the order of the permission
 * requests, the battery-optimisation exemption screen, and a login that starts the foreground
 * service and survives recreation. Before launching, each test sets permission and battery state
 * through shadows, and that state decides which screen appears first.
 */
package com.dalnetro.tamaandroid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalnetro.tamaandroid.service.LocationForegroundService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, because each test launches the activity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TAMAApplication>()

    /**
     * Marks the package as exempt, so the battery screen is skipped.
     */
    private fun allowBattery() =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    @Test
    fun permissionScreenAsksForFineThenBackgroundLocation() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Grant permission").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The first request holds fine location alone.
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            // The grant is set before the result is delivered, so any permission check the
            // activity makes then sees it.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
            // Once fine location is granted, a second request follows with background location as
            // its only permission.
            assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        }
    }

    @Test
    fun batteryScreenOpensTheExemptionRequest() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Allow").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        // The exemption request targets this app's own package through a package: URI.
        assertEquals("package:com.dalnetro.tamaandroid", intent.dataString)
        // Without an activity to ask for the exemption, Allow lets the user on.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Allow").performClick()
        compose.onNodeWithText("Login").assertExists()
    }

    @Test
    fun loginStartsTrackingForTheUserAndOutlivesTheActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        allowBattery()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Login").performClick()
        // Submitting an empty name shows the error text instead of logging in.
        compose.onNodeWithText("Username invalid").assertExists()
        compose.onNodeWithText("Username").performTextInput("bob")
        compose.onNodeWithText("Login").performClick()
        compose.onNodeWithText("Hello, bob").assertExists()
        // The login starts the tracking service and passes it the typed username as an extra.
        val service: Intent = shadowOf(app).nextStartedService
        assertEquals(LocationForegroundService::class.java.name, service.component!!.className)
        assertEquals("bob", service.getStringExtra("username"))

        // The login is kept in LoginPrefs, so the rebuilt activity opens straight on the user
        // view.
        scenario.recreate()
        compose.onNodeWithText("Hello, bob").assertExists()
    }
}
