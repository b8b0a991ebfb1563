/*
 * Stand-in for the host server's notification platform: something that NotificationApi delivers;
 * its text form is what is delivered.
 */
package com.hp.ixretia.notification;

public interface Notification {
}
