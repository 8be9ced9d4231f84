/*
 * Drives CallReceiver directly with phone-state intents under Robolectric and checks the ring
 * volume it leaves behind. Each test starts from ring volume 2 with Do Not Disturb off. It writes
 * number filters straight into shared preferences through filter, then sends RINGING and IDLE
 * broadcasts through receive. Ringing must save the old volume and apply the general or per-number
 * level. IDLE must restore it, Do Not Disturb must win unless the number is important, and other
 * actions must be rejected.
 */
package de.elvafen.calls

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.telephony.TelephonyManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallReceiverTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same preference store the receiver reads, so keys written here reach it and keys it
     * writes can be asserted.
     */
    private val prefs = context.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * A getter, so every read queries the stream's current level rather than a value captured at
     * construction.
     */
    private val ringVolume get() = audioManager.getStreamVolume(AudioManager.STREAM_RING)

    @Before
    fun phoneRingsAtTwoWithoutDoNotDisturb() {
        doNotDisturb(false)
        // Every test relies on this 2, so an assertion of 2 after IDLE means the starting volume
        // was restored.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 2, 0)
    }

    private fun doNotDisturb(on: Boolean) {
        // Sets both the global zen_mode value and the interruption filter, so the test holds
        // whichever one the receiver consults.
        Settings.Global.putInt(context.contentResolver, "zen_mode", if (on) 1 else 0)
        notificationManager.setInterruptionFilter(if (on) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL)
    }

    /**
     * The number defaults to the filter's key and may be null, because the IDLE broadcasts are
     * sent without a number.
     */
    private fun receive(state: String, number: String? = "0171111", action: String = TelephonyManager.ACTION_PHONE_STATE_CHANGED) =
        CallReceiver().onReceive(context, Intent(action)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))

    /**
     * Turns filtering on and stores one filter in the layout the receiver reads: a JSON list of
     * normalised keys plus per-key text, importance and volume. commit writes synchronously, so
     * the next receive already sees it.
     */
    private fun filter(volume: Int, important: Boolean = false) = prefs.edit()
        .putBoolean("toggleNumberFilter", true)
        .putString("numbersList", "[\"0171111\"]")
        .putString("0171111_text", "0171 111")
        .putBoolean("0171111_importance", important)
        .putInt("0171111_volume", volume)
        .commit()

    @Test
    fun ringingWithoutFilteringSetsTheGeneralVolumeOrTheMaximum() {
        receive(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), ringVolume)
        // The volume in force before ringing, 2, is saved under a key built from the ring stream's
        // id.
        assertEquals(2, prefs.getInt("Previous-Volume-from-AudioStream-${AudioManager.STREAM_RING}", -1))

        prefs.edit().putInt("preferredGeneralCallVolume", 4).commit()
        receive(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals(4, ringVolume)
    }

    @Test
    fun ringingWithFilteringSetsTheNumbersVolumeAndRecordsTheCall() {
        filter(volume = 3)
        // The spaced number still matches key 0171111, so matching goes by the normalised form.
        receive(TelephonyManager.EXTRA_STATE_RINGING, number = "0171 111")
        assertEquals(3, ringVolume)
        assertArrayEquals(arrayOf("0171 111"), LastCalls(context).getLastCalls())
    }

    @Test
    fun doNotDisturbIsKeptUnlessTheNumberIsImportant() {
        doNotDisturb(true)
        filter(volume = 3)
        receive(TelephonyManager.EXTRA_STATE_RINGING)
        // Do Not Disturb is on and the filter is not important, so the ring level stays at 2.
        assertEquals(2, ringVolume)

        filter(volume = 3, important = true)
        receive(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals(3, ringVolume)
        receive(TelephonyManager.EXTRA_STATE_IDLE, number = null)
        assertEquals(2, ringVolume)
        // Restoring the volume must not switch Do Not Disturb off.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.currentInterruptionFilter)
    }

    @Test
    fun callEndBringsThePreviousVolumeBack() {
        filter(volume = 5)
        receive(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals(5, ringVolume)
        receive(TelephonyManager.EXTRA_STATE_IDLE, number = null)
        assertEquals(2, ringVolume)

        // A later call that changes nothing leaves the volume the user set since then.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 4, 0)
        // The filter is still present but not important, so with Do Not Disturb on this ring
        // changes nothing. IDLE must then keep the user's 4 rather than bring back the 2 saved by
        // the first call.
        doNotDisturb(true)
        receive(TelephonyManager.EXTRA_STATE_RINGING)
        receive(TelephonyManager.EXTRA_STATE_IDLE, number = null)
        assertEquals(4, ringVolume)
    }

    @Test
    fun otherActionsThrow() {
        // Only ACTION_PHONE_STATE_CHANGED is accepted; a boot broadcast has to fail loudly instead
        // of being ignored.
        assertThrows(IllegalArgumentException::class.java) {
            receive(TelephonyManager.EXTRA_STATE_RINGING, action = Intent.ACTION_BOOT_COMPLETED)
        }
    }
}
