/*
 * An IOException that also carries an integer code, which ChargingActivator fills with Error
 * ordinals; every constructor chains to the one setting message, code and cause.
 */
package com.garnotec.wireleanelib.core;

import java.io.IOException;

public final class WirelaneRequestError extends IOException {
    private final int code;

    public WirelaneRequestError(String message, int code, Throwable cause)
    {
        super(message, cause);
        this.code = code;
    }

    public WirelaneRequestError(int code, Exception cause)
    {
        this("Request failed", code, cause);
    }

    public WirelaneRequestError(String message, int code)
    {
        this(message, code, null);
    }

    public WirelaneRequestError(int code)
    {
        this(code, null);
    }

    public int getCode()
    {
        return code;
    }

    @Override
    public String toString()
    {
        // Prefixes the code; for example, code 4 gives "Code(4)", then a newline and IOException's
        // usual text.
        return "Code(" + Integer.toString(code) + ")\n" + super.toString();
    }
}
