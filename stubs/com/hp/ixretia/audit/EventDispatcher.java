/*
 * Stand-in for the host server's audit platform: writes each fired event to the AUDIT log.
 */
package com.hp.ixretia.audit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventDispatcher {

    private static final Log log = LogFactory.getLog("AUDIT");

    public static void fire(Event event) {
        log.info(event);
    }
}
