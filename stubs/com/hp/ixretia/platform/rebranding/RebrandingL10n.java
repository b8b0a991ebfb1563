/*
 * Stand-in for the host server's rebranding platform: messages from the rebranding bundle, which
 * holds the product name.
 */
package com.hp.ixretia.platform.rebranding;

import org.hp.ixretia.localization.L10n;

public class RebrandingL10n extends L10n {

    public RebrandingL10n(String key) {
        super("com.hp.ixretia.platform.rebranding.rebranding", key, null);
    }
}
