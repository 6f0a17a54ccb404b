/*
 * A foreground service that captures 48 kHz mono 16-bit microphone audio and sends it over TCP, in
 * framed packets, to a configurable host and port. Intents drive it. START stores the settings and
 * spawns a worker thread, while STOP, SET_MUTE and SET_GAIN change volatile fields that the worker
 * reads on each frame. The worker opens an AudioRecord, connects a socket, then reads 20 ms
 * frames. It applies mute and gain, converts each frame to little-endian bytes and writes it
 * behind a 32-byte big-endian header. On failure it releases everything and retries with a growing
 * delay, and status messages carrying a snapshot of all fields are broadcast inside the app's
 * package.
 */
package quest.side.vr.micrelay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max

class MicRelayService : Service() {
    /**
     * Fields are volatile because onStartCommand writes them on the main thread while the worker
     * reads and writes them; running is only reported in broadcasts, and the loop checks stopped
     * instead.
     */
    @Volatile
    private var running = false
    @Volatile
    private var worker: Thread? = null
    /**
     * Set by stopRelay and cleared only when startRelay launches a fresh worker.
     */
    @Volatile
    private var stopping = false
    @Volatile
    private var host = "localhost"
    @Volatile
    private var port = DEFAULT_PORT
    @Volatile
    private var muted = false
    /**
     * Kept within 0..200, where 100 leaves samples unchanged; the worker reads it on every frame,
     * so changes apply within one frame.
     */
    @Volatile
    private var gainPercent = 100
    /**
     * Peak of the last frame as 0..100 percent of full scale, reset to 0 on stop and after each
     * disconnect.
     */
    @Volatile
    private var lastLevel = 0
    /**
     * Only stored and echoed in status broadcasts; a blank extra keeps the previous value.
     */
    @Volatile
    private var adbTransport = "usb"
    @Volatile
    private var connected = false
    @Volatile
    private var streaming = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is handled as START, so a sticky restart resumes relaying with the stored
        // or default settings.
        when (intent?.action ?: ACTION_START) {
            ACTION_START -> {
                // A missing or blank host falls back to localhost.
                host = intent?.getStringExtra(EXTRA_HOST)?.trim().orEmpty().ifEmpty { "localhost" }
                // Out-of-range ports are clamped, e.g. 70000 becomes 65535 and 0 becomes 1.
                port = intent?.getIntExtra(EXTRA_PORT, DEFAULT_PORT)?.coerceIn(1, 65535) ?: DEFAULT_PORT
                muted = intent?.getBooleanExtra(EXTRA_MUTED, muted) ?: muted
                gainPercent = intent?.getIntExtra(EXTRA_GAIN, gainPercent)?.coerceIn(0, MAX_GAIN_PERCENT) ?: gainPercent
                adbTransport = intent?.getStringExtra(EXTRA_ADB_TRANSPORT)?.trim().orEmpty().ifEmpty { adbTransport }
                startRelay()
            }
            ACTION_STOP -> {
                stopRelay("Stopped by user")
                return START_NOT_STICKY
            }
            ACTION_SET_MUTE -> {
                muted = intent?.getBooleanExtra(EXTRA_MUTED, muted) ?: muted
                emitStatus(if (muted) "Muted" else "Unmuted")
                return START_STICKY
            }
            // Falls through to START_STICKY; the running worker picks up the new gain on its next
            // frame.
            ACTION_SET_GAIN -> {
                gainPercent = (intent?.getIntExtra(EXTRA_GAIN, gainPercent) ?: gainPercent).coerceIn(0, MAX_GAIN_PERCENT)
                emitStatus("Mic boost set to $gainPercent%")
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopRelay("Service destroyed")
        super.onDestroy()
    }

    private fun startRelay() {
        // Runs before the already-running check, so every START refreshes the notification; the
        // worker reads host and port on each connect attempt, so a new endpoint applies from the
        // next reconnect.
        startForeground(NOTIFICATION_ID, buildNotification("Connecting to $host:$port"), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        if (worker?.isAlive == true) {
            emitStatus("Already running ($host:$port)")
            return
        }
        stopping = false
        running = true
        connected = false
        streaming = false
        lastLevel = 0
        // Assigned before start, so the new worker sees itself as the current one.
        worker = Thread(::runRelayLoop, "sq-mic-relay")
        worker?.start()
    }

    /**
     * Sets stopping and clears worker before anything else so the woken worker sees stopped; the
     * interrupt cuts short a backoff sleep, and otherwise the worker exits once its current
     * blocking call returns.
     */
    private fun stopRelay(reason: String) {
        stopping = true
        worker?.interrupt()
        worker = null
        running = false
        connected = false
        streaming = false
        lastLevel = 0
        emitStatus(reason)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf leads to onDestroy, which calls stopRelay again and broadcasts a second status.
        stopSelf()
    }

    /**
     * True once stopRelay ran, or once a later START replaced this worker while it was still
     * blocked, so an old worker never goes on beside the new one.
     */
    private val stopped: Boolean
        get() = stopping || worker !== Thread.currentThread()

    /**
     * Each outer pass is one connection attempt with a fresh recorder and socket; the two frame
     * buffers are allocated once and reused.
     */
    private fun runRelayLoop() {
        val shortBuf = ShortArray(FRAME_SAMPLES)
        val byteBuf = ByteArray(FRAME_SAMPLES * 2)
        // The delay grows 600, 1000, 1400, 1800, 2200, then stays at 2500 ms, and drops back to
        // 600 after a successful connect.
        var backoffMs = RECONNECT_BASE_MS

        while (!stopped) {
            var recorder: AudioRecord? = null
            var socket: Socket? = null
            var out: BufferedOutputStream? = null
            try {
                recorder = createAudioRecord()
                // No socket is opened when the mic cannot be opened; the loop waits and tries
                // again.
                if (recorder == null) {
                    emitStatus("Unable to initialize AudioRecord (mic busy?)")
                    sleepQuiet(backoffMs)
                    backoffMs = (backoffMs + RECONNECT_STEP_MS).coerceAtMost(RECONNECT_MAX_MS)
                    continue
                }

                updateNotification("Mic active, connecting to $host:$port")
                // tcpNoDelay keeps small frames from being held back; the qualified port is needed
                // because inside apply a bare port would resolve to the Socket's own property.
                socket = Socket().apply {
                    tcpNoDelay = true
                    connect(InetSocketAddress(host, this@MicRelayService.port), CONNECT_TIMEOUT_MS)
                }
                // Buffer holds eight frames of PCM: 960 samples × 2 bytes × 8 = 15360 bytes.
                out = BufferedOutputStream(socket.getOutputStream(), FRAME_SAMPLES * 2 * 8)
                connected = true
                streaming = false
                emitStatus("Connected | Click 'Start Stream' in SideQuest Streamer to broadcast Microphone")

                // Recording begins only after the socket is connected, so no audio queues up
                // during connection.
                recorder.startRecording()
                emitStatus("Connected | Microphone Streaming...")
                updateNotification("Connected | Microphone Streaming...")
                backoffMs = RECONNECT_BASE_MS
                var seq = 0
                var lastStatusNs = 0L
                while (!stopped) {
                    // READ_BLOCKING waits for a full 960-sample frame; zero or a negative error
                    // code leaves the inner loop and triggers a reconnect with new resources.
                    val n = recorder.read(shortBuf, 0, shortBuf.size, AudioRecord.READ_BLOCKING)
                    if (n <= 0) {
                        emitStatus("Mic read error ($n); retrying...")
                        break
                    }
                    // Gain is applied before the level is measured, so the reported level reflects
                    // what is sent.
                    lastLevel = applyMuteAndGainInPlace(shortBuf, n)
                    val pcmByteLen = n * 2
                    shortsToLittleEndianBytes(shortBuf, n, byteBuf)
                    writeFrame(out, seq, byteBuf, pcmByteLen)
                    if (!streaming) {
                        streaming = true
                        emitStatus("Connected | Microphone Streaming...")
                    }
                    seq++
                    val nowNs = System.nanoTime()
                    // Throttles the repeated status to at most one per 200 ms, about once every
                    // ten frames.
                    if ((nowNs - lastStatusNs) >= STATUS_EMIT_INTERVAL_NS) {
                        emitStatus(if (streaming) "Connected | Microphone Streaming..." else "Connected | Click 'Start Stream' in SideQuest Streamer to broadcast Microphone")
                        lastStatusNs = nowNs
                    }
                }
            } catch (t: Throwable) {
                // Errors raised after a stop are not reported.
                if (!stopped) emitStatus("Relay error: ${t.message ?: t.javaClass.simpleName}")
            } finally {
                // Each cleanup step has its own try so one failure cannot skip the rest; the
                // recorder is stopped before it is released, and the stream is flushed before the
                // socket closes.
                try { recorder?.stop() } catch (_: Throwable) {}
                try { recorder?.release() } catch (_: Throwable) {}
                try { out?.flush() } catch (_: Throwable) {}
                try { out?.close() } catch (_: Throwable) {}
                try { socket?.close() } catch (_: Throwable) {}
                connected = false
                streaming = false
                lastLevel = 0
            }

            if (!stopped) {
                emitStatus("Disconnected | Looking for SideQuest Streamer...")
                sleepQuiet(backoffMs)
                backoffMs = (backoffMs + RECONNECT_STEP_MS).coerceAtMost(RECONNECT_MAX_MS)
            }
        }
        // Also emitted by a worker that was replaced by a newer START.
        emitStatus("Stopped")
    }

    /**
     * Example at gain 150: a sample of 30000 scales to 45000 and is clamped to 32767, giving level
     * 100. Muting zeroes the samples, so silence is still sent and the frame sequence keeps
     * running.
     */
    private fun applyMuteAndGainInPlace(src: ShortArray, count: Int): Int {
        if (count <= 0) return 0
        if (muted) {
            for (i in 0 until count) src[i] = 0
            return 0
        }
        var peak = 0
        val g = gainPercent / 100f
        for (i in 0 until count) {
            val scaled = (src[i] * g).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            src[i] = scaled.toShort()
            val a = abs(scaled)
            if (a > peak) peak = a
        }
        // At gain 100 a peak of 16384 gives 1638400 / 32767 = 50; a peak of -32768 gives 100.003,
        // which truncates to 100 and stays within range.
        return ((peak * 100L) / Short.MAX_VALUE.toLong()).toInt().coerceIn(0, 100)
    }

    private fun createAudioRecord(): AudioRecord? {
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val minBufferBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat)
        if (minBufferBytes <= 0) return null
        // Buffer is at least four times the platform minimum and at least four frames, 7680 bytes.
        val bufferBytes = max(minBufferBytes * 4, FRAME_SAMPLES * 2 * 4)
        // Sources are tried in this order; the first that initializes is returned, and the others
        // are released or skipped on exceptions.
        val sourceCandidates = intArrayOf(
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.UNPROCESSED
        )
        for (source in sourceCandidates) {
            try {
                val recorder = AudioRecord(
                    source,
                    SAMPLE_RATE,
                    channelConfig,
                    audioFormat,
                    bufferBytes
                )
                if (recorder.state == AudioRecord.STATE_INITIALIZED) return recorder
                recorder.release()
            } catch (_: Throwable) {
                // Try next source.
            }
        }
        return null
    }

    /**
     * Header layout, 32 bytes big-endian: magic 4, version 1, a type byte of 1, header length 2,
     * sequence 4, monotonic timestamp in microseconds 8, sample rate 4, channels 2, bits per
     * sample 2, payload length 4. PCM follows in little-endian order.
     */
    private fun writeFrame(out: BufferedOutputStream, seq: Int, pcm: ByteArray, len: Int) {
        val header = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN)
        header.putInt(MAGIC)
        header.put(VERSION)
        header.put(1.toByte())
        header.putShort(32)
        header.putInt(seq)
        header.putLong(System.nanoTime() / 1000L)
        header.putInt(SAMPLE_RATE)
        header.putShort(CHANNELS.toShort())
        header.putShort(BITS_PER_SAMPLE.toShort())
        header.putInt(len)
        out.write(header.array())
        out.write(pcm, 0, len)
    }

    /**
     * dst must hold 2 × count bytes; e.g. -2 (0xFFFE) is written as 0xFE then 0xFF.
     */
    private fun shortsToLittleEndianBytes(src: ShortArray, count: Int, dst: ByteArray) {
        var j = 0
        for (i in 0 until count) {
            val v = src[i].toInt()
            dst[j++] = (v and 0xFF).toByte()
            dst[j++] = ((v ushr 8) and 0xFF).toByte()
        }
    }

    /**
     * Called from both the main thread and the worker; setPackage restricts delivery to receivers
     * in this app, and every field is sent so a listener can rebuild the full state from any
     * single message.
     */
    private fun emitStatus(message: String) {
        val intent = Intent(ACTION_STATUS).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATUS, message)
            putExtra(EXTRA_RUNNING, running)
            putExtra(EXTRA_HOST, host)
            putExtra(EXTRA_PORT, port)
            putExtra(EXTRA_MUTED, muted)
            putExtra(EXTRA_GAIN, gainPercent)
            putExtra(EXTRA_LEVEL, lastLevel)
            putExtra(EXTRA_ADB_TRANSPORT, adbTransport)
            putExtra(EXTRA_CONNECTED, connected)
            putExtra(EXTRA_STREAMING, streaming)
        }
        sendBroadcast(intent)
    }

    private fun ensureNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Skips creation when the channel already exists, so repeated onCreate calls leave user
        // changes to it intact.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_desc)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    /**
     * Catching the interrupt clears the thread's interrupt flag; the loop's stopped check ends the
     * worker instead.
     */
    private fun sleepQuiet(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            // Interrupted by stopRelay; the loop re-checks the stop flag.
        }
    }

    companion object {
        const val ACTION_START = "quest.side.vr.micrelay.START"
        const val ACTION_STOP = "quest.side.vr.micrelay.STOP"
        const val ACTION_SET_MUTE = "quest.side.vr.micrelay.SET_MUTE"
        const val ACTION_SET_GAIN = "quest.side.vr.micrelay.SET_GAIN"
        const val ACTION_STATUS = "quest.side.vr.micrelay.STATUS"

        const val EXTRA_HOST = "host"
        const val EXTRA_PORT = "port"
        const val EXTRA_MUTED = "muted"
        const val EXTRA_GAIN = "gain"
        const val EXTRA_STATUS = "status"
        const val EXTRA_RUNNING = "running"
        const val EXTRA_LEVEL = "level"
        const val EXTRA_ADB_TRANSPORT = "adb_transport"
        const val EXTRA_CONNECTED = "connected"
        const val EXTRA_STREAMING = "streaming"

        private const val NOTIFICATION_ID = 4460
        private const val CHANNEL_ID = "sq_mic_relay"

        private const val MAGIC = 0x53514D52
        private const val VERSION: Byte = 1
        private const val DEFAULT_PORT = 4460
        private const val SAMPLE_RATE = 48_000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        private const val FRAME_MS = 20
        private val FRAME_SAMPLES = SAMPLE_RATE * CHANNELS * FRAME_MS / 1000 // 960
        /**
         * Used by both the mic-failure and disconnect paths.
         */
        private const val RECONNECT_BASE_MS = 600L
        private const val RECONNECT_STEP_MS = 400L
        private const val RECONNECT_MAX_MS = 2500L
        private const val CONNECT_TIMEOUT_MS = 3000
        private const val MAX_GAIN_PERCENT = 200
        /**
         * 200 ms between throttled status broadcasts.
         */
        private const val STATUS_EMIT_INTERVAL_NS = 200_000_000L
    }
}
