/*
 * Unit-checks three helpers that need no activity: phone number normalisation, the recent-calls
 * list in LastCalls, and VolumeManager's clamping of a requested volume. LastCalls keeps its list
 * and reads its limit from shared preferences, so the limit lambda changes the size between
 * registrations.
 */
package de.elvafen.calls

import android.content.Context
import de.elvafen.calls.utils.normalisePhoneNumber
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun normalisePhoneNumberKeepsQuotedAndDropsSeparators() {
        // Text wrapped in double or single quotes is kept literally without the quotes. Unquoted
        // text loses spaces, brackets and slashes but keeps the plus sign. A lone double quote is
        // returned unchanged.
        assertEquals("0171 1/1", normalisePhoneNumber("\"0171 1/1\""))
        assertEquals("0171 1", normalisePhoneNumber("'0171 1'"))
        assertEquals("+4917111", normalisePhoneNumber("+49 (171) 1/1"))
        assertEquals("\"", normalisePhoneNumber("\""))
    }

    @Test
    fun lastCallsMovesRepeatsToTheFrontKeepsTheLimitAndClears() {
        val lastCalls = LastCalls(context)
        // Writes lastCallsLimit to the same store LastCalls reads it from.
        val limit = { n: Int -> context.getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit().putInt("lastCallsLimit", n).commit() }
        listOf("A", "B", "C", "A").forEach(lastCalls::registerNumberInLastCalls)
        // The repeated A moves to the front instead of being added twice, giving newest-first
        // order.
        assertArrayEquals(arrayOf("A", "C", "B"), lastCalls.getLastCalls())

        limit(2)
        lastCalls.registerNumberInLastCalls("D")
        assertArrayEquals(arrayOf("D", "A"), lastCalls.getLastCalls())
        limit(1)
        lastCalls.registerNumberInLastCalls("E")
        assertArrayEquals(arrayOf("E"), lastCalls.getLastCalls())
        // With -1 nothing is trimmed: the list grows from one entry to three.
        limit(-1)
        listOf("F", "G").forEach(lastCalls::registerNumberInLastCalls)
        assertArrayEquals(arrayOf("G", "F", "E"), lastCalls.getLastCalls())

        lastCalls.clear()
        assertArrayEquals(arrayOf<String>(), lastCalls.getLastCalls())
    }

    @Test
    fun checkVolumeBoundsClampsAndMutesAtZero() {
        val volumeManager = VolumeManager(context)
        // The bounds are min 1 and max 7. A value of 9 clamps to 7, 0 becomes 1 with mute set, -3
        // becomes 1 without mute, and a min above the max throws.
        val bounds = { volume: Int -> volumeManager.checkVolumeBounds(volume, 1, 7) }
        assertEquals(VolumeManager.VolumeDecision(7), bounds(9))
        assertEquals(VolumeManager.VolumeDecision(1, mute = true), bounds(0))
        assertEquals(VolumeManager.VolumeDecision(1), bounds(-3))
        assertEquals(VolumeManager.VolumeDecision(4), bounds(4))
        assertThrows(IllegalArgumentException::class.java) { volumeManager.checkVolumeBounds(4, 8, 7) }
    }
}
