package com.dalnetro.tamaandroid.data

import android.content.Context
import com.dalnetro.tamaandroid.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Sends each GeoData record to the sync server at geo_sync_url, oldest first. A record stays
 * pending until the server accepts it with a 2xx answer, so records taken offline are kept.
 */
class GeoSyncManager(context: Context) {
    private val url = URL(context.getString(R.string.geo_sync_url))
    private val pending = ConcurrentLinkedQueue<Pair<String, GeoData>>()
    // One thread, so sends never run on the main thread and never overtake each other.
    private val sender = Executors.newSingleThreadExecutor()
    /**
     * Volatile so that the sender thread sees a logger set from another thread.
     */
    @Volatile private var logger: ((String) -> Unit)? = null

    fun setLogger(logger: ((String) -> Unit)?) {
        this.logger = logger
    }

    /** Queues a logged fix of [username] and sends it at once. */
    fun send(username: String, data: GeoData) {
        pending.add(username to data)
        logger?.invoke("Geo sync: queued ${data.id}")
        flushPending()
    }

    /** Sends what is pending, oldest first, stopping at the first failure. */
    fun flushPending() {
        sender.execute {
            while (true) {
                // Peek, not poll: the record stays at the head until its post succeeds, so a
                // failed record waits for the next flush.
                val (username, data) = pending.peek() ?: break
                try {
                    post(username, data)
                } catch (e: Exception) {
                    logger?.invoke("Geo sync: failed ${data.id}: $e, ${pending.size} pending")
                    // Stopping here keeps later records from being sent ahead of the one that
                    // failed.
                    break
                }
                pending.remove()
                logger?.invoke("Geo sync: sent ${data.id}, ${pending.size} pending")
            }
        }
    }

    private fun post(username: String, data: GeoData) {
        // The timestamp goes out as epoch milliseconds.
        val body = JSONObject().put("id", data.id).put("username", username).put("lat", data.lat)
            .put("lng", data.lng).put("timestamp", data.timestamp.time).toString()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode waits for the answer; any status outside 200..299 throws, so
            // the record stays pending.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
        } finally {
            connection.disconnect()
        }
    }
}
