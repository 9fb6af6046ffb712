/*
 * Tests for the tester view, reached by swiping left from the user view, and for logout.
 * launchLoggedIn saves a login in LoginPrefs first, so each test starts on the user view. Swipes
 * are performed on the root node, so the whole-screen drag detector receives them.
 */
package com.dalnetro.tamaandroid

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.dalnetro.tamaandroid.service.LocationForegroundService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TesterAccessTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TAMAApplication>()

    /**
     * Each gesture crosses the root node and goes far past the 80 px threshold.
     */
    private fun swipe(left: Boolean) = compose.onRoot().performTouchInput { if (left) swipeLeft() else swipeRight() }

    @Test
    fun onlyAimersOrTheTesterPasswordOpensTheTesterView() {
        launchLoggedIn("bob")
        // Without a tester password, the swipe leaves the user view in place.
        swipe(left = true)
        compose.onNodeWithText("Hello, bob").assertExists()
        compose.onNodeWithText("Get Location").assertDoesNotExist()
        compose.onNodeWithText("Tester password").performTextInput("aimers")
        swipe(left = true)
        compose.onNodeWithText("Get Location").assertExists()
        // After leaving the tester view, a second left swipe does not reopen it, so the typed
        // password does not carry over a round trip.
        swipe(left = false)
        swipe(left = true)
        compose.onNodeWithText("Get Location").assertDoesNotExist()
        // A tester logging out leaves neither the tester view nor the password to the next user.
        compose.onNodeWithText("Tester password").performTextInput("aimers")
        swipe(left = true)
        compose.onNodeWithText("Logout").performClick()
        compose.onNodeWithText("Username").performTextInput("carol")
        compose.onNodeWithText("Login").performClick()
        swipe(left = true)
        compose.onNodeWithText("Hello, carol").assertExists()
        compose.onNodeWithText("Get Location").assertDoesNotExist()
    }

    @Test
    fun testerViewShowsTheLoggedFixAndTheDebugLog() {
        // A username of " aimers " opens the tester view with no password, so the name is matched
        // once its spaces are trimmed.
        launchLoggedIn(" aimers ")
        swipe(left = true)
        compose.onNodeWithText("No location yet").assertExists()
        compose.onNodeWithText("Get Location").performClick()
        compose.onNodeWithText("Get Location button tapped", substring = true).assertExists()
        // Fixes arrive with accuracies of 20, 5 and 12 m; the 5 m one, taken 125 s ago, is the one
        // logged.
        simulateFix(52.0, 4.0, 20f)
        simulateFix(52.0001, 4.0001, 5f, ageSeconds = 125)
        simulateFix(52.0002, 4.0002, 12f)
        compose.onNodeWithText("Last logged: Lat 52.0001, Lng 4.0001").assertExists()
        // The accuracy shown is that of the latest fix, 12 m, not of the logged one.
        compose.onNodeWithText("Accuracy 12.00 m", substring = true).assertExists()
        // From the logged fix to the latest: 0.0001° of latitude is about 11.1 m, and 0.0001° of
        // longitude at 52° is about 6.8 m, giving about 13.0 m.
        compose.onNodeWithText("Distance from last log: 13.", substring = true).assertExists()
        compose.mainClock.advanceTimeBy(1000)
        // The logged fix is 125 s old, which is shown as 02:05.
        compose.onNodeWithText("Time since last log: 02:05").assertExists()
        compose.onNodeWithContentDescription("Clear debug").performClick()
        compose.onNodeWithText("Get Location button tapped", substring = true).assertDoesNotExist()
    }

    @Test
    fun logoutStopsTrackingAndStaysLoggedOut() {
        val scenario = launchLoggedIn("aimers")
        swipe(left = true)
        compose.onNodeWithText("Logout").performClick()
        // Logout stops the tracking service and resets the saved login to not logged in with an
        // empty name.
        assertEquals(LocationForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(Pair(false, ""), LoginPrefs.read(app))
        compose.onNodeWithText("Login").assertExists()
        // Since the saved login is cleared, recreation opens on the login screen again.
        scenario.recreate()
        compose.onNodeWithText("Login").assertExists()
    }
}
