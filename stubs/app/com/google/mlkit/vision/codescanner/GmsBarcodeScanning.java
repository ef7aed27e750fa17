// Stand-in for Google Play services' code scanner, which runs inside Play services on a phone.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() { }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) { return new GmsBarcodeScanner(); }
}
