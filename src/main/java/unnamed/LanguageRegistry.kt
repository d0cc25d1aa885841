/*
 * Keeps one shared LanguageItem per language in the companion object, with text looked up through
 * a stored Android Context. initLanguages must run first: it stores the context and creates all
 * sixteen items. After that, refreshDescriptions re-reads only the description strings into the
 * existing items, and languageList returns the items in a fixed order. The fields live in the
 * companion, so every caller sees the same items.
 */
package unnamed

import android.content.Context
import com.melvilor.abtrans.R

class LanguageRegistry {
    companion object LanguageManager {
        /**
         * Returns the companion itself, so LanguageRegistry.manager and LanguageRegistry refer to
         * one object.
         */
        val manager: LanguageManager get() = this
        /**
         * Each item field stays null until initLanguages assigns it.
         */
        var chinese: LanguageItem? = null 
        var cantonese: LanguageItem? = null
        var japanese: LanguageItem? = null
        var english: LanguageItem? = null
        var german: LanguageItem? = null
        var french: LanguageItem? = null
        var russian: LanguageItem? = null
        var arabic: LanguageItem? = null
        var italian: LanguageItem? = null
        var portuguese: LanguageItem? = null
        var spanish: LanguageItem? = null
        var dutch: LanguageItem? = null
        var polish: LanguageItem? = null
        var swedish: LanguageItem? = null
        var finnish: LanguageItem? = null
        var korean: LanguageItem? = null
        
        /**
         * Kept after initLanguages so that getRes can read resources later, including from
         * refreshDescriptions.
         */
        var context: Context? = null

        /**
         * The context must be assigned before any getRes call below. The last argument is each
         * item's position and matches the order languageList adds items: chinese 0, english 1,
         * cantonese 2, and so on up to finnish 15.
         */
        fun initLanguages(context: Context) {
            this.context = context
            chinese = LanguageItem(getRes(R.string.langues_cn), LanguageCodes.cnCode, getRes(R.string.langues_cn_des), 0)
            english = LanguageItem(getRes(R.string.langues_en), LanguageCodes.enCode, getRes(R.string.langues_en_des), 1)
            cantonese = LanguageItem(getRes(R.string.langues_cn2), LanguageCodes.yueCode, getRes(R.string.langues_cn2_des), 2)
            japanese = LanguageItem(getRes(R.string.langues_jp), LanguageCodes.jpCode, getRes(R.string.langues_jp_des), 3)
            korean = LanguageItem(getRes(R.string.langues_ko), LanguageCodes.koCode, getRes(R.string.langues_ko_des), 4)
            german = LanguageItem(getRes(R.string.langues_de), LanguageCodes.deCode, getRes(R.string.langues_de_des), 5)
            french = LanguageItem(getRes(R.string.langues_fr), LanguageCodes.frCode, getRes(R.string.langues_fr_des), 6)
            russian = LanguageItem(getRes(R.string.langues_ru), LanguageCodes.ruCode, getRes(R.string.langues_ru_des), 7)
            arabic = LanguageItem(getRes(R.string.langues_ar), LanguageCodes.arCode, getRes(R.string.langues_ar_des), 8)
            italian = LanguageItem(getRes(R.string.langues_it), LanguageCodes.itCode, getRes(R.string.langues_it_des), 9)
            portuguese = LanguageItem(getRes(R.string.langues_pt), LanguageCodes.ptCode, getRes(R.string.langues_pt_des), 10)
            spanish = LanguageItem(getRes(R.string.langues_es), LanguageCodes.esCode, getRes(R.string.langues_es_des), 11)
            dutch = LanguageItem(getRes(R.string.langues_nl), LanguageCodes.nlCode, getRes(R.string.langues_nl_des), 12)
            polish = LanguageItem(getRes(R.string.langues_pl), LanguageCodes.plCode, getRes(R.string.langues_pl_des), 13)
            swedish = LanguageItem(getRes(R.string.langues_sv), LanguageCodes.svCode, getRes(R.string.langues_sv_des), 14)
            finnish = LanguageItem(getRes(R.string.langues_fi), LanguageCodes.fiCode, getRes(R.string.langues_fi_des), 15)
        }

        fun refreshDescriptions() {
            // Only chinese is checked. initLanguages assigns all sixteen fields in one call, so a
            // set chinese is taken to mean the rest are set. Before initLanguages, this returns
            // without doing anything.
            if (chinese == null) return
            
            // Only descriptions are replaced, with strings read through the stored context. Each
            // item keeps the name, code and position it was given in initLanguages.
            chinese!!.setDescription(getRes(R.string.langues_cn_des))
            english!!.setDescription(getRes(R.string.langues_en_des))
            cantonese!!.setDescription(getRes(R.string.langues_cn2_des))
            japanese!!.setDescription(getRes(R.string.langues_jp_des))
            korean!!.setDescription(getRes(R.string.langues_ko_des))
            german!!.setDescription(getRes(R.string.langues_de_des))
            french!!.setDescription(getRes(R.string.langues_fr_des))
            russian!!.setDescription(getRes(R.string.langues_ru_des))
            arabic!!.setDescription(getRes(R.string.langues_ar_des))
            italian!!.setDescription(getRes(R.string.langues_it_des))
            portuguese!!.setDescription(getRes(R.string.langues_pt_des))
            spanish!!.setDescription(getRes(R.string.langues_es_des))
            dutch!!.setDescription(getRes(R.string.langues_nl_des))
            polish!!.setDescription(getRes(R.string.langues_pl_des))
            swedish!!.setDescription(getRes(R.string.langues_sv_des))
            finnish!!.setDescription(getRes(R.string.langues_fi_des))
        }

        /**
         * Builds a new list on each read. The list holds the same shared items, so adding to or
         * removing from it leaves the fields unchanged, while a change made to an item is seen
         * everywhere. The order matches each item's position number. Any field still null makes
         * the !! throw a NullPointerException, so initLanguages must have run.
         */
        val languageList: ArrayList<LanguageItem> get() {
            val list = ArrayList<LanguageItem>()
            list.add(chinese!!)
            list.add(english!!)
            list.add(cantonese!!)
            list.add(japanese!!)
            list.add(korean!!)
            list.add(german!!)
            list.add(french!!)
            list.add(russian!!)
            list.add(arabic!!)
            list.add(italian!!)
            list.add(portuguese!!)
            list.add(spanish!!)
            list.add(dutch!!)
            list.add(polish!!)
            list.add(swedish!!)
            list.add(finnish!!)
            return list
        }

        /**
         * Throws a NullPointerException through context!! if initLanguages has not yet stored a
         * context.
         */
        private fun getRes(resId: Int): String {
            return context!!.resources.getString(resId)
        }
    }
}
