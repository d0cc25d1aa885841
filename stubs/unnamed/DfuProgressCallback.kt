package unnamed

// Stands in for DfuProgressListener of the Nordic DFU library (served, but it needs AndroidX, which
// is not served here). The DFU service reports each step of an upload through it; see DfuHelper.
interface DfuProgressCallback {
    fun onDeviceConnecting(deviceAddress: String?)

    fun onDeviceConnected(deviceAddress: String?)

    fun onDfuProcessStarting(deviceAddress: String?)

    fun onDfuProcessStarted(deviceAddress: String?)

    fun onDeviceDisconnected(deviceAddress: String?)

    fun onDfuCompleted(deviceAddress: String?)

    fun onDfuAborted(deviceAddress: String?)

    fun onProgressChanged(deviceAddress: String?, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int)

    fun onError(deviceAddress: String?, error: Int, errorType: Int, message: String?)
}
