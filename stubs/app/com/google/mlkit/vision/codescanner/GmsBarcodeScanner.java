// Stand-in for Google Play services' code scanner. It plays camera and scanner: the picture is the
// image file that the system property "codescanner.picture" names, and ZXing decodes it. No picture
// set means the user cancelled; an unreadable picture or one without a code is a failure.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class GmsBarcodeScanner {
    // The scanner's format constants, in the order of ZXing's BarcodeFormat (-1: none).
    private static final int[] FORMATS = {4096, 8, 2, 4, 1, 16, 64, 32, 128, -1, 2048, 256, -1, -1, 512, 1024, -1};

    public Task<Barcode> startScan() {
        String picture = System.getProperty("codescanner.picture");
        if (picture == null) return Task.cancelled();
        try {
            BufferedImage image = ImageIO.read(new File(picture));
            if (image == null) throw new Exception("Unreadable picture");
            int width = image.getWidth(), height = image.getHeight();
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, image.getRGB(0, 0, width, height, null, 0, width));
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return Task.of(new Barcode(result.getText(), FORMATS[result.getBarcodeFormat().ordinal()]));
        } catch (com.google.zxing.NotFoundException e) {
            return Task.failed(new Exception("No code found"));
        } catch (Exception e) {
            return Task.failed(e);
        }
    }
}
