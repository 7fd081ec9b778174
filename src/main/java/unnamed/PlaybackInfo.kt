package unnamed

/**
 * Starts stopped, with an empty title and position 0.
 */
class PlaybackInfo {
    var state = PlaybackState2.Stop
    var title = ""
    var position: Long = 0
}
