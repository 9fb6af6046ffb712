/*
 * Hosts the app's single activity and picks a screen on each recomposition: a location permission
 * prompt, then a battery optimization prompt, then a login form or the signed-in views. The gate
 * flags are Compose state set in onCreate and re-read in onResume, so returning from a system
 * dialog or settings moves the user to the next screen. Once logged in, it starts the location
 * foreground service, routes the geo sync manager's logger into an in-memory debug log, and
 * flushes pending sync when the network reports connected. A horizontal swipe switches between the
 * user view and the tester view.
 */
package com.dalnetro.tamaandroid

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.dalnetro.tamaandroid.network.NetworkMonitor
import com.dalnetro.tamaandroid.service.LocationForegroundService
import com.dalnetro.tamaandroid.ui.BatteryWhitelistScreen
import com.dalnetro.tamaandroid.ui.LocationPermissionScreen
import com.dalnetro.tamaandroid.ui.LoginScreen
import com.dalnetro.tamaandroid.ui.TAMAAndroidTheme
import com.dalnetro.tamaandroid.ui.TesterView
import com.dalnetro.tamaandroid.ui.UserView
import java.time.Instant
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Backed by mutableStateOf, so each write recomposes the content in onCreate; onResume
     * overwrites these with the values saved in LoginPrefs.
     */
    private var isLoggedIn by mutableStateOf(false)
    private var username by mutableStateOf("")
    private var loginError by mutableStateOf("")
    /**
     * Tracks only fine location. The background grant is asked for separately but is never stored
     * here.
     */
    private var hasLocationPermission by mutableStateOf(false)
    /**
     * Starts true so the battery prompt is skipped if PowerManager can't be obtained, since
     * updateBatteryExemptionState then returns without writing.
     */
    private var hasBatteryExemption by mutableStateOf(true)

    /**
     * Both launchers are registered as property initializers, which runs them before the activity
     * is created, as registerForActivityResult requires.
     */
    private val requestForegroundLocation = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasLocationPermission = granted
        // Background location is only asked for after foreground location is granted. Below
        // Android 10 the fine location grant alone is enough here.
        if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10+, background location requires a second separate request
            requestBackgroundLocation.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    /**
     * The outcome is not used. The UI gates only on fine location.
     */
    private val requestBackgroundLocation = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result ignored */ }

    private fun requestLocationPermission() {
        requestForegroundLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Also runs from onResume, so a grant changed in system settings takes effect when the user
     * comes back.
     */
    private fun updateLocationPermissionState() {
        hasLocationPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a previous login, so a saved user skips the login form.
        val (savedLoggedIn, savedUsername) = LoginPrefs.read(this)
        isLoggedIn = savedLoggedIn
        username = savedUsername
        updateLocationPermissionState()
        updateBatteryExemptionState()

        setContent {
            TAMAAndroidTheme {
                // The order of branches sets the flow: location first, then battery exemption.
                // Only when both pass is the rest of the UI composed.
                when {
                    !hasLocationPermission -> LocationPermissionScreen(
                        onGrantPermission = { requestLocationPermission() }
                    )
                    // startActivity returns at once. The new exemption state is picked up by
                    // onResume after the system dialog closes.
                    !hasBatteryExemption -> BatteryWhitelistScreen(
                        onAllow = {
                            try {
                                // Some devices have no activity for this intent. There the
                                // exemption can't be asked for, so the user goes on without it.
                                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                intent.data = Uri.parse("package:$packageName")
                                startActivity(intent)
                            } catch (_: Exception) {
                                // Treats a missing settings screen as granted, so the user isn't
                                // stuck on this prompt.
                                hasBatteryExemption = true
                            }
                        }
                    )
                    else -> {
                        // State remembered below lives only while this branch is composed. Losing
                        // a permission later and coming back resets the debug log, tester view and
                        // password.
                        val app = application as TAMAApplication
                        val context = LocalContext.current
                        val networkMonitor = remember { NetworkMonitor(context) }
                        // Reads false until the monitor's flow first emits, so no flush happens on
                        // the first composition.
                        val isConnected by networkMonitor.isConnected().collectAsState(initial = false)

                        // --- Location manager ---

                        val locationManager = remember {
                            app.getOrCreateLocationManager()
                        }

                        // Held as a MutableState object, not a delegate, so log() can take it and
                        // replace its list.
                        val devLog = remember { mutableStateOf(emptyList<String>()) }
                        var showingTesterView by remember { mutableStateOf(false) }
                        var testerPassword by remember { mutableStateOf("") }

                        // The LoginScreen callbacks decide validity. This code only stores the
                        // result and persists it on success.
                        if (!isLoggedIn) {
                            LoginScreen(
                                onLoginSubmit = { enteredUsername ->
                                    username = enteredUsername
                                    isLoggedIn = true
                                    loginError = ""
                                    LoginPrefs.save(context, true, enteredUsername)
                                },
                                onLoginError = {
                                    loginError = "Username invalid"
                                },
                                loginError = loginError
                            )
                        } else {
                            // --- Start foreground service once logged in ---
                            LaunchedEffect(username) {
                                // Runs on first entry into the logged-in branch and again whenever
                                // username changes, starting the service each time with the
                                // current name as the "username" extra.
                                context.startForegroundService(
                                    Intent(context, LocationForegroundService::class.java)
                                        .putExtra("username", username)
                                )
                            }

                            // --- Network connectivity watcher to flush pending geo sync ---
                            LaunchedEffect(isConnected) {
                                // Only the change to connected acts. The logger is set again
                                // before flushing, so flush messages reach the debug log.
                                if (isConnected) {
                                    log(devLog, "Network connectivity changed \u2192 connected=true")
                                    app.geoSyncManager.setLogger { msg -> log(devLog, msg) }
                                    app.geoSyncManager.flushPending()
                                }
                            }

                            // --- DisposableEffect to set/clear logger ---
                            DisposableEffect(Unit) {
                                // Keyed on Unit, so this runs once per entry into the logged-in
                                // branch.
                                app.geoSyncManager.setLogger { msg -> log(devLog, msg) }
                                // Clears the logger when the branch leaves composition, e.g. on
                                // logout, so the manager stops writing into a log that is no
                                // longer shown.
                                onDispose {
                                    app.geoSyncManager.setLogger(null)
                                }
                            }

                            // --- Horizontal swipe gesture between UserView and TesterView ---
                            val horizontalDragTotal = remember { mutableStateOf(0f) }
                            // Trimming and uppercasing with Locale.ROOT makes the match ignore
                            // case and surrounding spaces: " aimers " matches.
                            val isAimers = username.trim().uppercase(Locale.ROOT) == "AIMERS"
                            // Computed at composition and captured by the gesture lambda. That is
                            // why username and testerPassword are keys of pointerInput below.
                            val canSwipeToTester = isAimers || testerPassword == "aimers"
                            AnimatedContent(
                                targetState = showingTesterView,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .pointerInput(showingTesterView, username, testerPassword) {
                                        // Drag amounts add up during one gesture and are judged at
                                        // the end. Left drags of -50 and -40 give -90, past -80,
                                        // so the tester view opens if allowed. A total of +90
                                        // while it is shown closes it.
                                        detectHorizontalDragGestures(
                                            onDragStart = { horizontalDragTotal.value = 0f },
                                            onDragEnd = {
                                                if (showingTesterView && horizontalDragTotal.value > 80f) {
                                                    // Leaving the tester view clears the password, so
                                                    // getting back requires typing it again unless the
                                                    // username alone allows it.
                                                    showingTesterView = false
                                                    testerPassword = ""
                                                } else if (!showingTesterView && horizontalDragTotal.value < -80f && canSwipeToTester) {
                                                    showingTesterView = true
                                                }
                                                horizontalDragTotal.value = 0f
                                            },
                                            onHorizontalDrag = { _, dragAmount ->
                                                horizontalDragTotal.value += dragAmount
                                            }
                                        )
                                    },
                                label = "swipe"
                            ) { showTester ->
                                if (showTester) {
                                    // onLogout stops the service and persists a logged-out state.
                                    // persistLogin sets isLoggedIn to false, which shows
                                    // LoginScreen again.
                                    TesterView(
                                        username = username,
                                        locationManager = locationManager,
                                        debugMessages = devLog.value,
                                        onClearDebug = { devLog.value = emptyList() },
                                        onLogout = {
                                            log(devLog, "User logged out")
                                            app.geoSyncManager.setLogger(null)
                                            context.stopService(Intent(context, LocationForegroundService::class.java))
                                            persistLogin(context, false, "")
                                            showingTesterView = false
                                            testerPassword = ""
                                        },
                                        onSwipeRight = {
                                            showingTesterView = false
                                            testerPassword = ""
                                        },
                                        addDebugMessage = { msg -> log(devLog, msg) }
                                    )
                                } else {
                                    // The swipe-left callback repeats the canSwipeToTester check,
                                    // so the view's own gesture can't bypass it.
                                    UserView(
                                        username = username,
                                        testerPassword = testerPassword,
                                        onTesterPasswordChange = { testerPassword = it },
                                        onSwipeLeft = { if (canSwipeToTester) showingTesterView = true }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun log(state: MutableState<List<String>>, s: String) {
        // Builds a new list rather than changing the old one, so the State sees a new value and
        // recomposes. Entries pile up until onClearDebug empties the list.
        state.value = state.value + "[${Instant.now()}] $s"
    }

    /**
     * Updates the in-memory state and the saved preferences together, so onResume's reload agrees
     * with what is shown.
     */
    private fun persistLogin(context: Context, isLoggedIn: Boolean, username: String) {
        this.isLoggedIn = isLoggedIn
        this.username = username
        LoginPrefs.save(context, isLoggedIn, username)
    }

    private fun updateBatteryExemptionState() {
        // If the cast gives null, the function returns early and keeps the current flag.
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        hasBatteryExemption = pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Also covers the return from the permission and battery dialogs, moving the gate to the next
     * screen.
     */
    override fun onResume() {
        super.onResume()
        // Re-check permission state when app returns to foreground
        updateLocationPermissionState()
        updateBatteryExemptionState()
        // Reloads the login from preferences, overwriting the in-memory values.
        val (savedLoggedIn, savedUsername) = LoginPrefs.read(this)
        isLoggedIn = savedLoggedIn
        username = savedUsername

        // Runs only for a saved logged-in state. The safe cast skips the call if the application
        // isn't TAMAApplication.
        if (isLoggedIn) {
            val app = application as? TAMAApplication
            app?.getOrCreateLocationManager()?.onAppOpened()
        }
    }
}
