/*
 * The library's example. It does the host server's part and no more: an H2 database from the
 * shipped schema with an admin group and its two members, the platform stand-ins, and the license
 * beans wired in a Spring context the way the host wires them. It then checks the license of the
 * user and key given as arguments, and tries to enter the key.
 */
package com.hp.ixretia.license.example;

import com.hp.ixretia.audit.EventFactory;
import com.hp.ixretia.configuration.ConfigurationFacade;
import com.hp.ixretia.configuration.ScopeFactory;
import com.hp.ixretia.configuration.pe.EncryptionEngine;
import com.hp.ixretia.license.LmRuntimeEnforcer;
import com.hp.ixretia.license.LmRuntimeEnforcerImpl;
import com.hp.ixretia.license.limits.ApplicationLimitsHolder;
import com.hp.ixretia.license.limits.ApplicationLimitsHolderImpl;
import com.hp.ixretia.license.validation.KeyReader;
import com.hp.ixretia.license.validation.LmChecker;
import com.hp.ixretia.license.validation.LmCheckerImpl;
import com.hp.ixretia.license.validation.LmEnterKeyResult;
import com.hp.ixretia.license.validation.LmException;
import com.hp.ixretia.license.validation.LmValidator;
import com.hp.ixretia.notification.NotificationApi;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * Sets up what a host server would provide, and shares its database and context setup with the
 * tests, which call createDatabase and createContext directly.
 */
public class LicenseExample {

    /**
     * Written both as the admin group principal and as the groupName of each member row, so the
     * two must match for the members to be found.
     */
    public static final String ADMIN_GROUP = "administrators";

    /**
     * An in-memory database from the shipped schema, with the admin group and its members alice and
     * bob.
     */
    public static EmbeddedDatabase createDatabase() {
        // generateUniqueName gives each call its own H2 database, so tests that call this in turn
        // never see one another's rows; the schema script is loaded from the class path.
        EmbeddedDatabase database = new EmbeddedDatabaseBuilder().generateUniqueName(true)
                .setType(EmbeddedDatabaseType.H2).addScript("license-schema.sql").build();
        NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(database);
        // With true the admin groups setting is replaced by this one group instead of appended to,
        // as the checker test shows.
        LmCheckerImpl.addAdminPrincipal(true, jdbcTemplate, LmCheckerImpl.ADMIN_GROUPS_KEY, ADMIN_GROUP);
        // Members go straight into groupMembers; the license mails in the checker test are then
        // addressed to alice and bob.
        for (String member : new String[]{"alice", "bob"}) {
            jdbcTemplate.update("insert into groupMembers (groupName, memberName) values (:groupName, :memberName)",
                    Map.of("groupName", ADMIN_GROUP, "memberName", member));
        }
        // The caller owns the database and must shut it down after closing any context built on
        // it.
        return database;
    }

    /**
     * The license beans with annotation config on and their setters given, started as the host
     * starts them.
     */
    public static AnnotationConfigApplicationContext createContext(DataSource dataSource, String user, String key) {
        // Beans are only registered here; none is created until refresh below.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // EventFactory comes from its static instance instead of being constructed by Spring.
        context.registerBean(EventFactory.class, EventFactory::getInstance);
        context.registerBean(ConfigurationFacade.class);
        context.registerBean(ScopeFactory.class);
        context.registerBean("notificationApi", NotificationApi.class);
        context.registerBean("validator", LmValidator.class);
        context.registerBean("keyReader", KeyReader.class);
        // Values and references are set through the bean's setters when it is created; each
        // RuntimeBeanReference names a bean registered here and is resolved at refresh, so the
        // order of registration does not matter.
        context.registerBean("lmChecker", LmCheckerImpl.class, bean -> bean.getPropertyValues()
                .add("dataSource", dataSource)
                .add("encryptionEngine", new EncryptionEngine())
                .add("validator", new RuntimeBeanReference("validator"))
                .add("keyReader", new RuntimeBeanReference("keyReader"))
                .add("notificationApi", new RuntimeBeanReference("notificationApi"))
                .add("username", user)
                .add("key", key));
        context.registerBean("applicationLimits", ApplicationLimitsHolderImpl.class, bean -> bean.getPropertyValues()
                .add("lmChecker", new RuntimeBeanReference("lmChecker")));
        context.registerBean("runtimeEnforcer", LmRuntimeEnforcerImpl.class, bean -> bean.getPropertyValues()
                .add("lmChecker", new RuntimeBeanReference("lmChecker"))
                .add("applicationLimits", new RuntimeBeanReference("applicationLimits")));
        // Refresh creates the singletons and injects their properties; as the checker test notes,
        // the limits holder refreshes the license during this start, so an invalid key already
        // sends its notices here.
        context.refresh();
        return context;
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("Usage: LicenseExample USER KEY");
            System.exit(1);
        }
        EmbeddedDatabase database = createDatabase();
        // The context closes when the block ends, and only then does the finally clause shut the
        // database down; an exception from createContext still reaches the finally clause.
        try (AnnotationConfigApplicationContext context = createContext(database, args[0], args[1])) {
            LmRuntimeEnforcer enforcer = context.getBean(LmRuntimeEnforcer.class);
            System.out.println("License valid: " + enforcer.checkLicense());
            System.out.println("License info: " + enforcer.getLicenseInfo());
            ApplicationLimitsHolder limits = context.getBean(ApplicationLimitsHolder.class);
            System.out.println("Limits: LUS " + limits.getLusLimit() + ", UDU " + limits.getUduLimit()
                    + ", CNC " + limits.getCncLimit() + ", contract management " + limits.isContractManagementEnabled()
                    + ", policy management " + limits.isPolicyManagementEnabled());
            try {
                // checkOnly is true; the same user and key were already given to the checker
                // through its setters.
                LmEnterKeyResult result = context.getBean(LmChecker.class).enterKey(args[0], args[1], true);
                System.out.println("Key accepted: product " + result.getLicense().getProductId()
                        + ", expires " + result.getExpiration() + ", LUS " + result.getLimits().getLusLimit());
            } catch (LmException e) {
                // In the checker test a refused key gives code 11012 and the message "The license
                // key is invalid."
                System.out.println("Key refused: error " + e.getCode() + ": " + e.getMessage());
            }
        } finally {
            database.shutdown();
        }
    }
}
