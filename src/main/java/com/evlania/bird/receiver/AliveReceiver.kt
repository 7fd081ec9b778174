package com.evlania.bird.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evlania.bird.service.BirdFloatService
import unnamed.AccessibilityUtils
import unnamed.OverlayWindowManager

class AliveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (AccessibilityUtils.isAccessibilityServiceEnabled(context)) {
            // Runs only while the accessibility service is enabled; the system window manager is bound
            // before BirdFloatService is started.
            OverlayWindowManager.instance.bindSystemWindowManager(context)
            BirdFloatService.start(context)
        }
    }
}
