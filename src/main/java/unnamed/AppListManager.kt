/*
 * Keeps a shared, name-sorted list of launchable installed apps, plus a set of package names
 * blocked for music that is stored in BirdConfig as one comma-joined string. loadApps captures the
 * PackageManager and answers false at once if a load is in progress; otherwise it runs
 * loadInstalledApps on AsyncTask's thread pool. loadInstalledApps builds a fresh list, swaps it
 * into installedApps, and in every case reports the outcome through AsyncExecutor. packageManager
 * must be set by loadApps or launchApp before loadInstalledApps reads it.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.widget.Toast
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.model.AppInfo
import kotlin.jvm.internal.Ref.BooleanRef

object AppListManager {

    @Volatile
    @JvmField
    var installedApps: MutableList<AppInfo> = mutableListOf()
    @JvmField
    var musicBlackSet: MutableSet<String> = mutableSetOf()
    /**
     * Assigned on each loadApps or launchApp call. Reading it before either call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var packageManager: PackageManager

    /**
     * Busy flag. It is set in loadApps before the pool task is queued, and cleared in
     * loadInstalledApps' finally block.
     */
    @Volatile
    @JvmField
    var isLoading = false

    fun loadInstalledApps(haveException:BooleanRef, callback: ((Boolean) -> Unit)?) {
        try {
            isLoading = true
            val packages=packageManager.getInstalledPackages(0 /* no flags */)
            // If no packages come back, the previous installedApps stays in place and the callback
            // still receives true.
            if(packages.isNotEmpty()){
                val installedList = mutableListOf<AppInfo>()
                packages.forEach {
                    val appInfo=AppInfo()
                    appInfo.name = it.applicationInfo?.loadLabel(packageManager)?.toString() ?: it.packageName
                    appInfo.packageName = it.packageName
                    // Only packages with a launcher intent are kept. An icon that throws while
                    // loading drops just that app, and the loop goes on.
                    if(packageManager.getLaunchIntentForPackage(appInfo.packageName)!=null){
                        try{
                            appInfo.appDrawable = it.applicationInfo?.loadIcon(packageManager)
                            installedList.add(appInfo)
                        }catch ( e : Exception){
                            e.printStackTrace()
                        }
                    }
                }
                if(installedList.size>1){
                    installedList.sortWith { a, b -> compareValues(a.name, b.name) }
                }
                // The shared list is replaced only after the new one is fully built, and a reader
                // keeps the list it already holds.
                installedApps = installedList
            }
        } catch (e: Exception) {
            e.printStackTrace()
            haveException.element=true
        } finally {
            // Runs after both success and failure. The callback gets true unless an exception set
            // haveException.
            AsyncExecutor.execute { notifyLoadResult(callback, haveException) }
            System.gc()
            isLoading = false
        }

    }

    fun loadMusicBlackList() {
        // Rebuilds the set from the comma-separated entries saved in BirdConfig, discarding
        // whatever it held.
        val blackList = BirdConfig.musicBlackList.split(",")
        musicBlackSet.clear()
        if (blackList.isNotEmpty()) musicBlackSet.addAll(blackList)
    }

    fun launchApp(packageName :String, context: Context) {
        packageManager = context.packageManager
        try {
            // An unknown package makes getPackageInfo throw, which is only logged. The toast
            // appears only for an existing package that has no launch intent.
            val packageInfo= packageManager.getPackageInfo(packageName,0)
            var installedPackageName=""
            packageInfo?.packageName?.let {
                installedPackageName=it
            }
            val resolveIntent = packageManager.getLaunchIntentForPackage(installedPackageName)
            if(resolveIntent!=null){
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                resolveIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(resolveIntent)
            }else{
                Toast.makeText(context,"应用不存在",Toast.LENGTH_SHORT).show()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun loadApps(context: Context, callback: ((Boolean) -> Unit)?){
        packageManager = context.packageManager
        val haveException=BooleanRef()
        if (isLoading) {
            AsyncExecutor.execute { notifyLoadBusy(callback) }
            return
        }
        isLoading = true
        AsyncTask.THREAD_POOL_EXECUTOR.execute { loadInstalledApps(haveException,callback) }
    }

    fun setMusicBlocked(pkg: String, blocked: Boolean) {
        if (blocked) musicBlackSet.add(pkg) else musicBlackSet.remove(pkg)
        // Writes the whole set back as a comma-joined string, which loadMusicBlackList later
        // splits again.
        BirdConfig.musicBlackList = musicBlackSet.joinToString(",")
    }

    private fun notifyLoadBusy(callback: ((Boolean) -> Unit)?) {
        callback?.invoke(false)
    }

    private fun notifyLoadResult( callback: ((Boolean) -> Unit)?, haveException:BooleanRef) {
        callback?.invoke(!haveException.element)
    }

    fun getInstalledApps(): List<AppInfo> = installedApps

    fun getMusicBlackSet(): Set<String> = musicBlackSet

}
