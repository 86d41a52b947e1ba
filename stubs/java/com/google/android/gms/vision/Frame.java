// Stand-in for com.google.android.gms.vision.Frame of the Google Mobile Vision API (play-services-vision),
// which can't be had here. Only the members the app's CameraSource and the BarcodeDetector need.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * An image to run a detector on: camera preview data (NV21) with its metadata.
 */
public class Frame {
    private final Metadata metadata = new Metadata();
    private ByteBuffer data;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * The image data as set; its first width * height bytes are the luminance (grey) values of NV21.
     */
    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int id;
        private int rotation;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        /**
         * Quarter turns the image must be turned to stand upright.
         */
        public int getRotation() {
            return rotation;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * @param format android.graphics.ImageFormat.NV21 for camera preview buffers
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        /**
         * The detector here reads no time, so it is not kept.
         */
        public Builder setTimestampMillis(long timestampMillis) {
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
