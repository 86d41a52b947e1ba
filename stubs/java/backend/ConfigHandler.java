/*
 * Part of the stand-in backend (see StubBackend): the app config with its log upload, the domain
 * config and the translations (server.md §2-§4).
 */
package backend;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /config/app (the seed config with the device's app_id, a new one for a device without),
 * POST /config/app (a log upload), GET /api/v1/domains/&lt;domain&gt; and
 * GET /localization/translations?file&amp;language[&amp;updated_after].
 */
final class ConfigHandler extends Handler {

    ConfigHandler(Store store) {
        super(store);
    }

    @Override
    void serve(Call call) throws IOException, JSONException {
        if (call.at(StubBackend.CONFIG) && "GET".equals(call.method)) {
            String appId = call.header("X-Device-Id");
            JSONObject config = new JSONObject(store.config.toString())
                    .put("app_id", appId == null || appId.isEmpty() ? UUID.randomUUID().toString() : appId);
            call.json(200, config);
        } else if (call.at(StubBackend.CONFIG) && "POST".equals(call.method)) {
            call.json(200, new JSONObject());
        } else if (call.at(StubBackend.DOMAINS) && "GET".equals(call.method)) {
            if (call.token() == null) {
                call.status(401);
                return;
            }
            List<String> rest = call.rest(StubBackend.DOMAINS);
            JSONObject domain = rest.size() == 1 ? store.domains.optJSONObject(rest.get(0)) : null;
            if (domain == null) {
                call.status(404);
                return;
            }
            call.json(200, new JSONArray().put(domain));
        } else if (call.at(StubBackend.TRANSLATIONS) && "GET".equals(call.method)) {
            translations(call);
        } else {
            call.status(404);
        }
    }

    /**
     * The entries of the namespace in the asked languages; none when they are older than
     * updated_after (the seed's entries date from the server start).
     */
    private void translations(Call call) throws IOException, JSONException {
        String file = call.param("file");
        JSONObject set = new JSONObject();
        JSONObject source = store.translations.optJSONObject(file);
        if (source != null && !call.param("updated_after").isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                if (format.parse(call.param("updated_after")).getTime() >= store.seededAt - 1000) {
                    source = null;
                }
            } catch (ParseException e) {
                call.status(400);
                return;
            }
        }
        List<String> languages = call.params("language");
        for (Iterator<String> keys = source != null ? source.keys() : new JSONObject().keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject texts = source.getJSONObject(key);
            JSONObject entry = new JSONObject();
            for (String language : languages) {
                if (texts.has(language)) {
                    entry.put(language, texts.get(language));
                }
            }
            if (entry.length() > 0) {
                set.put(key, entry);
            }
        }
        call.json(200, new JSONObject().put(file, set));
    }
}
