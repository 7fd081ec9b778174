/*
 * Collects the app's start-up work behind a single call to start.
 */
package unnamed

object AppInitializer {
    /**
     * Start-up work: loads the saved music blacklist, so the first change keeps the saved entries.
     */
    fun start() {
        AppListManager.loadMusicBlackList()
    }
}
