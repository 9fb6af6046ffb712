/*
 * Shows a tester screen that reads location state from TAMALocationManager, lets the user request
 * a new fix, and lists debug messages passed in by the caller. Location values arrive as flows
 * collected into Compose state, so the screen recomposes whenever the manager publishes a new
 * coordinate, logged location or sample list. A one-second coroutine loop keeps an elapsed-time
 * counter current, and a horizontal drag gesture over the whole screen triggers the swipe
 * callback. Logout, clear and swipe actions are only forwarded to the caller's lambdas; the screen
 * never changes the debug list itself.
 */
package com.dalnetro.tamaandroid.ui

import android.location.Location
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.dalnetro.tamaandroid.location.TAMALocationManager
import kotlinx.coroutines.delay

/**
 * The caller owns debugMessages and onClearDebug, so the list shown here changes only when the
 * caller passes a new one. addDebugMessage is the only way this screen adds entries.
 */
@Composable
fun TesterView(username: String,
               locationManager: TAMALocationManager,
               debugMessages: List<String>,
               onClearDebug: () -> Unit,
               onLogout: () -> Unit,
               onSwipeRight: () -> Unit,
               addDebugMessage: (String) -> Unit) {

    // Observe current location state
    val lat by locationManager.latitude.collectAsState(initial = null)
    // Both start as null until the manager emits, and the location block below renders only once
    // both are non-null.
    val lng by locationManager.longitude.collectAsState(initial = null)

    // Last logged location object
    val lastLoggedLocation by locationManager.lastLoggedLocation.collectAsState(initial = null)
    // Last three samples
    val lastThreeSamples by locationManager.lastThreeSamples.collectAsState(initial = emptyList())

    // Timer tick to update time since last log
    var timeSinceLastLogState by remember { mutableIntStateOf(0) }
    // Remembered so the debug list keeps its scroll position across recompositions.
    val scrollState = rememberScrollState()
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            locationManager.lastLoggedLocation.value?.let {
                // Location.time is epoch milliseconds, so a fix logged 125000 ms ago gives 125
                // seconds. Reading .value each tick picks up the newest logged location without
                // restarting the loop.
                timeSinceLastLogState = ((System.currentTimeMillis() - it.time) / 1000).toInt()
            }
        }
    }
    val minutes = timeSinceLastLogState / 60
    val seconds = timeSinceLastLogState % 60
    // For example, 125 seconds becomes 2 minutes and 5 seconds, shown as 02:05.
    val timeSinceLastLogFormatted = "%02d:%02d".format(minutes, seconds)

    // The value is in pixels, so the physical distance needed depends on screen density.
    val dragThresholdPx = 80f
    var dragTotal by remember { mutableStateOf(0f) }

    Box(modifier = Modifier
        .fillMaxSize()
        .pointerInput(Unit) {
            // Rightward drags add positive amounts and leftward drags add negative ones. A swipe
            // fires only when the net movement is more than 80 px to the right. The total is reset
            // at both start and end, so gestures never carry over into each other.
            detectHorizontalDragGestures(
                onDragStart = { dragTotal = 0f },
                onHorizontalDrag = { _, dragAmount ->
                    dragTotal += dragAmount
                },
                onDragEnd = {
                    if (dragTotal > dragThresholdPx) {
                        onSwipeRight()
                    }
                    dragTotal = 0f
                }
            )
        }
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Hello, $username", style = MaterialTheme.typography.titleMedium)
                // The message is logged before onLogout so it is recorded before the caller acts
                // on the logout.
                OutlinedButton(onClick = {
                    addDebugMessage("User logged out")
                    onLogout()
                }) { Text("Logout") }
            }

            Spacer(modifier = Modifier.height(8.dp))
            if (lat != null && lng != null) {
                if (lastLoggedLocation != null) {
                    // The !! is needed because a delegated state property cannot be smart-cast
                    // after the null check.
                    Text(text = "Last logged: Lat ${"%.4f".format(lastLoggedLocation!!.latitude)}, Lng ${"%.4f".format(lastLoggedLocation!!.longitude)}")
                }
                if (lastThreeSamples.isNotEmpty()) {
                    Text(text = "Samples collected:", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Samples are numbered from 1 in list order.
                    lastThreeSamples.forEachIndexed { index, loc ->
                        Text(text = "Sample ${index+1}: Lat ${"%.4f".format(loc.latitude)}, Lng ${"%.4f".format(loc.longitude)}, Accuracy ${"%.2f".format(loc.accuracy)} m", style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (lastLoggedLocation != null) {
                    // Builds a temporary Location from the current coordinates so distanceTo can
                    // give the distance in metres to the last logged point.
                    val distance = Location("").apply {
                        latitude = lat!!
                        longitude = lng!!
                    }.distanceTo(lastLoggedLocation!!)
                    Text(text = "Distance from last log: ${"%.2f".format(distance)} m", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(text = "Time since last log: $timeSinceLastLogFormatted", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                Text("No location yet")
            }

            Spacer(modifier = Modifier.height(16.dp))
            // The counter is set to 0 right away. The next tick then recomputes it from whatever
            // lastLoggedLocation holds at that moment.
            Button(onClick = {
                addDebugMessage("Get Location button tapped")
                locationManager.requestLocationAndSend()
                timeSinceLastLogState = 0
            }) { Text("Get Location") }

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Debug", style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = onClearDebug) { Icon(Icons.Default.Clear, contentDescription = "Clear debug") }
            }
            // weight(1f) gives the debug list the remaining height, so long lists scroll inside it
            // instead of pushing the rest of the layout.
            Column(modifier = Modifier.weight(1f).verticalScroll(scrollState), verticalArrangement = Arrangement.Top) {
                debugMessages.forEach { message -> Text(text = message, modifier = Modifier.padding(2.dp), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
