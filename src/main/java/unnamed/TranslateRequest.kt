/*
 * Gson-mapped translation request: query text, source and target language, app id, random salt and
 * sign.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.util.Random

class TranslateRequest {
    @SerializedName("q")
    var query: String = ""
    @SerializedName("from")
    var from: String = ""
    @SerializedName("to")
    var to: String = ""
    // app id at the translation service
    @SerializedName("appid")
    val appId: Long = 0L
    @SerializedName("salt")
    val salt: Long = Random().nextInt(Int.MAX_VALUE) % 2147483648L
    @SerializedName("sign")
    var sign: String = ""
}
