/*
 * Checks how the bootstrap entry turns launch extras into a relay start: each test builds
 * BootstrapActivity through setup with an intent carrying extras, then reads the single service
 * start it queued to see how each extra was cleaned, bounded or defaulted before it reaches
 * MicRelayService.
 */
package quest.side.vr.micrelay

import android.app.Application
import android.content.Intent
import androidx.core.os.bundleOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootstrapActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Launches the entry as `am start` with extras would; returns it and the service start it asked for. */
    private fun launch(vararg extras: Pair<String, Any>): Pair<BootstrapActivity, Intent> {
        // bundleOf stores each value with its own type, so port and gain go in as int extras and
        // muted as a boolean one.
        val intent = Intent(app, BootstrapActivity::class.java).putExtras(bundleOf(*extras))
        val activity = Robolectric.buildActivity(BootstrapActivity::class.java, intent).setup().get()
        // nextStartedService takes the oldest queued start off the queue, so this is the start
        // that the launch asked for.
        return activity to shadowOf(app).nextStartedService
    }

    @Test
    fun startsTheRelayWithCleanedExtrasAndFinishes() {
        // Worked bounds: the blank host falls back to localhost, port 70000 comes down to 65535,
        // gain 250 comes down to 200, and with no adb_transport the start carries usb.
        val (activity, start) = launch("host" to "  ", "port" to 70000, "muted" to true, "gain" to 250)

        assertTrue(activity.isFinishing)
        assertEquals(MicRelayService::class.java.name, start.component?.className)
        assertEquals("quest.side.vr.micrelay.START", start.action)
        assertEquals("localhost", start.getStringExtra("host"))
        assertEquals(65535, start.getIntExtra("port", 0))
        assertTrue(start.getBooleanExtra("muted", false))
        assertEquals(200, start.getIntExtra("gain", 0))
        assertEquals("usb", start.getStringExtra("adb_transport"))
    }

    @Test
    fun keepsGivenValuesAndRaisesPortZero() {
        // Spaces around host and transport are trimmed, port 0 is raised to 1, gain 150 is inside
        // the range and kept, and the absent muted flag arrives as false.
        val (_, start) = launch("host" to " desk.lan ", "port" to 0, "gain" to 150, "adb_transport" to " wifi ")

        assertEquals("desk.lan", start.getStringExtra("host"))
        assertEquals(1, start.getIntExtra("port", 0))
        assertFalse(start.getBooleanExtra("muted", true))
        assertEquals(150, start.getIntExtra("gain", 0))
        assertEquals("wifi", start.getStringExtra("adb_transport"))
    }
}
