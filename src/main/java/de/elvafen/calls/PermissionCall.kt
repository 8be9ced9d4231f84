/*
 * Bundles one permission string with the deny-dialog text and the callbacks that
 * PermissibleActivity runs on grant, from the rationale buttons, or on a never-ask-again denial.
 * The secondary constructor formats a string resource with the permission name, which UniFormatter
 * wraps for bidi text. Equality and hash use only the permission, so two calls for the same
 * permission are equal whatever their actions are.
 */
package de.elvafen.calls

import android.content.Context

class PermissionCall(val permission: String, val denyDialogMessage: String,
                     var grantAction: (() -> Any)? = null) {
	constructor(permission: String, context: Context,
				denyDialogMessage: Int, grantAction: (() -> Any)? = null) :
			this(permission, UniFormatter(context).format(denyDialogMessage , permission), grantAction)

	// Dialog buttons (caption + action) and further actions.
	// ------------------------------------------------------
	var positiveActionButton: Pair<String?, (() -> Any)?>? = null
	var neverAskAgainAction: (() -> Any)? = null
	var negativeActionButton: Pair<String, () -> Any>? = null

	var requestCode = 1

	override fun toString(): String {
		return "PermissionCall( permission='${permission}' )"
	}

	override fun equals(other: Any?): Boolean {
		if (this === other)
			return true
		if (javaClass != other?.javaClass)
			return false

		other as PermissionCall

		if (permission != other.permission)
			return false
		// Note: The grantAction is not compared.

		return true
	}

	override fun hashCode(): Int {
		return permission.hashCode()
	}


}
