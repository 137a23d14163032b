/*
 * Plain JUnit tests of ProxySettings. The constructor throws IllegalArgumentException when the
 * extras lack an app id or a token. Each cache and timeout setter raises a value below its floor
 * to the matching MIN constant.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProxySettingsTest {

    /**
     * Leaves a key out when its argument is null, so the constructor sees a missing key rather
     * than a null value.
     */
    static Map<String, String> extras(String appId, String token) {
        Map<String, String> extras = new HashMap<>();
        if (appId != null) extras.put(ProxySettings.BINU_KEY_APP_ID, appId);
        if (token != null) extras.put(ProxySettings.BINU_KEY_TOKEN, token);
        return extras;
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingAppIdThrows() {
        new ProxySettings(Deployment.LOCAL, extras(null, "token"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingTokenThrows() {
        new ProxySettings(Deployment.LOCAL, extras("42", null));
    }

    @Test
    public void settersClampToTheirFloors() {
        ProxySettings settings = new ProxySettings(Deployment.LOCAL, extras("42", "token"));
        settings.setCacheMaxAgeSeconds(5);
        settings.setCacheMaxStaleHours(0);
        settings.setCacheSize(-1);
        settings.setConnectTimeout(1);
        settings.setReadTimeout(0);
        assertEquals(ProxySettings.CACHE_MAX_AGE_SECONDS_MIN, settings.getCacheMaxAgeSeconds());
        assertEquals(ProxySettings.CACHE_MAX_STALE_HOURS_MIN, settings.getCacheMaxStaleHours());
        assertEquals(ProxySettings.CACHE_SIZE_BYTE_MIN, settings.getCacheSize());
        assertEquals(ProxySettings.CONNECT_TIMEOUT_SECS_MIN, settings.getConnectTimeout());
        assertEquals(ProxySettings.READ_TIMEOUT_SECS_MIN, settings.getReadTimeout());
        // 20 is at or above the connect-timeout floor and is kept as given, so the setters only
        // raise values.
        settings.setConnectTimeout(20);
        assertEquals(20, settings.getConnectTimeout());
    }
}
