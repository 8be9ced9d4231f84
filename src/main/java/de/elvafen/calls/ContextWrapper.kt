package de.elvafen.calls

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes

/** wrapper around a context whose accessors can be overridden */
open class ContextWrapper(val context: Context?) {

    /**
     * Both accessors throw when context is null, so a null context works only in subclasses that
     * override them.
     */
    open fun getString(@StringRes resId: Int): String = context!!.getString(resId)

    open fun getSharedPreferences(
        name: String?,
        mode: Int
    ): SharedPreferences = context!!.getSharedPreferences(name, mode)

}
