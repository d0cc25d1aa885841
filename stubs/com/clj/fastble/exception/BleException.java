// Stand-in for FastBle's com.clj.fastble.exception.BleException (FastBle is not served): the error a BLE operation
// reports, with a code and a description.
package com.clj.fastble.exception;

import java.io.Serializable;

public class BleException implements Serializable {

    /** No answer within the connect or operate timeout. */
    public static final int ERROR_CODE_TIMEOUT = 100;
    /** The GATT link reported an error. */
    public static final int ERROR_CODE_GATT = 101;
    /** Anything else: not connected, no such characteristic, nothing to write. */
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "'}";
    }
}
