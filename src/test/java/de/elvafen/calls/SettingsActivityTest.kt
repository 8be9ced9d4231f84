/*
 * Starts SettingsActivity under Robolectric and drives its SettingsFragment preferences the way a
 * user would. It checks the permission requests and the dialog that follows a refusal, the general
 * volume bounds, and the adding, renaming, deleting and restoring of number filters. It also
 * covers the edit-mode cycle, the importance checkbox's need for notification policy access, the
 * recent-calls list, reset and the privacy policy link. Results are asserted both on the visible
 * preferences and in the shared preferences the fragment writes, so both must stay in step.
 */
package de.elvafen.calls

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * The store SettingsFragment reads and writes, also used to preset and check values.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(null as String?, Context.MODE_PRIVATE)

    /**
     * The toggle is written before the activity is built, so the fragment sees it while its
     * preferences are created; setup runs the activity up to resumed.
     */
    private fun start(numberFiltering: Boolean = false): SettingsActivity {
        prefs.edit().putBoolean("toggleNumberFilter", numberFiltering).commit()
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun SettingsActivity.fragment() = supportFragmentManager.findFragmentById(R.id.settings) as SettingsFragment

    /**
     * Returns null when no preference has that key, which is how removed filters are detected.
     */
    private fun <T : Preference> SettingsActivity.pref(key: String): T? = fragment().findPreference(key)

    /** as the preference's dialog or seek bar does */
    private fun <T> Preference.change(value: T) {
        // The value is applied only when the change listener accepts it, so a refused value leaves
        // the preference as it was. Types other than these two only get the listener call.
        if (callChangeListener(value)) when (this) {
            is EditTextPreference -> text = value as String
            is SeekBarPreference -> this.value = value as Int
        }
    }

    /**
     * Goes through the addNewNumberFilter text field, the same route a user's input takes.
     */
    private fun SettingsActivity.add(number: String) = pref<EditTextPreference>("addNewNumberFilter")!!.change(number)

    /**
     * A different request object means a new request was made, even for the same permission.
     */
    private fun SettingsActivity.lastRequest() = shadowOf(this).lastRequestedPermission

    @Test
    fun opensSettingsAndAsksForPhoneState() {
        val activity = start()
        assertTrue(activity.fragment().listView.childCount > 0)
        assertTrue(activity.pref<SeekBarPreference>("preferredGeneralCallVolume")!!.isVisible)
        // Opening the settings alone requests READ_PHONE_STATE.
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE), activity.lastRequest().requestedPermissions)
    }

    @Test
    fun refusedPhoneStateShowsDialogThatAsksAgainOrCloses() {
        val activity = start()
        // Makes a denial count as one needing an explanation, which is the case that shows the
        // dialog.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        val refuse = {
            activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
            ShadowDialog.getLatestDialog() as AlertDialog
        }
        val dialog = refuse()
        assertTrue(dialog.isShowing)
        assertEquals(
            activity.getString(R.string.permissionReadPhoneState, Manifest.permission.READ_PHONE_STATE),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        val firstRequest = activity.lastRequest()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Dialog button clicks reach their listeners through the main looper, so it is idled
        // before the effect is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(firstRequest !== activity.lastRequest())
        // The positive button asks again and keeps the activity open; the negative one below
        // closes it.
        assertFalse(activity.isFinishing)

        refuse().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun generalCallVolumeIsBoundedAndStored() {
        val activity = start()
        val volume = activity.pref<SeekBarPreference>("preferredGeneralCallVolume")!!
        val volumeManager = VolumeManager(activity)
        // The seek bar's range must match the stream limits VolumeManager reports.
        assertEquals(volumeManager.getAdaptedStreamMinVolume(), volume.min)
        assertEquals(volumeManager.getStreamMaxVolume(), volume.max)
        volume.change(3)
        assertEquals(3, prefs.getInt("preferredGeneralCallVolume", -1))
        // A saved value is confirmed by a toast naming the preference title and the value.
        assertEquals(activity.getString(R.string.preferenceSaved, "${volume.title}=3"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun numberFilteringAsksForPhoneNumbersThenShowsAndHidesFilters() {
        val activity = start()
        val toggle = activity.pref<CheckBoxPreference>("toggleNumberFilter")!!
        val editMode = activity.pref<Preference>("editMode")!!
        val add = activity.pref<Preference>("addNewNumberFilter")!!
        assertFalse(editMode.isVisible || add.isVisible)

        toggle.performClick()
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_NUMBERS), activity.lastRequest().requestedPermissions)
        // The click only requests READ_PHONE_NUMBERS; the box stays unchecked until the result
        // arrives.
        assertFalse(toggle.isChecked)
        // The permission is granted in the shadow and reported as granted in the result, so the
        // check passes whichever one the activity consults.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_PHONE_NUMBERS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(toggle.isChecked && editMode.isVisible && add.isVisible)
        assertTrue(prefs.getBoolean("toggleNumberFilter", false))

        activity.add("0171 111")
        assertTrue(activity.pref<Preference>("0171111_volume")!!.isVisible)
        toggle.performClick()
        // Unchecking hides the edit controls and every filter row, but the filters themselves are
        // kept.
        assertFalse(toggle.isChecked || editMode.isVisible || add.isVisible)
        assertFalse(activity.pref<Preference>("0171111_volume")!!.isVisible)
        assertFalse(prefs.getBoolean("toggleNumberFilter", true))
    }

    @Test
    fun addingNumberStoresItOnceUnderItsNormalisedKey() {
        val activity = start(numberFiltering = true)
        // Blank input is dropped without creating the numbers list.
        activity.add("  ")
        assertFalse(prefs.contains("numbersList"))

        activity.add(" 0171 111 ")
        // The key strips all spaces, while the stored text only trims the outer ones. A new filter
        // starts unimportant at volume 7.
        assertEquals("[\"0171111\"]", prefs.getString("numbersList", null))
        assertEquals("0171 111", prefs.getString("0171111_text", null))
        assertFalse(prefs.getBoolean("0171111_importance", true))
        assertEquals(7, prefs.getInt("0171111_volume", -1))
        assertEquals("0171 111", activity.pref<EditTextPreference>("0171111_text")!!.text)

        activity.add("0171111")
        // A number whose key already exists is refused, and the toast quotes the input as typed.
        assertEquals(activity.getString(R.string.errorNumberIsAlreadyDefined, "0171111"), ShadowToast.getTextOfLatestToast())
        assertEquals("[\"0171111\"]", prefs.getString("numbersList", null))
    }

    @Test
    fun editModeCyclesThroughVolumesNumbersAndImportance() {
        val activity = start(numberFiltering = true)
        activity.add("0171 111")
        val editMode = activity.pref<Preference>("editMode")!!
        val rows = listOf("0171111_volume", "0171111_text", "0171111_importance").map { activity.pref<Preference>(it)!! }
        // Each title names the mode that the next click switches to, while rows[state] is the only
        // visible row type.
        val titles = listOf(R.string.editModeNextEditNumbers, R.string.editModeNextEditImportance, R.string.editModeNextEditVolumes)
        // Clicks go 0, 1, 2 and wrap back to 0, and each state is persisted under editMode.
        for (state in listOf(0, 1, 2, 0)) {
            assertEquals(activity.getString(titles[state]), editMode.title)
            assertEquals(rows.indices.map { it == state }, rows.map { it.isVisible })
            assertEquals(state, prefs.getInt("editMode", 0))
            editMode.performClick()
        }
    }

    @Test
    fun renamingReKeysTheFilterOrIsRefusedAndEmptyTextDeletesIt() {
        val activity = start(numberFiltering = true)
        activity.add("0171 111")
        activity.add("0171 222")
        activity.pref<SeekBarPreference>("0171111_volume")!!.change(3)

        activity.pref<EditTextPreference>("0171111_text")!!.change("0171 222")
        // A rename onto another filter's key is refused and leaves the list and the volume of 3
        // untouched.
        assertEquals(activity.getString(R.string.errorNumberIsAlreadyDefined, "0171 222"), ShadowToast.getTextOfLatestToast())
        assertEquals("[\"0171111\",\"0171222\"]", prefs.getString("numbersList", null))
        assertEquals(3, prefs.getInt("0171111_volume", -1))

        activity.pref<EditTextPreference>("0171111_text")!!.change("0171 999")
        // A successful rename drops the old key from the list, appends the new one at the end and
        // moves its stored values across, so no key with the old prefix remains.
        assertEquals("[\"0171222\",\"0171999\"]", prefs.getString("numbersList", null))
        assertEquals("0171 999", prefs.getString("0171999_text", null))
        assertEquals(3, prefs.getInt("0171999_volume", -1))
        assertTrue(prefs.all.keys.none { it.startsWith("0171111") })

        val text = activity.pref<EditTextPreference>("0171999_text")!!
        text.change("")
        // Empty text deletes the filter: its preference is detached, and its list entry and keys
        // are removed.
        assertNull(text.parent)
        assertEquals("[\"0171222\"]", prefs.getString("numbersList", null))
        assertTrue(prefs.all.keys.none { it.startsWith("0171999") })
        assertEquals(activity.getString(R.string.preferenceRemoved, "0171 999"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun markingImportantNeedsNotificationPolicyAccess() {
        val activity = start(numberFiltering = true)
        activity.add("0171 111")
        val important = activity.pref<CheckBoxPreference>("0171111_importance")!!
        val notificationManager = shadowOf(activity.getSystemService(NotificationManager::class.java))

        important.performClick()
        // Without policy access the click opens the access settings and leaves the box unchecked
        // and stored false.
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        assertFalse(important.isChecked || prefs.getBoolean("0171111_importance", true))

        notificationManager.setNotificationPolicyAccessGranted(true)
        important.performClick()
        assertTrue(important.isChecked && prefs.getBoolean("0171111_importance", false))

        notificationManager.setNotificationPolicyAccessGranted(false)
        important.performClick()
        // Once access is revoked, the box ends unchecked and stored false.
        assertFalse(important.isChecked || prefs.getBoolean("0171111_importance", true))
    }

    @Test
    fun numberVolumeIsStored() {
        val activity = start(numberFiltering = true)
        activity.add("0171 111")
        activity.pref<SeekBarPreference>("0171111_volume")!!.change(2)
        assertEquals(2, prefs.getInt("0171111_volume", -1))
    }

    @Test
    fun storedFiltersComeBackOnReopening() {
        val first = start(numberFiltering = true)
        first.add("0171 111")
        first.pref<SeekBarPreference>("0171111_volume")!!.change(2)
        // Policy access is granted first so the importance click below is accepted.
        shadowOf(first.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        first.pref<CheckBoxPreference>("0171111_importance")!!.performClick()

        val activity = start(numberFiltering = true)
        assertEquals("0171 111", activity.pref<EditTextPreference>("0171111_text")!!.text)
        assertTrue(activity.pref<CheckBoxPreference>("0171111_importance")!!.isChecked)
        assertEquals(2, activity.pref<SeekBarPreference>("0171111_volume")!!.value)
        // A second activity rebuilds the filter from preferences, with a single entry keyed by the
        // normalised number.
        assertEquals(listOf("0171111"), activity.fragment().numberFilters.keys.toList())
    }

    @Test
    fun lastCallsListNewestFirstAndClears() {
        val activity = start()
        val lastCalls = LastCalls(activity)
        for (i in 1..12) lastCalls.registerNumberInLastCalls("0171 $i")
        // After 13 registrations only ten entries remain, and the repeated 5 jumps to the front.
        lastCalls.registerNumberInLastCalls("0171 5")

        val list = activity.pref<ListPreference>("viewLastCallsList")!!
        // The entries are only asserted after a click on the list.
        list.performClick()
        assertEquals(listOf(5, 12, 11, 10, 9, 8, 7, 6, 4, 3).map { "0171 $it" }, list.entries.map { it.toString() })

        activity.pref<Preference>("clearLastCallsList")!!.performClick()
        // Clearing also empties the list preference's entries, not just the stored calls.
        assertEquals(0, list.entries.size)
    }

    @Test
    fun resetClearsStoredSettingsAndFilters() {
        val activity = start(numberFiltering = true)
        activity.add("0171 111")
        activity.pref<Preference>("reset")!!.performClick()
        // Reset removes every stored key, including the filter toggle and the numbers list.
        assertEquals(setOf<String>(), prefs.all.keys)
        assertNull(activity.pref<Preference>("0171111_text"))
        assertFalse(activity.pref<CheckBoxPreference>("toggleNumberFilter")!!.isChecked)

        activity.add("0171 222")
        // Adding still works after a reset and starts a fresh list holding only the new number.
        assertEquals("[\"0171222\"]", prefs.getString("numbersList", null))
    }

    @Test
    fun privacyPolicyOpensItsAddress() {
        val activity = start()
        activity.pref<Preference>("openPrivacyPolicy")!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The link opens as a view intent for the policy's fixed address.
        assertEquals(Uri.parse("https://developer.example/calls/privacyPolicy.html"), intent.data)
    }
}
