/*
 * Builds the app's settings screen from an XML preference resource and ties each control to a
 * private SharedPreferences store. init finds the preferences, seeds their values from the store
 * and attaches listeners; it runs on creation and again after a reset. Per-number filter rows are
 * held in numberFilters, and their key list is written as a JSON array under numbersListStoreKey
 * whenever one is stored or deleted, so readNumberFilters can rebuild the rows in the same order.
 * Turning filtering on goes through permissibleActivity's permission flow before anything is shown
 * or saved.
 */
package de.elvafen.calls

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.SeekBarPreference
import androidx.preference.TwoStatePreference
import de.elvafen.calls.utils.normalisePhoneNumber
import org.json.JSONArray

/**
 * The activity is passed in so that permission requests and notification-policy checks can be
 * handed to it.
 */
class SettingsFragment(private val permissibleActivity: PermissibleActivity) : PreferenceFragmentCompat() {

    var uniFormatter: UniFormatter? = null

    /**
     * LinkedHashMap keeps insertion order, which becomes the order of the JSON key list written by
     * storeNumberFilter and deleteNumberFilter, and so the order in which rows come back on
     * restore.
     */
    val numberFilters = LinkedHashMap<String, NumberFilter>()

    var toggleNumberFilterPref: CheckBoxPreference? = null
    var addNewNumberFilterPref: EditTextPreference? = null
    var generalCallVolumePreference: SeekBarPreference? = null
    var editModePref: TuplePreferenceButton? = null

    /**
     * Holds the refresh closure built in init so that onResume can run it again; it stays null
     * until init has run.
     */
    var initialiseLastCallsList: (() -> Unit)? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
        init()
    }

    fun init() {
        val context = requireContext()
        this.uniFormatter = UniFormatter(context)
        // Every read and write in this class opens this same private store with a null name, so
        // the keys written by storeInt, storeBoolean and the filter methods are the ones read back
        // here.
        val sharedPreferences =
            context.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        val volumeManager = VolumeManager(context)
        generalCallVolumePreference = findPreference<SeekBarPreference>(volumeManager.preferredGeneralCallVolumeStoreKey)!!
        generalCallVolumePreference!!.min = volumeManager.getAdaptedStreamMinVolume()
        generalCallVolumePreference!!.max = volumeManager.getStreamMaxVolume()
        // With no stored value the slider starts at its maximum; for example, a range of 1 to 7
        // with nothing stored gives 7. Min and max are set first so that the value is checked
        // against the right range.
        generalCallVolumePreference!!.value = sharedPreferences.getInt(generalCallVolumePreference!!.key, generalCallVolumePreference!!.max)
        generalCallVolumePreference!!.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener(::storeInt)
        toggleNumberFilterPref = findPreference<CheckBoxPreference>(context.getString(R.string.toggleNumberFilterStoreKey))!!
        toggleNumberFilterPref!!.isChecked = sharedPreferences.getBoolean(toggleNumberFilterPref!!.key, false)
        toggleNumberFilterPref!!.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener(::toggleNumberFilters)
        editModePref =
            TuplePreferenceButton(findPreference(context.getString(R.string.editModeStoreKey))!!)
        editModePref!!.titles = listOf(
            context.getString(R.string.editModeNextEditNumbers),
            context.getString(R.string.editModeNextEditImportance),
            context.getString(R.string.editModeNextEditVolumes)
        )
        // The stored index selects the mode handled by updateEditModeVisibility and defaults to 0.
        editModePref!!.state = sharedPreferences.getInt(editModePref!!.key, 0)
        // The edit-mode button and the add field are shown only while the filter checkbox is
        // checked, matching what toggleNumberFilters does later.
        editModePref!!.preference.isVisible = toggleNumberFilterPref!!.isChecked
        editModePref!!.onPreferenceChangeListener = ::changeEditMode
        addNewNumberFilterPref = findPreference<EditTextPreference>(context.getString(R.string.addNewNumberFilterStoreKey))!!
        addNewNumberFilterPref!!.isVisible = toggleNumberFilterPref!!.isChecked
        addNewNumberFilterPref!!.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener(::addNewNumberFilter)
        // Restored rows go into the same group as the add field, which is also where
        // addNewNumberFilter adds rows.
        readNumberFilters(addNewNumberFilterPref!!.parent!!)

        val lastCalls = LastCalls(context)
        val viewLastCallsListPref:ListPreference = findPreference(lastCalls.viewLastCallsListStoreKey)!!
        // Each call reloads the entries from lastCalls; the entry values reuse the entries, so
        // each value equals its displayed text.
        val initialiseLastCallsList = {
            viewLastCallsListPref.entries = lastCalls.getLastCalls()
            viewLastCallsListPref.entryValues = viewLastCallsListPref.entries
        }
        this.initialiseLastCallsList = initialiseLastCallsList
        initialiseLastCallsList()

        // Reloading on click lets the list show calls logged since the last load, and returning
        // true marks the click as handled.
        viewLastCallsListPref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                initialiseLastCallsList()
                true }
        val clearLastCallsListPref = findPreference<Preference>(context.getString(R.string.clearLastCallsListStoreKey))!!
        clearLastCallsListPref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                // The result of clear becomes the click result, and the list is reloaded either
                // way.
                val result = lastCalls.clear()
                initialiseLastCallsList()
                result
            }

        val resetPref = findPreference<Preference>(context.getString(R.string.resetStoreKey))!!
        resetPref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                resetSettings(sharedPreferences)
                true
            }
        val privacyPolicyPref = findPreference<Preference>(context.getString(R.string.openPrivacyPolicyStoreKey))!!
        privacyPolicyPref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                // Opens the privacy policy web page in whichever app handles ACTION_VIEW.
                val uri = Uri.parse("https://developer.example/calls/privacyPolicy.html")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                true
            }
    }

    fun resetSettings(sharedPreferences:SharedPreferences) {
        // delete all
        sharedPreferences.edit().clear().commit()
        // commit writes synchronously before init reads again. The filter rows do not come from
        // the XML resource, so they are detached here; otherwise they would stay on screen after
        // the store is cleared.
        for (numberFilter in numberFilters.values)
            for (nfPreference in numberFilter.preferences())
                nfPreference.parent!!.removePreference(nfPreference)
        numberFilters.clear()
        // init reseeds the XML preferences from the now empty store, so each one gets its default
        // value, and attaches their listeners again.
        init()
    }

    /**
     * Mode 0 shows each filter's value control, 1 its text and 2 its importance; any other value
     * changes nothing. By default every filter is updated, while createNumberFilter passes just
     * one.
     */
    fun updateEditModeVisibility(editMode: Int,
                                 numberFilters: Collection<NumberFilter> = this.numberFilters.values) {
        when (editMode) {
            0 -> for (numberFilter in numberFilters) numberFilter.setValueVisible()
            1 -> for (numberFilter in numberFilters) numberFilter.setTextVisible()
            2 -> for (numberFilter in numberFilters) numberFilter.setImportanceVisible()
        }
    }

    /**
     * When enabling, this returns false so the framework leaves the box unchecked, and the
     * permission callback checks it and stores it later. When disabling, it returns true so the
     * framework unchecks it. Preferences that are not two-state are refused.
     */
    fun toggleNumberFilters(preference: Preference, numberFilterEnabled: Any):Boolean {
        if (preference is TwoStatePreference) {
            if (numberFilterEnabled as Boolean) {
                // the checkbox is only checked once the permission has been granted
                permissibleActivity.callUnderPermission(
                    PermissionCall(
                        Manifest.permission.READ_PHONE_NUMBERS,
                        requireContext(),
                        R.string.permissionReadPhoneNumbers
                    ) {
                        editModePref!!.preference.isVisible = true
                        addNewNumberFilterPref?.isVisible = true
                        updateEditModeVisibility(editModePref!!.state)
                        preference.isChecked = true
                        storeBoolean(preference, true)
                    }
                )
            } else {
                editModePref?.preference?.isVisible = false
                addNewNumberFilterPref?.isVisible = false
                for (numberFilter in numberFilters.values)
                    numberFilter.setNothingVisible()
                storeBoolean(preference, false)
                return true
            }
        }
        // Reached when enabling, where the checked state is set later by the callback if
        // permission is granted, or when the preference is not two-state.
        return false
    }

    /**
     * Receives the button's new state, applies the matching visibility and saves the index under
     * the button's key.
     */
    fun changeEditMode(preference: TuplePreferenceButton, state: Int): Boolean {
        updateEditModeVisibility(state)
        storeInt(preference.preference, state)
        return true
    }

    fun toastNumberIsAlreadyDefined(number: String) =
        Toast.makeText(
            context, uniFormatter!!.format(R.string.errorNumberIsAlreadyDefined, number),
            Toast.LENGTH_SHORT
        ).show()

    /**
     * A trimmed number whose key already exists only triggers a toast. Otherwise the filter is put
     * into the map before storeNumberFilter runs, so the JSON list includes it, and its rows are
     * added under the add field's parent.
     */
    fun addNewNumberFilter(preference: Preference, phoneNumber: Any): Boolean {
        val phoneNumberStr = (phoneNumber as String).trim()
        if (phoneNumberStr.isEmpty())
        // don't treat empty input as a new numberFilter
            return false
        // A new filter starts from the general call volume slider's current value.
        val numberFilter = createNumberFilter(phoneNumberStr, generalCallVolumePreference!!.value)

        if (numberFilters.containsKey(numberFilter.key)) {
            toastNumberIsAlreadyDefined(phoneNumberStr)
        } else { // valid unique number
            numberFilters[numberFilter.key] = numberFilter
            storeNumberFilter(numberFilter)
            for (nfPreference in numberFilter.preferences())
                preference.parent!!.addPreference(nfPreference)
        }
        return false // reset/erase input text
    }

    /**
     * Gives the filter the slider's range, sets its visibility from the current checkbox and mode,
     * and attaches listeners that keep numberFilters and the store in step.
     */
    fun createNumberFilter(input:String, value:Int): NumberFilter {
        val numberFilter = NumberFilter(
            input,
            value,
            generalCallVolumePreference!!.min,
            generalCallVolumePreference!!.max,
            requireContext()
        )
        // Rows restored while filtering is off stay hidden like the other filter controls.
        if (toggleNumberFilterPref!!.isChecked)
            updateEditModeVisibility(editModePref!!.state, listOf(numberFilter))
        else numberFilter.setNothingVisible()
        // The filter is already re-keyed here. A rename that collides with an existing key is
        // rejected. Otherwise the entry is removed and re-added, which moves it to the end of the
        // insertion order, and the old number's stored keys are removed.
        numberFilter.keyChangeListener = { nf, last, next ->
            if (numberFilters.containsKey(nf.key)) {
                toastNumberIsAlreadyDefined(next)
                false
            } else {
                // The old key is removed and the new one added before deleteNumberFilter writes
                // the key list, so the list holds the new key and not the old. The temporary
                // filter built from last serves only to supply the old number's preference keys
                // for removal.
                numberFilters.remove(normalisePhoneNumber(last))
                numberFilters[nf.key] = nf
                deleteNumberFilter(NumberFilter(last, 0, 0, 0, requireContext()))
                storeNumberFilter(nf)
                true
            }
        }
        // Turning importance on needs notification policy access from the activity; if that is
        // refused, the listener returns false and nothing is stored. Turning it off is always
        // stored.
        numberFilter.importanceChangeListener = { nf, prev, next ->
            if (next)
                if (permissibleActivity.requireNotificationPolicyAccess()) {
                    storeNumberFilter(nf)
                    true
                } else false
            else {
                storeNumberFilter(nf)
                true
            }
        }
        // Value changes are stored without any check, and the listener returns the result of
        // storeNumberFilter.
        numberFilter.valueChangeListener = { nf, _, _ -> storeNumberFilter(nf) }
        // The entry is removed from the map before deleteNumberFilter runs, so the key list it
        // writes no longer contains this key.
        numberFilter.deleteListener = { nf ->
            for (nfPreference in numberFilter.preferences())
                nfPreference.parent!!.removePreference(nfPreference)
            numberFilters.remove(nf.key)
            deleteNumberFilter(nf)
            true
        }
        return numberFilter
    }

    /**
     * Serves as the volume slider's listener and is also called by changeEditMode. The value is
     * cast to Int, saved with apply, and shown in a title=value toast; returning true lets the
     * framework accept the change.
     */
    fun storeInt(preference: Preference, value: Any): Boolean {
        val prefStore = preference.context.getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit()
        prefStore.putInt(preference.key, value as Int)
        prefStore.apply()

        Toast.makeText(
            context,
            uniFormatter!!.format(R.string.preferenceSaved, "${preference.title}=$value"),
            Toast.LENGTH_SHORT
        ).show()
        return true
    }

    /**
     * The Boolean counterpart of storeInt, with the same saving, toast and true result.
     */
    fun storeBoolean(preference: Preference, value: Boolean): Boolean {
        val prefStore = preference.context.getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit()
        prefStore.putBoolean(preference.key, value)
        prefStore.apply()

        Toast.makeText(
            context,
            uniFormatter!!.format(R.string.preferenceSaved, "${preference.title}=$value"),
            Toast.LENGTH_SHORT
        ).show()
        return true
    }

    /**
     * Writes the current key list, so the caller must already have removed the filter from the
     * map. It then removes each of the filter's preference keys, all in one edit.
     */
    fun deleteNumberFilter(numberFilter: NumberFilter): Boolean {
        val numberFilterList = JSONArray(numberFilters.keys)

        val context = requireContext()
        val prefStore = context.getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit()
        prefStore.putString(context.getString(R.string.numbersListStoreKey), numberFilterList.toString())
        for (nfPreference in numberFilter.preferences())
            prefStore.remove(nfPreference.key)
        prefStore.apply()

        Toast.makeText(
            context,
            uniFormatter!!.format(R.string.preferenceRemoved, numberFilter.input),
            Toast.LENGTH_SHORT
        ).show()
        return true
    }

    /**
     * Writes the current key list and the filter's own fields through store in a single edit, so
     * the filter must already be in the map.
     */
    fun storeNumberFilter(numberFilter: NumberFilter): Boolean {
        val numberFilterList = JSONArray(numberFilters.keys)

        val context = requireContext()
        val prefStore = context.getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit()
        prefStore.putString(context.getString(R.string.numbersListStoreKey), numberFilterList.toString())
        numberFilter.store(prefStore)
        prefStore.apply()

        Toast.makeText(
            context,
            uniFormatter!!.format(R.string.preferenceSaved, numberFilter.input),
            Toast.LENGTH_SHORT
        ).show()
        return true
    }

    /**
     * If no key list is stored, nothing is added. Each stored entry is rebuilt as a filter,
     * registered in the map and given rows in preferenceGroup.
     */
    fun readNumberFilters(preferenceGroup: PreferenceGroup) {
        val context = requireContext()
        val prefs = context.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        // retrieve and insert old numbers to view
        prefs.all[context.getString(R.string.numbersListStoreKey)]?.let {
            val numberFilterList = JSONArray(it as String)
            for (i in 0 until numberFilterList.length()) {
                val storedNumber = numberFilterList.getString(i)
                // The filter is created with value 0, and read(prefs) runs on the same store
                // before the filter goes into the map.
                val numberFilter = createNumberFilter(storedNumber, 0)
                numberFilter.read(prefs)
                numberFilters[numberFilter.key] = numberFilter
                for (nfPreference in numberFilter.preferences())
                    preferenceGroup.addPreference(nfPreference)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the last-calls list on every resume; before init has set the closure, this does
        // nothing.
        initialiseLastCallsList?.let { it() }
    }
}
