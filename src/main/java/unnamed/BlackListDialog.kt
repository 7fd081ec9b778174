/*
 * Shows the given apps in a RecyclerView inside an AlertDialog, with AppListAdapter drawing each
 * row.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlania.bird.model.AppInfo

/**
 * The title over the installed apps, each checked when it is in the music blacklist.
 */
class BlackListDialog : BaseDialogFragment() {
    /**
     * appList and title are read only when the dialog is created, so both must be set before it is
     * shown.
     */
    var appList: List<AppInfo> = emptyList()
    var title = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val recyclerView = RecyclerView(requireActivity())
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        // The adapter gets the list together with the activity as its Context.
        recyclerView.adapter = AppListAdapter(appList, requireActivity())
        return AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setView(recyclerView)
            .create()
    }
}
