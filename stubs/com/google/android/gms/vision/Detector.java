// Stand-in for Google Play services' vision Detector: finds items (here barcodes) in camera
// frames and hands them to its Processor. There is no camera here: detections come from a test
// through the subclass's hook, until the CameraSource that feeds the detector is released.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();
        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private Processor<T> processor = null;
    private boolean released = false;

    public void setProcessor(Processor<T> processor) {
        synchronized (this) {
            this.processor = processor;
        }
    }

    // Detection runs in Java here and needs no download, so the detector is always ready.
    public boolean isOperational() {
        return true;
    }

    protected synchronized boolean isReleased() {
        return released;
    }

    // Hands one frame's detections to the processor. Returns false if there is none to take them.
    protected boolean deliver(SparseArray<T> items) {
        Processor<T> target;
        synchronized (this) {
            target = released ? null : processor;
        }
        if (target == null) {
            return false;
        }
        target.receiveDetections(new Detections<T>(items));
        return true;
    }

    // Called by CameraSource.release(): no frame will come any more, and the processor is told.
    void releaseFromCamera() {
        Processor<T> target;
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            target = processor;
        }
        if (target != null) {
            target.release();
        }
    }
}
