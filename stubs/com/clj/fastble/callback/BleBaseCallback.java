// Stand-in for FastBle's com.clj.fastble.callback.BleBaseCallback (FastBle is not served): the common type of the
// write and read callbacks, so a queue can hold either.
package com.clj.fastble.callback;

public abstract class BleBaseCallback {
}
