package util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * Reads the settings from application.conf; a system property of the same name overrides the file.
 */
public class Configurations {
    private static final Config config = ConfigFactory.load();

    public static String getString(String path) {
        return config.getString(path);
    }
}
