package unnamed

/**
 * Base of CharSequenceSearchBase; the string functions themselves are the top-level ones in
 * CharSequenceSearchKt.kt.
 */
internal open class StringFunctionsBase
