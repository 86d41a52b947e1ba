/*
 * Pins down the rules behind charging jobs by calling the session service and the charging screen
 * directly, without the map. Sessions are started through SessionStartRequest, their fields are
 * rewritten in the backend store and pulled again, and ActivityCharging is built from a serialized
 * session extra. The last test leaves sessions on the device through a card login and a direct
 * charge, then lists sessions page by page as another user. The helpers at the end each wrap one
 * service request, plus an assertion that a start throws.
 */
package com.garnotec.wireleanelib.charging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.android.sdk.util.IntentUtils;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.AccountInitRequest;
import com.garnotec.wireleanelib.app.account.LogoutRequest;
import com.garnotec.wireleanelib.app.account.RFIDLoginRequest;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityCharging;
import com.garnotec.wireleanelib.app.activity.ActivityExtras;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.poi.TariffRequest;
import com.garnotec.wireleanelib.app.poi.TariffResponse;
import com.garnotec.wireleanelib.app.poi.WirelanePOIService;
import com.garnotec.wireleanelib.app.session.SessionAuthorizationResponse;
import com.garnotec.wireleanelib.app.session.SessionError;
import com.garnotec.wireleanelib.app.session.SessionListRequest;
import com.garnotec.wireleanelib.app.session.SessionPullRequest;
import com.garnotec.wireleanelib.app.session.SessionResponse;
import com.garnotec.wireleanelib.app.session.SessionStartRequest;
import com.garnotec.wireleanelib.app.session.WirelaneSessionService;
import com.garnotec.wireleanelib.core.WirelaneRequestError;
import com.garnotec.wireleanelib.data.account.Tenant;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingPoint;
import com.garnotec.wireleanelib.data.poi.WirelaneChargingTariff;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;
import com.garnotec.wireleanelib.http.AppUrlApiBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the charging jobs rest on: what each session state shows, how the start's answers
 * are read, and how the sessions kept on the device join the server's first page. Text is
 * measured as on the device (a long title is fitted to the width of the charging view).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionRulesTest extends ChargingTestBase {

    /**
     * The user's own server session that follows the kept sessions on page 1.
     */
    private static final String ANNAS_SESSION = "5e0c1a2b-0001-4c7e-9a10-000000000001";
    /**
     * A session pulled under the card login and so kept on the device; the server also holds it.
     */
    private static final String ANNAS_CARD_SESSION = "5e0c1a2b-0002-4c7e-9a10-000000000002";

    /** The charging screen's title and button for each state of its session. */
    @Test
    public void eachSessionStateGivesItsTitleAndButton() throws Exception {
        backend.getStore().setStepMillis(3600000);
        logIn("anna@example.com", "Anna-2024!");
        // Only one session is really started; each case below rewrites its status fields in the
        // store.
        String id = ((SessionResponse) start(tariff("DE*EMO*E1001*1"), "CP-1001-1")).sessions[0].getSessionId();
        Object[][] cases = {
                // status, charging state, created by the operator, title, button, button enabled
                {"AUTHORIZATION_PENDING", "", false, "Starting", "Please wait", false},
                {"START_PENDING", "", false, "Starting", "Please wait", false},
                {"STARTED", "charging", false, "Charging", "Stop charging", true},
                {"STARTED", "charge_suspended", false, "Suspended", "Stop charging", true},
                {"STARTED", "ending_charge", false, "Finishing", "Stop charging", true},
                {"STARTED", "end_charge", false, "Charging finished", "Stop charging", true},
                {"STARTED", "charging", true, "Charging", "Stop the session with your card at the charging point.", false},
                {"STOP_PENDING", "", false, "Stopping", "Please wait", false},
                {"STOPPED", "end_charge", false, "Stopped", "Close", true},
                {"CLOSED", "end_charge", false, "Stopped", "Close", true},
                {"ERROR", "", false, "Error", "Close", true},
        };
        // For each row, the store's session is rewritten, pulled fresh and passed to a new
        // charging screen as its serialized extra.
        for (Object[] c : cases) {
            backend.getStore().getSession(id).put("status", c[0]).put("charging_state", c[1]).put("cpo_created", c[2]);
            ActivityController<ActivityCharging> screen = Robolectric.buildActivity(ActivityCharging.class, IntentUtils.serializeJSONExtra(
                    new Intent(app(), ActivityCharging.class), ActivityExtras.EXTRA_SESSION, pull(id), MergeClassConverter.SHARED)).setup();
            String title = ((TextView) screen.get().findViewById(R.id.activity_charging_title)).getText().toString();
            Button button = screen.get().findViewById(R.id.activity_charging_button);
            // Prefix naming the row, so a failed assertion shows which case broke.
            String is = c[0] + "/" + c[1] + "/" + c[2] + ": ";
            assertEquals(is + "title", c[3], title);
            assertEquals(is + "button", c[4], button.getText().toString());
            assertEquals(is + "button enabled", c[5], button.isEnabled());
            // The screen is torn down and its requests finished so that nothing from this case is
            // still pending when the next case starts.
            screen.pause().stop().destroy();
            finishRequests();
        }
    }

    /**
     * The start's answers: a session (pulled at once), a web authorization, and the errors, of
     * which only a missing payment method and a missing login have their own.
     */
    @Test
    public void theStartsAnswersAndErrors() throws Exception {
        // Initialised without a login, so the first start fails with LOGIN_REQUIRED.
        WirelaneAccountService.shared().executeRequest(new AccountInitRequest());
        WirelaneChargingTariff comfort = tariff("DE*EMO*E1001*1");
        WirelaneChargingTariff external = tariff("DE*VWK*E3001*1");
        // assertSame: the service throws the SessionError constant itself, so identity is checked,
        // not just type.
        assertStartFails(SessionError.LOGIN_REQUIRED, comfort, "CP-1001-1");

        logIn("anna@example.com", "Anna-2024!");
        WirelaneChargingSession session = ((SessionResponse) start(comfort, "CP-1001-1")).sessions[0];
        assertEquals("DE*EMO*E1001*1", session.getEvseid());
        assertTrue(session.isActive());
        // Other failures are plain WirelaneRequestError with the HTTP code: 400 at the external
        // point, 404 at an unknown point id.
        assertEquals(400, ((WirelaneRequestError) assertStartFails(null, external, "CP-3001-1")).getCode());
        assertEquals(404, ((WirelaneRequestError) assertStartFails(null, comfort, "CP-0000-0")).getCode());
        backend.getStore().getUser("anna@example.com").put("_payment_methods", new JSONArray().put(new JSONObject()
                .put("id", "PM-9").put("status", "active").put("credit_card", new JSONObject().put("last_digits", "4242"))));
        // With a card payment method, the start answers with a web authorization whose first link
        // is the authorize page.
        assertEquals("/web/authorize", ((SessionAuthorizationResponse) start(comfort, "CP-1001-2")).authorization.getFirstLink().getPath());

        // This user has no payment method, which gives the second error of its own.
        logIn("ben@example.com", "Ben-2024!");
        assertStartFails(SessionError.NO_PAYMENT_METHOD, comfort, "CP-1001-1");
    }

    /**
     * The sessions kept on the device (of a card login, and of direct charging) come first on
     * page 1 only, and the server's copy of a kept session takes its place; the page count adds
     * the kept ones.
     */
    @Test
    public void theKeptSessionsJoinTheFirstPage() throws Exception {
        // A card login with card number, PIN and tenant; sessions pulled under it are kept on the
        // device.
        WirelaneAccountService.shared().executeRequest(new RFIDLoginRequest("100200300401", "4711", new Tenant("eMobility", "emobility")));
        pull(ANNAS_CARD_SESSION);
        // The direct session's id is read from the redirect the authorize page returns.
        String direct = Uri.parse(authorizeDirectCharging("DE*EMO*E1003*1")).getQueryParameter("session_id");
        pull(direct);
        // The price is changed on the server after the pull, so the list can show whose copy it
        // uses.
        backend.getStore().getSession(ANNAS_CARD_SESSION).put("price", 9.99);

        // After logout and a login with an account, the list must still hold the two kept
        // sessions.
        WirelaneAccountService.shared().executeRequest(new LogoutRequest());
        logIn("anna@example.com", "Anna-2024!");
        SessionResponse first = list(1, "");
        List<String> ids = ids(first);
        // The two kept sessions come first, in either order.
        assertEquals(new HashSet<>(List.of(direct, ANNAS_CARD_SESSION)), new HashSet<>(ids.subList(0, 2)));
        assertEquals("the server's copy of the kept session", 9.99, first.sessions[ids.indexOf(ANNAS_CARD_SESSION)].getPrice(), 0);
        assertEquals(ANNAS_SESSION, ids.get(2));
        // Page 1 holds more than the requested page size of 20 because the kept sessions are added
        // to the server's page.
        assertEquals(21, ids.size());
        // The server's 2 pages plus the 2 kept sessions give 4.
        assertEquals(2 + 2, first.totalPageCount);
        // Page 2 has no kept sessions, only the server's remainder.
        assertEquals(List.of("5e0c1a2b-0022-4c7e-9a10-000000000022"), ids(list(2, "")));
        // The search applies to kept sessions too; only the direct session matches.
        assertEquals(List.of(direct), ids(list(1, "Warschauer")));
    }

    private static WirelaneChargingSession pull(String id) throws IOException {
        return ((SessionResponse) WirelaneSessionService.shared().executeRequest(new SessionPullRequest(id))).sessions[0];
    }

    private static WirelaneChargingTariff tariff(String evseid) throws IOException {
        return ((TariffResponse) WirelanePOIService.shared().executeRequest(new TariffRequest(new WirelaneChargingPoint(evseid)))).firstTariff();
    }

    /**
     * Returns Object because the answer is either a SessionResponse or a
     * SessionAuthorizationResponse.
     */
    private static Object start(WirelaneChargingTariff tariff, String pointId) throws IOException {
        return WirelaneSessionService.shared().executeRequest(new SessionStartRequest(pointId, tariff,
                AppUrlApiBuilder.getAppInternalSessionUrl(ActivityMap.class)));
    }

    /** The start's failure, which must be expected when that is given. */
    private static IOException assertStartFails(IOException expected, WirelaneChargingTariff tariff, String pointId) {
        // With expected null, any IOException passes and is returned for the caller to check.
        try {
            start(tariff, pointId);
        } catch (IOException e) {
            if (expected != null) {
                assertSame(expected, e);
            }
            return e;
        }
        fail("the start of " + pointId + " did not fail");
        // Only reached after fail has already thrown; it satisfies the compiler.
        return null;
    }

    private static SessionResponse list(int page, String search) throws IOException {
        // The start date is 30 days back; the L makes the product long, because 2,592,000,000 ms
        // would overflow an int.
        return (SessionResponse) WirelaneSessionService.shared().executeRequest(
                new SessionListRequest(page, 20, new Date(System.currentTimeMillis() - 30 * 24 * 3600 * 1000L), null, search));
    }

    private static List<String> ids(SessionResponse response) {
        List<String> ids = new ArrayList<>();
        for (WirelaneChargingSession session : response.sessions) {
            ids.add(session.getSessionId());
        }
        return ids;
    }
}
