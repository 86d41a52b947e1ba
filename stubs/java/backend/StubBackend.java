/*
 * Stand-in for the backend the app talks to (spec/server.md): the token server, the config,
 * domain and translation services, the charging API, the logo host and the web pages. It can't be
 * had here, so this serves the same calls over HTTPS on 127.0.0.1 with its data in memory, seeded
 * from /backend/seed.json.
 */
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend stand-in. new StubBackend(8443).start() serves every call of the app until stop().
 * The key store is the PKCS12 file named by the system property stub.keystore.
 */
public final class StubBackend {

    /**
     * Paths as the app builds them from stage_config.json and R.string url_path_*: the host parts
     * (/api, /auth, ...) come from the stage, the pieces after them from the resources.
     */
    static final String API = "/api/v1";
    static final String TOKEN = "/auth/token";
    static final String CONFIG = "/config/app";
    static final String TRANSLATIONS = "/localization/translations";
    static final String LOGOS = "/logos";
    static final String DOMAINS = API + "/domains";
    static final String ACCOUNT = API + "/account";
    static final String POINTS = API + "/points";
    static final String SESSIONS = API + "/sessions";
    static final String RFID_CARDS = API + "/rfid_cards";
    static final String RECEIPTS = API + "/receipts";
    static final String SESSION_START = "/sessions/start";
    static final String SESSION_STOP = "/sessions/stop";
    static final String RESERVATIONS = "/reservations";
    static final String WEB = "/web";

    // url_path pieces below the area paths
    static final String CHECK_EMAIL = "check_email";
    static final String RESET_PASSWORD = "reset_password";
    static final String PASSWORD = "password";
    static final String PAYMENT_METHODS = "payment_methods";
    static final String SUBSCRIPTIONS = "subscriptions";
    static final String POINTS_EVSEID = "evseid";
    static final String SESSIONS_ID = "id";
    static final String RFID_ID = "id";
    static final String RFID_ACTIVATION = "activate";
    static final String RFID_DEACTIVATION = "deactivate";
    static final String RFID_ORDERS = "orders";
    static final String RECEIPTS_ID = "id";

    private final int port;
    private final Store store;
    private HttpsServer server;
    private ExecutorService executor;

    public StubBackend(int port) {
        this.port = port;
        this.store = new Store("https://127.0.0.1:" + port);
    }

    /**
     * The data the server holds, for a test to read or change.
     */
    public Store getStore() {
        return store;
    }

    public void start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        Handler config = new ConfigHandler(store);
        server.createContext(TOKEN, new TokenHandler(store));
        server.createContext(CONFIG, config);
        server.createContext(DOMAINS, config);
        server.createContext(TRANSLATIONS, config);
        server.createContext(LOGOS, new LogoHandler(store));
        server.createContext(ACCOUNT, new AccountHandler(store));
        server.createContext(POINTS, new PointHandler(store));
        Handler sessions = new SessionHandler(store);
        server.createContext(SESSIONS, sessions);
        server.createContext(SESSION_START, sessions);
        server.createContext(SESSION_STOP, sessions);
        server.createContext(RESERVATIONS, new ReservationHandler(store));
        server.createContext(RFID_CARDS, new RfidHandler(store));
        server.createContext(RECEIPTS, new ReceiptHandler(store));
        server.createContext(WEB, new WebHandler(store));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = "changeit".toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(System.getProperty("stub.keystore"));
            try {
                keyStore.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
