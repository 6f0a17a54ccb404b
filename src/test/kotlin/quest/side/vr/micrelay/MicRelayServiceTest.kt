/*
 * Runs MicRelayService against a loopback ServerSocket that takes the receiver's place, with the
 * shadow microphone fed fixed sample patterns. Commands go straight to onStartCommand on one
 * service instance kept in relay, as repeated startService calls would; status broadcasts are
 * collected with their arrival time whenever the main looper is idled. Tests read frames off the
 * accepted socket to check the wire format, mute, mic boost, reconnect timing and stop, and
 * teardown stops the relay, joins the sq-mic-relay threads and clears the microphone source.
 */
package quest.side.vr.micrelay

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.os.bundleOf
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.LockSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MicRelayServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /** Status broadcasts with the time they reached the main looper; touched on that thread only. */
    private val statuses = mutableListOf<Pair<Long, Intent>>()
    /**
     * Port 0 lets the system pick a free port, read back through localPort; the 8 s accept timeout
     * turns a relay that never connects into a failure instead of a hang.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 8000 }
    private var relay: MicRelayService? = null
    private var startId = 0

    @Before
    fun listen() {
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // The time is kept in milliseconds so the back-off test can measure the gaps
                // between disconnect statuses.
                statuses += System.nanoTime() / 1_000_000 to intent
            }
        }, IntentFilter(MicRelayService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun stop() {
        // STOP is sent only while a service is held, since command would otherwise create a new
        // service just to stop it.
        if (relay != null) command(MicRelayService.ACTION_STOP)
        // Waits up to 5 s for each worker thread so that none from this test keeps running into
        // the next.
        workers().forEach { it.join(5000) }
        ShadowAudioRecord.clearSource()
        server.close()
    }

    /** The microphone repeats the given samples, a read every 2 ms. */
    private fun feed(vararg samples: Short) = ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            // Each read restarts at the first sample and repeats the pattern, so feed(16384, -2)
            // yields 16384, -2, 16384, -2, ... for any buffer size.
            for (i in 0 until size) data[offset + i] = samples[i % samples.size]
            // The 2 ms park paces reads the way a live microphone would instead of returning at
            // once.
            LockSupport.parkNanos(2_000_000)
            return size
        }
    } }

    /** Delivers a command to one running service, as Android does with startService. */
    private fun command(action: String, vararg extras: Pair<String, Any>): MicRelayService {
        val intent = Intent(app, MicRelayService::class.java).setAction(action).putExtras(bundleOf(*extras))
        // The service is created once and reused, so a second START reaches the running instance.
        val running = relay ?: Robolectric.buildService(MicRelayService::class.java).create().get()
        relay = running
        running.onStartCommand(intent, 0, ++startId)
        return running
    }

    private fun start(port: Int = server.localPort, gain: Int = 100) =
        command(MicRelayService.ACTION_START, "host" to "localhost", "port" to port, "gain" to gain)

    /**
     * Relay workers are found by their thread name, which lets tests count and join them.
     */
    private fun workers() = Thread.getAllStackTraces().keys.filter { it.name == "sq-mic-relay" }

    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.nanoTime() + 8_000_000_000L
        while (true) {
            // Idling on every pass delivers queued status broadcasts into statuses before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // After 8 s the failure lists the distinct status texts seen so far.
            check(System.nanoTime() < deadline) {
                "no $what in ${statuses.map { it.second.getStringExtra("status") }.distinct()}"
            }
            Thread.sleep(5)
        }
    }

    private fun awaitStatus(what: String, test: (Intent) -> Boolean): Intent {
        await(what) { statuses.any { test(it.second) } }
        // Returns the earliest matching status, not the latest.
        return statuses.first { test(it.second) }.second
    }

    private fun awaitStatus(text: String) = awaitStatus(text) { it.getStringExtra("status") == text }

    /**
     * Reads on the socket also give up after 8 s rather than blocking forever.
     */
    private fun Socket.frames() = DataInputStream(getInputStream()).also { soTimeout = 8000 }

    /** One frame: the big-endian header and the payload's little-endian samples. */
    private fun DataInputStream.frame(): Pair<ByteBuffer, ShortArray> {
        // The 32-byte header is read in ByteBuffer's default big-endian order, and its int at
        // offset 28 gives the payload length in bytes.
        val header = ByteBuffer.wrap(ByteArray(32).also { readFully(it) })
        val payload = ByteBuffer.wrap(ByteArray(header.getInt(28)).also { readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
        // Two little-endian bytes per sample, so a 1920-byte payload gives 960 samples.
        return header to ShortArray(payload.capacity() / 2) { payload.getShort(it * 2) }
    }

    /** Reads frames until one's samples begin with the given ones; fails after 2000 frames. */
    private fun DataInputStream.frameStartingWith(vararg samples: Short): ShortArray {
        // Frames recorded before a command took effect are skipped until one begins with the
        // expected samples.
        repeat(2000) { frame().second.let { if (it.take(samples.size) == samples.toList()) return it } }
        throw AssertionError("no frame starting with ${samples.toList()}")
    }

    @Test
    fun streamsFramedPcmToTheReceiver() {
        // 16384 is half of 32767, and the level of 50 awaited below matches that peak.
        feed(16384, -2)
        val service = start()

        // Starting the relay puts the service in the foreground with a notification on the
        // sq_mic_relay channel.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("sq_mic_relay", notification.channelId)
        assertEquals(
            "Microphone relay",
            app.getSystemService(NotificationManager::class.java).getNotificationChannel("sq_mic_relay").name
        )
        server.accept().use { socket ->
            val input = socket.frames()
            val (header, samples) = input.frame()
            // Header fields by offset: magic at 0, version at 4, frame type at 5, header length at
            // 6, sequence at 8, timestamp long at 12, sample rate at 20, channels at 24, bits at
            // 26, payload length at 28.
            assertEquals(0x53514D52, header.getInt(0))
            assertEquals(1, header.get(4).toInt())
            assertEquals(1, header.get(5).toInt())
            assertEquals(32, header.getShort(6).toInt())
            assertEquals(0, header.getInt(8))
            assertEquals(48000, header.getInt(20))
            assertEquals(1, header.getShort(24).toInt())
            assertEquals(16, header.getShort(26).toInt())
            // 1920 bytes is 960 mono 16-bit samples, which at 48000 Hz is 20 ms of audio.
            assertEquals(1920, header.getInt(28))
            assertEquals(960, samples.size)
            assertTrue(samples.indices.all { samples[it] == (if (it % 2 == 0) 16384 else -2).toShort() })
            val (next, _) = input.frame()
            // The sequence goes from 0 to 1 between the first two frames, and the timestamp does
            // not go backwards.
            assertEquals(1, next.getInt(8))
            assertTrue(next.getLong(12) >= header.getLong(12))

            val status = awaitStatus("level 50") { it.getIntExtra("level", 0) == 50 }
            assertEquals(true, status.getBooleanExtra("running", false))
            assertEquals("localhost", status.getStringExtra("host"))
            assertEquals(server.localPort, status.getIntExtra("port", 0))
            assertEquals(false, status.getBooleanExtra("muted", true))
            assertEquals(100, status.getIntExtra("gain", 0))
            assertEquals("usb", status.getStringExtra("adb_transport"))
            assertTrue(status.getBooleanExtra("connected", false))
            assertTrue(status.getBooleanExtra("streaming", false))
            assertEquals("Connected | Microphone Streaming...", status.getStringExtra("status"))

            // A second START while running reports Already running and leaves exactly one worker
            // thread.
            start()
            awaitStatus("Already running (localhost:${server.localPort})")
            assertEquals(1, workers().size)
        }
    }

    @Test
    fun muteSendsSilentFrames() {
        feed(1200)
        start()
        server.accept().use { socket ->
            val input = socket.frames()
            input.frameStartingWith(1200)
            command(MicRelayService.ACTION_SET_MUTE, "muted" to true)
            assertTrue(awaitStatus("Muted").getBooleanExtra("muted", false))
            // Once the mute takes effect frames turn to zeros, and the three frames after that
            // must be silent throughout.
            input.frameStartingWith(0)
            repeat(3) { assertTrue(input.frame().second.all { it == 0.toShort() }) }
            // The level reported while muted is 0.
            awaitStatus("level 0 while muted") { it.getBooleanExtra("muted", false) && it.getIntExtra("level", -1) == 0 }
        }
    }

    @Test
    fun micBoostScalesAndClampsSamples() {
        // At 200%, 20000 and -20000 overflow 16 bits and clamp to 32767 and -32768 while 300
        // doubles to 600; at 50% they halve to 10000, -10000 and 150.
        feed(20000, -20000, 300)
        start()
        server.accept().use { socket ->
            val input = socket.frames()
            input.frameStartingWith(20000, -20000, 300)
            command(MicRelayService.ACTION_SET_GAIN, "gain" to 200)
            assertEquals(200, awaitStatus("Mic boost set to 200%").getIntExtra("gain", 0))
            input.frameStartingWith(32767, -32768, 600)
            command(MicRelayService.ACTION_SET_GAIN, "gain" to 50)
            input.frameStartingWith(10000, -10000, 150)
        }
    }

    @Test
    fun reconnectsWithGrowingBackOff() {
        val port = server.localPort
        // Closing the listener first makes every connect fail, so the relay keeps retrying until a
        // new listener opens on the same port.
        server.close()
        feed(700)
        start(port)

        awaitStatus("a relay error") { it.getStringExtra("status").orEmpty().startsWith("Relay error: ") }
        fun disconnects() = statuses.filter {
            it.second.getStringExtra("status") == "Disconnected | Looking for SideQuest Streamer..."
        }
        await("four disconnects") { disconnects().size >= 4 }
        val times = disconnects().map { it.first }
        val gaps = times.zipWithNext { a, b -> b - a }
        // Expected gaps grow by 400 ms: 600, 1000, 1400; each may be 50 ms early or 350 ms late,
        // and zip compares only the first three gaps.
        for ((gap, expected) in gaps.zip(listOf(600L, 1000L, 1400L))) {
            assertTrue("gaps $gaps", gap in expected - 50..expected + 350)
        }

        // Reopening the same port lets the relay's next retry connect; the first socket is closed
        // after one frame, so the second accept shows it reconnects after a live connection is
        // lost as well.
        ServerSocket(port, 50, InetAddress.getLoopbackAddress()).use { receiver ->
            receiver.soTimeout = 8000
            receiver.accept().use { it.frames().frameStartingWith(700) }
            receiver.accept().use { it.frames().frameStartingWith(700) }
        }
    }

    @Test
    fun stopEndsTheRelay() {
        feed(500)
        val service = start()
        server.accept().use { socket ->
            val input = socket.frames()
            input.frame()
            command(MicRelayService.ACTION_STOP)
            // relay is cleared so that teardown does not send STOP a second time.
            relay = null

            val stopped = awaitStatus("Stopped by user")
            assertFalse(stopped.getBooleanExtra("running", true))
            assertFalse(stopped.getBooleanExtra("connected", true))
            // STOP makes the service stop itself and remove its foreground notification.
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertTrue(shadowOf(service).notificationShouldRemoved)
            // Joining first lets the check below see that no sq-mic-relay thread is left.
            workers().forEach { it.join(5000) }
            assertTrue(workers().isEmpty())
            input.readAllBytes() // returns only once the relay has closed its socket
            assertTrue(app.getSystemService(NotificationManager::class.java).activeNotifications.isEmpty())
        }
    }
}
