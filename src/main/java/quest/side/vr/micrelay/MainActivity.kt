/*
 * Starts and controls a foreground microphone relay service, and mirrors the status the service
 * broadcasts back. On creation it restores the saved host and port and sets default mute and gain
 * values. It then starts the service at once if record-audio permission is already held, or after
 * the permission is granted. User changes to the mute switch and gain slider go to the service as
 * separate command intents. Status broadcasts received between onStart and onStop overwrite the
 * cached connection fields and redraw the controls. The updating flags keep those redraws from
 * being sent back to the service as new commands.
 */
package quest.side.vr.micrelay

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat

import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * True only while setMuteUi changes the switch, so the checked-change listener can tell a
     * programmatic update from a user tap and skip sending it.
     */
    private var updatingMuteUi = false
    /**
     * True only while setGainUi moves the slider; the seek listener also checks fromUser, so
     * either check alone suppresses the echo.
     */
    private var updatingGainUi = false

    private lateinit var statusText: TextView
    private lateinit var connectionText: TextView
    private lateinit var endpointSummary: TextView
    private lateinit var endpointContent: View
    private lateinit var hostInput: EditText
    private lateinit var portInput: EditText
    private lateinit var statusDot: View
    private lateinit var wifiSignalIcon: ImageView
    private lateinit var levelBar: ProgressBar
    private lateinit var muteToggle: SwitchCompat
    private lateinit var gainSeek: SeekBar
    private lateinit var gainValueText: TextView

    /**
     * Toggled by taps on the endpoint summary; false means collapsed, which shows host:port
     * inline.
     */
    private var endpointExpanded: Boolean = false

    /**
     * Cached service state, seeded with defaults and overwritten by status broadcasts; activeHost
     * and activePort are also set by startRelayService.
     */
    private var running: Boolean = false
    private var relayConnected: Boolean = false
    private var relayStreaming: Boolean = false
    private var activeHost: String = "localhost"
    private var activePort: Int = 4460
    private var activeAdbTransport: String = "usb"

    /**
     * Non-null exactly while a pulse runs; startPulse checks it so that only one animator exists
     * at a time.
     */
    private var pulseAnimator: ValueAnimator? = null

    /**
     * Registered as a property initializer, because result launchers must be registered before the
     * activity reaches the started state.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startRelayService()
        } else {
            setStatus("Microphone permission denied.")
        }
    }

    /**
     * Each extra falls back to the current cached or widget value, so a broadcast carrying only
     * some keys leaves the rest unchanged; a broadcast without "status" is ignored entirely.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != "quest.side.vr.micrelay.STATUS") return
            val status = intent.getStringExtra("status") ?: return
            activeHost = intent.getStringExtra("host") ?: activeHost
            activePort = intent.getIntExtra("port", activePort)
            running = intent.getBooleanExtra("running", running)
            relayConnected = intent.getBooleanExtra("connected", relayConnected)
            relayStreaming = intent.getBooleanExtra("streaming", relayStreaming)
            // The transport is replaced only when it is non-blank after trimming, and it is
            // lowercased so that " WIFI " matches the "wifi" checks in updateConnectionUi.
            val transport = intent.getStringExtra("adb_transport")?.trim()
            if (!transport.isNullOrEmpty()) {
                activeAdbTransport = transport.lowercase(Locale.ROOT)
            }
            val muted = intent.getBooleanExtra("muted", muteToggle.isChecked)
            // Clamped to the control ranges, for example gain 250 becomes 200 and level -5 becomes
            // 0.
            val gain = intent.getIntExtra("gain", gainSeek.progress).coerceIn(0, 200)
            val level = intent.getIntExtra("level", levelBar.progress).coerceIn(0, 100)
            // The message is chosen from the connected and streaming flags alone, so the text of
            // the status extra never reaches the screen.
            setStatus(formatStatusText(status, relayConnected, relayStreaming))
            // Goes through the guarded setter, so showing the service's mute state does not send a
            // SET_MUTE back.
            setMuteUi(muted)
            setGainUi(gain)
            levelBar.progress = level
            updateConnectionUi()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        connectionText = findViewById(R.id.connectionText)
        endpointSummary = findViewById(R.id.endpointSummary)
        endpointContent = findViewById(R.id.endpointContent)
        hostInput = findViewById(R.id.hostInput)
        portInput = findViewById(R.id.portInput)
        statusDot = findViewById(R.id.statusDot)
        wifiSignalIcon = findViewById(R.id.wifiSignalIcon)
        levelBar = findViewById(R.id.levelBar)
        muteToggle = findViewById(R.id.muteToggle)
        gainSeek = findViewById(R.id.gainSeek)
        gainValueText = findViewById(R.id.gainValueText)

        endpointSummary.setOnClickListener {
            endpointExpanded = !endpointExpanded
            updateEndpointDisclosure()
        }

        // Programmatic changes made in setMuteUi return early; only user toggles produce a
        // command.
        muteToggle.setOnCheckedChangeListener { _, isChecked ->
            if (updatingMuteUi) return@setOnCheckedChangeListener
            sendMute(isChecked)
        }
        gainSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags send gain, and the label is updated here because setGainUi is
                // not called on that path.
                if (!fromUser || updatingGainUi) return
                val gainPercent = progress.coerceIn(0, 200)
                gainValueText.text = getString(R.string.gain_value, gainPercent)
                sendGain(gainPercent)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        // Falls back to localhost:4460 on first launch, the same defaults startRelayService uses.
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        hostInput.setText(prefs.getString(PREF_HOST, "localhost") ?: "localhost")
        portInput.setText(prefs.getInt(PREF_PORT, 4460).toString())
        // These defaults are what startRelayService sends as the initial muted and gain extras.
        setMuteUi(false)
        setGainUi(100)
        levelBar.progress = 0
        updateConnectionUi()
        setStatus("Disconnected | Looking for SideQuest Streamer...")
        updateEndpointDisclosure()

        // Without permission, the launcher callback starts the service or reports the denial
        // instead.
        if (hasRecordPermission()) {
            startRelayService()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter("quest.side.vr.micrelay.STATUS")
        // Not exported, so only broadcasts from this app arrive; while the activity is stopped,
        // updates are missed and the screen keeps its last values.
        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(statusReceiver)
    }

    override fun onDestroy() {
        // Cancels the infinite pulse so it stops tinting the dot once the activity is gone.
        stopPulse()
        super.onDestroy()
    }

    private fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun startRelayService() {
        // A blank host becomes "localhost" and a non-numeric port becomes 4460; numeric ports are
        // clamped, so 70000 becomes 65535 and 0 becomes 1.
        val host = hostInput.text?.toString()?.trim().orEmpty().ifEmpty { "localhost" }
        val port = portInput.text?.toString()?.toIntOrNull()?.coerceIn(1, 65535) ?: 4460

        activeHost = host
        activePort = port
        // The cleaned values are saved so that the next onCreate restores them; apply writes
        // asynchronously.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString(PREF_HOST, host)
            .putInt(PREF_PORT, port)
            .apply()
        updateEndpointDisclosure()

        val intent = Intent(this, MicRelayService::class.java).apply {
            action = "quest.side.vr.micrelay.START"
            putExtra("host", host)
            putExtra("port", port)
            putExtra("muted", muteToggle.isChecked)
            putExtra("gain", gainSeek.progress.coerceIn(0, 200))
        }
        // Started as a foreground service, carrying the endpoint plus the current mute and gain so
        // the relay begins with matching settings.
        ContextCompat.startForegroundService(this, intent)
        setStatus("Starting...")
    }

    private fun sendMute(muted: Boolean) {
        val intent = Intent(this, MicRelayService::class.java).apply {
            action = "quest.side.vr.micrelay.SET_MUTE"
            putExtra("muted", muted)
        }
        // Sent with startService to the same service class; it carries only the mute flag.
        startService(intent)
    }

    private fun sendGain(gainPercent: Int) {
        val intent = Intent(this, MicRelayService::class.java).apply {
            action = "quest.side.vr.micrelay.SET_GAIN"
            putExtra("gain", gainPercent.coerceIn(0, 200))
        }
        startService(intent)
    }

    private fun setStatus(status: String) {
        statusText.text = status
    }

    /**
     * Disconnected takes priority over streaming, so connected=false always yields the looking
     * message whatever the streaming flag holds.
     */
    private fun formatStatusText(
        rawStatus: String,
        connected: Boolean,
        streaming: Boolean
    ): String {
        if (!connected) {
            return "Disconnected | Looking for SideQuest Streamer..."
        }
        if (streaming) {
            return "Connected | Microphone Streaming..."
        }
        return "Connected | Click 'Start Stream' in SideQuest Streamer to broadcast Microphone"
    }

    /**
     * The flag brackets the assignment so that the synchronous checked-change callback sees it
     * set.
     */
    private fun setMuteUi(muted: Boolean) {
        updatingMuteUi = true
        muteToggle.isChecked = muted
        updatingMuteUi = false
    }

    private fun setGainUi(gainPercent: Int) {
        updatingGainUi = true
        gainSeek.progress = gainPercent
        gainValueText.text = getString(R.string.gain_value, gainPercent)
        updatingGainUi = false
    }

    private fun isWirelessTransport(host: String): Boolean {
        val value = host.trim().lowercase(Locale.ROOT)
        if (value.isEmpty()) return false
        return value != "localhost" && value != "127.0.0.1"
    }

    private fun setStatusDotColor(color: Int) {
        // mutate gives this view its own drawable state, so tinting does not change other views
        // that share the background resource.
        val drawable: Drawable = statusDot.background.mutate()
        DrawableCompat.setTint(drawable, color)
        statusDot.background = drawable
    }

    private fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
    }

    /**
     * The early return keeps repeated CONNECTED_IDLE updates from restarting the pulse; each
     * gray-to-green leg takes 1200 ms and then reverses.
     */
    private fun startPulse(fromColor: Int, toColor: Int) {
        if (pulseAnimator != null) return
        pulseAnimator = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor).apply {
            duration = 1200L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val color = it.animatedValue as? Int ?: return@addUpdateListener
                setStatusDotColor(color)
            }
            start()
        }
    }

    private fun deriveRelayUiState(): RelayUiState {
        // Not connected wins, so streaming=true with connected=false still maps to DISCONNECTED.
        if (!relayConnected) return RelayUiState.DISCONNECTED
        return if (relayStreaming) RelayUiState.STREAMING else RelayUiState.CONNECTED_IDLE
    }

    private fun updateConnectionUi() {
        val state = deriveRelayUiState()
        val ready = state != RelayUiState.DISCONNECTED
        // Wireless if the service reported a wifi transport, or the active host is not loopback.
        val wirelessLink = activeAdbTransport == "wifi" || isWirelessTransport(activeHost)
        val showWifiIcon = ready && wirelessLink

        // Checked in order: disconnected first, then cable when no Wi-Fi icon is shown, then the
        // reported wifi transport, else the wireless host:port.
        connectionText.text = when {
            !ready -> "Connection: disconnected"
            !showWifiIcon -> "Connection: USB (cable)"
            activeAdbTransport == "wifi" -> "Connection: Wireless (Wi-Fi)"
            else -> "Connection: Wireless (${activeHost}:${activePort})"
        }

        // Disabled on every refresh, whatever the state.
        hostInput.isEnabled = false
        portInput.isEnabled = false

        wifiSignalIcon.visibility = if (showWifiIcon) View.VISIBLE else View.GONE
        // ARGB literals; gray also marks the idle end of the pulse and the disconnected dot.
        val green = 0xFF23C45E.toInt()
        val gray = 0xFF8B939F.toInt()
        ImageViewCompat.setImageTintList(
            wifiSignalIcon,
            ColorStateList.valueOf(if (showWifiIcon) green else gray)
        )

        // The pulse runs only while connected and idle; the other states stop it and then set a
        // fixed color, so a leftover animator cannot overwrite that color.
        when (state) {
            RelayUiState.DISCONNECTED -> {
                stopPulse()
                setStatusDotColor(gray)
            }
            RelayUiState.CONNECTED_IDLE -> {
                startPulse(gray, green)
            }
            RelayUiState.STREAMING -> {
                stopPulse()
                setStatusDotColor(green)
            }
        }

        updateEndpointDisclosure()
    }

    private fun updateEndpointDisclosure() {
        endpointContent.visibility = if (endpointExpanded) View.VISIBLE else View.GONE
        // Uses the same fallbacks as startRelayService, so an empty host with port "abc" shows
        // "localhost:4460".
        val host = hostInput.text?.toString()?.trim().orEmpty().ifEmpty { "localhost" }
        val port = portInput.text?.toString()?.toIntOrNull()?.coerceIn(1, 65535) ?: 4460
        endpointSummary.text = if (endpointExpanded) {
            "\u25be Connection info"
        } else {
            "\u25b8 Connection info ($host:$port)"
        }
    }

    /**
     * The three display states that updateConnectionUi derives from relayConnected and
     * relayStreaming.
     */
    private enum class RelayUiState {
        DISCONNECTED,
        CONNECTED_IDLE,
        STREAMING
    }

    /**
     * Preferences file name and keys shared by onCreate and startRelayService.
     */
    companion object {
        private const val PREFS = "sq_mic_relay"
        private const val PREF_HOST = "host"
        private const val PREF_PORT = "port"
    }
}
