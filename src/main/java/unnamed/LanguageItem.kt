/*
 * Serializable language option that pairs a display name and description with a language code
 * string. Its locale tag, language code, country tag and icon resource stay at empty or zero
 * defaults until applyFrom recomputes them. localeTag and iconRes are derived from the item's own
 * languages. localeLanguage and localeCountry are derived from the selectedLanguage that applyFrom
 * copies in from another item.
 */
package unnamed

import com.melvilor.abtrans.R
import java.io.Serializable

/**
 * Description 选择语言数据类
 */
class LanguageItem(
    val name: String,

    val languages: String,

    @set:JvmName("assignDescription") var description: String,

    private var code: Int
) : Serializable, DisplayNameProvider{

    /**
     * A copy of languages taken at construction. Because languages is a val, the two never differ.
     */
    val languageKey: String = languages
    var selectedLanguage: String = ""


    /**
     * For example, name "English" and description "US" give "English(US)".
     */
    override fun displayName(): String = "${name}(${description})"
    val displayName: String get() = displayName()

    fun setDescription(description: String) {
        this.description = description
    }

    /**
     * Only applyFrom fills the derived fields below; until it runs, localeTag, localeLanguage and
     * localeCountry stay empty and iconRes stays 0. It copies bean.languages into selectedLanguage
     * before recomputing, because localeLanguage and localeCountry read selectedLanguage while
     * localeTag and iconRes read this item's own languages.
     */
    fun applyFrom(bean: LanguageItem) {
        this.selectedLanguage = bean.languages
        this.computeLocaleTag()
        this.computeLocaleLanguage()
        this.computeLocaleCountry()
        this.computeIconRes()
    }

    var localeTag: String = ""
        private set
    private fun computeLocaleTag() {
        // The when compares by equals and the first matching branch wins. hiCode yields the
        // literal text "null", not a Kotlin null. Any code not listed falls back to "zh-CN".
        localeTag = when (languages) {
            LanguageCodes.cnCode -> "zh-CN"
            LanguageCodes.yueCode -> "zh-HK"
            LanguageCodes.enCode -> "en-US"
            LanguageCodes.jpCode -> "ja-JP"
            LanguageCodes.frCode -> "fr-FR"
            LanguageCodes.ruCode -> "ru-RU"
            LanguageCodes.deCode -> "de-DE"
            LanguageCodes.arCode -> "ar-EG"
            LanguageCodes.itCode -> "it-IT"
            LanguageCodes.ptCode -> "pt-BR"
            LanguageCodes.esCode -> "es-ES"
            LanguageCodes.koCode -> "ko-KR"
            LanguageCodes.nlCode -> "nl-NL"
            LanguageCodes.plCode -> "pl-PL"
            LanguageCodes.svCode -> "sv-SE"
            LanguageCodes.fiCode -> "fi-FI"
            LanguageCodes.hiCode->"null"
            else -> "zh-CN"
        }
    }
    var localeLanguage: String = ""
        private set
    private fun computeLocaleLanguage() {
        // Some results are two letters and others three, such as "fra" and "spa". hiCode yields
        // the text "null", and any unlisted code yields "zh".
        localeLanguage = when (selectedLanguage) {
            LanguageCodes.cnCode -> "zh"
            LanguageCodes.yueCode -> "yue"
            LanguageCodes.enCode -> "en"
            LanguageCodes.jpCode -> "jp"
            LanguageCodes.frCode -> "fra"
            LanguageCodes.ruCode -> "ru"
            LanguageCodes.deCode -> "de"
            LanguageCodes.arCode -> "ara"
            LanguageCodes.ptCode -> "pt"
            LanguageCodes.esCode -> "spa"
            LanguageCodes.itCode -> "it"
            LanguageCodes.koCode -> "kor"
            LanguageCodes.nlCode -> "nl"
            LanguageCodes.plCode -> "pl"
            LanguageCodes.svCode -> "swe"
            LanguageCodes.fiCode -> "fin"
            LanguageCodes.hiCode->"null"
            else -> "zh"
        }
    }
    var localeCountry: String = ""
        private set
    private fun computeLocaleCountry() {
        // Unlike localeTag and localeLanguage, hiCode maps to a real tag here, "hi-IN". Any
        // unlisted code yields "zh-CN".
        localeCountry = when (selectedLanguage) {
            LanguageCodes.cnCode -> "zh-CN"
            LanguageCodes.yueCode -> "zh-HK"
            LanguageCodes.enCode -> "en-US"
            LanguageCodes.jpCode -> "ja-JP"
            LanguageCodes.frCode -> "fr-FR"
            LanguageCodes.ruCode -> "ru-RU"
            LanguageCodes.deCode -> "de-DE"
            LanguageCodes.arCode -> "ar-EG"
            LanguageCodes.itCode -> "it-IT"
            LanguageCodes.ptCode -> "pt-BR"
            LanguageCodes.esCode -> "es-ES"
            LanguageCodes.koCode -> "ko-KR"
            LanguageCodes.hiCode -> "hi-IN"
            LanguageCodes.nlCode -> "nl-NL"
            LanguageCodes.plCode -> "pl-PL"
            LanguageCodes.svCode -> "sv-SE"
            LanguageCodes.fiCode -> "fi-FI"
            else -> "zh-CN"
        }
    }
    var iconRes: Int = 0
        private set
    private fun computeIconRes() {
        // Codes not listed leave iconRes at 0, the same value it has before applyFrom runs. Both
        // cnCode and yueCode share the Chinese icon.
        iconRes = when (languages) {
            LanguageCodes.cnCode -> R.drawable.language_chinese_icon
            LanguageCodes.yueCode -> R.drawable.language_chinese_icon
            LanguageCodes.enCode -> R.drawable.language_english_icon
            LanguageCodes.jpCode -> R.drawable.language_japanese_icon
            LanguageCodes.frCode -> R.drawable.language_italian_fr_icon
            LanguageCodes.ruCode -> R.drawable.language_russian_icon
            LanguageCodes.deCode -> R.drawable.language_de_icon
            LanguageCodes.arCode -> R.drawable.language_arabic_icon
            LanguageCodes.itCode -> R.drawable.language_italian_icon
            LanguageCodes.ptCode -> R.drawable.language_portuguese_icon
            LanguageCodes.esCode -> R.drawable.language_spanish_icon
            LanguageCodes.koCode -> R.drawable.language_koreane_icon
            LanguageCodes.nlCode -> R.drawable.language_dutch_icon
            LanguageCodes.plCode -> R.drawable.language_polish_icon
            LanguageCodes.svCode -> R.drawable.language_sv_icon
            LanguageCodes.fiCode -> R.drawable.language_nl_icon
            LanguageCodes.hiCode -> R.drawable.language_hi_icon
            else -> 0
        }
    }
    /**
     * Starts at ExtraKeys.flagZero, and applyFrom does not change it.
     */
    var voiceType: Int = ExtraKeys.flagZero
}
