package com.garnotec.wireleanelib.view;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.garnotec.android.sdk.log.ServiceLog;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera source of a {@link CameraView}: opens an {@link android.hardware.Camera}, shows its
 * preview on the given surface and hands the NV21 preview frames to a Vision {@link Detector}.
 * Detection runs on a frame-processing thread which always takes the latest frame; frames that
 * arrive while the detector is busy are dropped. Create it with a {@link Builder}.
 */
public class CameraSource {

    /**
     * Collects the settings; no camera is opened before {@link CameraSource#start(SurfaceHolder)}.
     */
    public static class Builder {
        private final Context context;
        private final Detector<?> detector;
        private int facing;
        private int previewWidth;
        private int previewHeight;
        private float fps;
        private String focusMode;

        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        /**
         * @param facing one of {@link Camera.CameraInfo#CAMERA_FACING_BACK} (0) or
         *               {@link Camera.CameraInfo#CAMERA_FACING_FRONT} (1)
         */
        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        /**
         * The supported preview size closest to the requested one is used.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            this.previewWidth = width;
            this.previewHeight = height;
            return this;
        }

        /**
         * The supported preview frame rate range closest to the requested rate is used.
         */
        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        /**
         * Applied only if the camera supports the mode.
         */
        public Builder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    private final Context context;
    private final Detector<?> detector;
    private final int facing;
    private final int requestedPreviewWidth;
    private final int requestedPreviewHeight;
    private final float requestedFps;
    private final String focusMode;

    /**
     * Guards camera and processing thread against start and stop from different threads.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    private Thread processingThread;
    private FrameProcessor frameProcessor;

    private CameraSource(Builder builder) {
        this.context = builder.context;
        this.detector = builder.detector;
        this.facing = builder.facing;
        this.requestedPreviewWidth = builder.previewWidth;
        this.requestedPreviewHeight = builder.previewHeight;
        this.requestedFps = builder.fps;
        this.focusMode = builder.focusMode;
    }

    /**
     * Opens the camera, starts the preview on the holder's surface and starts feeding the detector.
     * Does nothing while already started.
     *
     * @throws IOException if the camera cannot be opened or the preview cannot be shown
     */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }

            final int cameraId = findCameraId();
            if (cameraId < 0) {
                throw new IOException("No camera with facing " + facing);
            }

            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                // Thrown when the camera is in use or cannot be connected.
                throw new IOException(e);
            }

            final Camera.Parameters parameters = camera.getParameters();
            final Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            final int[] fpsRange = chooseFpsRange(parameters.getSupportedPreviewFpsRange());
            if (fpsRange != null) {
                parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            final int rotation = applyRotation(camera, parameters, cameraId);
            if (isSupported(focusMode, parameters.getSupportedFocusModes())) {
                parameters.setFocusMode(focusMode);
            }
            camera.setParameters(parameters);

            final Camera.Size size = camera.getParameters().getPreviewSize();
            frameProcessor = new FrameProcessor(camera, size.width, size.height, rotation);
            camera.setPreviewCallbackWithBuffer(frameProcessor);
            // One buffer is with the detector, one waits as latest frame, the others are filled
            // by the camera meanwhile.
            final int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < 4; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }

            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                // Released so that a later start can open the camera again.
                camera.release();
                camera = null;
                frameProcessor = null;
                throw e;
            }
            camera.startPreview();

            processingThread = new Thread(frameProcessor, "CameraSource frames");
            processingThread.start();
        }
    }

    /**
     * Stops feeding the detector, stops the preview and releases the camera, which start may open
     * again. Does nothing while stopped. Waits for a detection in progress, so it must not be called
     * from within the detector's processor.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (frameProcessor != null) {
                frameProcessor.setActive(false);
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    ServiceLog.e(e);
                }
                processingThread = null;
                frameProcessor = null;
            }

            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops and releases the detector. The source is not used afterwards.
     */
    public void release() {
        stop();
        detector.release();
    }

    /**
     * @return the current flash mode, or null while the camera is not open or has no flash
     */
    public String getFlashMode() {
        synchronized (cameraLock) {
            if (camera == null) {
                return null;
            }
            return camera.getParameters().getFlashMode();
        }
    }

    /**
     * @return true if the mode was applied; false while the camera is not open or if the camera
     * does not support the mode
     */
    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            if (camera == null) {
                return false;
            }
            final Camera.Parameters parameters = camera.getParameters();
            if (!isSupported(mode, parameters.getSupportedFlashModes())) {
                return false;
            }
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        }
    }

    /**
     * @return the id of the first camera with the requested facing, or -1 if there is none
     */
    private int findCameraId() {
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The size with the least difference in width plus height; null leaves the camera's default.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size result = null;
        if (sizes != null) {
            int minDiff = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                final int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
                if (diff < minDiff) {
                    result = size;
                    minDiff = diff;
                }
            }
        }
        return result;
    }

    /**
     * The range whose bounds are closest to the requested rate. Ranges are given in frames per
     * 1000 seconds, so 15 fps is 15000. Null leaves the camera's default.
     */
    private int[] chooseFpsRange(List<int[]> ranges) {
        final int fps = (int) (requestedFps * 1000.0f);
        int[] result = null;
        if (ranges != null) {
            int minDiff = Integer.MAX_VALUE;
            for (int[] range : ranges) {
                final int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < minDiff) {
                    result = range;
                    minDiff = diff;
                }
            }
        }
        return result;
    }

    /**
     * Turns the preview upright for the current display rotation.
     *
     * @return the rotation of the frames in quarter turns, as the detector expects it
     */
    private int applyRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        int degrees = 0;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        final int angle;
        final int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            // The front camera preview is mirrored.
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }

        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
        return angle / 90;
    }

    private static boolean isSupported(String mode, List<String> supportedModes) {
        return mode != null && supportedModes != null && supportedModes.contains(mode);
    }

    /**
     * Receives the preview buffers of one started camera and hands the latest to the detector on
     * the processing thread. Every buffer goes back to the camera once it is done with or dropped.
     */
    private final class FrameProcessor implements Runnable, Camera.PreviewCallback {
        private final Camera camera;
        private final int width;
        private final int height;
        private final int rotation;

        private final Object lock = new Object();
        private boolean active = true;
        private byte[] pendingData;
        private long pendingTimeMillis;
        private int pendingFrameId;

        FrameProcessor(Camera camera, int width, int height, int rotation) {
            this.camera = camera;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // A frame the detector has not taken yet is replaced by the newer one.
                if (pendingData != null) {
                    camera.addCallbackBuffer(pendingData);
                }
                pendingData = data;
                pendingTimeMillis = SystemClock.elapsedRealtime();
                pendingFrameId++;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                final byte[] data;
                final Frame frame;
                synchronized (lock) {
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }

                    data = pendingData;
                    pendingData = null;
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(pendingTimeMillis)
                            .setRotation(rotation)
                            .build();
                }

                // Outside the lock, so the camera can hand in newer frames meanwhile.
                try {
                    detector.receiveFrame(frame);
                } finally {
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
