/*
 * Immutable request for a logo of the given width and height, identified by the emp string.
 */
package com.garnotec.wireleanelib.app.poi;

public class LogoRequest extends POIServiceRequest {
    public final int width, height;
    public final String emp;

    public LogoRequest(int width, int height, String emp) {
        super();

        this.width = width;
        this.height = height;
        this.emp = emp;
    }
}
