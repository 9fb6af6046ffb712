/*
 * Shows a greeting and a masked tester-password field, and reports a leftward swipe across the
 * whole screen. The password is held by the caller: the field shows only the value passed in and
 * hands each edit to onTesterPasswordChange.
 */
package com.dalnetro.tamaandroid.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun UserView(username: String,
             testerPassword: String,
             onTesterPasswordChange: (String) -> Unit,
             onSwipeLeft: () -> Unit) {

    // The threshold is in raw pixels, not dp, so the physical distance needed depends on screen
    // density.
    val dragThresholdPx = 80f
    // Remembered so the running total survives recompositions in the middle of a gesture.
    var dragTotal by remember { mutableStateOf(0f) }

    Box(modifier = Modifier
        .fillMaxSize()
        // Keyed on the callback, so a swipe always runs the one from the latest composition.
        .pointerInput(onSwipeLeft) {
            // Mirrors TesterView's right swipe: only a leftward total below -80 px at the end of
            // the gesture fires the callback.
            detectHorizontalDragGestures(
                onDragStart = { dragTotal = 0f },
                onHorizontalDrag = { _, dragAmount ->
                    dragTotal += dragAmount
                },
                onDragEnd = {
                    if (dragTotal < -dragThresholdPx) {
                        // For example, drags of -50 and -40 px total -90 and fire; -60 then +10
                        // total -50 and do not.
                        onSwipeLeft()
                    }
                    dragTotal = 0f
                }
            )
        }
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = "Hello, $username", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(16.dp))
            // The transformation masks only what is drawn; the callback still receives the plain
            // text.
            OutlinedTextField(value = testerPassword, onValueChange = onTesterPasswordChange,
                label = { Text("Tester password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
        }
    }
}
