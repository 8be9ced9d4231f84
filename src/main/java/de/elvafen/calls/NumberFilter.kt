/*
 * Represents one phone number's settings as three androidx preferences: a text entry, an
 * importance checkbox and a volume seek bar. Each is keyed by the normalised number plus a suffix.
 * read and store move the fields to and from SharedPreferences under those keys. UI edits pass
 * through handlers that update the fields and consult an optional listener with old and new
 * values. When the listener returns false, the handler rolls the field back.
 */
package de.elvafen.calls

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import de.elvafen.calls.utils.normalisePhoneNumber

class NumberFilter(
    input: String,
    value: Int,
    minValue: Int,
    maxValue: Int,
    context: Context
) {

    var input: String = input
        private set

    var value: Int = value
        private set

    private val editText = EditTextPreference(context)
    private val important = CheckBoxPreference(context)
    private val seekBar = SeekBarPreference(context)

    // backing value; assigned directly where the checkbox must not be touched
    private var _importance: Boolean = false

    var importance: Boolean
        get() = _importance
        set(value) {
            _importance = value
            important.setChecked(value)
        }

    var key: String = normalisePhoneNumber(input)
        private set

    /**
     * Recomputes key from the text and re-keys all three preferences, so a changed number stores
     * its settings under new keys. The text entry shows the raw input as title and the normalised
     * key as summary.
     */
    private fun propagateText(input: String) {
        key = normalisePhoneNumber(input)
        editText.setKey("${key}_text")
        editText.setTitle(input)
        editText.setSummary(key)
        important.setKey("${key}_importance")
        important.setTitle(input)
        seekBar.setKey("${key}_volume")
        seekBar.setTitle(input)
    }

    /**
     * Runs after the property initialisers above it, so key and the three preferences already
     * exist. The listener properties further down are only read once the UI reports a change.
     */
    init {
        editText.setText(this.input)
        propagateText(this.input)
        important.setChecked(importance)
        seekBar.setValue(value)
        seekBar.setMin(minValue)
        seekBar.setMax(maxValue)

        editText.setOnPreferenceChangeListener { preference, newKey ->
            adaptKey(preference, newKey)
        }

        important.setOnPreferenceChangeListener { preference, newValue ->
            adaptImportance(preference, newValue)
        }

        seekBar.setOnPreferenceChangeListener { preference, newValue ->
            adaptValue(preference, newValue)
        }
    }

    fun preferences(): List<Preference> = listOf(editText, important, seekBar)

    /**
     * Neither commits nor applies; the caller owns the editor and finishes the write.
     */
    fun store(editor: SharedPreferences.Editor) {
        editor.putString(editText.getKey(), input)
        editor.putBoolean(important.getKey(), importance)
        editor.putInt(seekBar.getKey(), value)
    }

    /**
     * Only keys already present overwrite the fields, so missing entries keep the constructor
     * values. The keys stay as built from the constructor input, and the result is true only when
     * a volume is stored.
     */
    fun read(preferences: SharedPreferences): Boolean {
        if (preferences.contains(editText.getKey())) {
            input = preferences.getString(editText.getKey(), input)!!
            editText.setText(input)
        }

        if (preferences.contains(important.getKey())) {
            _importance = preferences.getBoolean(important.getKey(), _importance)
            important.setChecked(_importance)
        }

        if (preferences.contains(seekBar.getKey())) {
            value = preferences.getInt(seekBar.getKey(), value)
            seekBar.setValue(value)
            return true
        }
        return false
    }

    /**
     * Invoked when the number text is cleared; its result decides whether the edit is accepted,
     * and an unset listener accepts.
     */
    var deleteListener: ((NumberFilter) -> Boolean)? = null

    /**
     * Empty text asks deleteListener and leaves input unchanged. Otherwise the preferences are
     * re-keyed and keyChangeListener gets the old text, still in editText because androidx calls
     * change listeners before saving. Rejection restores the old text and keys, and no listener
     * means accepted.
     */
    private fun adaptKey(preference: Preference, newKey: Any?): Boolean {
        var result: Boolean?

        if (newKey == "") {
            result = deleteListener?.invoke(this)
        } else {
            input = newKey as String
            propagateText(input)
            result = keyChangeListener?.invoke(
                this,
                editText.getText(),
                this.input
            )
            if (result != null && !result) {
                input = editText.getText()
                propagateText(input)
            }
        }

        return result ?: true
    }

    var keyChangeListener: ((NumberFilter, String, String) -> Boolean)? = null

    /**
     * Writes the backing field instead of importance, so the checkbox still holds the old state
     * for the listener and for rollback. When true is returned, androidx then sets the new state
     * itself.
     */
    private fun adaptImportance(preference: Preference, newValue: Any?): Boolean {

        _importance = newValue as Boolean

        val result: Boolean? = importanceChangeListener?.invoke(
            this,
            important.isChecked(),
            _importance
        )

        if (result != null && !result)
            _importance = important.isChecked()

        return result ?: true
    }

    var importanceChangeListener: ((NumberFilter, Boolean, Boolean) -> Boolean)? = null

    /**
     * Follows the adaptImportance pattern: seekBar still reports the previous value while the
     * listener runs, so it supplies both the old value and the rollback source.
     */
    private fun adaptValue(preference: Preference, newValue: Any?): Boolean {

        value = newValue as Int

        val result: Boolean? = valueChangeListener?.invoke(
            this,
            seekBar.getValue(),
            value
        )

        if (result != null && !result)
            value = seekBar.getValue()

        return result ?: true
    }

    var valueChangeListener: ((NumberFilter, Int, Int) -> Boolean)? = null

    /**
     * These helpers show at most one of the three preferences, so a list of filters can display a
     * single aspect per number.
     */
    fun setTextVisible() {
        editText.setVisible(true)
        important.setVisible(false)
        seekBar.setVisible(false)
    }

    fun setImportanceVisible() {
        editText.setVisible(false)
        important.setVisible(true)
        seekBar.setVisible(false)
    }

    fun setValueVisible() {
        editText.setVisible(false)
        important.setVisible(false)
        seekBar.setVisible(true)
    }

    fun setNothingVisible() {
        editText.setVisible(false)
        important.setVisible(false)
        seekBar.setVisible(false)
    }

    override fun toString(): String {
        return "NumberFilter(input='$input', value=$value, importance=$importance, key='$key')"
    }
}
