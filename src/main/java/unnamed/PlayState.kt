/*
 * The three states onto which postState maps a player's playback state.
 */
package unnamed

/**
 * Playback states; a new PlaybackInfo starts at Stop.
 */
enum class PlayState {
    Pause, Play, Stop
}
