/*
 * Turns a Preference into a cycling button: each click proposes the next index into titles,
 * wrapping to 0, and the listener's return value decides whether state advances and the title
 * changes. With three titles and state 2, a click proposes 0.
 */
package de.elvafen.calls

import androidx.preference.Preference

class TuplePreferenceButton(val preference: Preference) {
	var key: String? = preference.key

	var titles: List<String> = listOf()
	var onPreferenceChangeListener: (TuplePreferenceButton, Int) -> Boolean = { _, _ -> true }
	var state: Int = 0
		set(value) {
			field = value
			// Setting state needs titles to hold that index, or the lookup throws.
			preference.title = titles[state]
		}


	init {
		// Each click switches to the next title, wrapping around to the first one.
		preference.setOnPreferenceClickListener {
			if (titles.isNotEmpty()) {
				var newState = state + 1
				if (newState >= titles.size)
					newState = 0
				val accept: Boolean = onPreferenceChangeListener.invoke(this, newState)
				if (accept)
					state = newState
			}
			true
		}
	}
}
