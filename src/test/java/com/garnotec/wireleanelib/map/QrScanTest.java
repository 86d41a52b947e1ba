/*
 * Drives the QR scanner end to end under Robolectric. A back camera is registered, camera
 * permission is granted, and a generated QR code is pushed as an NV21 preview frame through the
 * camera's preview callback. The listed points are read back. A tapped row's result is then routed
 * to the map activity, which opens the point's detail.
 */
package com.garnotec.wireleanelib.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivityQrScanner;
import com.garnotec.wireleanelib.view.CameraView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;
import java.util.Collections;

/**
 * A QR code in front of the camera finds its station, which then opens on the map.
 */
public class QrScanTest extends MapTestBase {

    /** The device's back camera. */
    @Before
    public void addCamera() {
        // Registers camera id 0 as facing back, so the code under test finds a back camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The code of a point's evseid lists the point; a tap opens its details on the map. */
    @Test
    public void scannedEvseidOpensTheStation() throws Exception {
        ActivityMap activity = startMap();
        activity.findViewById(R.id.toolbar_button_qrcode).performClick();
        String[] camera = {Manifest.permission.CAMERA};
        // Granted before the result arrives, so a permission check made while handling it also
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, camera,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Peek leaves the start queued; its intent is kept so the scanner's result can be routed
        // back later.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ActivityQrScanner scanner = next(activity);

        ListView results = scan(scanner, "DE*EMO*E1002*1");
        waitShown(scanner, "the station of the code", () -> !evseids(results).isEmpty());
        assertEquals(Collections.singletonList("DE*EMO*E1002*1"), evseids(results));

        tapRow(results, "DE*EMO*E1002*1");
        // Robolectric does not pass a finished activity's result to its caller, so it is delivered
        // to the map by hand under the original request.
        shadowOf(activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        View detail = activity.findViewById(R.id.activity_map_poi_detail);
        waitShown(activity, "the detail", () -> shownTexts(detail).contains("DE*EMO*E1002*1"));
    }

    /**
     * The candidate ids of a scanned link: each path segment and query value, and each with '-'
     * and '*' exchanged.
     */
    @Test
    public void linkCodeFindsThePointsOfItsPartsAndVariants() throws Exception {
        startMap();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityQrScanner scanner = org.robolectric.Robolectric.buildActivity(ActivityQrScanner.class).setup().get();

        // The path segment DE-EMO-E1002-1 with '-' turned to '*' gives DE*EMO*E1002*1, and the
        // evse query value is already an id.
        ListView results = scan(scanner, "https://qr.example/station/DE-EMO-E1002-1?evse=DE*CCH*E2001*1&x=1");
        waitShown(scanner, "the stations of the code", () -> evseids(results).size() == 2);
        assertEquals(Arrays.asList("DE*EMO*E1002*1", "DE*CCH*E2001*1"), evseids(results));
    }

    /** The camera's surface appears, then the camera shows a frame holding the QR code of text. */
    private static ListView scan(ActivityQrScanner scanner, String text) throws Exception {
        CameraView view = scanner.findViewById(R.id.activity_qr_scanner_view);
        // No real surface exists, so each callback on Robolectric's fake holder is told that one
        // was created.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
        Object source = field(view, "cameraSource");
        Camera camera = (Camera) field(source, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame matches the camera's preview size, so it is read as a whole preview.
        shadowOf(camera).invokePreviewCallback(nv21(text, size.width, size.height));
        return scanner.findViewById(R.id.activity_qr_scanner_result_list);
    }

    /** A preview frame (NV21) of a QR code on white. */
    private static byte[] nv21(String text, int width, int height) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        // NV21 holds width*height luma bytes, then half as many interleaved chroma bytes: 640x480
        // gives 307200 + 153600 = 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the frame has no colour; the luma bytes are overwritten below.
        Arrays.fill(frame, (byte) 128);
        // Centres the code horizontally: a 480-wide code in a 640-wide frame starts at x 80.
        int left = (width - code.getWidth()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x - left < code.getWidth() && code.get(x - left, y);
                // Only the luma plane is written: 0 for a dark module, 255 for white everywhere
                // else.
                frame[y * width + x] = dark ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
