/*
 * Formats a string resource with arguments, wrapping each argument with BidiFormatter.unicodeWrap
 * on API 18 and later so text of the opposite direction keeps its place in the message; older
 * versions pass the arguments through unchanged.
 */
package de.elvafen.calls

import android.content.Context
import android.os.Build
import android.text.BidiFormatter

class UniFormatter(val context: Context) {
	val unicodeWrap: (String) -> String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			val instance: BidiFormatter = BidiFormatter.getInstance()
			val bidiWrap = { string: String -> instance.unicodeWrap(string) }
			bidiWrap
		} else {
			{ string: String -> string }
		}

	fun wrap(string: String): String {
		return unicodeWrap(string)
	}

	fun format(template: Int, vararg strings: String): String {
		return String.format(context.getString(template), *strings.map{ wrap(it) }.toTypedArray())
	}
}
