/*
 * Launches the app under Robolectric and checks that appInfo resolves with version 1.0.0, build 1,
 * SDK 35 and the device's own Build.MODEL string.
 */
package io.elrelix.companions;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appInfoAnswersTheManifestsVersion() throws Exception {
        JSObject info = WebLayer.launch().resolve("appInfo", null);
        assertEquals("1.0.0", info.getString("version"));
        assertEquals(1, info.getInt("build"));
        assertEquals(35, info.getInt("sdk"));
        assertEquals(Build.MODEL, info.getString("model"));
    }
}
