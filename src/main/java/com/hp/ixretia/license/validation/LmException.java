package com.hp.ixretia.license.validation;

import org.hp.ixretia.localization.L10n;

/**
 * License Manager error with a localized message and an error code (0 when none is given).
 */
public class LmException extends Exception {

    private final int code;

    public LmException(L10n message) {
        this(0, message);
    }

    public LmException(int code, L10n message) {
        super(message.toString());
        this.code = code;
    }

    public LmException(L10n message, Throwable cause) {
        super(message.toString(), cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
