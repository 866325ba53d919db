// Stand-in for Google Play services' vision CameraSource: feeds camera frames to a Detector.
// The camera is a device that is not here, so start() opens none; release() stops the detector
// as the real one does, so no detection reaches the app after it.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private final Detector<?> detector;
    private boolean released = false;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (released) {
            throw new IOException("CameraSource has been released");
        }
        return this;
    }

    /**
     * Empty here, as no camera is open; the real stop closes the camera.
     */
    public void stop() {
    }

    public void release() {
        stop();
        released = true;
        detector.releaseFromCamera();
    }

    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            this.detector = detector;
        }

        // The preview size and focus mode matter only to a real camera.
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
