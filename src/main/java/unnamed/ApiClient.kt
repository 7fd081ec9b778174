/*
 * A process-wide holder for the channel string, empty until assigned.
 */
package unnamed

object ApiClient {
    /**
     * The BIRD_CHANNEL meta-data value, set by BirdApplication.
     */
    var channel: String = ""
}
