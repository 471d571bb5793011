/*
 * Wraps an ad network error code in an RsError and keeps the code readable through getCode.
 */
package yo.app.view.ads;

import rs.lib.mp.RsError;

/**
 * A load task's error that keeps the ad network's error code.
 */
public class AdLoadError extends RsError {
    /** The code reported for a load that timed out, which has no ad network code. */
    public static final int CODE_TIMEOUT = -2;

    private final int code;

    public AdLoadError(int code) {
        // The code is part of the message as well as the field.
        super("adLoadError", "Ad load failed, code=" + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
