/*
 * Adjusts ringing volume in response to phone-state broadcasts. Each broadcast's state extra
 * selects a branch. Idle asks VolumeManager to reset the previous volume. Ringing looks up a
 * NumberFilter for the caller and passes it, or null, to overrideVolume. Off-hook does nothing.
 * The lookup reads the app's private preferences, records the caller in LastCalls and loads that
 * number's stored filter.
 */
package de.elvafen.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import android.util.Log

class CallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("CallReceiver", "onReceive")

        val action: String? = intent.action
        Log.d("CallReceiver", "action: $action")

        // Any other action is treated as misuse of this receiver, so it throws instead of being
        // ignored.
        if (action != TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            throw IllegalArgumentException("CallReceiver#onReceive is not allowed to be called with illegal action \"$action\"")

        val state: String? = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        Log.d("CallReceiver", "state: $state")

        if (state == TelephonyManager.EXTRA_STATE_IDLE) {
            // call is over
            VolumeManager(context).resetPreviousVolume()
        } else if (state == TelephonyManager.EXTRA_STATE_RINGING) {
            // phone is ringing
            VolumeManager(context).overrideVolume(
                findPreferredVolume(context, intent)
            )
        } else if (state == TelephonyManager.EXTRA_STATE_OFFHOOK) {
            // call is picked up, is going on
        } else {
            Log.w("CallReceiver", "Unknown phone state: $state")
        }

    }

    /**
     * Returns null in three cases: the filter toggle is off, the incoming-number extra is absent,
     * or no volume is stored for the number. read returns true only when the volume key exists.
     */
    private fun findPreferredVolume(context: Context, intent: Intent): NumberFilter? {
        val phonePrefs: SharedPreferences = context.getSharedPreferences(
            null as String?,
            Context.MODE_PRIVATE
        )
        // The stored value is compared with true instead of being cast, so a missing or
        // non-Boolean entry counts as off.
        if (phonePrefs.all[context.getString(R.string.toggleNumberFilterStoreKey)] == true) {
            val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)

            Log.d("CallReceiver", "number := $number")

            if (number != null) {
                LastCalls(context).registerNumberInLastCalls(number)
                // The zeros are placeholders that read replaces with any stored values.
                val numberFilter = NumberFilter(number, 0, 0, 0, context)
                if (numberFilter.read(phonePrefs)) {
                    Log.d("CallReceiver", "numberFilter value for $number is $numberFilter")
                    return numberFilter
                }
            }
        }
        return null
    }

}
