/*
 * A DialogFragment base whose show adds the fragment only when no fragment with that tag is
 * already in the FragmentManager. It also empties viewCache whenever its view is destroyed.
 */
package unnamed

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class BaseDialogFragment : DialogFragment() {
    val viewCache: MutableMap<Int,View?> = mutableMapOf()
    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        val prev = manager.findFragmentByTag(tag)
        if (prev == null) {
            ft.add(this, tag)
            ft.commit()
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
