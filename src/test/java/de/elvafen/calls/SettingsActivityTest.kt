package de.elvafen.calls

import android.Manifest
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun opensSettingsAndAsksForPhoneState() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        assertNotNull(fragment.findPreference(activity.getString(R.string.preferredGeneralCallVolumeStoreKey)))
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_PHONE_STATE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }
}
