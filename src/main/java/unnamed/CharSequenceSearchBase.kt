/*
 * Open internal subclass of StringFunctionsBase that adds no members of its own.
 */
package unnamed

internal open class CharSequenceSearchBase : StringFunctionsBase() {

}
