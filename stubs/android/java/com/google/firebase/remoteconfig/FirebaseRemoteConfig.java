// Stand-in for Firebase Remote Config (not served here): the values come from a JSON file named by
// the Java system property "remoteconfig.file", a flat object {"key": value, ...} whose values are
// strings, numbers or booleans. With no setting or no readable file every key is missing, and a
// missing key reads as 0, false or "".
package com.google.firebase.remoteconfig;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class FirebaseRemoteConfig {

    /** The system property that names the values file. */
    public static final String FILE_PROPERTY = "remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private String loadedFile;

    /**
     * The file is read when the instance is made, and again whenever the setting names another
     * file.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        String path = System.getProperty(FILE_PROPERTY);
        if (instance == null || !Objects.equals(path, instance.loadedFile)) {
            if (instance == null) instance = new FirebaseRemoteConfig();
            instance.load(path);
        }
        return instance;
    }

    private synchronized void load(String path) {
        loadedFile = path;
        values.clear();
        if (path == null || !new File(path).isFile()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        return new RemoteConfigValue(values.get(key));
    }

    public double getDouble(String key) {
        return getValue(key).asDouble();
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }

    public String getString(String key) {
        return getValue(key).asString();
    }
}
