/*
 * Normalises each launch extra to a default or a clamped range, then forwards the values under the
 * START action to MicRelayService, preferring a foreground-service start.
 */
package quest.side.vr.micrelay

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Starts the relay service with the extras passed in the launching intent
 * and immediately finishes.
 */
class BootstrapActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing, blank or whitespace-only host falls back to localhost; for example "  " trims
        // to empty.
        val host = intent?.getStringExtra("host")?.trim().orEmpty().ifEmpty { "localhost" }
        // Out-of-range ports are clamped, so 70000 becomes 65535 and 0 becomes 1.
        val port = (intent?.getIntExtra("port", 4460) ?: 4460).coerceIn(1, 65535)
        val muted = intent?.getBooleanExtra("muted", false) ?: false
        // Gain is clamped to 0..200, so 250 becomes 200.
        val gain = (intent?.getIntExtra("gain", 100) ?: 100).coerceIn(0, 200)
        val adbTransport = intent?.getStringExtra("adb_transport")?.trim().orEmpty().ifEmpty { "usb" }

        val serviceIntent = Intent(this, MicRelayService::class.java).apply {
            action = "quest.side.vr.micrelay.START"
            putExtra("host", host)
            putExtra("port", port)
            putExtra("muted", muted)
            putExtra("gain", gain)
            putExtra("adb_transport", adbTransport)
        }

        try {
            ContextCompat.startForegroundService(this, serviceIntent)
        } catch (e: Throwable) {
            // Fall back to a plain start; any failure here is ignored.
            runCatching { startService(serviceIntent) }
        }

        // Runs whether or not either start call succeeded, so the activity never stays open.
        finish()
    }
}
