/*
 * Drives MainActivity under Robolectric and checks traffic in both directions: saved preferences,
 * the permission answer and the user's controls become START, SET_MUTE and SET_GAIN service
 * starts, while STATUS broadcasts are rendered into the status, connection, gain, level and mute
 * views. The helpers grant RECORD_AUDIO before the activity is built, drain the queue of started
 * services, and build status intents that are delivered with the main looper idled so the
 * activity's receiver has run before any view is read.
 */
package quest.side.vr.micrelay

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun launch(granted: Boolean = true): MainActivity {
        // The grant has to come before setup; without it the activity asks for the permission
        // during setup, and the test answers that request itself.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Drains the whole queue in order, so a later call sees only starts made after this one; some
     * tests call it once just to discard the launch's START.
     */
    private fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * Limited to this app's package; the when keeps each value's type so the activity can read it
     * with the matching getter, and a value of any other type is left out.
     */
    private fun status(vararg extras: Pair<String, Any>) = Intent("quest.side.vr.micrelay.STATUS").apply {
        setPackage(app.packageName)
        for ((key, value) in extras) when (value) {
            is String -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
        }
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the test reads the views.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun opensWithSavedEndpointAndStartsTheRelay() {
        // commit writes at once, so the saved host, spaces included, is there when the activity
        // reads preferences during setup.
        app.getSharedPreferences("sq_mic_relay", Context.MODE_PRIVATE).edit()
            .putString("host", "  desk.lan ").putInt("port", 5000).commit()

        val activity = launch()

        // The field shows the saved text untouched, while the START extras and the preferences
        // written back hold the trimmed host.
        assertEquals("  desk.lan ", activity.findViewById<EditText>(R.id.hostInput).text.toString())
        assertEquals("5000", activity.text(R.id.portInput))
        assertFalse(activity.findViewById<SwitchCompat>(R.id.muteToggle).isChecked)
        assertEquals("100%", activity.text(R.id.gainValueText))
        assertEquals(0, activity.findViewById<ProgressBar>(R.id.levelBar).progress)
        assertEquals("Starting...", activity.text(R.id.statusText))
        val start = startedServices().single()
        assertEquals(MicRelayService::class.java.name, start.component?.className)
        assertEquals("quest.side.vr.micrelay.START", start.action)
        assertEquals("desk.lan", start.getStringExtra("host"))
        assertEquals(5000, start.getIntExtra("port", 0))
        assertFalse(start.getBooleanExtra("muted", true))
        assertEquals(100, start.getIntExtra("gain", 0))
        val prefs = app.getSharedPreferences("sq_mic_relay", Context.MODE_PRIVATE)
        assertEquals("desk.lan", prefs.getString("host", null))
        assertEquals(5000, prefs.getInt("port", 0))
    }

    @Test
    fun permissionAnswerDecidesTheStart() {
        val denied = launch(granted = false)
        // Robolectric records the request instead of showing a dialog, and the test answers it
        // with the recorded request code and permissions.
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        denied.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Microphone permission denied.", denied.text(R.id.statusText))
        // After a denied answer no START is queued at all.
        assertTrue(startedServices().isEmpty())

        // A second activity, again without the grant, shows that a granted answer starts the relay
        // from the callback.
        val granted = launch(granted = false)
        val again = shadowOf(granted).lastRequestedPermission
        granted.onRequestPermissionsResult(
            again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals("Starting...", granted.text(R.id.statusText))
        assertEquals("quest.side.vr.micrelay.START", startedServices().single().action)
    }

    @Test
    fun endpointSummaryTogglesConnectionInfo() {
        val activity = launch()
        val summary = activity.findViewById<TextView>(R.id.endpointSummary)
        val content = activity.findViewById<View>(R.id.endpointContent)
        // Collapsed, the summary carries the endpoint in parentheses; with nothing saved it shows
        // localhost:4460.
        assertEquals("\u25b8 Connection info (localhost:4460)", summary.text.toString())
        assertEquals(View.GONE, content.visibility)

        summary.performClick()
        assertEquals("\u25be Connection info", summary.text.toString())
        assertEquals(View.VISIBLE, content.visibility)

        // A blank host and a non-numeric port typed into the open panel fall back to
        // localhost:4460 in the summary once it is collapsed again.
        activity.findViewById<EditText>(R.id.hostInput).setText("  ")
        activity.findViewById<EditText>(R.id.portInput).setText("abc")
        summary.performClick()
        assertEquals("\u25b8 Connection info (localhost:4460)", summary.text.toString())
        assertEquals(View.GONE, content.visibility)
    }

    @Test
    fun userMuteAndGainGoToTheService() {
        val activity = launch()
        // Discards the launch's START so the destructuring below sees only the two commands from
        // the controls.
        startedServices()

        activity.findViewById<SwitchCompat>(R.id.muteToggle).performClick()
        val seek = activity.findViewById<SeekBar>(R.id.gainSeek)
        // One DPAD_RIGHT step moves the seek bar above 100; the checks do not fix the step size,
        // only that the sent gain and the shown percent equal the new progress.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))

        // The mute start must come first and the gain start second, in the order the controls were
        // used.
        val (mute, gain) = startedServices()
        assertEquals("quest.side.vr.micrelay.SET_MUTE", mute.action)
        assertTrue(mute.getBooleanExtra("muted", false))
        assertEquals("quest.side.vr.micrelay.SET_GAIN", gain.action)
        assertTrue(seek.progress > 100)
        assertEquals(seek.progress, gain.getIntExtra("gain", 0))
        assertEquals("${seek.progress}%", activity.text(R.id.gainValueText))
    }

    @Test
    fun statusBroadcastMirrorsTheServiceWithoutEcho() {
        val activity = launch()
        startedServices()

        // Out-of-range values: gain 250 must show as 200, level 150 as 100, and the spaced
        // upper-case transport still reads as Wi-Fi, while the given status text is replaced by
        // one built from the connected and streaming flags.
        broadcast(status(
            "status" to "ignored text", "host" to "localhost", "port" to 4460, "connected" to true,
            "streaming" to true, "muted" to true, "gain" to 250, "level" to 150, "adb_transport" to " WIFI "
        ))

        assertEquals("Connected | Microphone Streaming...", activity.text(R.id.statusText))
        assertEquals("Connection: Wireless (Wi-Fi)", activity.text(R.id.connectionText))
        val icon = activity.findViewById<ImageView>(R.id.wifiSignalIcon)
        assertEquals(View.VISIBLE, icon.visibility)
        // While connected over Wi-Fi the icon is shown and tinted with exactly this color.
        assertEquals(0xFF23C45E.toInt(), ImageViewCompat.getImageTintList(icon)!!.defaultColor)
        assertTrue(activity.findViewById<SwitchCompat>(R.id.muteToggle).isChecked)
        assertEquals(200, activity.findViewById<SeekBar>(R.id.gainSeek).progress)
        assertEquals("200%", activity.text(R.id.gainValueText))
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.levelBar).progress)
        // Setting the switch and seek bar from a broadcast queues no SET_MUTE or SET_GAIN back to
        // the service.
        assertNull(shadowOf(app).nextStartedService)

        // After a disconnected status carrying level 40 the bar still reads 100, so that level is
        // not shown.
        broadcast(status("connected" to false, "level" to 40))
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.levelBar).progress)
    }

    @Test
    fun connectionTextFollowsStateTransportAndHost() {
        val activity = launch()
        // Each call sends an empty status text, so both lines come from the flags, and returns the
        // connection line and the status line joined by " | ". Extras not passed are absent from
        // that broadcast.
        fun show(vararg extras: Pair<String, Any>): String {
            broadcast(status("status" to "", *extras))
            return activity.text(R.id.connectionText) + " | " + activity.text(R.id.statusText)
        }

        assertEquals(
            "Connection: disconnected | Disconnected | Looking for SideQuest Streamer...",
            show("connected" to false, "streaming" to true)
        )
        // With the relay disconnected the Wi-Fi icon is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.wifiSignalIcon).visibility)
        assertEquals(
            "Connection: USB (cable) | Connected | Click 'Start Stream' in SideQuest Streamer to broadcast Microphone",
            show("connected" to true, "streaming" to false, "host" to "localhost", "adb_transport" to "usb")
        )
        // A wifi transport with no host extra reads as Wireless (Wi-Fi); only the connection half
        // is compared.
        assertEquals("Connection: Wireless (Wi-Fi)", show("adb_transport" to "wifi").substringBefore(" | "))
        // A host other than localhost is shown as wireless with its host and port, even when the
        // transport says usb.
        assertEquals(
            "Connection: Wireless (desk.lan:4461)",
            show("adb_transport" to "usb", "host" to "desk.lan", "port" to 4461).substringBefore(" | ")
        )
    }
}
