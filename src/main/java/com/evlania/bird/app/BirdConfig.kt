/*
 * Stores user settings through PrefUtils under keys prefixed with "ScreenConfig_". Each getter
 * reads storage on every access. Most setters first copy the value into the matching BirdSpec
 * field, so that in-memory copy stays in step, and then write it. musicBlackList and
 * acceptPermission only go to storage. initContext must run before any property is touched, or the
 * lateinit context throws.
 */
package com.evlania.bird.app

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.PositionTabView
import unnamed.PrefUtils

@SuppressLint("StaticFieldLeak")
@Keep
object BirdConfig {
    /**
     * Every key is this prefix plus a suffix, e.g. POINTER_SIZE becomes
     * "ScreenConfig_POINTER_SIZE".
     */
    private const val HEADER = "ScreenConfig_"
    private const val POINTER_EDGE_MARGIN = HEADER + "POINTER_EDGE_MARGIN"
    private const val POINTER_SIZE = HEADER + "POINTER_SIZE"
    private const val POINTER_SIZE_WIDTH = HEADER + "POINTER_SIZE_WIDTH"
    private const val POINTER_TOP_MARGIN = HEADER + "POINTER_TOP_MARGIN"
    private const val BIRD_NOTIFICATION = HEADER + "BIRD_NOTIFICATION"
    private const val BIRD_VERB = HEADER + "BIRD_VERB"

    private const val MUSIC_SWITCH = HEADER + "MUSIC_SWITCH"
    private const val MUSIC_WORD = HEADER + "MUSIC_WORD"
    private const val MUSIC_BLACK = HEADER + "MUSIC_BLACK"

    private const val POINTER_POSITION = HEADER + "POINTER_POSITION"
    private const val POINTER_HEAD_PHONE_USER = HEADER + "POINTER_HEAD_PHONE_USER"

    private const val SCREEN_RADIUS = HEADER + "SCREEN_RADIUS"

    private const val ACCEPT_PERMISSION = HEADER + "ACCEPT_PERMISSION"


    private lateinit var mContext: Context

    /**
     * These two settings are written only to storage and are never copied into BirdSpec.
     */
    var musicBlackList: String
        get() = PrefUtils.getString(mContext, MUSIC_BLACK, "")
        set(v) = PrefUtils.putString(mContext, MUSIC_BLACK, v)

    var acceptPermission: Boolean
        get() = PrefUtils.getBoolean(mContext, ACCEPT_PERMISSION, false)
        set(v) = PrefUtils.putBoolean(mContext, ACCEPT_PERMISSION, v)

    /**
     * Only the setter updates BirdSpec. A value stored directly through PrefUtils would not reach
     * BirdSpec until this setter runs again. The default when nothing is stored is 40.
     */
    var screenRadius: Int
        get() = PrefUtils.getInt(mContext, SCREEN_RADIUS, 40)
        set(v) {
            BirdSpec.screenRadius = v
            PrefUtils.putInt(mContext, SCREEN_RADIUS, v)
        }


    /**
     * The enum ordinal is stored as an Int, defaulting to Center. Reordering
     * PositionTabView.Position would change the meaning of saved values.
     */
    var pointerPosition: Int
        get() = PrefUtils.getInt(mContext, POINTER_POSITION, PositionTabView.Position.Center.ordinal)
        set(v) {
            BirdSpec.pointerPosition = v
            PrefUtils.putInt(mContext, POINTER_POSITION, v)
        }
    /**
     * Defaults when nothing is stored: edge margin 20, top margin 10, size 20, size width 20.
     */
    var pointerEdgeMargin: Int
        get() = PrefUtils.getInt(mContext, POINTER_EDGE_MARGIN, 20)
        set(v) {
            BirdSpec.pointerEdgeMargin = v
            PrefUtils.putInt(mContext, POINTER_EDGE_MARGIN, v)
        }
    var pointerTopMargin: Int
        get() = PrefUtils.getInt(mContext, POINTER_TOP_MARGIN, 10)
        set(v) {
            BirdSpec.pointerTopMargin = v
            PrefUtils.putInt(mContext, POINTER_TOP_MARGIN, v)
        }
    var pointerSize: Int
        get() = PrefUtils.getInt(mContext, POINTER_SIZE, 20)
        set(v) {
            BirdSpec.pointerSize = v
            PrefUtils.putInt(mContext, POINTER_SIZE, v)
        }
    var pointerSizeWidth: Int
        get() = PrefUtils.getInt(mContext, POINTER_SIZE_WIDTH, 20)
        set(v) {
            BirdSpec.pointerSizeWidth = v
            PrefUtils.putInt(mContext, POINTER_SIZE_WIDTH, v)
        }
    /**
     * Boolean defaults: notification false, verb true, music switch true, music word false.
     */
    var birdNotification: Boolean
        get() = PrefUtils.getBoolean(mContext, BIRD_NOTIFICATION, false)
        set(v) {
            BirdSpec.birdNotification = v
            PrefUtils.putBoolean(mContext, BIRD_NOTIFICATION, v)
        }
    var birdVerb: Boolean
        get() = PrefUtils.getBoolean(mContext, BIRD_VERB, true)
        set(v) {
            BirdSpec.birdVerb = v
            PrefUtils.putBoolean(mContext, BIRD_VERB, v)
        }

    var musicSwitch: Boolean
        get() = PrefUtils.getBoolean(mContext, MUSIC_SWITCH, true)
        set(v) {
            BirdSpec.musicSwitch = v
            PrefUtils.putBoolean(mContext, MUSIC_SWITCH, v)
        }


    var musicWord: Boolean
        get() = PrefUtils.getBoolean(mContext, MUSIC_WORD, false)
        set(v) {
            BirdSpec.musicWord = v
            PrefUtils.putBoolean(mContext, MUSIC_WORD, v)
        }

    /**
     * Falls back to a fixed literal when no user name has been saved.
     */
    var headPhoneUser: String
        get() = PrefUtils.getString(mContext, POINTER_HEAD_PHONE_USER, "库克")
        set(v) {
            BirdSpec.headPhoneUser = v
            PrefUtils.putString(mContext, POINTER_HEAD_PHONE_USER, v)
        }


    /**
     * BirdApplication.attachBaseContext calls this, before onCreate runs.
     */
    fun initContext(context: Context) {
        mContext = context
    }
}
