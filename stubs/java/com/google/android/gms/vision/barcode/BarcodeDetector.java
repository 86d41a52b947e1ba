// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector of the Google Mobile Vision API
// (play-services-vision), which can't be had here. Only the members the code calls. Decoding is done by the
// real ZXing library.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;

/**
 * Finds the QR codes in NV21 frames (such as camera preview buffers). Other barcode formats are not known to
 * the stand-in.
 */
public final class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    /**
     * The QR codes in the frame, keyed by their order; none when the detector was built for other formats
     * only (0, the default, means all formats).
     */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        if (formats != 0 && (formats & Barcode.QR_CODE) == 0) {
            return barcodes;
        }
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        byte[] image = new byte[data.remaining()];
        data.get(image);
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        // The luminance plane of NV21 comes first; QR codes are read in any orientation, so the rotation
        // does not matter.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image, width, height, 0, 0, width, height, false);
        try {
            Result[] results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
            for (int i = 0; i < results.length; i++) {
                Barcode barcode = new Barcode();
                barcode.rawValue = results[i].getText();
                barcodes.append(i, barcode);
            }
        } catch (NotFoundException e) {
            // no QR code in this frame
        }
        return barcodes;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        /**
         * @param formats Barcode format constants, or-ed
         */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
