package com.garnotec.wireleanelib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.garnotec.android.sdk.json.JSONStringSerializer;
import com.garnotec.android.sdk.lang.MergeClassConverter;
import com.garnotec.wireleanelib.R;
import com.garnotec.wireleanelib.app.account.WirelaneAccountService;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.garnotec.wireleanelib.app.activity.ActivitySessions;
import com.garnotec.wireleanelib.data.account.AccessToken;
import com.garnotec.wireleanelib.data.session.WirelaneChargingSession;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

/**
 * The token the app holds: its type and refresh time from the token endpoint's answers, and the
 * silent refresh before a request once it is due.
 */
public class TokenTest extends DrawerTestBase {

    private static AccessToken token() {
        return WirelaneAccountService.shared().getCurrentAccount().getToken();
    }

    /** A token endpoint answer as the account service reads it. */
    private static AccessToken read(String answer) throws Exception {
        return new JSONStringSerializer().deserialize(new AccessToken(), answer, MergeClassConverter.SHARED);
    }

    /**
     * The user's token has expired on the server as in the app; the next request (the
     * sessions list) refreshes it first and goes through.
     */
    @Test
    public void expiredTokenIsRefreshedBeforeTheNextRequest() throws Exception {
        ActivityMap map = startApp();
        openDrawer(map);
        backend.getStore().setTokenSeconds(4);
        logIn("anna@example.com", "Anna-2024!");
        String expired = token().getAccess_token();
        Thread.sleep(4500);
        assertTrue(token().isRefreshDue());

        clickRow(drawerList(map), "Charging sessions");
        ActivitySessions sessions = open(map);
        ListAdapter list = ((ListView) sessions.findViewById(R.id.activity_sessions_list)).getAdapter();
        waitUntil("her sessions", () -> list.getCount() > 0 && list.getItem(0) instanceof WirelaneChargingSession);
        assertNotEquals(expired, token().getAccess_token());
        assertTrue(WirelaneAccountService.shared().getCurrentAccount().isLoggedIn());
    }

    /**
     * On the map: the server dropped the user's token before the app thought it due; the
     * cluster request gets 401, the map refreshes the token, asks again and places the clusters.
     */
    @Test
    public void refusedTokenOnTheMapIsRefreshedAndTheClustersComeAgain() {
        logIn("anna@example.com", "Anna-2024!");
        ActivityMap activity = startApp();
        GoogleMap map = map(activity);
        waitUntil("the clusters at the device", () -> map.getCameraPosition().zoom == 18 && !map.getMarkers().isEmpty());
        String refused = token().getAccess_token();
        backend.getStore().expireAccessTokens();

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.1374, 11.5755), 18));
        waitUntil("the clusters in Munich", () -> !map.getMarkers().isEmpty()
                && map.getMarkers().get(0).getPosition().latitude < 50);
        assertNotEquals(refused, token().getAccess_token());
    }

    /**
     * A user's answer (access and refresh token, user id) logs in; an app token's answer, or a
     * user's without refresh token, does not; a card number makes it a card login.
     */
    @Test
    public void tokenTypeFollowsTheTokenAnswer() throws Exception {
        assertEquals(AccessToken.TokenType.APP, read("{\"access_token\":\"a1\",\"token_type\":\"bearer\",\"expires_in\":3600}").getTokenType());
        assertEquals(AccessToken.TokenType.USER, read("{\"access_token\":\"a1\",\"refresh_token\":\"r1\",\"user_id\":\"C1001\",\"expires_in\":3600}").getTokenType());
        assertEquals(AccessToken.TokenType.APP, read("{\"access_token\":\"a1\",\"user_id\":\"C1001\",\"expires_in\":3600}").getTokenType());
        assertEquals(AccessToken.TokenType.RFID, read("{\"access_token\":\"a1\",\"refresh_token\":\"r1\",\"user_id\":\"C1001\",\"rfid_number\":\"100200300401\"}").getTokenType());
    }

    /** The refresh is due once expires_in seconds have passed since the token came; at once without expires_in. */
    @Test
    public void refreshIsDueOnceExpiresInHasPassed() throws Exception {
        long now = System.currentTimeMillis();
        assertFalse(read("{\"access_token\":\"a1\",\"expires_in\":3600}").isRefreshDue());
        assertTrue(read("{\"access_token\":\"a1\",\"expires_in\":3600,\"creation_stamp\":" + (now - 3600 * 1000L) + "}").isRefreshDue());
        assertFalse(read("{\"access_token\":\"a1\",\"expires_in\":3600,\"creation_stamp\":" + (now - 3500 * 1000L) + "}").isRefreshDue());
        assertTrue(read("{\"access_token\":\"a1\"}").isRefreshDue());
    }
}
