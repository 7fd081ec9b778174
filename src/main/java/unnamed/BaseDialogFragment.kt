package unnamed

import android.view.View
import androidx.fragment.app.FragmentManager

open class BaseDialogFragment : FragmentBase() {
    val viewCache: MutableMap<Int,View?> = mutableMapOf()
    open fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        val prev = manager.findFragmentByTag(tag)
        // Adds only when no fragment holds this tag, so repeated show calls do not stack dialogs.
        if (prev == null) {
            ft.add(this, tag)
            ft.h()
        }
    }

    open fun clearViewCache() {
        viewCache.clear()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
