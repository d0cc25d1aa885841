/*
 * Receives a client's outcomes: final text with its duration and config, errors keyed by index,
 * and network loss.
 */
package unnamed

import java.io.IOException

interface TranslateCallback {
    @Throws(IOException::class)
    fun onResult(index: Long, recognizedText: String, duration: Float, equipBean: BleConnectConfig)

    fun onError(index: Long, error: String)

    fun onDisconnect(error: String)
}
