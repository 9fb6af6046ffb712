/*
 * Wraps content in MaterialTheme with its default colours, typography and shapes.
 */
package com.dalnetro.tamaandroid.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun TAMAAndroidTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
