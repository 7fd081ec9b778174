/*
 * Puts two window managers behind the WindowManager interface, and one shared instance adds,
 * updates and removes overlay views through them. bindSystemWindowManager must run first, because
 * it stores appContext and the system manager that most calls use. initWindowManager with a
 * context installs a second manager for accessibility overlays, then clears existing overlays and
 * posts ACTION_INIT_ACC. All state lives in the companion. overlayViews records each view this
 * class added, and removals and updates ignore any view it does not hold. Platform errors are
 * caught and printed, not thrown.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams

@SuppressLint("StaticFieldLeak")
// android-all also has the @hide abstract members requestAppKeyboardShortcuts and
// getCurrentImeTouchRegion, which the SDK's android.jar hides; this class leaves them out.
@Suppress("ABSTRACT_MEMBER_NOT_IMPLEMENTED")
class OverlayWindowManager : WindowManager {

    companion object {
        /**
         * Set only through setContext, and reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
            private set

        val instance = OverlayWindowManager()

        const val ACTION_INIT_ACC = "ACTION_INIT_ACC"

        private var systemWindowManager: WindowManager? = null

        private var overlayWindowManager: WindowManager? = null

        /**
         * Gates removeView, removeViewImmediate and updateViewLayout through its contains checks.
         */
        private val overlayViews = mutableListOf<View?>()
    }

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        // A view already tracked is skipped, so it is not handed to a manager twice.
        if (overlayViews.contains(view)) return

        try {
            // Without a view or overlay permission, nothing is added or tracked. A missing context
            // throws inside the try and is printed.
            if (view != null && OverlayPermission.isGranted(getContext())) {
                val layoutParams = params as? LayoutParams
                // Only accessibility-overlay params go to the accessibility manager. Anything
                // else, including params that are not WindowManager.LayoutParams, goes to the
                // system manager.
                if (layoutParams != null && layoutParams.type == LayoutParams.TYPE_ACCESSIBILITY_OVERLAY && hasOverlayManager()) {
                    overlayWindowManager?.addView(view, params)
                } else systemWindowManager?.addView(view, params)
                // Recorded after the add returns, so an add that throws leaves the view untracked.
                overlayViews.add(view)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With the defaults, the result is not touchable, not focusable, not touch-modal and has
     * ALT_FOCUSABLE_IM. Its type is APPLICATION_OVERLAY from Android 8 on and TYPE_PHONE before
     * that.
     */
    @SuppressLint("WrongConstant")
    fun createOverlayParams(
        touchable: Boolean = false,
        notTouchModal: Boolean = true,
        layoutNoLimits: Boolean = false,
        alphaHalf: Boolean = false,
        useOverlayType: Boolean = false
    ): LayoutParams {
        val layoutParams = LayoutParams()
        // Above R means Android 12 or later, and only there do useOverlayType and alphaHalf take
        // effect.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Falls back to TYPE_APPLICATION_OVERLAY when no accessibility window manager is
            // bound, even if useOverlayType is set.
            layoutParams.type = if (useOverlayType && hasOverlayManager()) {
                LayoutParams.TYPE_ACCESSIBILITY_OVERLAY      // Android 12+ 优先无障碍层
            } else {
                LayoutParams.TYPE_APPLICATION_OVERLAY
            }
            if (alphaHalf) {
                layoutParams.alpha = 0.79f
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.x+
            layoutParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            layoutParams.type = LayoutParams.TYPE_PHONE  // 系统浮窗
        }
        layoutParams.format = PixelFormat.RGBA_8888
        // Assigns rather than ors the flags. Dropping FLAG_NOT_TOUCHABLE lets the window get
        // touches while it still takes no key focus.
        if (touchable) {
            layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE or
                    LayoutParams.FLAG_NOT_TOUCH_MODAL
        } else {
            layoutParams.flags = LayoutParams.FLAG_NOT_TOUCHABLE or
                    LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    LayoutParams.FLAG_NOT_FOCUSABLE
        }
        if (notTouchModal) {
            layoutParams.flags = layoutParams.flags or
                    LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    LayoutParams.FLAG_ALT_FOCUSABLE_IM
        }
        if (layoutNoLimits) {
            layoutParams.flags = layoutParams.flags or
                    LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    LayoutParams.FLAG_LAYOUT_INSET_DECOR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        return layoutParams
    }

    /**
     * A null context clears the accessibility manager and hands overlays back to the system window
     * manager.
     */
    fun initWindowManager(context: Context?) {
        overlayWindowManager = context?.let { it.getSystemService(Context.WINDOW_SERVICE) as WindowManager }
        if (overlayWindowManager != null) {
            // This must run before systemWindowManager is nulled, because removal goes through it.
            // Then ACTION_INIT_ACC is posted on EventBus.
            removeAllOverlays()
            systemWindowManager = null
            EventBus.sendBroadcast(ACTION_INIT_ACC)
        } else {
            // Rebinds the system manager with the stored appContext, which must already be set.
            bindSystemWindowManager(getContext())
        }
    }

    fun bindSystemWindowManager(context: Context) {
        setContext(context)
        systemWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    fun removeAllOverlays() {
        // A failed removal is printed and the loop goes on. The list is cleared either way.
        for (view in overlayViews) {
            try {
                systemWindowManager?.removeView(view)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        overlayViews.clear()
    }

    override fun removeView(view: View?) {
        if (!overlayViews.contains(view)) return

        try {
            // Both managers are asked because the list does not record which one added the view.
            // If the first call throws, the second is skipped and the view stays tracked.
            view?.let { systemWindowManager?.removeView(it) }
            view?.let { overlayWindowManager?.removeView(it) }
            overlayViews.remove(view)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun removeViewImmediate(view: View?) {
        if (!overlayViews.contains(view)) return
        try {
            // Untracked before removal, so the view leaves the list even if removal throws.
            overlayViews.remove(view)
            view?.let { systemWindowManager?.removeViewImmediate(view) }
            view?.let { overlayWindowManager?.removeViewImmediate(view) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) {
        if (!overlayViews.contains(view)) return
        // Each manager gets its own try, so a failure in one still lets the other update.
        try {
            view?.let { systemWindowManager?.updateViewLayout(it, params) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            view?.let { overlayWindowManager?.updateViewLayout(it, params) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hasOverlayManager() = overlayWindowManager != null

    fun getContext(): Context = appContext

    /**
     * Throws NullPointerException while no system manager is bound, for example after
     * initWindowManager with a context.
     */
    override fun getDefaultDisplay(): Display = systemWindowManager!!.defaultDisplay

    fun setContext(context: Context) {
        appContext = context
    }
}
