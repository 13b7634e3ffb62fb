// Stand-in for the app's renamed copy of Universal Image Loader, which is not served: mirrors its FailReason.
package com.tcl.common.imageloader.core.assist;

/** Why an image failed to load, copied from the underlying loader's reason. */
public class FailReason {

    public enum FailType {
        IO_ERROR, DECODING_ERROR, NETWORK_DENIED, OUT_OF_MEMORY, UNKNOWN
    }

    private final FailType type;
    private final Throwable cause;

    public FailReason(FailType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public FailType getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }
}
