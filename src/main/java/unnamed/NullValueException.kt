/*
 * Open NullPointerException subclass that adds no members or message.
 */
package unnamed

open class NullValueException : NullPointerException()
