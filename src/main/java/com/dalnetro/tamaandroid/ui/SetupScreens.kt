/*
 * Three setup screens share one private layout: each hands SetupScreen its button label, click
 * action and body, and SetupScreen centres the body vertically above a single button. Only
 * LoginScreen holds state of its own, the typed name; the error text is owned by the caller.
 */
package com.dalnetro.tamaandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LocationPermissionScreen(onGrantPermission: () -> Unit) = SetupScreen("Grant permission", onGrantPermission) {
    Text("Location access, also in the background, is needed to track your position while you are logged in.")
}

@Composable
fun BatteryWhitelistScreen(onAllow: () -> Unit) = SetupScreen("Allow", onAllow) {
    Text("Battery optimisation must be off for this app, so that tracking keeps running in the background.")
}

/** A blank username calls onLoginError; any other is handed to onLoginSubmit as typed. */
@Composable
fun LoginScreen(onLoginSubmit: (String) -> Unit, onLoginError: () -> Unit, loginError: String) {
    // remember keeps the typed name across recompositions but not across activity recreation.
    var name by remember { mutableStateOf("") }
    // isBlank also rejects whitespace-only input such as "   ", while a name like " bob " is
    // passed on with its spaces.
    SetupScreen("Login", { if (name.isBlank()) onLoginError() else onLoginSubmit(name) }) {
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Username") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        // The screen never clears the message itself; it disappears only when the caller passes an
        // empty string.
        if (loginError.isNotEmpty()) Text(text = loginError, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun SetupScreen(button: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Body and button sit together in the vertical middle of the full screen, inset by 16 dp.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Center) {
        content()
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onClick) { Text(button) }
    }
}
