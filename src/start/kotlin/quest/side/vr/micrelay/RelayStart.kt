/*
 * The README's start command (not part of the test run): the app under Robolectric, with this class
 * in Android's part. It launches MainActivity with RECORD_AUDIO granted, or with -Dentry=bootstrap
 * BootstrapActivity with the extras given as -Dhost, -Dport, -Dmuted, -Dgain and -Dadb_transport.
 * Each service start the app asks for goes to one running MicRelayService, the main looper runs so
 * that status broadcasts arrive, and the microphone shadow records a 440 Hz tone at a real
 * microphone's pace. For -Dseconds (default 10) it prints the screen each second (the service's
 * broadcasts for the bootstrap entry), then sends STOP as `am startservice` would.
 */
package quest.side.vr.micrelay

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.util.concurrent.locks.LockSupport
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RelayStart {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var service: ServiceController<MicRelayService>? = null
    private var startId = 0

    @Test
    fun run() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val tone = Tone()
        ShadowAudioRecord.setSourceProvider { tone }
        val screen = if (System.getProperty("entry") == "bootstrap") {
            app.registerReceiver(printer, IntentFilter(MicRelayService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
            Robolectric.buildActivity(BootstrapActivity::class.java, bootstrapIntent()).setup()
            null
        } else {
            Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }
        val end = System.nanoTime() + (System.getProperty("seconds") ?: "10").toLong() * 1_000_000_000L
        var nextPrint = System.nanoTime()
        while (System.nanoTime() < end) {
            playHost()
            if (screen != null && System.nanoTime() >= nextPrint) {
                printScreen(screen)
                nextPrint += 1_000_000_000L
            }
            Thread.sleep(20)
        }
        deliver(Intent(app, MicRelayService::class.java).setAction(MicRelayService.ACTION_STOP))
        playHost()
        screen?.let { printScreen(it) }
    }

    private fun bootstrapIntent() = Intent(app, BootstrapActivity::class.java).apply {
        System.getProperty("host")?.let { putExtra("host", it) }
        System.getProperty("port")?.let { putExtra("port", it.toInt()) }
        System.getProperty("muted")?.let { putExtra("muted", it.toBoolean()) }
        System.getProperty("gain")?.let { putExtra("gain", it.toInt()) }
        System.getProperty("adb_transport")?.let { putExtra("adb_transport", it) }
    }

    private fun playHost() {
        shadowOf(Looper.getMainLooper()).idle()
        generateSequence { shadowOf(app).nextStartedService }.forEach(::deliver)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** As Android does: creates the service once, hands it each command, destroys it once it stops itself. */
    private fun deliver(intent: Intent) {
        val running = service ?: Robolectric.buildService(MicRelayService::class.java).create()
        service = running
        running.get().onStartCommand(intent, 0, ++startId)
        if (shadowOf(running.get()).isStoppedBySelf) {
            running.destroy()
            service = null
        }
    }

    private fun printScreen(screen: MainActivity) {
        fun text(id: Int) = screen.findViewById<TextView>(id).text
        println(
            "[screen] ${text(R.id.statusText)} | ${text(R.id.connectionText)} | ${text(R.id.endpointSummary)}" +
                " | gain ${text(R.id.gainValueText)} | level ${screen.findViewById<ProgressBar>(R.id.levelBar).progress}" +
                " | mute ${if (screen.findViewById<SwitchCompat>(R.id.muteToggle).isChecked) "on" else "off"}"
        )
    }

    private val printer = object : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(context: Context?, intent: Intent) {
            val extras = intent.extras ?: return
            println("[service] " + extras.keySet().sorted().joinToString(", ") { "$it=${extras.get(it)}" })
        }
    }

    /** A 440 Hz tone; each read returns once a real microphone would have recorded it. */
    private class Tone : ShadowAudioRecord.AudioRecordSource {
        private var started = 0L
        private var recorded = 0L

        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            if (recorded == 0L) started = System.nanoTime()
            for (i in 0 until size) {
                data[offset + i] = (12000 * sin(2 * PI * 440 * recorded++ / 48000)).toInt().toShort()
            }
            LockSupport.parkNanos(started + recorded * 1_000_000_000L / 48000 - System.nanoTime())
            return size
        }
    }
}
