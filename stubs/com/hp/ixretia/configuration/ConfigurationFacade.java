/*
 * Stand-in for the host server's configuration platform: answers settings from
 * configuration.properties beside this class, which holds one domain's settings.
 */
package com.hp.ixretia.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ConfigurationFacade {

    private final Properties settings = new Properties();

    public ConfigurationFacade() {
        try (InputStream in = ConfigurationFacade.class.getResourceAsStream("configuration.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The value of the named setting in the given scope, or null when it is not set.
     */
    public Object getProperty(String scope, String name) {
        return settings.getProperty(scope + "." + name);
    }
}
