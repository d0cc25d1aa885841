package unnamed

/**
 * Creates a new instance of the [Lazy] with synchronized initialization.
 *
 * Initialization of the value is thread-safe. Only one thread can execute the initialization delegate at a time.
 *
 * @param initializer the delegate to initialize the value.
 */
fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
