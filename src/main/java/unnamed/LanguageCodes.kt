/*
 * Lists the language code strings that LanguageRegistry gives each language item. Most are bare
 * codes; four carry a region suffix.
 */
package unnamed

object LanguageCodes {
    val cnCode: String = "cn"
    val yueCode: String = "yue"
    val jpCode: String = "jp"
    val enCode: String = "en"
    val deCode: String = "de"
    val frCode: String = "fr"
    val ruCode: String = "ru"
    val arCode: String = "ar"
    val itCode: String = "it"
    val ptCode: String = "pt"
    val esCode: String = "es"
    val koCode: String = "ko"
    val nlCode: String = "nl-NL"
    val plCode: String = "pl-PL"
    val svCode: String = "sv-SE"
    val fiCode: String = "fi-FI"
    val hiCode: String = "hi"
}
