/*
 * Serializable Lazy whose value is fixed at construction.
 */
package unnamed

import java.io.Serializable

class InitializedValue<out T>(override val value: T) : Serializable, Lazy<T> {
    override fun toString(): String = value.toString()

}
