// Stand-in for the code scanner's result: the code's text and its format constant.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String rawValue;
    private final int format;

    public Barcode(String rawValue, int format) { this.rawValue = rawValue; this.format = format; }

    public String getRawValue() { return rawValue; }
    public int getFormat() { return format; }
}
