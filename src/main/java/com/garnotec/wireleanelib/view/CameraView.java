/*
 * Shows a camera preview on this view's surface and ties the preview to both caller requests and
 * the surface lifecycle. Two flags coordinate this: started records that a preview was requested
 * or is running, and surfaceCreated records that the holder is usable. If the surface does not
 * exist yet, start() only sets started, and surfaceCreated() performs the start later. start, stop
 * and release run their work through WirelaneApp.executeOnMainThread, while the surface callbacks
 * act directly. Camera permission is checked before every start and in both surface callbacks.
 */
package com.garnotec.wireleanelib.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.PermissionUtils;
import com.garnotec.wireleanelib.app.WirelaneApp;

import java.io.IOException;

/**
 * Surface view showing the preview of an associated camera source.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Becomes true once start() has run its check, even when nothing started because the surface,
     * permission or source was missing; surfaceCreated reads it to perform the deferred start.
     */
    private boolean started = false;

    private boolean surfaceCreated = false;

    private CameraSource cameraSource = null;

    public CameraView(Context context) {
        super(context);

        getHolder().addCallback(this);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getHolder().addCallback(this);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        getHolder().addCallback(this);
    }

    /**
     * Stops and releases any previous source before building the new one, or clears it for a null
     * builder; started is reset so the next start() starts the new source.
     */
    public void buildCameraSource(CameraSource.Builder cameraSourceBuilder) {
        if (null != cameraSource) {
            cameraSource.stop();
            cameraSource.release();
        }

        cameraSource = cameraSourceBuilder != null ? cameraSourceBuilder.build() : null;

        started = false;
    }

    public boolean hasCamera() {
        return cameraSource != null;
    }

    /**
     * Starts the camera source if the surface already exists. Otherwise the camera source is
     * marked as started and is started once the surface is created.
     */
    public void start() {
        WirelaneApp.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Starts only with a surface, no pending or running start, permission and a
                // source; otherwise it falls through and only sets started, leaving the start to
                // surfaceCreated.
                if (surfaceCreated && !started
                        && PermissionUtils.hasPermission(Manifest.permission.CAMERA)
                        && cameraSource != null) {
                    try {
                        cameraSource.start(getHolder());
                    } catch (IOException e) {
                        ServiceLog.e(e);
                        // Returning before started is set keeps it false, so a later start() call
                        // tries again.
                        return;
                    }
                }
                started = true;
            }
        });
    }

    /**
     * Stop the camera source
     */
    public void stop() {
        WirelaneApp.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != cameraSource && started) {
                    cameraSource.stop();
                    started = false;
                }
            }
        });
    }

    /**
     * Stops the camera source and releases the resources of the camera source.
     */
    public void release() {
        WirelaneApp.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != cameraSource) {
                    cameraSource.stop();
                    started = false;
                    cameraSource.release();
                }
            }
        });
    }

    /**
     * Runs a start deferred by start(); on an IOException started is cleared so a later start()
     * retries.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceCreated = true;
        if (PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
            if (started && cameraSource != null) {
                try {
                    cameraSource.start(surfaceHolder);
                } catch (IOException e) {
                    ServiceLog.e(e);
                    started = false;
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // With permission granted, the preview stops and started is cleared, so a new surface does
        // not restart it by itself; start() must be called again.
        surfaceCreated = false;
        if (PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
            if (started && cameraSource != null) {
                cameraSource.stop();
                started = false;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing
    }

    public void enableLight() {
        if (!hasCamera()) {
            return;
        }

        // Switches to torch only when not already in torch mode.
        String currentFlashMode = cameraSource.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(currentFlashMode)) {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
    }

    public void disableLight() {
        if (!hasCamera()) {
            return;
        }

        // Turns the flash off only when it is in torch mode, so other flash modes are left
        // unchanged.
        String currentFlashMode = cameraSource.getFlashMode();
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(currentFlashMode)) {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * Returning true consumes every touch event on this view.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
