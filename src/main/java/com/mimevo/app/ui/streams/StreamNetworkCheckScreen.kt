/*
 * Measures how well the network reaches a server and rates it for live streaming, then shows the
 * result in a card. The composable keeps three pieces of state: a busy flag, an error message and
 * the last result. It runs runStreamNetworkCheck in its own coroutine scope once per baseUrl, and
 * again whenever either recheck control is tapped. The check works on the IO dispatcher: four
 * timed GET pings give a latency and a jitter value, then one download probe and one upload probe
 * each give a rate in Mbps. Fixed thresholds turn those numbers into a recommendation string and a
 * readiness level. Any probe that throws ends the whole check, and its message is shown as the
 * error.
 */
package com.mimevo.app.ui.streams

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlin.random.Random

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreamNetworkCheckScreen(baseUrl: String, onNavigateBack: () -> Unit) {
    var isChecking by remember { mutableStateOf(false) }
    var checkError by remember { mutableStateOf<String?>(null) }
    var checkResult by remember { mutableStateOf<StreamNetworkCheckResult?>(null) }
    val scope = rememberCoroutineScope()

    fun launchCheck() {
        // Only one check runs at a time; a call made while a check is running does nothing.
        if (isChecking) return
        isChecking = true
        // Only the error is cleared here. The previous result stays in state, and a successful run
        // replaces it.
        checkError = null
        scope.launch {
            // Any exception from the probes becomes the error text; for example, a 503 on the
            // first ping shows "Ping failed: HTTP 503".
            runCatching { runStreamNetworkCheck(baseUrl) }
                .onSuccess { checkResult = it }
                .onFailure { checkError = it.message ?: "Network check failed" }
            // This runs after both success and failure, so the busy flag is always reset and both
            // buttons are enabled again.
            isChecking = false
        }
    }

    // Keyed on baseUrl, so the check runs on first composition and again each time baseUrl
    // changes.
    LaunchedEffect(baseUrl) { launchCheck() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Network Check") },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = { IconButton(onClick = { launchCheck() }, enabled = !isChecking) { Icon(Icons.Default.Refresh, "Recheck") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Internet quality for streaming", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.tertiary)
                    Spacer(modifier = Modifier.height(8.dp))
                    // The branch order sets the priority: the progress row comes first, then the
                    // error, then the result, and the idle hint shows only when none of these is
                    // set.
                    if (isChecking) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.size(8.dp))
                            Text("Checking network...", style = MaterialTheme.typography.bodyMedium)
                        }
                    } else if (checkError != null) {
                        Text(checkError!!, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                    } else if (checkResult != null) {
                        val currentResult = checkResult!!
                        val readinessColor = when (currentResult.readiness) {
                            StreamReadiness.GOOD -> Color(0xFF1B8F3A)
                            StreamReadiness.WARN -> Color(0xFFB7791F)
                            StreamReadiness.BAD -> MaterialTheme.colorScheme.error
                        }
                        // canStream is false only when readiness is BAD, so a WARN result still
                        // reads "Can stream", shown in the amber colour.
                        val readinessText = if (currentResult.canStream) "Can stream" else "Not recommended for stream"
                        Text("$readinessText • ${currentResult.recommendation}", style = MaterialTheme.typography.bodyMedium, color = readinessColor)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Ping ${currentResult.pingMs} ms  |  Jitter ${currentResult.jitterMs} ms", style = MaterialTheme.typography.bodySmall)
                        Text("Download ${"%.1f".format(currentResult.downlinkMbps)} Mbps  |  Upload ${"%.1f".format(currentResult.uploadMbps)} Mbps", style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text("Tap recheck to run test", style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Button(
                        onClick = { launchCheck() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isChecking,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B8F3A), contentColor = Color.White)
                    ) { Text(if (isChecking) "Checking..." else "Check again") }
                }
            }
        }
    }
}

private suspend fun runStreamNetworkCheck(baseUrlRaw: String): StreamNetworkCheckResult = withContext(Dispatchers.IO) {
    val baseUrl = baseUrlRaw.trimEnd('/')

    val pings = buildList {
        // The four pings run one after another, each with a fresh t query value taken from the
        // clock.
        repeat(4) {
            val ts = System.currentTimeMillis()
            add(pingMs("$baseUrl/api/ping.php?t=$ts"))
        }
    }
    // The average is truncated: for pings [40, 55, 48, 62] it is 51.25, which becomes 51.
    val avgPing = pings.average().toInt()
    val jitter = calcJitter(pings)

    // This requests 262144 bytes. The rate is computed from the bytes actually read, not from this
    // number.
    val downlinkBytes = 256 * 1024
    val downlinkMbps = measureDownlinkMbps("$baseUrl/api/downlink_probe.php?bytes=$downlinkBytes&t=${System.currentTimeMillis()}")

    val uploadBytes = 128 * 1024
    val uploadMbps = measureUploadMbps("$baseUrl/api/upload_probe.php?bytes=$uploadBytes&t=${System.currentTimeMillis()}", uploadBytes)

    // The recommendation ignores upload speed. For example, 12 Mbps down with a 70 ms ping and 15
    // ms jitter gives the High suggestion.
    val recommendation = when {
        downlinkMbps >= 10.0 && avgPing <= 80 && jitter <= 20 -> "Use: Resolution High + Network High quality"
        downlinkMbps >= 4.0 && avgPing <= 150 && jitter <= 40 -> "Use: Resolution Balanced + Network Balanced"
        else -> "Use: Resolution Low + Network Weak"
    }

    // Readiness also needs upload speed and allows a ping of up to 180 ms. With 12 Mbps down, 3
    // Mbps up, a 70 ms ping and 15 ms jitter, the result pairs the High recommendation with WARN.
    val readiness = when {
        downlinkMbps >= 10.0 && uploadMbps >= 4.0 && avgPing <= 80 && jitter <= 20 -> StreamReadiness.GOOD
        downlinkMbps >= 4.0 && uploadMbps >= 1.5 && avgPing <= 180 && jitter <= 50 -> StreamReadiness.WARN
        else -> StreamReadiness.BAD
    }

    StreamNetworkCheckResult(
        pingMs = avgPing,
        jitterMs = jitter,
        downlinkMbps = downlinkMbps,
        uploadMbps = uploadMbps,
        recommendation = recommendation,
        readiness = readiness,
        canStream = readiness != StreamReadiness.BAD
    )
}

private fun calcJitter(samples: List<Int>): Int {
    // With fewer than two samples there are no differences to average, so jitter is 0.
    if (samples.size < 2) return 0
    // Jitter is the mean absolute change between consecutive pings: [40, 55, 48, 62] gives 15, 7
    // and 14, which average to 12.
    val deltas = samples.zipWithNext { a, b -> abs(a - b) }
    return deltas.average().toInt()
}

private fun pingMs(url: String): Int {
    // The timer starts before the connection opens, so the result includes connecting, waiting for
    // the server and reading the whole body.
    val start = System.nanoTime()
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 6000
        readTimeout = 6000
        useCaches = false
        setRequestProperty("Cache-Control", "no-store")
    }
    try {
        // Reading responseCode is what sends the request. Any status outside 2xx throws and ends
        // the check.
        val code = conn.responseCode
        if (code !in 200..299) throw IllegalStateException("Ping failed: HTTP $code")
        conn.inputStream.use { it.readBytes() }
        // Nanoseconds are converted to milliseconds, and the fraction is dropped by toInt.
        val elapsedMs = (System.nanoTime() - start) / 1_000_000.0
        return elapsedMs.toInt()
    } finally {
        // The connection is released in finally, so it is closed even when the status check
        // throws.
        conn.disconnect()
    }
}

private fun measureDownlinkMbps(url: String): Double {
    val started = System.nanoTime()
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        // The probes allow 10 seconds each for connecting and for reading, compared with 6 seconds
        // for pings.
        connectTimeout = 10_000
        readTimeout = 10_000
        useCaches = false
        setRequestProperty("Cache-Control", "no-store")
    }
    try {
        val code = conn.responseCode
        if (code !in 200..299) throw IllegalStateException("Downlink probe failed: HTTP $code")
        val data = conn.inputStream.use { it.readBytes() }
        // The elapsed time covers the whole request, including connection setup, so the measured
        // rate comes out lower than the raw transfer speed.
        val elapsedSec = (System.nanoTime() - started) / 1_000_000_000.0
        if (elapsedSec <= 0.0 || data.isEmpty()) return 0.0
        // Bits per second divided by one million: 262144 bytes in 0.5 s is 4194304 bit/s, which is
        // about 4.19 Mbps.
        return (data.size * 8.0 / elapsedSec) / 1_000_000.0
    } finally {
        conn.disconnect()
    }
}

private fun measureUploadMbps(url: String, bytes: Int): Double {
    // Random bytes fill the 131072-byte payload that is posted to the server.
    val payload = ByteArray(bytes)
    Random.nextBytes(payload)
    val started = System.nanoTime()
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        useCaches = false
        setRequestProperty("Content-Type", "application/octet-stream")
        setRequestProperty("Cache-Control", "no-store")
    }
    try {
        // The payload must be fully written before responseCode is read, because reading the
        // status completes the POST.
        conn.outputStream.use {
            it.write(payload)
            it.flush()
        }
        val code = conn.responseCode
        if (code !in 200..299) throw IllegalStateException("Upload probe failed: HTTP $code")
        conn.inputStream.use { it.readBytes() }
        val elapsedSec = (System.nanoTime() - started) / 1_000_000_000.0
        if (elapsedSec <= 0.0) return 0.0
        // The rate uses the payload size sent, so 131072 bytes in 0.25 s gives about 4.19 Mbps.
        return (bytes * 8.0 / elapsedSec) / 1_000_000.0
    } finally {
        conn.disconnect()
    }
}
