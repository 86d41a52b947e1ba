/*
 * Checks that StageConfig answers keys from the stage set on EMCApplication, and how it treats
 * unknown keys and stages.
 */
package com.garnotec.android.sdk.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.garnotec.android.sdk.app.EMCApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageConfigTest {

    @Test
    public void answersForTheCurrentStage() {
        EMCApplication.setStage("dev");
        assertEquals("app-key-dev-2b90", StageConfig.shared().get("api_token"));
        // Per the next assertion, an empty stage gets the production value.
        EMCApplication.setStage("");
        assertEquals("app-key-prod-7c41", StageConfig.shared().get("api_token"));

        // An unknown key reads as null rather than throwing.
        assertNull(StageConfig.shared().get("sentryKey"));
        assertFalse(StageConfig.shared().containsKey("sentryKey"));
        assertFalse(StageConfig.shared().containsStage("test"));
    }
}
