/*
 * Reads, writes and toggles one plugin's settings inside the JalvilixConfig JSON tree, addressing
 * nodes by slash-separated paths. The constructor captures the plugin's current JSON object, or
 * the given default, in mDefVal. setPluginEnabled inserts that object under the plugins node or
 * removes the entry while keeping it in mDefVal, so a disable-then-enable round trip restores the
 * last settings. isActive, getParam and setParam all resolve paths through the same walkers over
 * JalvilixConfig.toJSON(), and setParam refuses writes unless the plugin entry is present.
 */
package com.jalvilix.androidsdk.integration;

import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one plugin's slice of the global JalvilixConfig JSON, addressed by a slash-separated
 * settingPath.
 */
public class PluginParam {
    private JalvilixConfig.Plugin plugin;
    private String settingPath;
    /**
     * Object inserted when the plugin is enabled; replaced by the live entry each time the plugin
     * is disabled.
     */
    public JSONObject mDefVal;
    public Class<? extends Enum<?>> enumData;

    /**
     * An entry already present in the config at path wins over the passed default value.
     */
    public PluginParam(String path, JSONObject value, JalvilixConfig.Plugin plugin, Class<? extends Enum<?>> enumList) {
        mDefVal = loadJson(path);
        if (mDefVal == null) {
            mDefVal = value;
        }
        settingPath = path;
        this.plugin = plugin;
        this.enumData = enumList;
    }

    /**
     * Each enum constant missing from obj is added with its own name in square brackets as the
     * value, so a missing KEY becomes "[KEY]"; existing keys are left untouched.
     */
    public void init(JSONObject obj) {
        for (Enum i : enumData.getEnumConstants()) {
            String configKey = i.toString();
            if (!obj.has(configKey)) {
                configKey = "[" + configKey + "]";
                try {
                    obj.put(i.toString(), configKey);
                } catch (JSONException err) {
                    err.printStackTrace();
                    AnvtLog.e(JalvilixConfig.TAG, "Unable to set the new entry for the plugin");
                }
            }
        }
    }

    public boolean setPluginEnabled(boolean bool) {
        final JSONObject result = JalvilixConfig.toJSON();
        // Drops the last two slash-separated pieces: a settingPath such as "plugins/dfp/" first
        // loses its trailing slash to give "plugins/dfp", then its last segment to give "plugins".
        final String plugPath = settingPath.substring(0, settingPath.lastIndexOf("/")).substring(0, settingPath.substring(0, settingPath.lastIndexOf("/")).lastIndexOf("/"));
        // Enabling acts only when the entry is absent; enabling an active plugin falls through to
        // return false.
        if (bool && loadJson(settingPath) == null) {
            try {
                // Creates the plugins node so that loadJson(plugPath) below finds an object when
                // plugPath is "plugins".
                if (result.optJSONObject("plugins") == null)
                    result.put("plugins", new JSONObject());
                JSONObject plugins = loadJson(plugPath);
                plugins.put(plugin.toString(), mDefVal);
                // Initialize some data that is only obtained when enabling plugins
                switch (plugin) {
                    case openpixel:
                        JalvilixConfig.getInstance().initOpenPixel();
                        break;
                    case dfp:
                        if (!JalvilixConfig.getInstance().dfp.initialize())
                            return false;
                        break;
                    case nielsenocr:
                        JalvilixConfig.getInstance().initNielsenOcr(JalvilixConfig.getInstance().context.get());
                        break;
                    case comscorevce:
                        JalvilixConfig.getInstance().initComscoreVce(JalvilixConfig.getInstance().context.get());
                        break;
                }
                return true;
            } catch (JSONException err) {
                err.printStackTrace();
                AnvtLog.e(JalvilixConfig.TAG, "Unable to initialize plugin!");
                return false;
            }
        } else if (!bool && loadJson(settingPath) != null) {
            // Keeps the current settings so that a later enable puts them back.
            mDefVal = loadJson(settingPath);
            loadJson(plugPath).remove(plugin.toString());
            return true;
        }
        // Reached when the plugin is already in the requested state.
        return false;
    }

    public boolean isActive() {
        return loadJson(settingPath) != null;
    }

    /**
     * Walks every token, including the last, so path names the object that receives key; any
     * missing segment returns false.
     */
    protected boolean putValue(String path, String key, String value) {
        String tokens[] = path.split("/");
        JSONObject root = JalvilixConfig.toJSON();
        for (String token : tokens) {
            if (root == null) return false;
            root = root.optJSONObject(token);
        }
        if (root != null) {
            try {
                root.put(key, value);
                return true;
            } catch (JSONException err) {
                err.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * String.split drops trailing empty strings, so "plugins/dfp/" yields two tokens; walks all
     * but the last and returns the last as an object, or null when it is missing or not an object.
     */
    protected JSONObject loadJson(String path) {
        String tokens[] = path.split("/");
        JSONObject root = JalvilixConfig.toJSON();
        for (int i = 0; i < tokens.length - 1; root = root.optJSONObject(tokens[i++]))
            if (root == null) break;
        JSONObject res = root != null ? root.optJSONObject(tokens[tokens.length - 1]) : null;
        return res == null ? null : res;
    }

    /**
     * The one-argument optString yields "" for a missing key, so defVal comes back only when an
     * intermediate object is missing.
     */
    protected String getStringFrom(String path, String defVal, JSONObject obj) {
        String tokens[] = path.split("/");
        int i;
        for (i = 0; i < tokens.length - 1; i++) {
            if (obj == null) break;
            obj = obj.optJSONObject(tokens[i]);
        }
        String res = obj != null ? obj.optString(tokens[i]) : null;
        return res == null ? defVal : res;
    }

    protected String getString(String path, String defVal) {
        String tokens[] = path.split("/");
        JSONObject root = JalvilixConfig.toJSON();
        for (int i = 0; i < tokens.length - 1; root = root.optJSONObject(tokens[i++]))
            if (root == null) break;
        String res = null;
        // An empty parent object is treated like a missing one and yields defVal.
        if (root != null && root.length() != 0) {
            res = root.optString(tokens[tokens.length - 1], null);
        }
        return res == null ? defVal : res;
    }

    /**
     * optBoolean also accepts the strings "true" and "false"; a missing segment returns defVal.
     */
    protected boolean getBoolean(String path, boolean defVal) {
        String tokens[] = path.split("/");
        JSONObject root = JalvilixConfig.toJSON();
        for (int i = 0; i < tokens.length - 1; root = root.optJSONObject(tokens[i++]))
            if (root == null) return defVal;
        return root != null ? root.optBoolean(tokens[tokens.length - 1], defVal) : defVal;
    }

    public String getParam(final String name) {
        // The name is appended directly, so settingPath must end with a slash, e.g. "plugins/dfp/"
        // plus "adUnit".
        return getString(settingPath + name, null);
    }

    public boolean setParam(final String name, final String value) {
        // Create prereq and safety checks for setParam
        if (!isActive()) {
            AnvtLog.e(JalvilixConfig.TAG, String.valueOf(getClass()) + " is not enabled");
            return false;
        }
        // Flags are compared as exact strings, so only "true" blocks and only "YES" ignores app
        // settings.
        if (getString(settingPath + "isBlocked", "false").equals("true")) return false;
        if (getString(settingPath + "ignoreAppSettings", "NO").equals("YES")) return false;

        boolean isSettable;
        // Writes both the given spelling and its camel-case or underscore counterpart; the result
        // is true only if both writes succeed.
        if (JalvilixConfig.hasUpperCase(name) || JalvilixConfig.containsUnderScore(name)) {
            // Set both the camel case and underscore variant so that developers can get it either way.
            String name2 = JalvilixConfig.hasUpperCase(name) ? JalvilixConfig.toUnderScoreCase(name) : JalvilixConfig.toCamelCase(name);
            isSettable = putValue(settingPath, name, value);
            isSettable = isSettable && putValue(settingPath, name2, value);
        } else {
            isSettable = putValue(settingPath, name, value);
        }
        return isSettable;
    }
}
