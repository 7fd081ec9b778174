package unnamed

/**
 * Playback states; a new PlaybackInfo starts at Stop.
 */
enum class PlaybackState2 {
    Pause, Play, Stop
}
