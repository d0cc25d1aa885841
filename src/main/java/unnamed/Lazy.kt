package unnamed

import kotlin.reflect.KProperty

/**
 * Represents a value with lazy initialization.
 *
 * To create an instance of [Lazy] use the [lazy] function.
 */
interface Lazy<out T> {
    /**
     * Gets the lazily initialized value of the current Lazy instance.
     * Once the value was initialized it must not change during the rest of lifetime of this Lazy instance.
     */
    val value: T
}

/**
 * Lets a [Lazy] serve as a property delegate (`val x by lazy { ... }`).
 */
operator fun <T> Lazy<T>.getValue(thisRef: Any?, property: KProperty<*>): T = value
