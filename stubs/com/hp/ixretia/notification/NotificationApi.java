/*
 * Stand-in for the host server's notification platform: delivers each notification by writing it
 * to the NOTIFICATION log.
 */
package com.hp.ixretia.notification;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationApi {

    private static final Log log = LogFactory.getLog("NOTIFICATION");

    public void notify(Notification[] notifications) {
        for (Notification notification : notifications) {
            log.info(notification);
        }
    }
}
