/*
 * Shows the settings fragment and asks for READ_PHONE_STATE right away; in the rationale dialog,
 * the positive button runs requestEssentialPermission again with a fresh call, and the negative
 * button closes the task through closeActivityBecauseOfPermissionDenial.
 */
package de.elvafen.calls

import android.Manifest
import android.os.Bundle

class SettingsActivity : PermissibleActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.settings_activity)
		supportFragmentManager
				.beginTransaction()
				.replace(R.id.settings, SettingsFragment(this))
				.commit()

		requestEssentialPermission()
	}

	fun requestEssentialPermission() {
		val formatter = UniFormatter(this)
		callUnderPermission(PermissionCall(Manifest.permission.READ_PHONE_STATE, this, R.string.permissionReadPhoneState).apply {
			positiveActionButton = formatter.format(R.string.askAgain) to ::requestEssentialPermission
			negativeActionButton = formatter.format(R.string.cancelPermission) to ::closeActivityBecauseOfPermissionDenial
		})
	}
}
