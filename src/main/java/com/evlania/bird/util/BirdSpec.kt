/*
 * Keeps a process-wide copy of pointer layout, headphone, music, notification and screen-radius
 * settings as mutable fields on a singleton. Until initConfig runs, readers see the defaults of
 * zero, empty text, true or false, and a later change in BirdConfig shows up here only after
 * initConfig is called again.
 */
package com.evlania.bird.util

import androidx.annotation.Keep

import com.evlania.bird.app.BirdConfig

/**
 * 全局缓存的配置数据，由 initConfig 从 BirdConfig 读取
 */
@Keep
object BirdSpec {
    var pointerSize = 0
    var pointerTopMargin = 0
    var pointerPosition = 0
    var pointerEdgeMargin = 0
    var pointerSizeWidth = 0

    var headPhoneUser = ""
    var musicSwitch = true
    var musicWord = true
    var birdVerb = true
    var birdNotification = false
    var screenRadius = 0

    /**
     * Copies each of the eleven fields from BirdConfig, overwriting any value assigned here
     * directly.
     */
    fun initConfig() {
        BirdConfig.apply {
            BirdSpec.pointerSize = this.pointerSize
            BirdSpec.pointerTopMargin = this.pointerTopMargin
            BirdSpec.headPhoneUser = this.headPhoneUser
            BirdSpec.pointerEdgeMargin = this.pointerEdgeMargin
            BirdSpec.pointerSizeWidth = this.pointerSizeWidth
            BirdSpec.pointerPosition = this.pointerPosition
            BirdSpec.birdVerb = this.birdVerb
            BirdSpec.birdNotification = this.birdNotification
            BirdSpec.screenRadius = this.screenRadius
            BirdSpec.musicSwitch = this.musicSwitch
            BirdSpec.musicWord = this.musicWord
        }
    }
}
