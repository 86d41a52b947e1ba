package com.garnotec.wireleanelib.reservation;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.garnotec.wireleanelib.AppTestBase;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySessions;
import com.garnotec.wireleanelib.app.activity.WirelaneApplicationActivity;
import com.garnotec.wireleanelib.app.poi.POIRequest;
import com.garnotec.wireleanelib.app.poi.POISearchResponse;
import com.garnotec.wireleanelib.app.poi.TariffRequest;
import com.garnotec.wireleanelib.app.poi.TariffResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.app.reservation.POIReservationStartRequest;
import com.garnotec.wireleanelib.app.reservation.WirelaneReservationService;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.view.POIDetailView;
import com.google.android.gms.maps.GoogleMap;

import org.robolectric.annotation.Config;

import java.io.IOException;

/**
 * The steps of the reservation tests, on a phone screen the detail panel fits on: the screen is
 * drawn between the steps as the device draws its frames (drawers and lists move on only then).
 */
@Config(qualifiers = "w360dp-h640dp")
abstract class ReservationTestBase extends AppTestBase {

    static final String ANNA = "anna@example.com";
    static final String ANNA_PASSWORD = "Anna-2024!";

    /** The app started as the user starts it, once the map has gone to the device. */
    ActivityMap startMap() {
        ActivityMap activity = startApp();
        GoogleMap map = map(activity);
        waitUntil("the clusters at the device", () -> map.getCameraPosition().zoom == 18 && !map.getMarkers().isEmpty());
        return activity;
    }

    static View reserveButton(POIDetailView detail) {
        return detail.findViewById(R.id.layout_reservation_status_reserve_button);
    }

    /** The reservation status the detail panel shows. */
    static String status(POIDetailView detail) {
        TextView text = detail.findViewById(R.id.layout_reservation_status_text);
        return text.isShown() ? text.getText().toString() : "";
    }

    static String dialogText(WirelaneApplicationActivity activity, int textId) {
        return ((TextView) dialog(activity).findViewById(textId)).getText().toString();
    }

    /** A reservation the logged-in user made before, through the reservation service. */
    static void reserved(String evseid) throws IOException {
        WirelaneChargingPoint point = ((POISearchResponse) WirelanePOIService.shared().executeRequest(new POIRequest(evseid))).points[0];
        TariffResponse tariffs = (TariffResponse) WirelanePOIService.shared().executeRequest(new TariffRequest(point));
        WirelaneReservationService.shared().executeRequest(new POIReservationStartRequest(point, tariffs.firstTariff()));
    }

    static void showReservations(ActivitySessions sessions) {
        sessions.findViewById(R.id.activity_sessions_mode_reservations).performClick();
        assertTrue(sessions.findViewById(R.id.activity_sessions_mode_reservations).isSelected());
    }
}
