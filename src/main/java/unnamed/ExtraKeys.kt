/*
 * String keys and small integer codes used across the app, declared as top-level values and
 * exposed again through the ExtraKeys object. The string keys are set equal to their own names, so
 * each key's text matches its identifier. The integer codes number options from 1, such as
 * MOD_TYPE_1 to MOD_TYPE_3.
 */
package unnamed

val INIT_BLE_1 = "INIT_BLE_1"
val INIT_BLE_2 = "INIT_BLE_2"
val INIT_HELP_AUTO = "INIT_HELP_AUTO"
//语音提问
val INIT_HELP_QUES = "INIT_HELP_QUES"
//相遇模式
val INIT_HELP_MEET="INIT_HELP_MEET"

//选择语言
val INIT_SEL_LANGUES = "INIT_SEL_LANGUES"
val SEL_LANGUAGE_1 = 1
val SEL_LANGUAGE_2 = 2

//模式type
val INTENT_MOD_TYPE = "INTENT_MOD_TYPE"
val MOD_TYPE_1 = 1
val MOD_TYPE_2 = 2
val MOD_TYPE_3 = 3

//选择的语言
val INTENT_LAGUES_1 = "INTENT_LAGUES_1"
val INTENT_LAGUES_2 = "INTENT_LAGUES_2"
val BLE_LEFT = "BLE_LEFT"
val BLE_RIGHT = "BLE_RIGHT"
val INTENT_QUES_LEFT = "INTENT_QUES_LEFT"

//跳转历史
val INTENT_HIS = "INTENT_HIS"


//相遇模式ActivityType
val MEET_TYPE_1 = 1
val MEET_TYPE_2 = 2

val MAX_COUNT=5
val INIT_LANGUES_1_MEET = "INIT_LANGUES_1_MEET"
val INIT_LANGUES_2_MEET = "INIT_LANGUES_2_MEET"

val INIT_LANGUES_1 = "INIT_LANGUES_1"
val INIT_LANGUES_2 = "INIT_LANGUES_2"

val INIT_SEX_1 = "INIT_SEX_1"
val INIT_SEX_2 = "INIT_SEX_2"

val INIT_TYPE = "INIT_TYPE"
val INIT_LANGUES = "INIT_LANGUES"


/**
 * FLAG_NONE and FLAG_ZERO are both 0, so a stored value cannot tell them apart.
 */
val FLAG_NONE=0
val FLAG_ONE=1
val FLAG_TWO=2
val FLAG_ZERO=0


private const val DEFAULT_MODE=1

/**
 * The names callers read as ExtraKeys.x; each one is the top-level value above.
 */
object ExtraKeys {
    val intentModType = INTENT_MOD_TYPE
    val modType1 = MOD_TYPE_1
    val modType2 = MOD_TYPE_2
    val modType3 = MOD_TYPE_3
    val intentLangues1 = INTENT_LAGUES_1
    val intentLangues2 = INTENT_LAGUES_2
    val intentHis = INTENT_HIS
    /**
     * These are qualified with the package because an unqualified MEET_TYPE_1 here would resolve
     * to this object's own member rather than the top-level value.
     */
    val MEET_TYPE_1 = unnamed.MEET_TYPE_1
    val MEET_TYPE_2 = unnamed.MEET_TYPE_2
    val MAX_COUNT = unnamed.MAX_COUNT
    val initHelpAuto = INIT_HELP_AUTO
    val initHelpQues = INIT_HELP_QUES
    val initHelpMeet = INIT_HELP_MEET
    val initBle1 = INIT_BLE_1
    val initBle2 = INIT_BLE_2
    val initLangues1 = INIT_LANGUES_1
    val initLangues2 = INIT_LANGUES_2
    val initLangues1Meet = INIT_LANGUES_1_MEET
    val initLangues2Meet = INIT_LANGUES_2_MEET
    val initSex1 = INIT_SEX_1
    val initSex2 = INIT_SEX_2
    val initType = INIT_TYPE
    val flagNone = FLAG_NONE
    val flagOne = FLAG_ONE
    val flagTwo = FLAG_TWO
    val flagZero = FLAG_ZERO
    /**
     * INIT_LANGUES, INIT_SEL_LANGUES and the SEL_LANGUAGE codes are reached through functions, not
     * properties.
     */
    fun getInitLangues() = INIT_LANGUES
    fun getInitSelLangues() = INIT_SEL_LANGUES
    fun getSelLanguage1() = SEL_LANGUAGE_1
    fun getSelLanguage2() = SEL_LANGUAGE_2
}
