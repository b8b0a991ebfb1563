/*
 * Stand-in for the host server's notification platform: where a notification's message goes.
 */
package com.hp.ixretia.notification;

public enum TargetType {
    EMAIL
}
