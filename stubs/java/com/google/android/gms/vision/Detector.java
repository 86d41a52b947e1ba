// Stand-in for com.google.android.gms.vision.Detector of the Google Mobile Vision API (play-services-vision),
// which can't be had here. Only the members the code calls.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in frames and hands them to its processor.
 */
public abstract class Detector<T> {
    private final Object processorLock = new Object();
    private Processor<T> processor;

    /**
     * The items found in the frame, keyed by an id.
     */
    public abstract SparseArray<T> detect(Frame frame);

    /**
     * Detects the items in the frame and hands them to the processor, on the calling thread.
     */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        synchronized (processorLock) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            this.processor = processor;
        }
    }

    /**
     * Releases the processor too.
     */
    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
            }
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /**
     * What a detector found in one frame.
     */
    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
