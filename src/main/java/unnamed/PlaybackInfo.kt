package unnamed

/**
 * Starts stopped, with an empty package name and position 0.
 */
class PlaybackInfo {
    var state = PlayState.Stop
    var packageName = ""
    var position: Long = 0
}
