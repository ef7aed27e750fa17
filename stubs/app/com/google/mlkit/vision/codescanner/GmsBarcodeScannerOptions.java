// Stand-in for Google Play services' code scanner options: the stand-in scanner reads every format.
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    public static final class Builder {
        public Builder enableAutoZoom() { return this; }
        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(); }
    }
}
