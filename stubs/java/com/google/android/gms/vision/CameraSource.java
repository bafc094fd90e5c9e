/*
 * Stand-in for Google Play services vision's CameraSource. There is no camera here: a started
 * source takes the frames that a test's call gives it (scanQrCode) and hands them to its detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSource {
    private static final List<CameraSource> started = new ArrayList<>();

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * The size is ignored because there is no camera; the library asks the camera for the
         * closest supported size.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    /**
     * No camera is opened and no permission is checked; the library's start opens the device
     * camera and needs the CAMERA permission.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (started) {
            if (!started.contains(this)) {
                started.add(this);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (started) {
            started.remove(this);
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    /** A test's call: every started camera sees a frame holding a QR code with this value. */
    @SuppressWarnings("unchecked")
    public static void scanQrCode(String rawValue) {
        List<CameraSource> sources;
        synchronized (started) {
            sources = new ArrayList<>(started);
        }
        for (CameraSource source : sources) {
            SparseArray<Barcode> items = new SparseArray<>();
            items.put(0, new Barcode(rawValue));
            ((Detector<Barcode>) source.detector).receiveFrame(items);
        }
    }
}
