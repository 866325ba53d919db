// Stand-in for Google Play services' vision BarcodeDetector: decodes barcodes in camera frames.
// There is no camera here; each detector keeps the Processor the app sets, and a test hands it a
// detection with deliverDetection, as a decoded frame would.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

import java.util.ArrayList;
import java.util.List;

public class BarcodeDetector extends Detector<Barcode> {

    private static final List<BarcodeDetector> built = new ArrayList<BarcodeDetector>();

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    // Test hook: the newest detector that is not released and watches the barcode's format
    // receives the barcode as one frame's detection. Returns false when no detector took it.
    public static boolean deliverDetection(Barcode barcode) {
        List<BarcodeDetector> detectors;
        synchronized (built) {
            detectors = new ArrayList<BarcodeDetector>(built);
        }
        for (int i = detectors.size() - 1; i >= 0; i--) {
            BarcodeDetector detector = detectors.get(i);
            if (detector.isReleased()) {
                synchronized (built) {
                    built.remove(detector);
                }
                continue;
            }
            if ((detector.formats & barcode.format) == 0) {
                continue;
            }
            SparseArray<Barcode> items = new SparseArray<Barcode>();
            items.append(0, barcode);
            if (detector.deliver(items)) {
                return true;
            }
        }
        return false;
    }

    // Test hook: a QR code whose raw and display values are the given text.
    public static boolean deliverQrCode(String value) {
        return deliverDetection(new Barcode(Barcode.QR_CODE, value, value));
    }

    // Test hook: forgets the detectors built so far.
    public static void reset() {
        synchronized (built) {
            built.clear();
        }
    }

    public static class Builder {

        private int formats = 0;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        // As with the real detector, 0 (no format set) means every format.
        public BarcodeDetector build() {
            BarcodeDetector detector = new BarcodeDetector(formats == 0 ? ~0 : formats);
            synchronized (built) {
                built.add(detector);
            }
            return detector;
        }
    }
}
