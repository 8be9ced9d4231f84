/*
 * Gates actions behind one Android runtime permission at a time. callUnderPermission runs a
 * PermissionCall's grantAction at once if the permission is already granted; otherwise it stores
 * the call as the single active one and asks the system. onRequestPermissionsResult then takes
 * that stored call and runs its grantAction on grant. On denial it either shows a rationale dialog
 * built from the call's message and button pairs, or runs its neverAskAgainAction. The helpers
 * open the notification-policy settings screen and close the task after a denial.
 */
package de.elvafen.calls

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

open class PermissibleActivity: AppCompatActivity() {

	// Options.
	// ========

	private var activeCall: PermissionCall? = null


	// Handling permissions.
	// =====================

	private fun requestPermissionsAndCall(call: PermissionCall) {
		Log.d("PermissibleActivity", "register permissions request")
		if (activeCall != null)  // an already registered call gets replaced, this is only logged
			Log.w("PermissibleActivity", "requestPermissionsAndCall overrides $activeCall with $call")
		// Only one call is held, and the result callback finds it through this field rather than
		// by requestCode.
		activeCall = call
		Log.d("PermissibleActivity", "request permissions")
		ActivityCompat.requestPermissions(this, arrayOf(call.permission), call.requestCode)
	}

	fun callUnderPermission(call: PermissionCall) {
		Log.d("PermissibleActivity", "checkSelfPermission: ${call.permission}")

		if (ActivityCompat.checkSelfPermission(this, call.permission) != PackageManager.PERMISSION_GRANTED) {
			Log.d("PermissibleActivity", "- not granted => requestPermission")
			requestPermissionsAndCall(call)
		} else {
			Log.d("PermissibleActivity", "all permissions granted => execute given runnable")
			call.grantAction?.invoke()
		}
	}

	override fun onRequestPermissionsResult(
			requestCode: Int, permissions: Array<out String>,
			grantResults: IntArray
	) {
		val call = activeCall
		if (call == null) {
			Log.w("PermissibleActivity", "there's no call registered for onRequestPermissionsResult( requestCode=$requestCode, permission=${permissions.contentToString()}, ... )")
			return
		}

		// Only the first result is read, which matches the single permission requested above.
		if (grantResults.isNotEmpty()) {
			when (grantResults[0]) {
				PackageManager.PERMISSION_GRANTED -> {  // if request is cancelled, the result arrays are empty
					call.grantAction?.invoke()
					activeCall = null
				}
				else -> {
					// If the system says no rationale should be shown after a denial, usually
					// because the user chose not to be asked again, the else branch runs
					// neverAskAgainAction instead; activeCall stays set on both denial paths.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& shouldShowRequestPermissionRationale(call.permission)) {
						// The permission was denied => explain why it is needed.
						Log.d("PermissibleActivity", "- buildVersion >= M && shouldShowRequestPermissionRationale => show educational dialog")
						// The caption falls back to generalOkay, and a null action just lets the
						// dialog dismiss.
						val okayButtonCaption = call.positiveActionButton?.first ?: getString(R.string.generalOkay)
						val dialogBuilder = AlertDialog.Builder(this)
								.setMessage(call.denyDialogMessage)
								.setPositiveButton(okayButtonCaption) { _, _ ->
									Log.d("PermissibleActivity", "- => okay")
									call.positiveActionButton?.second?.invoke()
								}
						if (call.negativeActionButton != null) {
							val noThanksButtonCaption = call.negativeActionButton!!.first
							dialogBuilder.setNegativeButton(noThanksButtonCaption) { _, _ ->
									Log.d("PermissibleActivity", "- => no thanks")
									call.negativeActionButton!!.second.invoke()
								}
						}
						dialogBuilder.create().show()
					} else {
						if (call.neverAskAgainAction != null)
							call.neverAskAgainAction!!.invoke()
					}
				}
			}
		}

	}


	// Helper methods.
	// ===============

	@Suppress("DEPRECATION", "NewApi")
	fun requireNotificationPolicyAccess(): Boolean {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			// Returns false after opening the settings screen, so the caller should stop and check
			// again later; below M the check is skipped and true is returned.
			if (!notificationManager.isNotificationPolicyAccessGranted) {
				val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
				startActivity(intent)
				return false
			}
		}
		return true
	}

	fun closeActivityBecauseOfPermissionDenial() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			this.finishAffinity()  // close activity and all its parent activities
		else
			this.finish()
	}
}
