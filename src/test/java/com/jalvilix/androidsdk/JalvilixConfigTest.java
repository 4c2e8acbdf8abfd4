/*
 * Builds a fresh JalvilixConfig from JSON settings before each test, then checks how plugins are
 * switched on and off and how their parameters are stored and read. A plugin named in the settings
 * JSON comes in active. A plugin flagged isBlocked keeps its settings values against later writes.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.Plugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the SDK settings an app sets up before starting the SDK.
 */
@RunWith(SdkTestRunner.class)
public class JalvilixConfigTest {
    private JalvilixConfig config;

    @Before
    public void setUp() throws Exception {
        // vpaid arrives with isBlocked as the string "true" and an adUrl, which the second test
        // expects to stay unchanged.
        JSONObject settings = new JSONObject(
                "{\"plugins\":{\"vpaid\":{\"isBlocked\":\"true\",\"adUrl\":\"https://ads.example/vast.xml\"}}}");
        config = JalvilixConfig.createNew(RuntimeEnvironment.getApplication(), "key", "secret", settings);
    }

    @Test
    public void pluginIsActiveOnceEnabledAndKeepsItsSettingsOverDisable() {
        // A plugin starts inactive and refuses parameters until enabled; enablePlugin returns
        // false when the plugin is already on.
        assertFalse(config.plugin.isActive(Plugin.comscore));
        assertFalse(config.comscore.setParam("c2", "123"));
        assertTrue(config.plugin.enablePlugin(Plugin.comscore));
        assertFalse(config.plugin.enablePlugin(Plugin.comscore));
        assertTrue(config.comscore.setParam("c2", "123"));

        // Disabling through the plugin's own setter and then enabling again keeps c2, so switching
        // off does not clear parameters.
        assertTrue(config.comscore.setPluginEnabled(false));
        assertFalse(config.plugin.isActive(Plugin.comscore));
        assertTrue(config.plugin.enablePlugin(Plugin.comscore));
        assertEquals("123", config.comscore.getParam("c2"));
    }

    @Test
    public void paramNamesAreStoredUnderBothSpellingsAndBlockedPluginsRefuseWrites() {
        config.plugin.enablePlugin(Plugin.dfp);
        // Written in camelCase and read back in snake_case; ad_tag_url goes the other way, written
        // in snake_case and read through its enum key.
        assertTrue(config.dfp.setParam("prerollAdTag", "https://ads.example/tag"));
        assertEquals("https://ads.example/tag", config.dfp.getParam("preroll_ad_tag"));
        assertTrue(config.dfp.setParam("ad_tag_url", "https://ads.example/a"));
        assertEquals("https://ads.example/a", config.dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl));

        // vpaid is active only because of the settings JSON. Its write fails and the setUp value
        // stays, while a name never set reads null.
        assertTrue(config.plugin.isActive(Plugin.vpaid));
        assertFalse(config.vpaid.setParam("adUrl", "https://ads.example/other.xml"));
        assertEquals("https://ads.example/vast.xml", config.vpaid.getParam("adUrl"));
        assertNull(config.vpaid.getParam("player_url"));
    }

    @Test
    public void dfpCustomParamsCollectInOneJsonObject() throws Exception {
        config.plugin.enablePlugin(Plugin.dfp);
        // Each call adds one key to the same JSON string, so both values are present after two
        // calls.
        config.dfp.setDFPClientCustomParam("tag", "Austin");
        config.dfp.setDFPClientCustomParam("lat", "30.2");
        JSONObject custom = new JSONObject(config.dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.customParams));
        assertEquals("Austin", custom.getString("tag"));
        assertEquals("30.2", custom.getString("lat"));
    }
}
