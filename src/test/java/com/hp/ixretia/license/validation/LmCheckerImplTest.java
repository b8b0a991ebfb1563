/*
 * Starts a fresh database and context for each test with alice and an unsigned key, then checks
 * the checker: notices for a refused or unreadable key and when they repeat, that enterKey refuses
 * and stores nothing, the encrypted clock check, how license strings fail, and how admin
 * principals are stored and expanded to addresses. Each failed check logs an audit event followed
 * by a mail on the NOTIFICATION log.
 */
package com.hp.ixretia.license.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ixretia.configuration.pe.EncryptionEngine;
import com.hp.ixretia.configuration.pe.EncryptionPasswordManager;
import com.hp.ixretia.license.LogCapture;
import com.hp.ixretia.license.example.LicenseExample;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;

class LmCheckerImplTest {

    private LogCapture notifications;
    private EmbeddedDatabase database;
    private NamedParameterJdbcTemplate jdbc;
    private AnnotationConfigApplicationContext context;
    private LmCheckerImpl checker;
    private String key;

    @BeforeEach
    void startHost() throws Exception {
        // The capture opens before the context so notices from start-up are counted.
        notifications = new LogCapture("NOTIFICATION");
        database = LicenseExample.createDatabase();
        jdbc = new NamedParameterJdbcTemplate(database);
        key = TestKeys.layout(365, 1, 6, 1, new byte[12]);
        context = LicenseExample.createContext(database, "alice", key);
        checker = context.getBean(LmCheckerImpl.class);
    }

    @AfterEach
    void stopHost() {
        // Closed in reverse order of creation: the context before its database, and the capture
        // last.
        context.close();
        database.shutdown();
        notifications.close();
    }

    /**
     * Table and column are joined into the SQL and only the name is bound; returns the first
     * value, or null when no row matches.
     */
    private String value(String table, String column, String name) {
        List<String> values = jdbc.queryForList("select " + column + " from " + table + " where name = :name",
                Map.of("name", name), String.class);
        return values.isEmpty() ? null : values.get(0);
    }

    @Test
    void aRefusedOrUnreadableKeyIsInvalidAndEveryAdminIsTold() {
        // Spring started the limits holder, which refreshed the license once.
        assertFalse(checker.isValid());
        assertFalse(checker.isExpired());
        assertNull(checker.getLicense());
        assertEquals("", checker.getLicenseInfo());
        assertEquals(-1, checker.getRemainingDays());
        assertEquals(-1, checker.getExpirationTime());
        // One failed check gives two notices: an audit event, then a LicenseCorrupted mail to both
        // members of the administrators group.
        assertEquals(2, notifications.messages.size());
        assertTrue(notifications.messages.get(0).startsWith("audit event 10100 application.license.check VERIFICATION_FAILED ERROR"),
                notifications.messages.get(0));
        assertTrue(notifications.messages.get(1).startsWith(
                "mail LicenseCorrupted from null to [TO: alice (USER), TO: bob (USER)]\nSubject: License corrupted\n"),
                notifications.messages.get(1));

        // A second refresh with nothing changed sends nothing; after invalidateLicenseStatus the
        // next refresh checks and notifies again.
        checker.refreshLicense();
        assertEquals(2, notifications.messages.size());
        checker.invalidateLicenseStatus();
        checker.refreshLicense();
        assertEquals(4, notifications.messages.size());
        // A new user name also counts as a change, so the refresh notifies again, bringing six.
        checker.setUsername("bob");
        checker.refreshLicense();
        assertEquals(6, notifications.messages.size());

        // An unreadable key is handled like a refused one: still invalid, two more notices, and
        // the mail is again LicenseCorrupted.
        checker.setKey("ABCDE-aBCDE");
        checker.refreshLicense();
        assertFalse(checker.isValid());
        assertEquals(8, notifications.messages.size());
        assertTrue(notifications.messages.get(7).startsWith("mail LicenseCorrupted"), notifications.messages.get(7));
    }

    @Test
    void enterKeyRefusesTheKeyAndStoresNothing() {
        // With checkOnly false the refusal carries code 11012; both configuration values stay
        // absent and licenseChanged stays false.
        LmException e = assertThrows(LmException.class, () -> checker.enterKey("bob", key, false));
        assertEquals(11012, e.getCode());
        assertEquals("The license key is invalid.", e.getMessage());
        assertNull(value("systemConfiguration", "sValue", LmCheckerImpl.LICENSE_SYSCONFIG_KEY));
        assertNull(value("systemConfiguration", "sValue", LmCheckerImpl.USERNAME_SYSCONFIG_KEY));
        assertFalse(checker.licenseChanged());
    }

    @Test
    void systemDateCheckStoresTheTimeEncryptedAndCatchesAClockSetBack() {
        EncryptionEngine engine = new EncryptionEngine();
        // The checker and the manager share one engine, so values the test encrypts can be read by
        // the checker.
        checker.setEncryptionEngine(engine);
        EncryptionPasswordManager manager = new EncryptionPasswordManager();
        manager.setEngine(engine);

        long before = System.currentTimeMillis();
        assertTrue(checker.systemDateCheck());
        // The time is kept in the ry_values row lm.flag0 and does not parse as a number, so it is
        // not stored as plain digits.
        String stored = value("ry_values", "value_str", "lm.flag0");
        assertThrows(NumberFormatException.class, () -> Long.parseLong(stored));

        // A stored time half a day ahead still passes, and the row is overwritten with a new
        // value.
        String halfDayAhead = manager.encrypt(Long.toString(before + LmCheckerImpl.ONE_DAY / 2));
        jdbc.update("update ry_values set value_str = :value where name = 'lm.flag0'", Map.of("value", halfDayAhead));
        assertTrue(checker.systemDateCheck());
        assertNotEquals(halfDayAhead, value("ry_values", "value_str", "lm.flag0"));

        // Two days ahead fails and the row is left as it was, so the tolerance lies between half a
        // day and two days.
        String twoDaysAhead = manager.encrypt(Long.toString(System.currentTimeMillis() + 2 * LmCheckerImpl.ONE_DAY));
        jdbc.update("update ry_values set value_str = :value where name = 'lm.flag0'", Map.of("value", twoDaysAhead));
        assertFalse(checker.systemDateCheck());
        assertEquals(twoDaysAhead, value("ry_values", "value_str", "lm.flag0"));
    }

    @Test
    void licenseStringThatDoesNotCheckIsCorruptedAndATruncatedOneUnreadable() {
        // Builds the string by hand: a zero byte, the user name length, the name in UTF-8 and
        // twelve more bytes, then Base64.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] user = "alice".getBytes(StandardCharsets.UTF_8);
        bytes.write(0);
        bytes.write(user.length);
        bytes.writeBytes(user);
        bytes.writeBytes(new byte[]{1, 109, 1, 6, 1, 0, 0, 4, 1, 2, 3, 4});
        byte[] string = bytes.toByteArray();

        // A string that can be read but does not check is reported as corrupted.
        LmException corrupted = assertThrows(LmException.class,
                () -> checker.checkLicenseString(Base64.getEncoder().encodeToString(string)));
        assertEquals("Cannot connect to the database: its license is corrupted.", corrupted.getMessage());
        // Two bytes short, the same string cannot be read at all and fails with code 11012.
        LmException truncated = assertThrows(LmException.class,
                () -> checker.checkLicenseString(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(string, string.length - 2))));
        assertEquals(11012, truncated.getCode());
        assertEquals("Cannot check the database license: the license string is unreadable.", truncated.getMessage());
    }

    @Test
    void adminPrincipalsAreReplacedOrAppendedAndGroupsExpandToMembers() {
        // With false each call appends to the comma-separated value; with true the value is
        // replaced.
        LmCheckerImpl.addAdminPrincipal(false, jdbc, LmCheckerImpl.ADMIN_USERS_KEY, "carol");
        LmCheckerImpl.addAdminPrincipal(false, jdbc, LmCheckerImpl.ADMIN_USERS_KEY, "dave", "erin");
        assertEquals("carol,dave,erin", value("systemConfiguration", "sValue", LmCheckerImpl.ADMIN_USERS_KEY));
        assertEquals(List.of("carol", "dave", "erin"), LmCheckerImpl.getAdminPrincipals(jdbc, LmCheckerImpl.ADMIN_USERS_KEY));
        LmCheckerImpl.addAdminPrincipal(true, jdbc, LmCheckerImpl.ADMIN_USERS_KEY, "frank");
        assertEquals(List.of("frank"), LmCheckerImpl.getAdminPrincipals(jdbc, LmCheckerImpl.ADMIN_USERS_KEY));

        // Addresses come from the admin group, expanded to its members from groupMembers.
        assertEquals("[TO: alice (USER), TO: bob (USER)]", checker.getAdminAddresses().toString());
        // Setting the groups key to no names, or to a null array, leaves getAdminAddresses null
        // instead of empty, and getAdminPrincipals an empty list.
        LmCheckerImpl.addAdminPrincipal(true, jdbc, LmCheckerImpl.ADMIN_GROUPS_KEY);
        assertNull(checker.getAdminAddresses());
        LmCheckerImpl.addAdminPrincipal(true, jdbc, LmCheckerImpl.ADMIN_GROUPS_KEY, (String[]) null);
        assertNull(checker.getAdminAddresses());
        assertEquals(List.of(), LmCheckerImpl.getAdminPrincipals(jdbc, LmCheckerImpl.ADMIN_GROUPS_KEY));
    }
}
