/*
 * Keeps a most-recent-first list of caller numbers in one string preference. Every entry is
 * preceded by a newline and the string ends in one, so an empty list is a single newline.
 * Registering moves or inserts a number at the front and cuts the list to the stored limit.
 * Reading splits the string back into an array, and clearing resets it to the bare delimiter.
 */
package de.elvafen.calls

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class LastCalls(val context: ContextWrapper) {

    constructor(context: Context) : this(ContextWrapper(context))

    val viewLastCallsListStoreKey: String = context.getString(R.string.viewLastCallsListStoreKey)

    private val lastCallsListDelimiter: String = "\n"

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        null,
        Context.MODE_PRIVATE
    )

    /**
     * Backslashes are escaped first so the ones added for quotes and newlines are not doubled; the
     * log lines here use it to show the stored string readably.
     */
    fun toLiteral(string: String): String {
        return "\"" + string
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n") + "\""
    }

    fun registerNumberInLastCalls(number: String) {
        Log.d("LastCalls", "registerNumberInLastCalls( $number )")
        val lastCallsLimit =
            sharedPreferences.getInt(context.getString(R.string.lastCallsLimitStoreKey), 10)

        var lastCalls = sharedPreferences.getString(
            viewLastCallsListStoreKey,
            lastCallsListDelimiter
        ) ?: lastCallsListDelimiter

        Log.d("LastCalls", "-  ${toLiteral(lastCalls)}")

        // Removing the delimited copy first keeps numbers unique, e.g. "\nB\nA\n" plus A becomes
        // "\nB\n" and then "\nA\nB\n".
        lastCalls =
            lastCallsListDelimiter + number + lastCalls
                .replace(
                    lastCallsListDelimiter + number + lastCallsListDelimiter,
                    lastCallsListDelimiter
                )

        Log.d("LastCalls", "=> ${toLiteral(lastCalls)}")

        // Walks the delimiters, counting entries. Once the count passes the limit, the string is
        // cut just after the delimiter that ends the last kept entry. With limit 1, "\nB\nA\n"
        // becomes "\nB\n"; limit 0 leaves "\n"; a negative limit skips trimming.
        if (lastCallsLimit >= 0) {
            var lastCallsLimitIndex = 0
            var i = 0
            while (i != -1) {
                lastCallsLimitIndex += 1
                if (lastCallsLimitIndex > lastCallsLimit) {
                    i += 1
                    lastCalls = lastCalls.substring(0, i)
                    Log.d("LastCalls", "=> ${toLiteral(lastCalls)}")
                    break
                }
                i = lastCalls.indexOf(lastCallsListDelimiter, i + 1)
            }
        }

        sharedPreferences
            .edit()
            .putString(viewLastCallsListStoreKey, lastCalls)
            .apply()

    }

    fun getLastCalls(): Array<String> {
        val lastCalls =
            sharedPreferences.getString(viewLastCallsListStoreKey, lastCallsListDelimiter)
        var result = arrayOf<String>()
        // trim drops the leading and trailing newlines before splitting, so no empty entries
        // appear.
        if (lastCalls != null && lastCalls != "" && lastCalls != lastCallsListDelimiter) {
            // remove leading and trailing delimiters and split
            result = lastCalls
                .trim()
                .split(lastCallsListDelimiter)
                .toTypedArray()
        }
        return result
    }

    fun clear(): Boolean {
        sharedPreferences
            .edit()
            .putString(viewLastCallsListStoreKey, lastCallsListDelimiter)
            .apply()
        return true
    }
}
