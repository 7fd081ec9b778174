/*
 * Turns the system's notification and media-session feeds into app events. A notification from
 * another app is filtered, copied into a NotifyInfo and handed to the one callback held in the
 * companion. Media takes its own path: the shared SessionWatcher picks one player's
 * MediaController and posts MusicEvent, WordLabelPair and PlaybackInfo on the default EventBus.
 * Sessions can only be read once the listener is connected, so watching starts in
 * onListenerConnected. It is redone whenever a SessionEvent arrives while this instance is
 * registered.
 */
package com.evlania.bird.service

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.evlania.bird.util.BirdSpec
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.AppListManager
import unnamed.ArtistMetadataExtractor
import unnamed.MusicEvent
import unnamed.NotifyInfo
import unnamed.PlaybackInfo
import unnamed.PlayState
import unnamed.WordLabelPair

/**
 * The source of notifications and music: other apps' notifications go to the float service's
 * callback, and the watched media session is posted on greenrobot's EventBus.
 */
class BirdNotificationService : NotificationListenerService() {
    companion object {
        /**
         * Process-wide, and it holds one receiver at a time; while it is null, filtered
         * notifications are built and then dropped.
         */
        private var notificationCallback: ((NotifyInfo) -> Unit)? = null

        /**
         * One watcher shared by every instance of the service, so a reconnect or a SessionEvent
         * reuses it along with its current controller.
         */
        val sessionManager = SessionWatcher()

        fun setNotificationCallback(callback: ((NotifyInfo) -> Unit)?) {
            notificationCallback = callback
        }
    }

    /**
     * Posted when the app list or the music blacklist changed: look at the media sessions again.
     */
    class SessionEvent

    override fun onListenerConnected() {
        super.onListenerConnected()
        // greenrobot's EventBus throws when a subscriber registers twice, and the system may
        // connect the listener again on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (BirdSpec.musicSwitch) {
            // With the music switch off, no session is watched at connect time.
            sessionManager.start(this)
        }
    }

    override fun onListenerDisconnected() {
        // Stops SessionEvent delivery to this instance; the shared session watcher is left as it
        // is.
        EventBus.getDefault().unregister(this)
        super.onListenerDisconnected()
    }

    @Subscribe
    fun onSessionEvent(event: SessionEvent) {
        if (BirdSpec.musicSwitch) {
            // The application context is enough here, because start only needs it for the system
            // service lookup and for a ComponentName in this package.
            sessionManager.start(applicationContext)
        }
    }

    /**
     * Only another app's notification that is not ongoing, while the notification bird is on.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // The app's own notifications are skipped so the bird never reacts to itself, and ongoing
        // ones are skipped as well.
        if (!BirdSpec.birdNotification || sbn.packageName == packageName || sbn.isOngoing) return
        val extras = sbn.notification.extras
        val info = NotifyInfo()
        info.packageName = sbn.packageName
        // A missing title or text becomes an empty string, so these two NotifyInfo fields never
        // hold null.
        info.title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        info.content = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        // The lookup throws NameNotFoundException for a package that is gone; the icon is then
        // null and the notification is still delivered.
        info.appDrawable = try {
            packageManager.getApplicationIcon(sbn.packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // contentIntent is null for notifications without a tap action, and it is passed on as it
        // is.
        info.intent = sbn.notification.contentIntent
        notificationCallback?.invoke(info)
    }

    /**
     * Follows the active session of the first player not in the music blacklist. Each start
     * replaces the previous watch.
     */
    class SessionWatcher {
        private var controller: MediaController? = null
        private val extractor = ArtistMetadataExtractor()

        /**
         * One callback object serves every controller, which lets follow unregister it from the
         * old controller before registering it on the new one.
         */
        private val callback = object : MediaController.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadata?) {
                metadata?.let { postMetadata(it) }
            }

            override fun onPlaybackStateChanged(state: PlaybackState?) {
                state?.let { postState(it) }
            }

            // controller still refers to the destroyed session at this point, so the posted
            // package is that player's.
            override fun onSessionDestroyed() {
                // A new PlaybackInfo is Stop, which hides the music bird.
                EventBus.getDefault().post(PlaybackInfo().apply { packageName = playerPackage() })
            }
        }

        /**
         * Without notification access the system refuses the sessions, and nothing is watched.
         */
        fun start(context: Context) {
            // The service is looked up on each start, so any Context of this package works.
            val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            // getActiveSessions needs the enabled listener's component, so this names the service
            // even when start is called from outside it.
            val component = ComponentName(context, BirdNotificationService::class.java)
            try {
                follow(manager.getActiveSessions(component))
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }

        private fun follow(controllers: List<MediaController>?) {
            // The old controller is unregistered first, so a replaced player stops posting; if the
            // same player is found again, the callback is simply registered anew.
            controller?.unregisterCallback(callback)
            // Takes the first controller in the returned list whose package is not blacklisted; a
            // null or empty list, or one holding only blacklisted players, leaves controller null
            // and nothing is posted.
            controller = controllers?.firstOrNull { !AppListManager.musicBlackSet.contains(it.packageName) }
            controller?.let {
                // Callbacks run on the main looper, so the events they trigger are posted from the
                // main thread.
                it.registerCallback(callback, Handler(Looper.getMainLooper()))
                // The current metadata and state go out at once, so subscribers need not wait for
                // the player's next change.
                it.metadata?.let { metadata -> postMetadata(metadata) }
                it.playbackState?.let { state -> postState(state) }
            }
        }

        /**
         * Empty when no controller is followed, for example before the first successful start.
         */
        private fun playerPackage(): String = controller?.packageName ?: ""

        /**
         * In lyric mode the player puts the lyric line in the title, which goes out as the word.
         */
        private fun postMetadata(metadata: MediaMetadata) {
            // Covers fall back from album art to general art, and the URI does the same; a missing
            // duration reads as 0 through MediaMetadata.getLong.
            EventBus.getDefault().post(
                MusicEvent(
                    extractor.extractTitle(metadata),
                    extractor.extractArtist(metadata),
                    metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                        ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_ART),
                    metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
                        ?: metadata.getString(MediaMetadata.METADATA_KEY_ART_URI),
                    metadata.getLong(MediaMetadata.METADATA_KEY_DURATION),
                    playerPackage()
                )
            )
            if (BirdSpec.musicWord) {
                // The word is the raw title, not the extractor's title, and a null title posts no
                // word.
                metadata.getString(MediaMetadata.METADATA_KEY_TITLE)?.let {
                    EventBus.getDefault().post(WordLabelPair(it, playerPackage()))
                }
            }
        }

        /**
         * The player's package goes out with the state, for a tap on the music bird to open.
         */
        private fun postState(state: PlaybackState) {
            val info = PlaybackInfo()
            // Only playing, paused and the three ending states map to a PlayState; any other
            // state, such as buffering, returns without posting, so subscribers see no change.
            info.state = when (state.state) {
                PlaybackState.STATE_PLAYING -> PlayState.Play
                PlaybackState.STATE_PAUSED -> PlayState.Pause
                PlaybackState.STATE_STOPPED, PlaybackState.STATE_NONE, PlaybackState.STATE_ERROR -> PlayState.Stop
                else -> return
            }
            info.packageName = playerPackage()
            info.position = state.position
            EventBus.getDefault().post(info)
        }
    }
}
