/*
 * Shows the view_bird_loading layout inside an AlertDialog and stops its Lottie animation when the
 * view is torn down. It keeps its own dialogViewCache and overrides clearViewCache, so the base
 * onDestroyView empties that map rather than viewCache.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.evlania.bird.R

class LoadingDialogFragment : BaseDialogFragment() {
    lateinit var contentView:View
    val dialogViewCache: MutableMap<Int,View?> = mutableMapOf()
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        contentView= LayoutInflater.from(activity).inflate(R.layout.view_bird_loading,null)
        return AlertDialog.Builder(requireActivity()).setView(contentView).create()
    }

    override fun onDestroyView() {
        // contentView is assigned only in onCreateDialog, so the dialog must have been created
        // first. The animation is cancelled before the base class tears the view down.
        contentView.findViewById<LottieAnimationView>(R.id.lottie_loading).cancelAnimation()
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        dialogViewCache.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
