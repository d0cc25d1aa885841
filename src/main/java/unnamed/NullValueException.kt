/*
 * Open NullPointerException subclass without a message, so a null case can be thrown and caught by
 * this type.
 */
package unnamed

open class NullValueException : NullPointerException()
