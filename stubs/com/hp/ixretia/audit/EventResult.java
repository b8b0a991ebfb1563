/*
 * Stand-in for the host server's audit platform: the outcome an audit event records.
 */
package com.hp.ixretia.audit;

public enum EventResult {
    ERROR
}
