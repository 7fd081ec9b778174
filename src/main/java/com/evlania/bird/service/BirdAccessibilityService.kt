/*
 * Bridges the accessibility service's lifecycle to the overlay window manager and the event bus.
 * When the service is created or destroyed, its current instance is passed to the window manager,
 * and a reload broadcast is sent on both transitions. While it is alive, it handles StatusBarEvent
 * by opening the notification shade.
 */
package com.evlania.bird.service

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.OverlayWindowManager

class BirdAccessibilityService : AccessibilityService() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        var instance: Context? = null
    }

    override fun onCreate() {
        instance = this
        OverlayWindowManager.instance.initWindowManager(instance)
        unnamed.EventBus.sendBroadcast("ACTION_RELOAD_VIEW")
        EventBus.getDefault().register(this)
        super.onCreate()
    }

    override fun onDestroy() {
        instance = null
        OverlayWindowManager.instance.initWindowManager(instance)
        unnamed.EventBus.sendBroadcast("ACTION_RELOAD_VIEW")
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {

    }

    /**
     * This goes through the static instance. If the service has been destroyed, the cast yields
     * null and the event is ignored.
     */
    @Subscribe
    fun openStatusBar(event: StatusBarEvent) {
        (instance as? BirdAccessibilityService)?.performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS)
    }

    /**
     * A payload-free marker: posting it to the default EventBus requests the notification shade.
     */
    class StatusBarEvent
}
