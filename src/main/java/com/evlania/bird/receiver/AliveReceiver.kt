package com.evlania.bird.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evlania.bird.service.BirdFloatService
import unnamed.AccessHelper
import unnamed.OverlayWindowManager

class AliveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (AccessHelper.isEnabled(context)) {
            // Runs only while AccessHelper reports enabled; the system window manager is bound
            // before BirdFloatService is started.
            OverlayWindowManager.instance.bindSystemWindowManager(context)
            BirdFloatService.start(context)
        }
    }
}
