/*
 * Stand-in for the host server's localization platform: a message key with its parameters,
 * resolved from a resource bundle with MessageFormat.
 */
package org.hp.ixretia.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class L10n {

    private final String bundle;
    private final String key;
    private final Object[] parameters;

    public L10n(String bundle, String key, Object[] parameters) {
        this.bundle = bundle;
        this.key = key;
        this.parameters = parameters;
    }

    /**
     * Throws MissingResourceException when the bundle or the key is missing.
     */
    public String getString(Locale locale) {
        String pattern = ResourceBundle.getBundle(bundle, locale).getString(key);
        return new MessageFormat(pattern, locale).format(parameters);
    }

    public String getString() {
        return getString(Locale.getDefault());
    }

    public String toString() {
        return getString();
    }
}
