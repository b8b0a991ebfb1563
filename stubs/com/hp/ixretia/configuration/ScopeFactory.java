/*
 * Stand-in for the host server's configuration platform: names the scope of the current domain.
 */
package com.hp.ixretia.configuration;

public class ScopeFactory {

    public String getCurrentDomainScope() {
        return "domain";
    }
}
