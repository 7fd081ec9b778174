package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import com.evlania.bird.model.AppInfo
import com.evlania.bird.service.BirdNotificationService
import com.evlania.bird.view.BlackAppView

class AppListAdapter(private val appList: List<AppInfo>, private val context: Context) :
    RecyclerView.Adapter<AppListAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * Each holder gets a new BlackAppView built in code; parent isn't used.
         */
        return ViewHolder(BlackAppView(context))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val blackAppView = holder.itemView as BlackAppView
        blackAppView.setData(appList[position])
        // The listener is replaced on every bind so a recycled view acts on the app it now shows.
        // A toggle saves the blacklist state, then posts a SessionEvent on the default
        // dispatcher.
        blackAppView.onCheckedListener = { checked, info ->
            AppListManager.setMusicBlocked(info.packageName, checked)
            EventBus.getDefault().post(BirdNotificationService.SessionEvent())
        }
    }

    override fun getItemCount(): Int {
        return appList.size
    }
}
