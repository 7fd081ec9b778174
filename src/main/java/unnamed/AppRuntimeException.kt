/*
 * Unchecked exception that optionally carries a message, thrown like any RuntimeException.
 */
package unnamed

class AppRuntimeException : RuntimeException {
    constructor() : super()

    constructor(message: String?) : super(message)
}
