package com.hp.ixretia.license;

import org.hp.ixretia.localization.L10n;

/**
 * License Manager messages, resolved from the com/hp/ixretia/license/messages bundle. Keys with
 * _P1 or parameters take MessageFormat arguments.
 */
public class L10nLm extends L10n {

    private static final String BUNDLE = "com.hp.ixretia.license.messages";

    public L10nLm(String key) {
        this(key, (Object[]) null);
    }

    public L10nLm(String key, Object parameter) {
        this(key, new Object[]{parameter});
    }

    public L10nLm(String key, Object[] parameters) {
        super(BUNDLE, key, parameters);
    }
}
