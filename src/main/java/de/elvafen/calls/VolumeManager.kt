/*
 * Changes the volume of one audio stream (ring by default) for a call and can later put it back.
 * overrideVolume picks a target from a NumberFilter or from the shared preferences. setVolumeState
 * checks for fixed volume and Do Not Disturb, reads the current level, clamps the target with
 * checkVolumeBounds and applies it. storeImmediately then saves the pre-change state.
 * resetPreviousVolume reads that saved state, applies it through setVolumeState and deletes it, so
 * it only restores something after an overrideVolume that changed the volume. The AudioManager and
 * the stream's min and max volumes are fetched on first use and cached in fields.
 */
package de.elvafen.calls

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.util.Log

class VolumeManager(
    val context: Context,
    val audioStream: Int = AudioManager.STREAM_RING
) {
    /**
     * Filled on first call of requireAudioManager and reused afterwards.
     */
    private var audioManager: AudioManager? = null

    /**
     * Null until getStreamMinVolume first runs, then holds the cached lower bound.
     */
    private var minVolume: Int? = null
    /**
     * Null until getStreamMaxVolume first runs, then holds the cached upper bound.
     */
    private var maxVolume: Int? = null

    /**
     * Both saved-state keys embed audioStream, so instances for different streams keep separate
     * saved volumes and Do Not Disturb flags in the same preferences file.
     */
    val previousVolumeStoreKey = "Previous-Volume-from-AudioStream-$audioStream"
    val previousDoNotDisturbStateStoreKey = "Previous-Do-Not-Disturb-State-from-AudioStream-$audioStream"
    val preferredGeneralCallVolumeStoreKey = context.getString(R.string.preferredGeneralCallVolumeStoreKey)
    /**
     * Lower bound used by getStreamMinVolume below Android P, where the stream's own minimum is
     * not queried.
     */
    val defaultMinimumVolume = 1

    /**
     * A mute decision asks setAdaptedStreamVolume to mute the stream on M or newer, while volume
     * still carries the level used on older versions.
     */
    data class VolumeDecision(val volume: Int, val mute: Boolean = false)
    /**
     * Snapshot taken before a change: the stream level then and whether Do Not Disturb was on;
     * this is what storeImmediately persists.
     */
    class VolumeState(val volume: Int, val isDoNotDisturb: Boolean)

    /**
     * Throws when the system returns no audio service, so every caller either gets a non-null
     * manager or fails here.
     */
    fun requireAudioManager(): AudioManager {
        if(audioManager == null) {
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager? ?: throw Exception("Missing AudioManager")
        }
        return audioManager!!
    }

    /**
     * Persists the given previous volume state synchronously (using commit) so it is stored
     * before this method returns.
     *
     * @param state
     */
    fun storeImmediately(state: VolumeState) {
        // Passing a null name selects the same preferences file that resetPreviousVolume and
        // overrideVolume read, so the saved state is found later.
        val editor = context.getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit()
        editor.putInt(previousVolumeStoreKey, state.volume)
        editor.putBoolean(previousDoNotDisturbStateStoreKey, state.isDoNotDisturb)
        editor.commit()
    }

    @Throws(Settings.SettingNotFoundException::class)
    fun isDoNotDisturb(context: Context, audioManager: AudioManager): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val zenMode = Settings.Global.getInt(context.contentResolver, "zen_mode")
            Log.d("VolumeManager", "ContentResolver[zen_mode] = $zenMode")
            return zenMode != 0
        } else {
            val streamVolume = audioManager.getStreamVolume(audioStream)
            val streamMinVolume = getStreamMinVolume()
            Log.d("VolumeManager", "current version ${Build.VERSION.SDK_INT} is lower than JELLY_BEAN_MR1 ${Build.VERSION_CODES.JELLY_BEAN_MR1} so we can only guess DND mode by " +
                    "streamVolume=$streamVolume < streamMinVolume=$streamMinVolume")
            // Below P the minimum is defaultMinimumVolume, so a level of 0 against a minimum of 1
            // is taken as Do Not Disturb.
            if(streamVolume < streamMinVolume) {
                return true
            }
            return false
        }
    }

    /**
     * On M or newer a muted stream reports 0 whatever level it keeps internally. Storing that 0
     * lets a later restore map it back to mute through checkVolumeBounds.
     */
    fun getAdaptedStreamVolume() : Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requireAudioManager().isStreamMute(audioStream)) {
            Log.d("VolumeManager", "stream is muted => return volume 0")
            return 0 // because volumes < minimum volume are only intended for MUTE mode
        } else {
            return requireAudioManager().getStreamVolume(audioStream)
        }
    }

    fun getStreamMinVolume(): Int {
        // Computed once; below P the fixed defaultMinimumVolume is used.
        if (minVolume == null) {
            minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                requireAudioManager().getStreamMinVolume(audioStream)
            } else {
                defaultMinimumVolume
            }
        }
        return minVolume!!
    }

    /**
     * returns [AudioManager]s StreamMinVolume if sdk version is lower than M
     * otherwise M (+) has 0 defined as MUTE so return 0 which introduces a new bound that
     * represents MUTE [VolumeDecision] for { [0 <=] volume < minVolume }
     */
    fun getAdaptedStreamMinVolume(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 0 else getStreamMinVolume()
    }

    fun getStreamMaxVolume(): Int {
        // Read from the AudioManager once and cached for later clamping.
        if(maxVolume == null) {
            maxVolume = requireAudioManager().getStreamMaxVolume(audioStream)
        }
        return maxVolume!!
    }

    /**
     * sets the current volume of the underlying [AudioManager] stream but adds volume values lower
     * than [AudioManager.getStreamMinVolume] by MUTE mode when sdk M (23) or newer is running.
     *
     * @param volumeDecision
     */
    private fun setAdaptedStreamVolume(volumeDecision: VolumeDecision) {
        // Below M a mute decision falls through to setStreamVolume with decision.volume, which
        // checkVolumeBounds sets to the stream minimum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && volumeDecision.mute) {
            Log.d("VolumeManager", "muting volume")
            requireAudioManager().adjustStreamVolume(
                audioStream,
                AudioManager.ADJUST_MUTE,
                0
            )
        } else {
            Log.d("VolumeManager", "setting volume to $volumeDecision")
            requireAudioManager().setStreamVolume(audioStream, volumeDecision.volume, AudioManager.FLAG_PLAY_SOUND)
        }
    }

    /**
     * Returns null and changes nothing when the volume is fixed, or when Do Not Disturb is on and
     * ignoreDoNotDisturb is false. Otherwise it returns the state from before the change. A null
     * volume means the stream maximum.
     */
    fun setVolumeState(
        volume: Int?,
        activateDoNotDisturb: Boolean = false,
        ignoreDoNotDisturb: Boolean = false
    ): VolumeState? {
        val audioManager = requireAudioManager()
        // check for fixed (dedicated) volume
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed) {
            Log.e("VolumeManager", "Volume is fixed -> no adjustment possible")
            return null
        }

        // check for muted due to "do not disturb"
        val isDoNotDisturb = isDoNotDisturb(context, audioManager)
        if (isDoNotDisturb) {
            Log.d(
                "VolumeManager",
                "Detected >Do Not Disturb< mode"
            )
        }
        if (!ignoreDoNotDisturb && isDoNotDisturb) {
            Log.d("VolumeManager", " => won't disturb")
            return null
        }

        // remember old values
        val previousVolume = getAdaptedStreamVolume()
        Log.d("VolumeManager", "preserving oldVolume $previousVolume")

        // volume decision
        val fixedVolume = if (volume != null) {
            val minVolume = getStreamMinVolume()
            val maxVolume = getStreamMaxVolume()
            checkVolumeBounds(
                volume = volume,
                streamMinVolume = minVolume,
                streamMaxVolume = maxVolume
            )
        } else {
            Log.d("VolumeManager", "no volume specified => using maxVolume")
            VolumeDecision(getStreamMaxVolume())
        }

        // set preferred volume
        setAdaptedStreamVolume(fixedVolume)

        // activate silent mode, unless Do Not Disturb is still on in the user's own mode
        if (activateDoNotDisturb && !isDoNotDisturb && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("VolumeManager", "activating DoNotDisturb")
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        }
        return VolumeState(
            previousVolume,
            isDoNotDisturb
        )
    }

    /**
     * Clamps a requested volume. With min 1 and max 7: 9 gives VolumeDecision(7), 4 gives
     * VolumeDecision(4), 0 gives VolumeDecision(1, mute = true), and -2 gives VolumeDecision(1)
     * without mute. It throws when min exceeds max.
     */
    fun checkVolumeBounds(
        volume: Int,
        streamMinVolume: Int,
        streamMaxVolume: Int
    ): VolumeDecision {
        if (streamMinVolume > streamMaxVolume) {
            throw IllegalArgumentException(
                "Illegal bounds min=" + streamMinVolume
                        + " <> max=" + streamMaxVolume
            )
        }

        return if (volume > streamMaxVolume) {
            Log.w(
                "VolumeManager",
                "volume=$volume is greater than streamMaxVolume=$streamMaxVolume"
            )
            VolumeDecision(streamMaxVolume)
        } else if (volume < streamMinVolume) {
            if (volume == 0) {
                Log.d(
                    "VolumeManager",
                    "volume=$volume is lower than streamMinVolume=$streamMinVolume so guess MUTE is meant"
                )
                VolumeDecision(streamMinVolume, mute = true)
            } else {
                Log.w(
                    "VolumeManager",
                    "volume=$volume is lower than streamMinVolume=$streamMinVolume"
                )
                VolumeDecision(streamMinVolume)
            }
        } else {
            VolumeDecision(volume)
        }
    }

    fun resetPreviousVolume() {
        // Same null-named preferences file as storeImmediately; reads the entries through getAll.
        val settings = context.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        val items = settings.all

        val previousVolume = items[previousVolumeStoreKey]
        // With no saved volume nothing is done and nothing is removed.
        if (previousVolume != null) {
            val previousDoNotDisturbState =
                items[previousDoNotDisturbStateStoreKey]
            if (previousDoNotDisturbState != null) {
                // Restoring passes ignoreDoNotDisturb = true so the saved volume comes back even
                // while Do Not Disturb is on; the saved Do Not Disturb flag is passed as
                // activateDoNotDisturb, which only turns it back on if it went off.
                setVolumeState(previousVolume as Int?, previousDoNotDisturbState as Boolean, true)
            } else {
                // Without a saved flag, Do Not Disturb is neither forced on nor ignored, so the
                // restore is skipped while it is active.
                setVolumeState(previousVolume as Int?)
            }
            // Restored once only, so a later call that stores nothing doesn't bring it back.
            settings.edit().remove(previousVolumeStoreKey).remove(previousDoNotDisturbStateStoreKey).commit()
        }
    }

    /**
     * A NumberFilter supplies the volume and, through importance, whether Do Not Disturb is
     * ignored. Without one, the preferred general call volume from preferences is used, and a
     * missing entry means maximum volume. Each successful change overwrites the saved state, so
     * two calls in a row leave the first override's level as the one resetPreviousVolume restores.
     */
    fun overrideVolume(preferredCallVolume: NumberFilter? = null) {
        val newVolumeState = if (preferredCallVolume == null) {
            val settings = context.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
            val items = settings.all
            setVolumeState(items[preferredGeneralCallVolumeStoreKey] as Int?)
        } else {
            setVolumeState(preferredCallVolume.value, false, preferredCallVolume.importance)
        }
        // Null means nothing was changed, so the previously saved state is left as it is.
        if (newVolumeState != null) {
            storeImmediately(newVolumeState)
        }
    }

}
