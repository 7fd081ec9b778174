/*
 * Plays predefined click and heavy-click vibrations through a shared Vibrator. Calls do nothing
 * until initVibrator sets it, and they are skipped when BirdSpec.birdVerb is false or the device
 * is below Android 10 (API 29). Failures are only printed.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.evlania.bird.util.BirdSpec

class VibratorHelper {

    companion object {

        val instance = VibratorHelper()

        /**
         * Kept in the companion, so every VibratorHelper uses the same vibrator.
         */
        private var vibrator: Vibrator? = null
    }

    fun vibrateClick() {
        if (!BirdSpec.birdVerb) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vibrator?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun vibrateHeavyClick() {
        if (!BirdSpec.birdVerb) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vibrator?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun initVibrator(context: Context) {
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
}
