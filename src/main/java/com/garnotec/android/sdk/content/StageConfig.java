package com.garnotec.android.sdk.content;

import android.content.Context;

import com.garnotec.android.sdk.app.EMCApplication;
import com.garnotec.android.sdk.io.IOUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String settings per stage, loaded from the asset stage_config.json. The asset holds one JSON
 * object per stage name, for example {"": {...}, "dev": {...}, "stage": {...}}, where "" is the
 * production stage. Lookups read the block of EMCApplication.currentStage().
 */
public final class StageConfig {

    private static final String ASSET_NAME = "stage_config.json";

    private final JSONObject stages;

    /**
     * Throws RuntimeException when the asset cannot be read or parsed as a JSON object. Nothing is
     * logged here, since the first load runs before ServiceLog is set up.
     */
    private StageConfig(Context context) {
        try {
            stages = new JSONObject(IOUtils.readText(context.getAssets().open(ASSET_NAME)));
        } catch (JSONException | IOException e) {
            throw new RuntimeException("Could not load stage config asset", e);
        }
    }

    public boolean containsStage(String stage) {
        return stages.optJSONObject(stage) != null;
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }

    /**
     * The value of key in the current stage, or null when that stage does not define it.
     */
    public String get(String key) {
        JSONObject block = stages.optJSONObject(EMCApplication.currentStage());
        return block == null ? null : block.optString(key, null);
    }

    private static final Object lock = new Object();

    private static StageConfig inst = null;

    /**
     * Created on the first call from EMCApplication.i(), so not before the application's onCreate.
     */
    public static StageConfig shared() {
        synchronized (lock) {
            if (inst == null) {
                inst = new StageConfig(EMCApplication.i());
            }
            return inst;
        }
    }
}
