/*
 * Holds Bluetooth UUID strings in the 128-bit base form, readable as members of BleUuids. The
 * public values have private setters, so only code inside BleUuids can reassign them.
 */
package unnamed

class BleUuids {
    companion object accessor {
        /**
         * These three are private, so no code outside BleUuids can read them.
         */
        private val uuidAc60 = "0000ac60-0000-1000-8000-00805f9b34fb"
        private val uuidAc61 = "0000ac61-0000-1000-8000-00805f9b34fb"
        private val uuidAc62 = "0000ac62-0000-1000-8000-00805f9b34fb"

        var uuidAc50 = "0000ac50-0000-1000-8000-00805f9b34fb"
            private set
        /**
         * This is an eight-character string, not a full UUID like its neighbours.
         */
        var shortCode = "08000406"
            private set
        var uuidAc51 = "0000ac51-0000-1000-8000-00805f9b34fb"
            private set
        var uuidAc52 = "0000ac52-0000-1000-8000-00805f9b34fb"
            private set
        var uuidAc53 = "0000ac53-0000-1000-8000-00805f9b34fb"
            private set
        var uuidAc54 = "0000ac54-0000-1000-8000-00805f9b34fb"
            private set
        var uuidAc55 = "0000ac55-0000-1000-8000-00805f9b34fb"
            private set
        var uuidAc56 = "0000ac56-0000-1000-8000-00805f9b34fb"
            private set
        var uuidAc57 = "0000ac57-0000-1000-8000-00805f9b34fb"
            private set
        var uuidAc58 = "0000ac58-0000-1000-8000-00805f9b34fb"
            private set
    }
}
