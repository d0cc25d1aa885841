/*
 * Computes a value once on first read with double-checked locking. A volatile sentinel marks the
 * unset state, the lock is taken only while it is unset, and the initializer is dropped after
 * success. Serialization writes an InitializedValue in its place, which forces initialization
 * first.
 */
package unnamed

import java.io.Serializable

internal class SynchronizedLazyImpl<out T>(initializer: () -> T, private val lock: Any? = null) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile private var _value: Any? = UNINITIALIZED_VALUE

    override val value: T
        get() {
            // Fast path: one volatile read, no lock; any value other than the sentinel, null
            // included, counts as initialized.
            val _v1 = _value
            if (_v1 !== UNINITIALIZED_VALUE) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock ?: this) {
                // Checks again under the lock, because another thread may have finished between
                // the first read and taking the lock.
                val _v2 = _value
                if (_v2 !== UNINITIALIZED_VALUE) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                }
                else {
                    // If the initializer throws, _value stays the sentinel and the initializer is
                    // kept, so the next read tries again.
                    val typedValue = initializer!!()
                    _value = typedValue
                    initializer = null
                    typedValue
                }
            }
        }

    fun isInitialized(): Boolean = _value !== UNINITIALIZED_VALUE

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    // Serialized as an already initialized value
    private fun writeReplace(): Any = InitializedValue(value)

}

/**
 * Compared by identity, so no null or real value can ever match it.
 */
internal object UNINITIALIZED_VALUE
