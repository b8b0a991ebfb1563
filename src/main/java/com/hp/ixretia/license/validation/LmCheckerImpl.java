/*
 * Checks and tracks the product license held in the database and tells administrators about
 * problems with it. refreshLicense reads the stored key and user name and validates them. It then
 * compares the clock with an encrypted timestamp and works out expiry from an encrypted install
 * time. On each problem it sends an audit event and a mail to the members of the admin groups, and
 * it stores which expiry warnings were already sent so they are not repeated. enterKey checks a
 * new key the same way and can persist it. createLicenseString and checkLicenseString write and
 * parse a compact Base64 form of the loaded license, and checkLicenseString compares that form
 * with the current license. The setters must supply a data source, encryption engine, validator
 * and notification API before any check runs.
 */
package com.hp.ixretia.license.validation;

import com.hp.ixretia.audit.Event;
import com.hp.ixretia.audit.EventFactory;
import com.hp.ixretia.audit.EventResult;
import com.hp.ixretia.configuration.ConfigurationFacade;
import com.hp.ixretia.configuration.ScopeFactory;
import com.hp.ixretia.configuration.pe.EncryptionEngine;
import com.hp.ixretia.configuration.pe.EncryptionPasswordManager;
import com.hp.ixretia.configuration.pe.PassphraseLoader;
import com.hp.ixretia.configuration.pe.PasswordEncryptionException;
import com.hp.ixretia.license.L10nLm;
import com.hp.ixretia.license.limits.ApplicationLimitsHolder;
import com.hp.ixretia.license.limits.ApplicationLimitsTranslator;
import com.hp.ixretia.license.limits.CheckApplicationLimitsHolderImpl;
import com.hp.ixretia.license.notification.MailNotification;
import com.hp.ixretia.license.validation.audit.LicenseGeneralEvent;
import com.hp.ixretia.license.validation.audit.LicenseInvalidEvent;
import com.hp.ixretia.notification.Notification;
import com.hp.ixretia.notification.NotificationApi;
import com.hp.ixretia.notification.audit.AuditNotification;
import com.hp.ixretia.notification.email.MailAddress;
import com.hp.ixretia.notification.email.MailAddressType;
import com.hp.ixretia.notification.email.MailRecipientType;
import com.hp.ixretia.platform.rebranding.RebrandingL10n;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.localization.L10n;
import org.idoox.util.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Implementation of {@link com.hp.ixretia.license.validation.LmChecker}.
 */
public class LmCheckerImpl implements LmChecker {
    /**
     * Builds the audit events that go out with every license notification.
     */
    @Autowired(required = true)
    private EventFactory eventFactory;

    /**
     * Name of the systemConfiguration row holding the comma-separated admin group names that
     * getAdminAddresses expands into mail recipients.
     */
    public static final String ADMIN_GROUPS_KEY = "shared.administrator.groups";
    public static final String ADMIN_USERS_KEY = "shared.administrator.users";

    /**
     * Optional marker at the start of the stored install time. getInstallationTime strips it
     * before decrypting.
     */
    static final String PREFIX = "[LM]";
    private static Log log = LogFactory.getLog("LICENSE");
    public Log getLicenseLog() {
        return log;
    }

    /**
     * Milliseconds in a day, 86400 * 1000 = 86,400,000, which still fits in int arithmetic before
     * widening to long.
     */
    public static final long ONE_DAY = 86400 * 1000;

    /**
     * Base for the two-byte big-endian words in the license string, so a word is high * 256 + low.
     */
    public static final int BYTE = 256;

    /**
     * Checks the signature and content of a parsed LmHolder. Every path that accepts a license
     * calls it right after the reader.
     */
    private LmValidator validator = null;

    private NotificationApi notificationApi = null;

    @Autowired
    private ConfigurationFacade configurationFacade;

    @Autowired
    private ScopeFactory scopeFactory;

    /**
     * Turns a user name and key into an LmHolder. enterKey creates a default KeyReader if none was
     * injected.
     */
    private KeyReader reader = null;

    private String key = null;

    private String username = null;

    /**
     * Encrypts and decrypts the stored timestamps. It is only set by setEncryptionEngine, which
     * must run before systemDateCheck or getInstallationTime.
     */
    private EncryptionPasswordManager encryptionManager = null;

    /** If true, current license is valid. */
    private boolean valid = false;

    /**
     * If true, the license is expired.
     */
    private boolean expired = false;

    /** time when the license expires - null for an unlimited evaluation version. */
    private Date expirationDate;

    /** Current license value. */
    private LmHolder license = null;

    /**
     * Created from the injected DataSource. Every database method here depends on setDataSource
     * having been called.
     */
    private NamedParameterJdbcTemplate jdbcTemplate = null;

    /**
     * Records the result of the last systemDateCheck so getLicenseInfo can report a failed date
     * check.
     */
    private boolean dateCheckFailed = false;

    /**
     * ry_values row holding the encrypted time of the last successful date check.
     */
    private static final String LM_FLAG_0 = "lm.flag0";

    /**
     * ry_values row holding the numeric expiry-warning status read by getNotificationStatus.
     */
    private static final String LM_FLAG_NOTIFICATION_STATUS = "lm.flag.notification.status";

    /**
     * Same name that getInstallationTime queries as a literal string for the encrypted install
     * time.
     */
    private static final String LM_FLAG_1 = "shared.license.flag1";

    // notification status flags, stored in ry_values
    private static final int LM_NOTIFICATION_STATUS_NONE = 0;

    /**
     * Bit mask 3 includes bit 1 of the month mask. Once the week warning is stored, a test for the
     * month bit also passes, so the month warning is not sent after it.
     */
    private static final int LM_NOTIFICATION_STATUS_WEEK_TO_EXP_SENT = 3;

    /**
     * Month-warning bit, tested with a mask in refreshLicense.
     */
    private static final int LM_NOTIFICATION_STATUS_MONTH_TO_EXP_SENT = 1;

    /**
     * System configuration parameter name that stores license key.
     */
    public static final String LICENSE_SYSCONFIG_KEY = "shared.license.key";

    /**
     * System configuration parameter name that stores username to which is the
     * license issued.
     */
    public static final String USERNAME_SYSCONFIG_KEY = "shared.license.licensed.to";

    /* Set when the license key or user changes; refreshLicense does nothing while it is false. */
    private boolean licenseChanged = true;

    /**
     * Fixed passphrase handed to the encryption engine by the loader installed in
     * setEncryptionEngine.
     */
    private static final String TPP = "com.ixretia.platform.Repository";

    /**
     * Localized product name inserted into the product and version mismatch messages.
     */
    private String productName = new RebrandingL10n("rebranding.productName").getString();

    public void setValidator(LmValidator validator) {
        this.validator = validator;
    }

    public void setKeyReader(KeyReader reader) {
        this.reader = reader;
    }

    public void setKey(String key) {
        // Marks the license dirty so the next refreshLicense parses the new key instead of
        // returning early.
        licenseChanged = true;
        this.key = key;
    }

    public String getLicenseKey() {
        return key;
    }

    public void setUsername(String username) {
        // A new licensee also invalidates the cached result, because the key is read together with
        // the user name.
        licenseChanged = true;
        this.username = username;
    }

    public void setEncryptionEngine(final EncryptionEngine encryptionEngine) {
        // The engine gets its passphrase from this constant loader rather than from configuration.
        // The manager is then wrapped around the same engine.
        encryptionEngine.setPassphraseLoader(new PassphraseLoader() {
            public String getPasswordProtectionPassphrase()
                    throws PasswordEncryptionException {
                return TPP;
            }
        });
        encryptionManager = new EncryptionPasswordManager();
        encryptionManager.setEngine(encryptionEngine);
    }

    public void setDataSource(DataSource dataSource) {
        jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    public void setNotificationApi(NotificationApi notificationApi) {
        this.notificationApi = notificationApi;
    }

    public NotificationApi getNotificationApi() {
        return notificationApi;
    }

    /**
     * Rebuilds valid, expired, expirationDate and license from the current key and user. Only
     * LmException is caught and turned into a corrupted-license notice; any other exception
     * propagates.
     */
    public void refreshLicense() {
        if (!licenseChanged) {
            log.debug("refreshLicense callled, but the license key hasn't changed since the previous refresh. Immediately returning");
            return;
        }

        // Cleared before any work, so a refresh that fails or returns early is not retried until
        // setKey, setUsername or invalidateLicenseStatus marks the license changed again.
        licenseChanged = false;
        expired = false;
        valid = false;

        try {
            // license stays null unless every check below passes or only expiry fails, because it
            // is assigned only at the end of the try block.
            license = null;
            LmHolder l = reader.read(username, key);

            validator.validate(l);

            // A clock set back is treated as invalid before expiry is looked at. The early return
            // leaves license null.
            if (!systemDateCheck()) {
                L10nLm message = new L10nLm("NOTIFICATION_30006_SystemDateChanged");
                Event event = eventFactory.createEvent(LicenseInvalidEvent.getBaseDescriptor(), LicenseInvalidEvent.SYSTEM_DATE_CHANGE,
                    EventResult.ERROR, null, message.toString());

                notificationApi.notify(new Notification[]{new AuditNotification(event),
                        new MailNotification("LicenseSystemDateChanged", getAdminAddresses(), null, new String[0], new String[0])
                });
                getLicenseLog().error(message);

                valid = false;
                return;
            }

            // Expiry comes from the decrypted install time plus the licensed days. The install
            // time is 0 when it is missing or unreadable.
            Date expiration = LmUtils.calculateExpirationDate(getInstallationTime(),
                    l.getValidForDays());

            // Midnight today is compared with the expiry, so a license expiring at today's 00:00
            // is still valid for the rest of today: midnight is not after it.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            // 0 valid days means an unlimited evaluation license
            if (l.getValidForDays() != 0) {
                expirationDate = expiration;
            } else {
                expirationDate = null;
            }

            // An expired license does not return here. The product and version checks still run,
            // and license is still assigned, so getLicenseInfo can report expiry.
            if (l.getValidForDays() != 0 && c.getTime().after(expiration)) {
                valid = false;
                expired = true;

                L10n message = new L10nLm("NOTIFICATION_30001_LicenseExpired", new Date[] {expirationDate});
                Event ev = eventFactory.createEvent(LicenseGeneralEvent.getBaseDescriptor(), LicenseGeneralEvent.EXPIRATION, EventResult.ERROR, null, message.toString());

                notificationApi.notify(new Notification[]{new AuditNotification(ev),
                        new MailNotification("LicenseExpired", getAdminAddresses(), null, new String[0], new Date[]{expirationDate})});
                getLicenseLog().error(message.getString(Locale.getDefault()));

            } else {
                valid = true;
                expired = false;
            }

            // Only product ids 0 and 6 are accepted. A mismatch returns before license is
            // assigned, so getLicense stays null.
            if (l.getProductId() != 0
                    && l.getProductId() != 6) {

                L10nLm message = new L10nLm("NOTIFICATION_30004_ProductIdMismatch", productName);
                Event event = eventFactory.createEvent(LicenseInvalidEvent.getBaseDescriptor(), LicenseInvalidEvent.PRODUCT_MISMATCH,
                    EventResult.ERROR, null, message.toString());

                notificationApi.notify(new Notification[]{new AuditNotification(event),
                        new MailNotification("LicenseProductIdMismatch", getAdminAddresses(), null, new String[0], new String[0])
                });
                getLicenseLog().error(message.getString(Locale.getDefault()));

                valid = false;
                return;
            } else if (l.getVersionId() != 0
                    && l.getVersionId() != 1) {

                L10nLm message = new L10nLm("NOTIFICATION_30005_VersionIdMismatch", productName);
                Event event = eventFactory.createEvent(LicenseInvalidEvent.getBaseDescriptor(), LicenseInvalidEvent.VERSION_MISMATCH,
                    EventResult.ERROR, null, message.toString());

                notificationApi.notify(new Notification[]{new AuditNotification(event),
                        new MailNotification("LicenseVersionIdMismatch", getAdminAddresses(), null, new String[0], new String[0])
                });
                getLicenseLog().error(message.getString(Locale.getDefault()));

                valid = false;
                return;
            }

            // Now plus one week. An expiry earlier than this means fewer than seven days are left.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.WEEK_OF_MONTH, 1);

            // The base URL inserted into the warning messages follows the platform.https.use
            // setting; any value other than "true" selects the http base.
            String httpsUsed = (String) configurationFacade.getProperty(scopeFactory.getCurrentDomainScope(), "platform.https.use");
            String hostUri = null;
            if ("true".equals(httpsUsed)) {
                hostUri = (String) configurationFacade.getProperty(scopeFactory.getCurrentDomainScope(), "shared.https.urlbase");
            } else {
                hostUri = (String) configurationFacade.getProperty(scopeFactory.getCurrentDomainScope(), "shared.http.urlbase");
            }

            // The expirationDate null test is what excludes unlimited licenses: getExpirationTime
            // then returns -1, which every real time exceeds.
            if (!expired && calendar.getTimeInMillis() > getExpirationTime() && expirationDate != null) {
                // Sent unless both bits of 3 are stored. With status 1 (month warning sent), 1 & 3
                // = 1, which is not 3, so the week warning still goes out once and status becomes
                // 3.
                if ((LM_NOTIFICATION_STATUS_WEEK_TO_EXP_SENT & getNotificationStatus()) != LM_NOTIFICATION_STATUS_WEEK_TO_EXP_SENT) {
                    L10nLm message = new L10nLm("NOTIFICATION_20001_WeekToExpiration", new Object[] {hostUri, new Date(getExpirationTime())});
                    Event event = eventFactory.createEvent(LicenseGeneralEvent.getBaseDescriptor(), LicenseGeneralEvent.EXPIRATION, EventResult.ERROR, null, message.toString());

                    notificationApi.notify(new Notification[]{new AuditNotification(event),
                            new MailNotification("LicenseWeekToExpiration", getAdminAddresses(), null, new Object[0], new Object[] {hostUri, new Date(getExpirationTime())})});
                    getLicenseLog().warn(message);

                    // Overwrites the stored value rather than OR-ing into it. Value 3 already
                    // covers the month bit.
                    setNotificationStatus(LM_NOTIFICATION_STATUS_WEEK_TO_EXP_SENT);
                }
            } else {
                // Reached when expiry is more than a week away, or the license is expired or
                // unlimited. The guards below reject the last two cases.
                calendar = Calendar.getInstance();
                calendar.add(Calendar.MONTH, 1);

                // Month warning: expiry is within a month but not within a week, and bit 1 is not
                // yet stored. With status 3, 3 & 1 = 1, so it is skipped.
                if (!expired && calendar.getTimeInMillis() > getExpirationTime() && expirationDate != null &&
                        (LM_NOTIFICATION_STATUS_MONTH_TO_EXP_SENT & getNotificationStatus()) != LM_NOTIFICATION_STATUS_MONTH_TO_EXP_SENT) {
                    L10nLm message = new L10nLm("NOTIFICATION_20002_MonthToExpiration", new Object[] {hostUri, new Date(getExpirationTime())});
                    Event event = eventFactory.createEvent(LicenseGeneralEvent.getBaseDescriptor(), LicenseGeneralEvent.EXPIRATION, EventResult.ERROR, null, message.toString());
                    notificationApi.notify(new Notification[]{new AuditNotification(event),
                    new MailNotification("LicenseMonthToExpiration", getAdminAddresses(), null, new Object[0], new Object[] {hostUri, new Date(getExpirationTime())})});
                    getLicenseLog().warn(message);

                    setNotificationStatus(LM_NOTIFICATION_STATUS_MONTH_TO_EXP_SENT);
                }
            }

            // Published only after all checks, so getLicense never sees a license that failed
            // product, version or date checks.
            license = l;
        } catch (LmException e) {
            valid = false;

            L10nLm message = new L10nLm("NOTIFICATION_30002_LicenseCorrupted");
            Event event = eventFactory.createEvent(LicenseInvalidEvent.getBaseDescriptor(), LicenseInvalidEvent.VERIFICATION_FAILED,
                EventResult.ERROR, null, message.toString());

            notificationApi.notify(
                new Notification[]{new AuditNotification(event),
                    new MailNotification("LicenseCorrupted", getAdminAddresses(), null, new Object[0], new Object[0])
                }
            );

            getLicenseLog().error(message.getString(Locale.getDefault()));

        }
    }

    /**
     * Expands the groups listed under ADMIN_GROUPS_KEY into TO recipients, one per member row of
     * groupMembers. Returns null, not an empty list, when the setting is missing or holds no group
     * names.
     */
    public List<MailAddress> getAdminAddresses() {
        List<MailAddress> retVal = new ArrayList<MailAddress>();

        Map<String, String> namedParameters = Collections.singletonMap("adminGroupsKey", ADMIN_GROUPS_KEY);

        String adminGroupsStr = (String)jdbcTemplate.query("select sValue from systemConfiguration where name=:adminGroupsKey", namedParameters,
                new ResultSetExtractor() {
                    public Object extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                        if (resultSet.next()) {
                            return resultSet.getString(1);
                        }
                        return null;
                    }
                });
        if (adminGroupsStr == null) {
            return null;
        }

        List<String> adminGroups = new ArrayList<String>();
        // StringTokenizer skips empty tokens and does not trim. "a,,b" gives [a, b], but " a"
        // keeps its leading space and would match no groupName.
        StringTokenizer tokenizer = new StringTokenizer(adminGroupsStr, ",", false);

        while (tokenizer.hasMoreTokens()) {
            adminGroups.add(tokenizer.nextToken());
        }

        if (adminGroups.size() < 1) {
            return null;
        }

        // One query per group. A user in two admin groups is added twice, since duplicates are not
        // removed.
        for (String adminGroup : adminGroups) {
            Map params = Collections.singletonMap("adminGroupName", adminGroup);
            retVal.addAll((List)jdbcTemplate.query("select memberName from groupMembers where groupName = :adminGroupName", params,
                    new ResultSetExtractor() {
                        public Object extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                            List<MailAddress> retVal = new ArrayList<MailAddress>();

                            while (resultSet.next()) {
                                retVal.add(new MailAddress(resultSet.getString(1), MailRecipientType.USER, MailAddressType.TO));
                            }

                            return retVal;
                        }
                    }
            ));
        }

        return retVal;
    }


    /**
     * Runs the same checks as refreshLicense, but reports failures by throwing instead of
     * notifying. It returns the parsed license, its expiry and its decoded limits. With checkOnly
     * true nothing is stored.
     */
    public LmEnterKeyResult enterKey(String username, String licenseKey, boolean checkOnly)
            throws LmException {

        if (reader == null) {
            reader = new KeyReader();
        }

        LmHolder license = null;

        // Any failure while reading or validating, even an unchecked one, becomes error 11012 for
        // an invalid key. The cause goes only to the debug log.
        try {
            license = reader.read(username, licenseKey);
            validator.validate(license);
        } catch (Throwable e) {
            log.debug("Can't validate license key.", e);
            throw new LmException(11012,
                    new L10nLm("ERROR_11012_License_KeyInvalid"));
        }

        // date check
        if (!systemDateCheck()) {
            throw new LmException(11012,
                    new L10nLm("ERROR_11012_License_SystemDateChanged"));
        }

        Date expiration = LmUtils.calculateExpirationDate(getInstallationTime(),
                license.getValidForDays());

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Same rule as refreshLicense: midnight today after the expiry means expired, and 0 valid
        // days never expires.
        if (license.getValidForDays() != 0
                && c.getTime().after(expiration)) {

            L10nLm message = new L10nLm("INFO_LicenseExpiredOn", new Object[] {expiration});
            throw new LmException(message);
        }

        if (license.getProductId() != 0
                && license.getProductId() != 6) {

            throw new LmException(11012,
                    new L10nLm("ERROR_11012_License_ProductMismatch"));
        } else if (license.getVersionId() != 0
                && license.getVersionId() != 1) {

            throw new LmException(11012,
                    new L10nLm("ERROR_11012_License_VersionMismatch"));
        }

        // everything is in place, save it when checkOnly is false
        if (!checkOnly) {

            NamedParameterJdbcTemplate jdbcTemplate = getJdbcTemplate();

            // The key and user are written to systemConfiguration first. The in-memory fields are
            // then updated through the setters so licenseChanged is raised, and the next
            // refreshLicense rereads them.
            updateSystemconfiguration(jdbcTemplate, LICENSE_SYSCONFIG_KEY, licenseKey);
            updateSystemconfiguration(jdbcTemplate, USERNAME_SYSCONFIG_KEY, username);

            setUsername(username);
            setKey(licenseKey);
            // Clearing the warning status lets week and month warnings be sent again for the new
            // key's expiry.
            cleanNotificationStatus();
        }

        // The limits are built even for a check-only call, from the decoded application data of
        // the entered key.
        ApplicationLimitsHolder limits = new CheckApplicationLimitsHolderImpl(
                license, ApplicationLimitsTranslator.decode(license.getApplicationData()));

        return new LmEnterKeyResult(license, expiration, limits);
    }

    /**
     * Inserts or updates the systemConfiguration row named fieldName with the given value, chosen
     * by a prior select.
     */
    private Map<String, String> updateSystemconfiguration(final NamedParameterJdbcTemplate jdbcTemplate, String fieldName, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("fieldname", fieldName);
        params.put("licenseKey", value);
        String result = (String)jdbcTemplate.query("select sValue from systemConfiguration where name=:fieldname", params,
                new ResultSetExtractor() {
                    public Object extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                        if (resultSet.next()) {
                            return resultSet.getString(1);
                        }
                        return null;
                    }
                }
        );
        // A row whose sValue is NULL also reads as null here and takes the insert path.
        if (result == null) {
            jdbcTemplate.update("insert into systemConfiguration (name, sValue) values (:fieldname, :licenseKey)", params);
        } else {
            jdbcTemplate.update("update systemConfiguration set sValue=:licenseKey where name=:fieldname", params);
        }
        return params;
    }

    /**
     * Whole days until expiry, truncated toward zero: 36 hours left gives 1, and 12 hours past
     * expiry gives 0. Returns -1 for an unlimited license.
     */
    public int getRemainingDays() {
        if (expirationDate == null) {
            return -1;
        }

        Date d = new Date();
        long days = (expirationDate.getTime() - d.getTime()) / ONE_DAY;
        return (int) days;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isExpired() {
        return expired;
    }

    public LicenseHolder getLicense() {
        return license;
    }

    /**
     * Parses a Base64 license string in the layout written by createLicenseString, validates it,
     * and requires it to match the loaded license. Precondition: refreshLicense must already have
     * set license, since the user name and sequence number are compared with it.
     */
    public void checkLicenseString(String lm) throws LmException {
        byte[] bytes = null;
        try {
            bytes = Base64.decode(lm.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.debug("Unable to decode db license", e);
            throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantCheckLicense"));
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

        // The layout is: two-byte user-name length, UTF-8 name, two-byte valid days, then one byte
        // each for sequence, product and version.
        int userNameSize = readWord(stream);
        byte[] userNameBytes = new byte[userNameSize];
        int read = stream.read(userNameBytes, 0, userNameSize);
        if (userNameSize != read) {
            log.debug("Can't check database license, invalid username size.");
            throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantCheckLicense"));
        }
        String userName;
        try {
            userName = new String(userNameBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.debug("Can't decode user name.", e);
            throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantCheckLicense"));
        }

        int validForDays = readWord(stream);
        int sequenceNumber = stream.read();
        int productId = stream.read();
        int versionId = stream.read();

        // A one-byte length of 0 means no application data, and the field then stays null, as
        // createLicenseString writes 0 for null or empty data.
        int applicationDataLength = stream.read();
        byte[] applicationData = null;
        if (applicationDataLength > 0) {
            applicationData = new byte[applicationDataLength];
            read = stream.read(applicationData, 0, applicationDataLength);
            if (applicationDataLength != read) {
                log.debug("Can't check database license, invalid application data size.");
                throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantCheckLicense"));
            }
        }

        int signatureSize = readWord(stream);
        byte[] signatureBytes = new byte[signatureSize];
        read = stream.read(signatureBytes, 0, signatureSize);
        if (signatureSize != read) {
            log.debug("Can't check database license, invalid signature size.");
            throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantCheckLicense"));
        }
        // Rebuilds the signature from the two's-complement bytes produced by
        // BigInteger.toByteArray in createLicenseString.
        BigInteger signature = new BigInteger(signatureBytes);

        LmHolder license = new LmHolder(userName, sequenceNumber, validForDays, productId, versionId, applicationData, signature);

        try {
            // Any validation failure is reported as a corrupted license. Mismatches with the
            // loaded license below are reported as a wrong license.
            validator.validate(license);
        } catch (LmException e) {
            throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantConnectCorruptedLicense"));
        }

        if (!license.getUserName().equals(this.license.getUserName())) {
            log.debug("Can't connect to database, username in license doesn't match.");
            throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantConnectWrongLicense"));
        }

        if (license.getSequenceNumber() != this.license.getSequenceNumber()) {
            log.debug("Can't connect to database, sequence number doesn't match.");
            throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantConnectWrongLicense"));
        }

        // The accepted product and version ids match the ones refreshLicense and enterKey accept.
        if (!(license.getProductId() == 0 || license.getProductId() == 6)) {
            log.debug("Can't connect to database, product id doesn't match.");
            throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantConnectWrongLicense"));
        }

        if (!(license.getVersionId() == 0 || license.getVersionId() == 1)) {
            log.debug("Can't connect to database, version id doesn't match.");
            throw new LmException(11012, new L10nLm("ERROR_11012_Database_CantConnectWrongLicense"));
        }
    }

    /**
     * Reads a big-endian 16-bit value. The bytes 0x01, 0x2C give 1 * 256 + 44 = 300.
     */
    private int readWord(ByteArrayInputStream stream) {
        int w0 = stream.read();
        int w1 = stream.read();
        return w0 * BYTE + w1;
    }

    /**
     * Serializes the loaded license into the compact form that checkLicenseString parses, then
     * Base64-encodes it. license must be non-null, which means refreshLicense succeeded.
     */
    public String createLicenseString() throws LmException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            byte[] userNameBytes = license.getUserName().getBytes("UTF-8");

            writeWord(bytes, userNameBytes.length);
            bytes.write(userNameBytes);
            writeWord(bytes, license.getValidForDays());
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits. Sequence, product,
            // version and the application-data length round-trip only for values 0 to 255.
            bytes.write(license.getSequenceNumber());
            bytes.write(license.getProductId());
            bytes.write(license.getVersionId());

            byte[] applicationData = license.getApplicationData();

            if (applicationData != null && applicationData.length > 0) {
                bytes.write(applicationData.length);
                bytes.write(applicationData);
            } else {
                bytes.write(0); // zero application data
            }

            byte[] signatureBytes = license.getSignature().toByteArray();
            writeWord(bytes, signatureBytes.length);
            bytes.write(signatureBytes);

            return new String(Base64.encode(bytes.toByteArray(), false), "UTF-8");
        } catch (IOException e) {
            throw new LmException(new L10nLm("ERROR_11012_CantReadLicenseString_P1"), e);
        }
    }

    /**
     * Inverse of readWord for values 0 to 65535. 300 is written as 300 / 256 = 1 then 300 % 256 =
     * 44.
     */
    private void writeWord(ByteArrayOutputStream output, int word) {
        output.write(word / BYTE);
        output.write(word % BYTE);
    }

    /**
     * Precedence: unlimited evaluation first, then expired, then a failed date check, then the
     * evaluation text with the remaining days. It returns an empty string before a license is
     * loaded.
     */
    public String getLicenseInfo() {
        if (license == null) {
            return "";
        }

        if (license.getValidForDays() == 0) {
            return new L10nLm("TXT_License_UnlimitedEvaluation").getString();
        } else {
            if (expired) {
                return new L10nLm("ERROR_11012_LicenseExpired").getString();
            }

            if (dateCheckFailed) {
                return new L10nLm("ERROR_11012_LicenseDateCheckFailed").getString();
            }

            return new L10nLm("TXT_License_EvaluationVersion", Integer.valueOf(getRemainingDays())).getString();
        }
    }

    /**
     * Milliseconds since the epoch, or -1 for an unlimited license.
     */
    public long getExpirationTime() {
        if (expirationDate == null) {
            return -1;
        }

        return expirationDate.getTime();
    }

    /**
     * Detects a clock set back. The last seen time is kept encrypted under lm.flag0. The check
     * fails when now plus one day is still earlier than that stored time, and every passing call
     * advances the stored time to now.
     */
    public boolean systemDateCheck() {
        // read old value
        long storedDate = 0;
        String encodedDate = null;
        try {
            encodedDate = getDbValue(LM_FLAG_0);

            if (encodedDate != null) {
                String dateStr = encryptionManager.decrypt(encodedDate);
                storedDate = Long.parseLong(dateStr);
            }
        } catch (Exception e) {
            // A missing or undecryptable value leaves storedDate at 0, so the check passes and the
            // value is overwritten with the current time.
            log.error(new L10nLm("ERROR_CantDecodeValue"), e);
        }

        long currentDate = System.currentTimeMillis();

        // A day of tolerance. With a stored time T, a clock at T minus 12 hours passes, while T
        // minus 2 days gives T - 1 day < T and fails. A failure leaves the stored time unchanged.
        if (currentDate + ONE_DAY < storedDate) {
            dateCheckFailed = true;
            return false;
        }

        // The existing row is updated even when it could not be decoded. A fresh row is inserted
        // only when none was found.
        if (encodedDate != null) {
            Map namedParameters = Collections.singletonMap("encodedDate", encryptionManager.encrypt(Long.toString(currentDate)));
            jdbcTemplate.update("update ry_values set value_str=:encodedDate where name='lm.flag0'", namedParameters);
        } else {
            Map namedParameters = Collections.singletonMap("encodedDate", encryptionManager.encrypt(Long.toString(currentDate)));
            jdbcTemplate.update("insert into ry_values(name, value_str) values ('lm.flag0', :encodedDate)", namedParameters);
        }

        dateCheckFailed = false;
        return true;
    }

    /**
     * Returns value_str of the first ry_values row with the given name, or null when none exists.
     */
    private String getDbValue(String fieldName) {
        String encodedDate;
        Map params = Collections.singletonMap("fieldName", fieldName);
        encodedDate = (String) jdbcTemplate.query("select value_str from ry_values where name = :fieldName", params, new ResultSetExtractor() {
                public Object extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                    if (resultSet.next()) {
                        return resultSet.getString(1);
                    }
                    return null;
            }
        });
        return encodedDate;
    }

    /**
     * Returns the install time in milliseconds, decrypted from shared.license.flag1 after
     * stripping PREFIX. It returns 0 when the row is missing, cannot be decrypted or is not a
     * number, so expiry is then computed from time 0.
     */
    private long getInstallationTime() {
        String encodedDate = (String) jdbcTemplate.query("select sValue from systemConfiguration where name='shared.license.flag1'",
                (Map)null, new ResultSetExtractor() {
                    public Object extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                        if (resultSet.next()) {
                            return resultSet.getString(1);
                        }
                        return null;
                    }
                }
        );

        if (encodedDate == null) {
            return 0;
        }

        String date;

        try {
            if (encodedDate.startsWith(PREFIX)) {
                encodedDate = encodedDate.substring(PREFIX.length());
            }

            date = encryptionManager.decrypt(encodedDate);
        } catch (PasswordEncryptionException e) {
            log.debug(e);

            return 0;
        }

        try {
            long retVal = Long.parseLong(date);
            return retVal;
        } catch (NumberFormatException e) {
            log.debug(e);
            return 0;
        }
    }

    /**
     * Returns the loaded license's application data, or twelve zero bytes when there is no
     * license, no data, or fewer than 11 bytes.
     */
    public byte[] getApplicationData() {
        LicenseHolder lmHolder = getLicense();
        if (lmHolder == null) {
            return new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        byte[] result = lmHolder.getApplicationData();
        if (result == null || result.length < 11) {
            result = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        return result;
    }


    public NamedParameterJdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /**
     * Forces the next refreshLicense to reparse the license even though the key and user are
     * unchanged.
     */
    public void invalidateLicenseStatus() {
        licenseChanged = true;
    }

    public boolean licenseChanged() {
        return licenseChanged;
    }


    /**
     * Returns the principals listed under the given systemConfiguration key, split on commas with
     * empty tokens dropped. It gives an empty list when the row is missing.
     */
    public static List<String> getAdminPrincipals(NamedParameterJdbcTemplate jdbcTemplate, String key) {
        String adminGroupsStr = fetchAdminPrincipalsStr(jdbcTemplate, key);
        return parseAdminPrincipalsStr(adminGroupsStr);
    }

    private static String fetchAdminPrincipalsStr(NamedParameterJdbcTemplate jdbcTemplate, String key) {
        Map<String, String> namedParameters = Collections.singletonMap("adminGroupsKey", key);
        return (String)jdbcTemplate.query("select sValue from systemConfiguration where name=:adminGroupsKey", namedParameters,
                new ResultSetExtractor() {
                    public Object extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                        if (resultSet.next()) {
                            return resultSet.getString(1);
                        }
                        return null;
                    }
                });
    }

    /**
     * Appends principals to the comma-separated list under key, or replaces the list when reset is
     * true. Duplicates are not removed.
     */
    public static void addAdminPrincipal(boolean reset, NamedParameterJdbcTemplate jdbcTemplate, String key, String... principalName) {
        String adminPrincipalsStr = null;
        if (!reset) {
            adminPrincipalsStr = fetchAdminPrincipalsStr(jdbcTemplate, key);
        } else {
            Map params = Collections.singletonMap("adminGroupKey", key);
            jdbcTemplate.update("delete from systemConfiguration where name=:adminGroupKey", params);
        }
        if (principalName == null) {
            return;
        }

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < principalName.length; i++) {
            buf.append(principalName[i]);

            if (i < principalName.length - 1) {
                buf.append(",");
            }
        }        

        // With an existing "a" and new principals b and c, the stored value becomes "a,b,c".
        String adminPrincipals = adminPrincipalsStr == null ? buf.toString() : adminPrincipalsStr + "," + buf.toString();

        Map<String, String> params = new HashMap<String, String>();
        params.put("adminGroupKey", key);
        params.put("adminGroups", adminPrincipals);

        if (adminPrincipalsStr == null) {
            jdbcTemplate.update("insert into systemConfiguration (name, sValue) values (:adminGroupKey, :adminGroups)", params);
        } else {
            jdbcTemplate.update("update systemConfiguration set sValue=:adminGroups where name=:adminGroupKey", params);
        }
    }

    private static List<String> parseAdminPrincipalsStr(String adminGroupsStr) {
        List<String> retVal = new ArrayList<String>();

        if (adminGroupsStr != null) {
            StringTokenizer tokenizer = new StringTokenizer(adminGroupsStr, ",", false);

            while (tokenizer.hasMoreTokens()) {
                retVal.add(tokenizer.nextToken());
            }
        }
        return retVal;
    }

    /**
     * Removing the row resets the status to 0, so both the week and the month warnings can be sent
     * again.
     */
    protected void cleanNotificationStatus() {
        Map params = Collections.singletonMap("columnName", LM_FLAG_NOTIFICATION_STATUS);
        jdbcTemplate.update("delete from ry_values where name=:columnName", params);
    }

    /**
     * Inserts when getNotificationStatus reads 0 and updates otherwise. Each call costs an extra
     * query to make that choice.
     */
    protected void setNotificationStatus(int status) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("columnName", LM_FLAG_NOTIFICATION_STATUS);
        params.put("status", Integer.toString(status));

        if (getNotificationStatus() == LM_NOTIFICATION_STATUS_NONE) {
            jdbcTemplate.update("insert into ry_values(name, value_str) values(:columnName, :status)", params);
        } else {
            jdbcTemplate.update("update ry_values set value_str = :status where name=:columnName", params);
        }
    }

    /**
     * Returns the stored warning status, or 0 when no row exists. A stored value that is not a
     * number makes Integer.parseInt throw NumberFormatException.
     */
    protected int getNotificationStatus() {
        Map params = Collections.singletonMap("columnName", LM_FLAG_NOTIFICATION_STATUS);
        ResultSetExtractor extractor = new ResultSetExtractor() {
            public Object extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    return resultSet.getString(1);
                }
                return null;
            }
        };
        Object o = jdbcTemplate.query("select value_str from ry_values where name = :columnName", params, extractor);
        return o == null ? 0 : Integer.parseInt((String)o);
    }
}
