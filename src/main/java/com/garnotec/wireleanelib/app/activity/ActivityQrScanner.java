/*
 * Scans QR codes with the camera and turns the scanned text into candidate charging point IDs,
 * then lists the matching points so the user can pick one. The barcode detector calls
 * receiveDetections, which stops the camera and moves to the main thread. There it stores the
 * candidates in scannedData and shows the result list, and loadPage uses those candidates to send
 * paged PoiListRequests whose responses are added to the adapter. Tapping a point returns its
 * evseid, while touching the camera view or pressing back hides the list and resumes scanning. A
 * light sensor switches the camera light on in dim surroundings.
 */
package com.garnotec.wireleanelib.app.activity;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garnotec.android.sdk.animation.AnimationUtils;
import com.garnotec.android.sdk.app.EMCApplicationActivity;
import com.garnotec.android.sdk.app.EMCServiceRequest;
import com.garnotec.android.sdk.app.EMCServiceResponse;
import com.garnotec.android.sdk.content.res.ResourceUtils;
import com.garnotec.android.sdk.log.ServiceLog;
import com.garnotec.android.sdk.util.CollectionsUtils;
import com.garnotec.android.sdk.view.AutoView;
import com.garnotec.android.sdk.widget.CIImageView;
import com.garnotec.android.sdk.widget.CIProgressBar;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.WirelaneApp;
import com.garnotec.wireleanelib.app.location.WirelaneLocationService;
import com.garnotec.wireleanelib.app.poi.POISearchResponse;
import com.garnotec.wireleanelib.app.poi.PoiListRequest;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.view.CameraSource;
import com.garnotec.wireleanelib.view.CameraView;
import com.garnotec.wireleanelib.view.POIListViewAdapter;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.util.ArrayList;

public final class ActivityQrScanner extends EMCApplicationActivity implements
		Detector.Processor<Barcode>, SensorEventListener,
		POIListViewAdapter.POIListViewAdapterCallbacks {

	@AutoView(resourceIdName = "activity_qr_scanner_view")
	CameraView activity_qr_scanner_view;

	@AutoView(resourceIdName = "toolbar_button_back")
	CIImageView toolbar_button_back;

	@AutoView(resourceIdName = "toolbar_loader")
	CIProgressBar toolbar_loader;

	@AutoView(resourceIdName = "activity_qr_scanner_result_list")
	ListView activity_qr_scanner_result_list;

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_qr_scanner;
	}

	/**
	 * Holds the candidate IDs from the last scan. continueScan clears it, and while it is empty
	 * loadPage shows an empty list instead of querying.
	 */
	private ArrayList<String> scannedData = new ArrayList<String>();

	/**
	 * Minimum gap in milliseconds between light sensor readings that may switch the camera light.
	 */
	private static final long ILLUMINATION_EVENT_DELAY = 500;
	/**
	 * Readings below this value in lux turn the light on, and readings at or above it turn it off.
	 */
	private static final float ILLUMINATION_TOLERANCE = 7.5f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ResourceUtils.isRTLText()) {
			toolbar_button_back.setCiGlyph("logout");
		}

		toolbar_button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityQrScanner.this.setResult(RESULT_CANCELED);
				ActivityQrScanner.this.onBackPressed();
			}
		});

		toolbar_loader.setVisibility(View.GONE);
		activity_qr_scanner_result_list.setVisibility(View.GONE);
		activity_qr_scanner_result_list
				.setAdapter(new POIListViewAdapter(this, this));
		((POIListViewAdapter) activity_qr_scanner_result_list.getAdapter())
				.setEmpty();
		activity_qr_scanner_result_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						// Rows without a charging point are ignored; a point ends the activity
						// with its evseid under EXTRA_POINT_ID.
						WirelaneChargingPoint point = ((POIListViewAdapter) activity_qr_scanner_result_list
								.getAdapter()).getChargingPoint(pos);
						if (point != null) {
							ActivityQrScanner.this.setResult(RESULT_OK,
									new Intent().putExtra(
											ActivityExtras.EXTRA_POINT_ID,
											point.getEvseid()));
							ActivityQrScanner.this.finish();
						}
					}
				});

		// Limits detection to QR codes and sends every result to receiveDetections on this
		// activity.
		BarcodeDetector detector = new BarcodeDetector.Builder(this)
				.setBarcodeFormats(Barcode.QR_CODE).build();

		detector.setProcessor(this);
		CameraSource.Builder cameraBuilder = new CameraSource.Builder(this,
				detector).setFacing(0)
				.setRequestedPreviewSize(640, 480).setRequestedFps(15.0f)
				.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

		activity_qr_scanner_view.buildCameraSource(cameraBuilder);
		// Returning false leaves the touch unconsumed, so the camera view still gets it. A tap
		// only discards results when the list is showing.
		activity_qr_scanner_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (activity_qr_scanner_result_list.getVisibility() == View.VISIBLE) {
					continueScan();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Doesn't restart the camera while results are shown, so coming back to the screen keeps
		// the list instead of scanning again.
		if (activity_qr_scanner_result_list.getVisibility() != View.VISIBLE) {
			activity_qr_scanner_view.start();
		}

		SensorManager sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorMan != null) {
			Sensor lightSensor = sensorMan
					.getDefaultSensor(Sensor.TYPE_LIGHT);
			if (lightSensor != null) {
				sensorMan.registerListener(this, lightSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		activity_qr_scanner_view.stop();

		// Unregisters only when a light sensor exists, which matches the condition for registering
		// in onResume.
		SensorManager sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorMan != null) {
			if (sensorMan.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
				sensorMan.unregisterListener(this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activity_qr_scanner_view.release();
	}

	@Override
	protected void onRequestBegin() {
		super.onRequestBegin();
		toolbar_button_back.setVisibility(View.GONE);
	}

	@Override
	protected void onRequestEnd() {
		super.onRequestEnd();
		toolbar_button_back.setVisibility(View.VISIBLE);
	}

	@Override
	public void handleFinishedRequestOnMainThread(EMCServiceRequest request,
			EMCServiceResponse response) {
		super.handleFinishedRequestOnMainThread(request, response);

		if (response instanceof POISearchResponse) {
			((POIListViewAdapter) activity_qr_scanner_result_list.getAdapter())
					.addResult((POISearchResponse) response);
		}
	}

	@Override
	public void release() {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accur) {
	}

	/**
	 * Time of the last reading that was acted on; starting at zero means the first reading is
	 * always handled.
	 */
	private long lastIlluminationEvent = 0;

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_LIGHT && event.values != null
				&& event.values.length >= 1) {
			// Throttles light switching. For example, readings of 3 lux at 0 ms turn the light on,
			// 20 lux at 200 ms is skipped, and 20 lux at 600 ms turns it off.
			if (System.currentTimeMillis() - lastIlluminationEvent >= ILLUMINATION_EVENT_DELAY) {
				lastIlluminationEvent = System.currentTimeMillis();
				if (event.values[0] < ILLUMINATION_TOLERANCE) {
					activity_qr_scanner_view.enableLight();
				} else {
					activity_qr_scanner_view.disableLight();
				}
			}
		}
	}

	/**
	 * Returns the ID plus its '*'/'-' swapped forms. For example, "DE*AB*1" gives ["DE*AB*1",
	 * "DE-AB-1"], and "A*B-C" gives ["A*B-C", "A-B-C", "A*B*C"].
	 */
	private ArrayList<String> alternateEvseid(String evseid) {
		ArrayList<String> output = new ArrayList<String>();
		output.add(evseid);
		if (evseid.contains("*")) {
			output.add(evseid.replace('*', '-'));
		}
		if (evseid.contains("-")) {
			output.add(evseid.replace('-', '*'));
		}
		return output;
	}

	private ArrayList<String> analyzeScannedData(String scanData) {
		ArrayList<String> output = new ArrayList<String>();
		try {
			Uri uri = Uri.parse(scanData);
			for (String part : uri.getPathSegments()) {
				output.addAll(alternateEvseid(part));
			}
			for (String name : uri.getQueryParameterNames()) {
				for (String value : uri.getQueryParameters(name)) {
					if (!TextUtils.isEmpty(value)) {
						output.addAll(alternateEvseid(value));
					}
				}
			}
			return output;
		} catch (Exception e) {
			// If parsing fails, for example on an opaque URI where getQueryParameterNames throws,
			// the whole raw text is used as one ID.
			ServiceLog.e(e);
			return alternateEvseid(scanData);
		}
	}

	@Override
	public void receiveDetections(Detector.Detections<Barcode> detections) {
		// Stops the camera at the first detection so the same code isn't handled again, and reads
		// only the first detected item.
		if (detections.getDetectedItems().size() > 0) {
			activity_qr_scanner_view.stop();
			final String value = detections.getDetectedItems().valueAt(0).rawValue;
			if (!TextUtils.isEmpty(value)) {
				ServiceLog.v("Scan " + value);
				// Detections don't arrive on the main thread, so the list and the candidates are
				// updated there.
				WirelaneApp.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						scannedData = analyzeScannedData(value);
						((POIListViewAdapter) activity_qr_scanner_result_list
								.getAdapter()).reset();
						AnimationUtils
								.blendIn(activity_qr_scanner_result_list);
					}
				});
			}
		}
	}

	/**
	 * Clears the candidates and empties the adapter first, so a late loadPage can't bring old
	 * results back. The camera restarts only after the fade-out ends.
	 */
	private void continueScan() {
		scannedData.clear();
		((POIListViewAdapter) activity_qr_scanner_result_list.getAdapter())
				.setEmpty();

		AnimationUtils.blendOut(activity_qr_scanner_result_list, View.GONE,
				new Runnable() {
					@Override
					public void run() {
						activity_qr_scanner_view.start();
					}
				});
	}

	@Override
	public void onBackPressed() {
		// With results showing, back returns to scanning instead of leaving the activity.
		if (activity_qr_scanner_result_list.getVisibility() == View.VISIBLE) {
			continueScan();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void loadPage(int page, int perPage) {
		// Queries only while candidates exist and the list is visible. The request carries the
		// last known location, and its POISearchResponse is added to the adapter in
		// handleFinishedRequestOnMainThread.
		if (!CollectionsUtils.isEmpty(scannedData)
				&& activity_qr_scanner_result_list.getVisibility() == View.VISIBLE) {
			executeEMCRequest(
					WirelanePOIService.shared(),
					new PoiListRequest(scannedData, page, perPage,
							WirelaneLocationService.shared().getLastLocation()));
		} else {
			((POIListViewAdapter) activity_qr_scanner_result_list.getAdapter())
					.setEmpty();
		}
	}
}
