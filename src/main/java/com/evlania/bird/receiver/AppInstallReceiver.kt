/*
 * Forwards package install, replace and remove broadcasts to one listener held in the companion
 * object. register stores the listener, creates the shared receiver if it is absent, and registers
 * it with a package-scheme filter. unregister detaches the receiver and clears both static
 * references. Every matching broadcast first calls onEventStart, but only installs also deliver
 * data.
 */
package com.evlania.bird.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class AppInstallReceiver: BroadcastReceiver() {
  companion object {
    private var instance: AppInstallReceiver? = null
    private var listener: PackageEventListener? = null

    /**
     * A later call replaces the listener and registers the same instance again with the given
     * context.
     */
    fun register(context: Context, listener: PackageEventListener?) {
      AppInstallReceiver.listener = listener
      val filter = IntentFilter().apply {
        addAction("android.intent.action.PACKAGE_ADDED") // 也可以直接引用 Intent.ACTION_PACKAGE_ADDED
        addAction("android.intent.action.PACKAGE_REPLACED") // 也可以直接引用 Intent.ACTION_PACKAGE_REPLACED
        addAction("android.intent.action.PACKAGE_REMOVED") // 也可以直接引用 Intent.ACTION_PACKAGE_REMOVED
        addDataScheme("package") // 监听包名变化的关键数据 scheme
      }
      if (instance == null)
        instance = AppInstallReceiver()
      context.registerReceiver(instance, filter)
    }

    fun unregister(context: Context) {
      if (instance != null) {
        context.unregisterReceiver(instance)
        instance = null
        AppInstallReceiver.listener = null
      }
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    listener?.onEventStart()
    if (Intent.ACTION_PACKAGE_ADDED == intent.action) {
      // 获取安装包的 data 字符串（形如 "package:包名"）
      val dataString = intent.dataString
      // The whole data string, scheme prefix included, is passed as packageName; a null data
      // string skips the callback.
      dataString?.let { listener?.onPackageAdded(it) }
    }
  }

  interface PackageEventListener {
    fun onEventStart()
    fun onPackageAdded(packageName: String)
  }
}
