/*
 * Event object that carries only which Bluetooth operation kind occurred.
 */
package unnamed

 class TypedEvent(val type: BleOperationKind)
